package calrira.gui;

import calrira.io.OutputManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * <p> In Calrira, we support several different types of frontends using a
 * generalized IO interface.  This class is for output to a Swing popup window
 * from a Swing window.  It uses a thread to push output into the GUI thread
 * safely so that you have a single class to use for output, and it doesn't have
 * to think about where it is being called from.
 * 
 */
public class ThreadedSwingOutputManager extends JPanel implements OutputManager, Runnable {
	private JTextArea output;
	private JButton clearButton, closeButton, stopButton;

	private JFrame parent;
	private JFrame dialog;
	private SwingProgrammingPanel progPanel;

	/**
	 * This buffer holds the text waiting to be shown and is also the lock. Writers append to it
	 * and notify under that lock, and the dispatcher thread takes the whole contents on each pass.
	 */
	private StringBuffer appendBuffer; // Text to append to output

	// This will be set to false when we are currently showing the output dialog.
	// After we show the first output, we set it to false. Should be reset to true
	// when we run an evaluation.
	private boolean firstOutput;

	/**
	 * @param parent the parent frame component from which we will size the output
	 *               dialog.
	 * @param progPanel the panel for programming in the Swing GUI.  This is
	 *						so we can enable/disable the Stop Button.
	 */
	public ThreadedSwingOutputManager(JFrame parent, final SwingProgrammingPanel progPanel) {
		this.parent = parent;
		this.progPanel = progPanel;

		appendBuffer = new StringBuffer();

		firstOutput = true;

		// The components are built later on the event thread through invokeLater. Fields such as
		// output and stopButton stay null until that task has run.
		initGUI();

		// Start dispatching thread
		Thread t = new Thread(this, "ThreadedSwingOutputManager dispatcher");
		t.setPriority(Thread.NORM_PRIORITY + 2);
		// This thread is not a daemon and its loop never ends, so it keeps the JVM running until
		// System.exit.
		t.start();
	}

	/**
	 *  Initialize the popup dialog.
	 */
	private void initGUI() {
		// Create the dialog.
		Runnable initRun = new Runnable() {
			public void run() {
				dialog = null;

				setLayout(new BorderLayout());

				output = new JTextArea("", 0, 0);

				// Need to set font so that it obeys overall choice.
				output.setFont(progPanel.getCurrentFont());

				output.setEditable(false);
				// Add keylistener to output so that tab gives up focus
				output.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						switch (e.getKeyCode()) {
							// A JTextArea keeps Tab for itself by default, so focus is moved on
							// explicitly.
							case KeyEvent.VK_TAB:
								output.transferFocus();
								break;
						}
					}
				});

