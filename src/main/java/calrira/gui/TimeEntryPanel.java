/*
 * Builds an AWT panel of three labelled text fields for hour, minute and second, filled at
 * construction with the current local time. getValue reads the fields back as an "HH:MM:SS"
 * string, and main shows the panel in a frame and prints that string when the window closes.
 */
package calrira.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;

public class TimeEntryPanel extends Panel {
	private TextField hourField;
	private TextField minuteField;
	private TextField secondField;

	public TimeEntryPanel() {
		initGUI();
	}

	private void initGUI() {
		setLayout(new FlowLayout());

		Calendar currentTime = Calendar.getInstance();

		Panel hourPanel;
		Panel minutePanel;
		Panel secondPanel;

		hourField   = new TextField(2);
		// HOUR_OF_DAY gives the 24-hour value, so 9 pm shows as 21 and 9 am is padded to 09.
		int hour = currentTime.get(Calendar.HOUR_OF_DAY);
		hourField.setText(pad(Integer.toString(hour),2));

		minuteField = new TextField(2);
		int minute = currentTime.get(Calendar.MINUTE);
		minuteField.setText(pad(Integer.toString(minute),2));

		secondField = new TextField(2);
		int second = currentTime.get(Calendar.SECOND);
		secondField.setText(pad(Integer.toString(second),2));

		hourPanel   = new Panel(new GridLayout(2,1));
		hourPanel.add(new Label("Hour"));
		hourPanel.add(hourField);
		add(hourPanel);

		minutePanel = new Panel(new GridLayout(2,1));
		minutePanel.add(new Label("Min"));
		minutePanel.add(minuteField);
		add(minutePanel);

		secondPanel = new Panel(new GridLayout(2,1));
		secondPanel.add(new Label("Sec"));
		secondPanel.add(secondField);
		add(secondPanel);
	}

	public String getValue() {
		// The text is padded again because the user may type one digit; it is not checked, so 7
		// gives 07 while longer or non-numeric text passes through as typed.
		return pad(hourField.getText(),2) + ":" + pad(minuteField.getText(),2) + ":" + pad(secondField.getText(),2);
	}

	/**
	 * Adds leading zeros up to length l, so pad("5",2) gives "05"; strings already l or longer
	 * come back unchanged.
	 */
	private String pad(String s, int l) {
		int len = s.length();
		if (len < l) {
			StringBuffer buf = new StringBuffer();
			for (int x = 0; x < (l - len); x++)
				buf.append("0");

			buf.append(s);

			s = new String(buf);
		}

		return s;
	}

	public static void main(String[] argv) {
		final TimeEntryPanel f = new TimeEntryPanel();
		Frame frame = new Frame("TimeEntryPanel");
		frame.setLayout(new BorderLayout());
		frame.add(f, BorderLayout.CENTER);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
											 public void windowClosing(WindowEvent e) {
												 // The value is printed before exit, so it reflects
												 // any edits made in the fields.
												 System.out.println(f.getValue());
												 System.exit(0);
											 }
											}
									  );
		frame.setVisible(true);
	}
}
