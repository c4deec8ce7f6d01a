package calrira.android;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * A toolbar button that types text into the active field. With no selection it inserts before
 * and after at the cursor; with a selection it puts selBefore and selAfter around the selected
 * text. The cursor then goes to the end of the inserted text moved by the (usually negative)
 * offset, e.g. "[" and "]" with offset -1 leave it between the brackets.
 */
public class ToolButton extends Button implements View.OnClickListener {
	private String before;
	private String after;
	private int offset;
	private String selBefore;
	private String selAfter;
	private int selOffset;
	private ActiveTextProvider fieldProv;

	/**
	 * A button that treats a selection like the cursor: it is surrounded by before and after.
	 */
	public ToolButton(Activity act, String label, String before, String after, int offset,
			ActiveTextProvider atp) {
		this(act, label, before, after, offset, before, after, offset, atp);
	}

	public ToolButton(Activity act, String label, String before, String after, int offset,
			String selBefore, String selAfter, int selOffset, ActiveTextProvider atp) {
		super(act);
		this.before = before;
		this.after = after;
		this.offset = offset;
		this.selBefore = selBefore;
		this.selAfter = selAfter;
		this.selOffset = selOffset;
		fieldProv = atp;

		setText(label);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		EditText field = fieldProv.getActiveField();

		Editable text = field.getText();
		int start = Math.min(field.getSelectionStart(), field.getSelectionEnd());
		int end = Math.max(field.getSelectionStart(), field.getSelectionEnd());
		// A field that never had a cursor reports -1; type at its end.
		if (start < 0) {
			start = text.length();
			end = start;
		}

		String pre, post;
		int off;
		if (end > start) {
			pre = selBefore;
			post = selAfter;
			off = selOffset;
		} else {
			pre = before;
			post = after;
			off = offset;
		}

		String insert = pre + text.subSequence(start, end) + post;
		text.replace(start, end, insert);

		field.setSelection(start + insert.length() + off);
		field.requestFocus();
	}
}