				JPanel buttons = new JPanel(new FlowLayout());
				clearButton = new JButton("Clear");
				clearButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent v) {
						clear();
					}
				});
				buttons.add(clearButton);

				closeButton = new JButton("Close");
				closeButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent v) {
						close();
					}
				});
				buttons.add(closeButton);

				stopButton = new JButton("Stop");
				// The Stop button starts disabled. The owner turns it on through enableStopButton
				// while a program runs.
				enableStopButton(false);
				stopButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent v) {
						if (progPanel != null) {
							progPanel.stopProgram();
						}
					}
				});
				buttons.add(stopButton);

				JScrollPane scrollPane = new JScrollPane(output);

				add(scrollPane, BorderLayout.CENTER);
				add(buttons, BorderLayout.SOUTH);
			}
		};
		SwingUtilities.invokeLater(initRun);
	}

	/**
	 * This may be called from any thread. It only queues the text, and the dispatcher thread moves
	 * it into the GUI.
	 */
	public void output(String s) {
		appendText(s);
	}

	public void outputln(String s) {
		appendText(s + "\n");
	}

	public OutputStream getRawOutputStream() {
		return null;
	}

	private void appendText(String s) {
		// Appending and notifying under the same lock means a dispatcher that is about to wait
		// cannot miss new text.
		synchronized (appendBuffer) {
			appendBuffer.append(s);
			appendBuffer.notifyAll();
		}
	}

	/** 
	 * Close the dialog
	 */
	public void close() {
		// The dialog is created on the first output, so this expects at least one output to have
		// been shown.
		dialog.setVisible(false);

		// Clear the contents of the dialog so that it is empty if the user opens
		// it again.
		clear();

		// Give up focus
		progPanel.setFocus();
	}

	/**
	 * Clear the contents of the dialog
	 */
	public void clear() {
		output.setText("");
	}

	/**
	 * Enable or disable the "stop" button.
	 */
	public void enableStopButton(boolean b) {
		stopButton.setEnabled(b);
	}

	/**
	 *  Method to show the dialog from its own thread.
	 */
	private void showDialog() {
		final JFrame fparent = parent;
		// Inside the Runnable, "this" is the Runnable, so the panel is captured here.
		final ThreadedSwingOutputManager me = this;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The frame is created once, lazily, and this panel becomes its content.
				if (dialog == null) {
					// Create the dialog.
					dialog = new JFrame();
					
					dialog.setTitle("Calrira Output Window");

					dialog.addWindowListener(new WindowAdapter() {
						public void windowClosing(WindowEvent e) {
							dialog.setVisible(false);
							clear();
						}
					});

					dialog.getContentPane().setLayout(new BorderLayout());
					dialog.getContentPane().add(me, BorderLayout.CENTER);

					// Set size of popup to same size as parent window.
					if (fparent != null) {
						// The window takes the parent's size, or 400x300 when there is no parent.
						dialog.setSize(fparent.getSize());
					} else {
						dialog.setSize(400, 300);
					}
				}

				if (!dialog.isVisible())
					dialog.setVisible(true);

				// If this is the first output since the last program run,
				// pop the window to the front. Otherwise don't.
				if (firstOutput) {
					dialog.setState(JFrame.NORMAL);
					dialog.setVisible(true);
					dialog.toFront();

					firstOutput = false;
				}
			}
		}
		);
	}

	/**
	 * Starts pulling out appended text and sleeps until there is some more.
	 */
	public void run() {
		while (true) {
			String currentString = null;

			synchronized (appendBuffer) {
				// The wait is not in a loop. After a notify, currentString stays null, the thread
				// sleeps, and the next pass takes the text. Output arriving within the 200 ms
				// sleep is merged into one append.
				if (appendBuffer.length() == 0) {
					try {
						// If nothing to do then just sleep.
						appendBuffer.wait();
					} catch (InterruptedException e) {
						// We were interrupted from sleep, we must have
						// data to append.
						// Get text from appendBuffer and reinitialize appendBuffer.
						currentString = new String(appendBuffer);
						appendBuffer.setLength(0);
					}
				} else {
					// Text was appended, so snarf it from the appendBuffer
					currentString = new String(appendBuffer);
					appendBuffer.setLength(0);
				}
			}

			if (currentString != null) {
				final String appendString = currentString;

				// Append a string from the main Swing thread
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						output.append(appendString);
					}
				});

				// These tasks are queued after the append, so on the event thread the text is in
				// place before showing and scrolling.
				showDialog();

				// Scroll to end of document
				scrollToEnd();
			}

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// If we were interrupted, put any pending text
				// in the output window.

				synchronized (appendBuffer) {
					output.append(new String(appendBuffer));
					appendBuffer.setLength(0);
				}
				showDialog();
			}
		}
	}

	/**
	 * Call to reset this instance so that future output should pop up the window
	 * again.
	 */
	public void reset() {
		// This only re-arms the flag. The next output brings the window to the front.
		firstOutput = true;
	}

	/**
	 * Set the current font to a new value.
	 */
	public void setCurrentFont(Font f) {
		output.setFont(f);
		// validate lets the layout pick up the new font's size.
		validate();
	}

	/**
	 * Scroll the output to the end
	 */
	private void scrollToEnd() {
		SwingUtilities.invokeLater(new Runnable() {
			   public void run() {
					// Putting the caret at the document length scrolls the area to the last line.
					output.setCaretPosition(output.getDocument().getLength());
				}
			}
		   );
	}
}
