package calrira.gui;

import calrira.io.OutputManager;
import calrira.parser.Calrira;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Swing front end for the interactive interpreter. It is both the interpreter's output sink and
 * the input fields the controller reads and writes. Mode 0 shows From/To fields, mode 1 a single
 * line, mode 2 the programming panel and mode 3 a multi-line area.
 */
public class SwingInteractivePanel extends JPanel implements OutputManager, InteractiveFields
{
	private int fontSize = 14;

	private JTextField fromField;
	private JTextArea fromArea;
	/**
	 * Component that getFromText and setFromText use: fromField in modes 0 and 1, fromArea in mode
	 * 3. It is switched only in modeChangeRequested.
	 */
	private JTextComponent activeFromField;
	/**
	 * Last input component to gain focus, which can include toField. The From text is never read
	 * from here.
	 */
	private JTextComponent activeField;

	private JTextField toField;

	private JPanel convertPanel;
	private JPanel noConvertPanel;
	private JPanel subInputPanel;
	private JPanel legendPanel;
	private JPanel mainPanel;
	private JPanel inputAreaPanel;

	private JTextPane output;

	private JButton goButton;

	private InteractiveController controller;

	// When this is an application, we manage a menu bar and frame
	private SwingMenuBar menuBar;
	private JFrame frame;

	private SwingProgrammingPanel programPanel;

	private JFileChooser useDialog;
	private SwingFontSelectorDialog fontDialog;

	private JFileChooser historyDialog;

	private int width;
	private int height;

	// Has the fromArea font been initialized from the fromField?
	private boolean fromAreaInitialized;


	public SwingInteractivePanel(int initialMode)
	{
		super();
		// The controller must exist before initGUI, because the listeners and setupInputPanel call
		// it.
		controller = new InteractiveController(initialMode, this, false, null);

		// Tell Calrira to output to this class.
		controller.getInterpreter().getEnvironment().setOutputManager(this);

		// Set the graphics factory to construct a JComponent-based
		// frame that scales and translates.
		controller.getInterpreter().getEnvironment().getGraphicsViewFactory().setDefaultConstructorName("ScalingTranslatingJComponentFrame");

		menuBar = null;
		useDialog = null;
		historyDialog = null;

		width = 500;
		height = 400;

		fromAreaInitialized = false;

		initGUI();
	}

