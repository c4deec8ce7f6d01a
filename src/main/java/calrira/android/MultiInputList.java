package calrira.android;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import calrira.io.InputItem;

/**
 * Create an Android GUI that can receive multiple lines of input.
 * 
 *
 */
public class MultiInputList extends LinearLayout {
	private Context context;
	private EditText[] inputFields;
	/**
	 * getValues uses items.length; inputFields matches items index for index.
	 */
	private InputItem[] items;

	/**
	 * Construct a multi-line input field.
	 * 
	 * @param c the context to open the dialog in
	 * @param  items an InputItem array of items with their labels and default values.
	 * @param prompt the prompt to display to the user
	 */

	public MultiInputList(Context c, InputItem[] items, String prompt) {
		super(c);
		context = c;
		this.items = items;
		
		initGUI(c, items, prompt);
	}

	/**
	 * Construct the GUI for multi-line input.
	 * 
	 * @param c the context to open the dialog in
	 * @param  items an InputItem array of items with their labels and default values.
	 * @param prompt the prompt to display to the user
	 */
	private void initGUI(Context c, InputItem[] items, String prompt) {
		setOrientation(LinearLayout.VERTICAL);
		
		// An empty array yields only the prompt label and no fields.
		int size = items.length;
		inputFields = new EditText[size];
		
		TextView label = new TextView(c);
		label.setText(prompt);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(label);
		
		for (int i = 0; i < size; i++) {
			InputItem item = items[i];
			
			// A label is added even when item.label is null, so each field keeps one label above
			// it.
			TextView itemLabel = new TextView(c);
			itemLabel.setPadding(4, 2, 0, 0);

			if (item.label != null) {
				itemLabel.setText(item.label);
			}
			// Labels cannot take focus, so focus moves only between input fields.
			itemLabel.setFocusable(false);
			addView(itemLabel);

			EditText inputField = new EditText(c);
			inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			// The text wraps and shows at most four lines before it scrolls.
			inputField.setHorizontallyScrolling(false);
			inputField.setMaxLines(4);
			inputField.setFocusable(true);
			if (item.defaultValue != null) {
				inputField.setText(item.defaultValue);
			}
			addView(inputField);

			inputFields[i] = inputField;
		}
	}
	
	/**
	 * Construct and return an array of all Strings that
	 * have been entered into the different fields (in order).
	 * 
	 * @return the text from each input field
	 */
	public String[] getValues() {
		// Values come back in item order; a blank field gives an empty string, not null.
		int size = items.length;
		String[] result = new String[size];
		for (int i = 0; i < size; i++) {
			result[i] = inputFields[i].getText().toString();
		}
	    return result;
	}
}
