package calrira.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lets the user pick a font size from the sizes of R.array.fontSize, with a sample line drawn
 * at the chosen size. showInAlert() shows it in a dialog and reports the size on OK.
 */
public class FontSelectorView extends LinearLayout {
    private Spinner sizeSpinner;
    private TextView sample;
    private ArrayList<Integer> sizes;

    /**
     * The current size is added to the list of sizes if the resource lacks it, so OK without a
     * change keeps it.
     */
    public FontSelectorView(Context context, int currentSize) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(8, 8, 8, 8);

        sizes = new ArrayList<Integer>();
        for (String s : context.getResources().getStringArray(R.array.fontSize)) {
            sizes.add(Integer.valueOf(s.trim()));
        }
        int index = 0;
        while (index < sizes.size() && sizes.get(index).intValue() < currentSize)
            index++;
        if (index == sizes.size() || sizes.get(index).intValue() != currentSize)
            sizes.add(index, Integer.valueOf(currentSize));

        sizeSpinner = new Spinner(context);
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(context,
                android.R.layout.simple_spinner_item, sizes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(adapter);
        sizeSpinner.setSelection(index);

        sample = new TextView(context);
        sample.setTypeface(Typeface.MONOSPACE);
        sample.setText("60 mph -> m/s");
        sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentSize);

        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizes.get(position).intValue());
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        addView(sizeSpinner);
        addView(sample);
    }

    /** The size currently selected. */
    public int getFontSize() {
        return sizes.get(sizeSpinner.getSelectedItemPosition()).intValue();
    }

    /**
     * Shows the selector in a dialog. OK calls listener.fontSizeChanged() with the chosen size;
     * Cancel changes nothing. Must be called on the UI thread.
     */
    public static void showInAlert(int currentSize, Context context,
                                   final FontChangedListener listener) {
        final FontSelectorView view = new FontSelectorView(context, currentSize);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Font size");
        alert.setView(view);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.fontSizeChanged(view.getFontSize());
            }
        });
        alert.setNegativeButton("Cancel", null);
        alert.show();
    }
}