	private void initGUI()
	{
		// Create the GUI components
		ActionListener al;
		KeyAdapter kl;
		FocusAdapter fl;

		this.setLayout(new BorderLayout());
		mainPanel = new JPanel(new BorderLayout());

		// Create the interface
		setLayout(new BorderLayout());

		// The field to enter calculations
		JLabel fromLabel = new JLabel("From:");
		JLabel toLabel = new JLabel("To:");

		output = new JTextPane();
		output.setEditorKit( new CalriraEditorKit() );
		JScrollPane sp = new JScrollPane(output);

		// Styles are looked up by name when queued text is inserted, so they must be registered
		// before the first append.
		initStyles();

		append("Calrira\n", "banner");
		append("Copyright 2000-2021 Example Author, author@mail.example\n" +
				"https://project.example/\n" +
				"Enter calculations in the text fields at bottom.\nUse up/down arrows to " +
				"repeat/modify previous calculations.\n", "regular");
		output.setEditable(false);
		output.setBackground(Color.black);
		output.setForeground(Color.white);

		mainPanel.add(sp, BorderLayout.CENTER);

		// The go button
		goButton = new JButton("Go");
		al = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				controller.performCalculation(getFromText(), getToText());
			}
		};
		goButton.addActionListener(al);

		kl = new KeyAdapter() {
			public void keyTyped(final KeyEvent e)
			{
				if (!e.isActionKey())
				{
					// Shift is masked out in both flag forms so capitals and shifted symbols are
					// forwarded. A keystroke with Ctrl, Alt or Meta held is not forwarded.
					int mods = e.getModifiers() & ~InputEvent.SHIFT_MASK & ~InputEvent.SHIFT_DOWN_MASK;

					if (mods == 0)
					{
						// Forward plain keystrokes to the input field.
						setFromText(getFromText() + e.getKeyChar());
						setFocus();
					}
				}
			}
		};
		// Typing while the read-only output pane has focus goes to the From input instead.
		output.addKeyListener(kl);

		kl = new KeyAdapter() {
			public void keyPressed(final KeyEvent e)
			{
				int keyCode = e.getKeyCode();

				if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP)
				{
					controller.historyBack();
					// Consumed so the field does not also handle the arrow itself.
					e.consume();
				}

				if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN)
				{
					controller.historyForward();
					e.consume();
				}
			}
		};

		// In the multi-line area, history and calculation need Ctrl.
		KeyAdapter modifiedKeyListener = new KeyAdapter() {
			public void keyPressed(final KeyEvent e)
			{
				int keyCode = e.getKeyCode();

				// In the multi-line area, plain arrows move between lines and plain Enter inserts
				// a newline. History and calculation therefore need Ctrl here.
				if ( (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) && (e.getModifiers() & InputEvent.CTRL_MASK) != 0)
				{
					controller.historyBack();
					e.consume();
				}

				if ( (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN) && (e.getModifiers() & InputEvent.CTRL_MASK) != 0)
				{
					controller.historyForward();
					e.consume();
				}

				if (keyCode == KeyEvent.VK_ENTER && (e.getModifiers() & InputEvent.CTRL_MASK) != 0)
				{
					controller.performCalculation(getFromText(), getToText());
					e.consume();
				}
			}
		};

		// The field to enter a calculation
		fromField = new JTextField();
		fromArea = new JTextArea(4, 80);

		// The to field
		toField = new JTextField();

		// Set the default active text field
		activeFromField = fromField;
		activeField = fromField;

		al = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				controller.performCalculation(getFromText(), getToText());
			}
		};
		fromField.addActionListener(al);
		toField.addActionListener(al);

		// Track which field last had focus.
		fl = new FocusAdapter() {
		public void focusGained(FocusEvent e)
		{
			activeField = fromField;
		}
		};

		fromField.addFocusListener(fl);

		fl = new FocusAdapter() {
		public void focusGained(FocusEvent e)
		{
			activeField = fromArea;
		}
		};

		fromArea.addFocusListener(fl);

		fl = new FocusAdapter() {
		public void focusGained(FocusEvent e)
		{
			activeField = toField;
		}
		};

		toField.addFocusListener(fl);

		fromField.addKeyListener(kl);
		fromArea.addKeyListener(modifiedKeyListener);
		toField.addKeyListener(kl);

		// inputAreaPanel is either the convertPanel or the noConvertPanel
		inputAreaPanel = new JPanel(new BorderLayout());
		mainPanel.add(inputAreaPanel, BorderLayout.SOUTH);

		// the subInputPanel holds the fromField and toField
		subInputPanel = new JPanel(new GridLayout(2,1));

		// the convertPanel holds the legendPanel, the subInputPanel and the go button
		convertPanel = new JPanel(new BorderLayout());

		noConvertPanel = new JPanel(new BorderLayout());


		// the legendpanel holds "From:" and "To:"
		legendPanel = new JPanel(new GridLayout(2, 1));
		legendPanel.add(fromLabel);
		legendPanel.add(toLabel);

		// The layout must be finished before setupInputPanel adds children and calls validate.
		this.add(mainPanel, BorderLayout.CENTER);

		// Depending on the mode, set up the convertPanel or noConvertPanel
		setupInputPanel(controller.getMode());
	}

	public void useFile()
	{
		if (useDialog == null)
		{
			// Created once and reused, so the chooser keeps the last directory between uses.
			useDialog = new JFileChooser(System.getProperty("user.dir"));
			useDialog.setDialogTitle("Use File");
		}

		int value = useDialog.showOpenDialog(frame);

		// Focus returns to the input whether or not a file was chosen.
		setFocus();   // Give focus back to main window

		if (value == JFileChooser.APPROVE_OPTION)
		{
			File f = useDialog.getSelectedFile();

			controller.doUseFile(f);
		}
	}

	public void saveHistory()
	{
		if (historyDialog == null)
		{
			historyDialog = new JFileChooser(System.getProperty("user.dir"));
			historyDialog.setDialogTitle("Save History");
		}

		int value = historyDialog.showSaveDialog(frame);

		setFocus();   // Give focus back to main window

		if (value == JFileChooser.APPROVE_OPTION)
		{
			File f = historyDialog.getSelectedFile();

			controller.saveHistory(f);
		}
	}

	/**
	 * A component has only one parent and these are reused across modes, so every container is
	 * emptied first. Mode 2 and any unlisted mode leave the input area empty.
	 */
	private void setupInputPanel(int mode)
	{
		// Clear out the convert and noConvert panels in case we've
		// previously been using them
		inputAreaPanel.removeAll();
		noConvertPanel.removeAll();
		convertPanel.removeAll();
		subInputPanel.removeAll();

		if (mode == InteractiveController.MODE_CONVERT)   // From/To fields
		{
			subInputPanel.add(fromField);
			subInputPanel.add(toField);

			convertPanel.add(legendPanel, BorderLayout.WEST);
			convertPanel.add(subInputPanel, BorderLayout.CENTER);
			convertPanel.add(goButton, BorderLayout.EAST);

			inputAreaPanel.add(convertPanel, BorderLayout.CENTER);
		}
		else if (    mode == InteractiveController.MODE_ONELINE
					|| mode == InteractiveController.MODE_MULTILINE)
		{
			// Mode 1 uses the single-line field, mode 3 the multi-line area
			if (mode == InteractiveController.MODE_ONELINE)
				noConvertPanel.add(fromField, BorderLayout.CENTER);
			else
				noConvertPanel.add(fromArea, BorderLayout.CENTER);

			noConvertPanel.add(goButton, BorderLayout.EAST);

			inputAreaPanel.add(noConvertPanel, BorderLayout.CENTER);
		}

		validate();
	}

	public JTextComponent getActiveFromField()
	{
		return activeFromField;
	}


	private void adjustCaret()
	{
		scrollToEnd(getActiveFromField());

		if (controller.getMode() == InteractiveController.MODE_CONVERT)
			scrollToEnd(toField);
	}

	private void scrollToEnd(JTextComponent tc)
	{
		tc.setCaretPosition(tc.getText().length());
	}


	/**
	 * Deferred so it runs after text insertions already queued on the event thread.
	 */
	private void scrollOutputToEnd()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				Document doc = output.getDocument();
				output.setCaretPosition(doc.getLength());
			}
			});
	}

	public void setFocus()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				getActiveFromField().requestFocus();
			}
		});
	}


	/**  Returns the interpreter. */
	public Calrira getInterpreter()
	{
		return controller.getInterpreter();
	}


	public void output(String s)
	{
		append(s, "print");
	}

	public void outputln(String s)
	{
		append(s + "\n", "print");
	}

	public OutputStream getRawOutputStream()
	{
		return null;
	}


	private void initStyles()
	{
		// Parent of every style, so attributes a style does not set fall back to the defaults.
		Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

		// When a style is edited, for example by changeFont, text already shown in that style is
		// restyled.
		ChangeListener changeListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				reapplyStyles( output, (Style)e.getSource() );
			}
		};


		Font myFont = new Font("SansSerif", Font.PLAIN, fontSize);
		output.setFont(myFont);

		Style regularStyle = output.addStyle("regular", def);
		StyleConstants.setFontFamily(regularStyle, "SansSerif");
		StyleConstants.setFontSize(regularStyle, myFont.getSize());
		regularStyle.addChangeListener(changeListener);

		Style s = output.addStyle("input", regularStyle);
		s.addChangeListener(changeListener);

		s = output.addStyle("output", regularStyle);
		StyleConstants.setBold(s, true);
		s.addChangeListener(changeListener);

		s = output.addStyle("print", regularStyle);
		StyleConstants.setForeground(s, Color.yellow);
		s.addChangeListener(changeListener);

		s = output.addStyle("banner", regularStyle);
		StyleConstants.setForeground(s, new Color(180,180,255));
		StyleConstants.setBold(s, true);
		// With size 14, the banner is (int)(14 * 1.8) = 25, because the cast truncates 25.2.
		StyleConstants.setFontSize(s, (int)(myFont.getSize() * 1.8));
		s.addChangeListener(changeListener);

		output.validate();
	}


	/**
	 * styleName names one of the styles registered in initStyles. Insertion always happens on
	 * the event thread, in the order the calls were queued.
	 */
	private void append(final String msg, final String styleName)
	{
		// Since this method could be called from arbitrary threads,
		// let the Swing library invoke it on the AWT event dispatch thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				Document doc = output.getDocument();

				try
				{
					doc.insertString(doc.getLength(), msg, output.getStyle(styleName));
					scrollOutputToEnd();
				}
				catch (BadLocationException ble)
				{
					System.out.println("Couldn't insert text.");
				}
			}
		});
	}


	public void setInteractiveRunning(final boolean running)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (menuBar != null)
					menuBar.setInteractiveRunning(running);
			}
		});
	}


	public void setFromText(String text)
	{
		getActiveFromField().setText(text);
		adjustCaret();
	}

	public String getFromText()
	{
		return getActiveFromField().getText();
	}

	public String getToText()
	{
		if (toField != null)
			return toField.getText();
		else
			return null;
	}

	public void setToText(String text)
	{
		toField.setText(text);
		adjustCaret();
	}

	public void appendInput(String text)
	{
		append(text, "input");
		scrollOutputToEnd();
	}


	public void appendOutput(String text)
	{
		append(text, "output");
		scrollOutputToEnd();
	}

	public void setWidth(int w)
	{
		width = w;
	}

	public void setHeight(int h)
	{
		height = h;
	}


	public void doLoadFile(File f)
	{
		initProgrammingPanel();
		programPanel.doLoadFile(f);
	}


	// Display a dialog to select the font.
	public void selectFont()
	{
		if (fontDialog == null)
			fontDialog = new SwingFontSelectorDialog(frame, output.getFont());

		// A null font from the dialog is ignored by changeFont, which still refocuses the input.
		fontDialog.showCentered();

		Font font = fontDialog.getFont();

		changeFont(font);
	}


	private void changeFont(Font font)
	{
		if (font != null)
		{
			output.setFont(font);

			Style regularStyle = output.getStyle("regular");
			StyleConstants.setFontFamily(regularStyle, font.getName());
			StyleConstants.setFontSize(regularStyle, font.getSize());
			StyleConstants.setBold(regularStyle, font.isBold());

			// The output style is always bold, and input and print are never bold, whatever the
			// chosen font is.
			Style outputStyle = output.getStyle("output");
			StyleConstants.setFontFamily(outputStyle, font.getName());
			StyleConstants.setFontSize(outputStyle, font.getSize());
			StyleConstants.setBold(outputStyle, true);

			Style inputStyle = output.getStyle("input");
			StyleConstants.setFontFamily(inputStyle, font.getName());
			StyleConstants.setFontSize(inputStyle, font.getSize());
			StyleConstants.setBold(inputStyle, false);

			Style printStyle = output.getStyle("print");
			StyleConstants.setFontFamily(printStyle, font.getName());
			StyleConstants.setFontSize(printStyle, font.getSize());
			StyleConstants.setBold(printStyle, false);

			Style bannerStyle = output.getStyle("banner");
			StyleConstants.setFontFamily(bannerStyle, font.getName());
			// Keeps the banner at 1.8 times the body size.
			StyleConstants.setFontSize(bannerStyle, (int)(font.getSize() * 1.8));


			fromField.setFont(font);
			// Must come after fromField.setFont, because the area copies that field's font.
			setFromAreaFont();
			toField.setFont(font);

			validate();
		}

		setFocus();   // Give focus back to main window
	}


	public void fontSizeChange(int delta)
	{
		Font oldFont = output.getFont();

		int newSize = oldFont.getSize() + delta;
		// Size is clamped at 1. For example, size 2 with delta -5 gives 1.
		if (newSize < 1)
			newSize = 1;

		Font newFont = new Font(oldFont.getName(), oldFont.getStyle(), newSize);

		changeFont(newFont);
	}


	public void setFontSize(int s)
	{
		fontSize = s;

		if (output != null)
		{
			Font font = new Font("SansSerif", Font.PLAIN, fontSize);
			changeFont(font);
		}
	}


	/**
	 *  Applies the given style to all elements that use it.
	 */
	public static void reapplyStyles(JTextPane out, Style style)
	{
		// Get the root element of the document having the text content.
		// Iterate its first level children and check their paragraph attributes.
		Element root = out.getDocument().getDefaultRootElement();
		int count = root.getElementCount();
		for (int i = 0; i < count; i++)
		{
			// Paragraph attributes
			Element para = root.getElement(i);
			String styleName = (String)para.getAttributes().getAttribute(StyleConstants.NameAttribute);
			if (style.getName().equals(styleName))
			{
				// We found this style.
				int p0 = para.getStartOffset();
				int p1 = para.getEndOffset();
				// End offsets are exclusive, so p1 - p0 is the element's length.
				out.getStyledDocument().setParagraphAttributes(p0, p1-p0, style, true);
			}

			// Check its children.
			for (int j = 0; j < para.getElementCount(); j++)
			{
				Element element = para.getElement(j);
				styleName = (String)element.getAttributes().getAttribute(StyleConstants.NameAttribute);
				if (style.getName().equals(styleName))
				{
					// We found this style.
					int p0 = element.getStartOffset();
					int p1 = element.getEndOffset();
					out.getStyledDocument().setCharacterAttributes(p0, p1-p0, style, true);
				}
			}
		}
	}


	/**
	 * If fromField has no font, the area is left unchanged.
	 */
	private void setFromAreaFont()
	{
		Font newFont = fromField.getFont();

		// Give the from area the same font as the from field.
		if (newFont != null)
			fromArea.setFont(new Font(newFont.getName(), newFont.getStyle(), newFont.getSize()));
	}


	/** Rearranges the panel for a change of mode. */
	public void modeChangeRequested(final int prevMode, final int newMode)
		throws ModeNotImplementedException
	{
		// The whole rearrangement runs on the event thread. activeFromField is switched first so
		// that setFocus targets the right component.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (newMode == InteractiveController.MODE_MULTILINE)
				{
					// The font is copied only on the first entry into mode 3. After that,
					// changeFont keeps the area in step with fromField.
					if (!fromAreaInitialized)
					{
						// We need to do this so we don't change the font size
						// to the default before we get started.  (We have
						// to know the font size of the fromField so we can
						// create the fromArea.)
						setFromAreaFont();

						fromAreaInitialized = true;
					}

					activeFromField = fromArea;
				}
				else
					activeFromField = fromField;


				// The programming panel replaces everything. mainPanel is detached but kept for
				// the return.
				if (newMode == InteractiveController.MODE_PROGRAM)
				{
					removeAll();

					initProgrammingPanel();

					add(programPanel,  BorderLayout.CENTER);
					programPanel.setTitle();
					if (frame != null && menuBar != null)
						frame.setJMenuBar(menuBar);
					programPanel.setFocus();
					SwingInteractivePanel.this.validate();
					SwingInteractivePanel.this.repaint();
				}
				else
				{
					// Only a previous mode other than 0, 1 or 3 detached mainPanel, so only then
					// is it reattached.
					if (prevMode != InteractiveController.MODE_CONVERT
							&& prevMode != InteractiveController.MODE_ONELINE
							&& prevMode != InteractiveController.MODE_MULTILINE )
					{
						// Remove the programPanel since we're switching
						// back to main panel
						removeAll();

						add(mainPanel, BorderLayout.CENTER);
					}

					setupInputPanel(newMode);

					if (newMode == InteractiveController.MODE_CONVERT)
					{
						// Clear out the To to start again
						toField.setText("");
					}

					if (frame != null)
						frame.setTitle("Calrira");
					if (frame != null && menuBar != null)
						frame.setJMenuBar(menuBar);

					validate();
					repaint();

					scrollOutputToEnd();
					setFocus();
				}


				if (menuBar != null)
					menuBar.changeMode(newMode);
			}
		});
	}


	public InteractiveController getController()
	{
		return controller;
	}


	// Sets the menu bar that is managed by this panel.
	public void setMenuBar(SwingMenuBar mb)
	{
		menuBar = mb;

		// Forwards the menu bar to a programming panel that already exists.
		if (programPanel != null)
			programPanel.setMenuBar(menuBar);
	}


	// Called when we're an application
	public void setFrame(JFrame frame)
	{
		this.frame = frame;

		// The programming panel's title depends on the frame, so it is refreshed in mode 2.
		if (controller.getMode() == InteractiveController.MODE_PROGRAM && programPanel != null)
			programPanel.setTitle();
	}

	/**
	   Creates a new JFrame with the specified panel  and menu bar and initializes
	   it with a listener.

	   @param withMenuBar if true, creates a menu bar for the panel.
	 */

	public static JFrame initializeFrame(final SwingInteractivePanel panel,
										 boolean withMenuBar)
	{
		// Create the frame, or take the one the programming panel made
		final JFrame frame = (panel.frame != null) ? panel.frame : new JFrame("Calrira");
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(panel,  BorderLayout.CENTER);


		// Create the menubar
		SwingMenuBar mb = null;
		if (withMenuBar)
		{
			mb = new SwingMenuBar(frame, panel);
			panel.setMenuBar(mb);
			frame.setJMenuBar(mb);
		}

		GUIUtils.setLocationByPlatform(frame);

		// The frame is set before anything else, because the dialogs and a later programming panel
		// use it as their owner.
		panel.setFrame(frame);
		panel.getInterpreter().getEnvironment().setInputManager(new SwingInputManager(frame));

		// Uses the size from setWidth and setHeight if they were called before this. The default
		// is 500 x 400.
		frame.setSize(panel.width, panel.height);

		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				// Closing the window ends the whole JVM.
				System.exit(0);
			}

			public void windowOpened(WindowEvent e)
			{
				panel.setFocus();
			}
		});


		// Set the icon for the window.
		URL iconUrl = panel.getClass().getResource("/data/icon.gif");
		// If the icon resource is missing, the platform default icon is kept.
		if (iconUrl != null)
		{
			Toolkit tk = frame.getToolkit();
			if (tk != null)
			{
				Image img = tk.getImage(iconUrl);
				if (img != null)
					frame.setIconImage(img);
			}
		}


		// Shown only after the frame is fully configured.
		frame.setVisible(true);

		return frame;
	}


	private void initProgrammingPanel()
	{
		if (programPanel == null)
		{
			// -open gets here while the arguments are parsed, before initializeFrame; the frame
			// is then made here, and initializeFrame takes it.
			if (frame == null)
				frame = new JFrame("Calrira");
			programPanel = new SwingProgrammingPanel(frame, controller.getArgs());
			programPanel.setMenuBar(menuBar);
		}
	}


	/**
	    Returns the programming panel associated with this interactive panel.  If
	    none exists, it is constructed.
	*/

	public SwingProgrammingPanel getProgrammingPanel()
	{
		initProgrammingPanel();

		return programPanel;
	}



	/**
	 * Creates the panel and its frame on the Swing thread.
	 */

	public static void main(String[] myArgs)
	{
		// Thrown here, not on the Swing thread, so CalriraStarter can fall back to the command line.
		if (GraphicsEnvironment.isHeadless())
			throw new HeadlessException();

		// Run on the Swing thread
		javax.swing.SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				try
				{
					// If the system look and feel cannot be set, the default stays.
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				}
				catch (Exception e)
				{
				}

				SwingInteractivePanel panel = new SwingInteractivePanel(InteractiveController.MODE_CONVERT);
				// Arguments are parsed after construction, so the panel already exists, and before
				// the frame is shown.
				panel.getController().parseArguments(myArgs);

				SwingInteractivePanel.initializeFrame(panel, true);
			}});
	}
}
