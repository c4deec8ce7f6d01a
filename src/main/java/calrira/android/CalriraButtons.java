/*
 * Builds a horizontal toolbar of buttons that edit whichever text field the ActiveTextProvider
 * reports as active. A Menu button opens the activity's options menu, each ToolButton is given the
 * same provider, and the arrow buttons move or stretch that field's selection by one character per
 * tap. History up and down buttons are added only when an InteractiveController was given. The
 * active field is fetched again on every tap, so the buttons follow focus changes without being
 * rebuilt.
 */
package calrira.android;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import calrira.gui.InteractiveController;

/**
 * Provides a button toolbar for Calrira.
 *
 */

public class CalriraButtons extends LinearLayout {
	private Activity activity;
	private ActiveTextProvider fieldProv;
	private InteractiveController controller;
	
	/**
	 * Construct the button toolbar
	 * 
	 * @param act the Calrira Activity
	 * @param atp the provider of the active field to send button text to
	 * @param icont the InteractiveController for a history list
	 */
	public CalriraButtons(Activity act, ActiveTextProvider atp, InteractiveController icont) {
		super(act);
		activity = act;
		fieldProv = atp;
		controller = icont;

		// initGUI's listeners read activity, fieldProv and controller, so these fields are
		// assigned before it runs.
		initGUI();
	}

	/**
	 * Call the ToolButton constructor to construct user-specified buttons.
	 */
	private void initGUI() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);
		
		Button b = new Button(activity);
		b.setText("Menu");
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openOptionsMenu();
			}
		});
		addView(b);

		// Views are added in order, so this sequence is the left-to-right order of the buttons on
		// screen.
		addView(new ToolButton(activity, "\" \"", "\"", "\"", -1, fieldProv));
		addView(new ToolButton(activity, "[ ]", "[", "]", -1, fieldProv));
		addView(new ToolButton(activity, "[", "[","", 0, fieldProv));
		addView(new ToolButton(activity, "]", "]","", 0, fieldProv));
		addView(new ToolButton(activity, "( )", "(",")", -1, fieldProv));
		addView(new ToolButton(activity, "=", "=","", 0, fieldProv));
		addView(new ToolButton(activity, "/", "/ (",")", -1, fieldProv));
		addView(new ToolButton(activity, "->", "->","", 0, fieldProv));
		addView(new ToolButton(activity, "^", "^","", 0, "(",")^",0, fieldProv));
		addView(new ToolButton(activity, "^( )", "","^()", -1, "(",")^()",-1, fieldProv));
		addView(new ToolButton(activity, "{", "{\n", "\n}", -2, "{\n", "\n}", -2, fieldProv));

		// With no controller the history buttons are left out, so no listener ever calls a null
		// controller.
		if (controller != null) {
			Button upButton = new Button(activity);
			upButton.setText("\u2191");
			upButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.historyBack();
				}
			});
			addView(upButton);

			Button downButton = new Button(activity);
			downButton.setText("\u2193");
			downButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.historyForward();
				}
			});
			addView(downButton);
		}

		Button leftButton = new Button(activity);
		leftButton.setText("\u2190");
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    EditText field = fieldProv.getActiveField(); 
				int start = field.getSelectionStart();
				int end = field.getSelectionEnd();
				
				// len is taken before end changes. Caret at 5 with nothing selected: both ends
				// drop to 4, moving the caret left. Selection 2..6: only end drops, giving 2..5,
				// so the selection shrinks from its end. Both ends are clamped at 0.
				int len = end-start; 
				
				end--;
				if (end < 0) end = 0;
				
				// Don't adjust beginning if something is already selected
				if (len == 0) {
					start--;
					if (start < 0) start = 0;
				}
				field.setSelection(start, end);
	            field.bringPointIntoView(end);				
			}
		});
		addView(leftButton);

		Button rightButton = new Button(activity);
		rightButton.setText("\u2192");
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    EditText field = fieldProv.getActiveField(); 

				int start = field.getSelectionStart();
				int end = field.getSelectionEnd();
				
				// In a 10-character field, caret 5 becomes 6..6, while selection 2..6 grows to
				// 2..7. Both ends are clamped to the text length, so setSelection never gets an
				// index past the end.
				int len = end - start;

				int textlen = field.length();
				
				end++;
				if (end > textlen) end = textlen;
				
				// Don't adjust beginning if something is already selected
				if (len == 0) {
					start++;
					if (start > textlen) start = textlen;
				}

				field.setSelection(start, end);
	            // Scrolls so the moved end of the selection stays visible.
	            field.bringPointIntoView(end);				
			}
		});
		addView(rightButton);
	} // initGUI()
}
