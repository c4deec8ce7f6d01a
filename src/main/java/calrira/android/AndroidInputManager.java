package calrira.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ScrollView;

import calrira.expr.Environment;
import calrira.io.InputItem;

/**
 * Shows the interpreter's input requests as dialogs. Both input methods run on the UI thread and
 * return at once; the answer is stored in the holder and the locker (the interpreter, on which
 * the asking thread waits) is notified exactly once, when the dialog is answered or cancelled.
 * A cancelled dialog gives null, which the interpreter takes as end of input.
 */
public class AndroidInputManager {
    private Activity activity;

    public AndroidInputManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks for one value. The field starts with defaultValue; an empty answer gives defaultValue
     * when there is one.
     */
    public void input(String prompt, final String defaultValue, Environment env,
                      final calrira.parser.Calrira locker, final StringHolder sh) {
        final EditText field = new EditText(activity);
        field.setSingleLine(true);
        if (defaultValue != null) {
            field.setText(defaultValue);
            field.setSelection(defaultValue.length());
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Calrira Input");
        if (prompt != null)
            alert.setMessage(prompt);
        alert.setView(field);
        alert.setCancelable(true);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = field.getText().toString();
                if (value.length() == 0 && defaultValue != null)
                    value = defaultValue;
                answer(locker, sh, value);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                answer(locker, sh, null);
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                answer(locker, sh, null);
            }
        });
        alert.show();
    }

    /**
     * Asks for several values at once, one field per item, and stores them in item order.
     */
    public void input(String prompt, InputItem[] items, Environment env,
                      final calrira.parser.Calrira locker, final MultiStringHolder msh) {
        final MultiInputList list = new MultiInputList(activity, items, (prompt == null) ? "" : prompt);
        ScrollView sv = new ScrollView(activity);
        sv.addView(list);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Calrira Input");
        alert.setView(sv);
        alert.setCancelable(true);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                answer(locker, msh, list.getValues());
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                answer(locker, msh, null);
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                answer(locker, msh, null);
            }
        });
        alert.show();
    }

    private static void answer(Object locker, StringHolder sh, String value) {
        synchronized (locker) {
            sh.value = value;
            locker.notifyAll();
        }
    }

    private static void answer(Object locker, MultiStringHolder msh, String[] values) {
        synchronized (locker) {
            msh.values = values;
            locker.notifyAll();
        }
    }
}
