package calrira.gui;

import calrira.io.OutputManager;
import calrira.parser.Calrira;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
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

/**
 * A panel suitable for embedding in an AWT-based GUI that provides Calrira's
 * interactive mode functionality.  This panel can be customized to support
 * different fonts and color schemes.  For specific color settings, see the
 * following methods:
 * <UL>
 *     <LI>{@link #setOutputBackground}
 *     <LI>{@link #setOutputForeground}
 * </UL>
 */
public class InteractivePanel extends Panel implements OutputManager,
                                                       ActiveFieldProvider,
                                                       InteractiveFields
{
    ////////////////////  INSTANCE VARIABLES  ////////////////////
    
    private Panel inputAreaPanel;   // The components containing the from and to fields and the toolbar etc.
    private Panel mainPanel;        // Basic interactive component
    private TextComponent activeField;     // The input field that most recently gained focus
    private TextComponent activeFromField; // The component being used for from field input (See modeChangeRequested())
    private TextField  fromField;   // Text fields
    private TextArea   fromArea;
    private TextField  toField;
    private Panel subInputPanel;    // Main panel that will contain the from, to boxes.
    private Panel convertPanel;        // These panels are the panels used for entering the from field and possibly
    private Panel noConvertPanel;      // the to field.
    private Panel legendPanel;      // A panel to hold the legend ("From:", "To:")
    private Button goButton;        // Go button
    // Main output (history) text area. Made before the constructor starts the controller's
    // calculation thread, which may print the version at once.
    private TextArea output = new TextArea("", 0,0, TextArea.SCROLLBARS_VERTICAL_ONLY);
    private Toolbar toolbar;        // Tool bar (may be null)
    
    private int fontSize = 14;      // Global default font size
    private Frame frame;            // The parent frame which contains this panel
    
    // programmingPanel takes over most duties of the GUI when we're in programming mode
    private ProgrammingPanel programPanel;          

    // This is the controller for the GUI in interactive mode
    private InteractiveController controller;
    
    private boolean useSystemColors;        //   Use system colors or custom colors?
                                            //   false == default
    
    private FileDialog useDialog;           // Dialog for "Use File..."
    private FileDialog historyDialog;       // Dialog for "Save History..."
    
    private int width;              // The default width and height of the window to use
    private int height;
    
    // The single instance of the font selector dialog
    // The font selector is allocated on demand the first time it is needed.
    private FontSelectorDialog fontDialog;

    // Flag we use to determine whether we've done specialized setup
    // for the fromArea text component.
    private boolean fromAreaInitialized;

   
   
    /**
     * Constructor.  Sets up the controller and builds the GUI.
     *
     * @param mode an integer constant defining the initial mode we operate in
     * @param systemColors whether to use the system colors (true) or the defaults (false)
     * @see #initGUI
     */
    public InteractivePanel(int mode, boolean systemColors) {
        this(mode, systemColors, false);
    }

    /**
     * Constructor.  Sets up the controller and builds the GUI.
     *
     * @param mode an integer constant defining the initial mode we operate in
     * @param systemColors whether to use the system colors (true) or the defaults (false)
     * @param prime whether the interpreter displays its version when it starts
     */
    public InteractivePanel(int mode, boolean systemColors, boolean prime) {
        super();

        // The controller must exist before initGUI runs, since the layout is chosen from
        // controller.getMode().
        this.controller = new InteractiveController(mode, this, prime, null);
        // Interpreter output is routed to this panel. output() and outputln() append to the output
        // area, which exists only once initGUI has run.
        this.controller.getInterpreter().getEnvironment().setOutputManager( this );
        
        // Graphics views made through this interpreter's factory use this constructor name by
        // default.
        this.controller.getInterpreter().getEnvironment().getGraphicsViewFactory().setDefaultConstructorName( "ScalingTranslatingCanvasFrame" );

        // Set before initGUI, which reads this flag to decide whether to apply the black-and-white
        // scheme.
        this.useSystemColors = systemColors;

        this.frame = null;
        this.programPanel = null;
        this.menuBar = null;
        this.useDialog = null;
        this.historyDialog = null;
        
        // Default window size of 500 by 400. initializeFrame reads it, so setWidth or setHeight
        // must be called before that to have any effect.
        this.width = 500;
        this.height = 400;
        
        this.fontDialog = null;
        
        this.fromAreaInitialized = false;
        
        // Runs last, after every field it reads has been set.
        initGUI();

    }

   
        
    /**
     * The alternate constructor.  This is the one you're more likely to call.
     * It is equivalent to calling the two-parameter version with the second
     * parameter being false.
     *
     * @param mode an integer constant defining the initial mode we operate in
     */
    public InteractivePanel(int mode) {
        this(mode, false);
    }

    ////////////////////  INSTANCE METHODS  ////////////////////
    
    private void initGUI()
    {
        //--------------------
        // Setup basic component layout
        
        this.toolbar = null;
    
        // Set up the mainPanel to have Center and South areas.
        this.mainPanel = new Panel( new BorderLayout() );
        // The outer panel should be empty, except for the mainPanel.
        this.setLayout( new BorderLayout() );
    
        Label fromLabel = new Label("From:");
        Label toLabel = new Label("To:");
        
        //--------------------
        // Output Panel        
        // The shared startup font, built from fontSize (14 unless changed). The output area and
        // all input fields start with it.
        Font font = new Font("SansSerif", Font.PLAIN, fontSize);
        this.output.setFont( font );

        
        this.output.append( "Calrira - Copyright 2000-2021 Sam Sample, sam.sample@mail.example\n" );
        this.output.append( " https://calculator.example/\n" );

        this.output.append( "Enter calculations in the text fields at bottom.\n" );
        this.output.append( "Use up/down arrows to repeat/modify previous calculations." );

        // Output component is read-only.
        this.output.setEditable( false );
        
        // Custom colors are applied only when system colors were not requested.
        if (!useSystemColors) {
            this.setOutputBackground(Color.black);
            this.setOutputForeground(Color.white);
        }

        this.mainPanel.add(this.output, BorderLayout.CENTER);
        
        //--------------------
        // Button Panel
        
        // A single button: Go
        this.goButton = new Button("Go");
        this.goButton.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Sends whichever from component is active for the current mode, plus the to
                // field's text.
                controller.performCalculation( getFromText(), getToText() );
            }
        });
        
        // In single-line fields, plain up/down arrows step through history. Consuming the event
        // stops the field from also handling the key.
        KeyAdapter plainKeyListener = new KeyAdapter() {
            public void keyPressed( KeyEvent e ) {
                final int kc = e.getKeyCode();
                if ((kc == KeyEvent.VK_UP) || (kc == KeyEvent.VK_KP_UP)) {
                    controller.historyBack();
                    e.consume();
                }
                
                if ((kc == KeyEvent.VK_DOWN) || (kc == KeyEvent.VK_KP_DOWN)) {
                    controller.historyForward();
                    e.consume();
                }
            }
        };
       
        // The multi-line area needs Ctrl held so plain arrows and Enter still edit text.
        KeyAdapter modifiedKeyListener = new KeyAdapter() {
            public void keyPressed( KeyEvent e ) {
                final int kc = e.getKeyCode();
                if ((kc == KeyEvent.VK_UP) || (kc == KeyEvent.VK_KP_UP)) {
                    // Ctrl must be held, so plain arrows still move the caret between lines of the
                    // multi-line area.
                    if( (e.getModifiers() & InputEvent.CTRL_MASK) != 0 ) {
                        controller.historyBack();
                        e.consume();
                    }
                }
                
                if ((kc == KeyEvent.VK_DOWN) || (kc == KeyEvent.VK_KP_DOWN)) {
                    if( (e.getModifiers() & InputEvent.CTRL_MASK) != 0 ) {
                        controller.historyForward();
                        e.consume();
                    }
                }
                
                // Ctrl+Enter runs the calculation, while a plain Enter still inserts a newline in
                // the area.
                if ((kc == KeyEvent.VK_ENTER)) {
                    if( (e.getModifiers() & InputEvent.CTRL_MASK) != 0 ) {
                        controller.performCalculation( getFromText(), getToText() );
                        e.consume();
                    }
                }
            }
        };
        
        
        //--------------------
        // Convert panel
        this.fromField = new TextField();
        this.fromField.setFont( font );

        this.fromArea = new TextArea( 4, 80 );
        this.fromArea.setFont( font );
        
        this.toField = new TextField();
        this.toField.setFont( font );
       
        // Initially, the from and to panels will use the single from field.
        this.activeFromField = this.fromField;
        // Until any field gains focus, the from field counts as active.
        this.activeField = this.fromField;

        // A TextField fires an action on Enter. The multi-line area gets no action listener and
        // relies on Ctrl+Enter in modifiedKeyListener instead.
        ActionListener enterListener = new ActionListener() {

                /**
                 * Enter key pressed
                 */
                public void actionPerformed(ActionEvent ae) 
                { 
                    controller.performCalculation( getFromText(), getToText() );
                }
        };

        this.fromField.addActionListener( enterListener );
        this.toField.addActionListener( enterListener );

        
        // Set up focus listeners for all fields
        this.fromField.addFocusListener( new FocusAdapter() {
            // Each focus listener records the last focused field for getActiveField().
            public void focusGained( FocusEvent e ) {
                activeField = fromField;
           }
        });
        
        this.fromArea.addFocusListener( new FocusAdapter() {
            public void focusGained( FocusEvent e ) {
                activeField = fromArea;
            }
        });
        
        this.toField.addFocusListener( new FocusAdapter() {
            public void focusGained( FocusEvent e ) {
                activeField = toField;
            }
        });
        
        fromField.addKeyListener( plainKeyListener );
        // Only the multi-line area uses the Ctrl-modified bindings.
        fromArea.addKeyListener( modifiedKeyListener);
        toField.addKeyListener( plainKeyListener);
       
        inputAreaPanel = new Panel(new BorderLayout());
        mainPanel.add(inputAreaPanel, BorderLayout.SOUTH);
       
        // Two rows put the from field above the to field. legendPanel uses the same two-row grid
        // so the labels line up with the fields.
        this.subInputPanel = new Panel( new GridLayout( 2, 1 ) );
        this.convertPanel = new Panel( new BorderLayout() );
        this.noConvertPanel = new Panel( new BorderLayout() );
    
        legendPanel = new Panel( new GridLayout( 2,1 ) );
        legendPanel.add(fromLabel);
        legendPanel.add(toLabel);

        // Add the mainPanel to the outer panel
        this.add(mainPanel, BorderLayout.CENTER);

        // The toolbar is still null here, so this first layout has no toolbar until setToolbar
        // rebuilds it.
        setupInputPanel( this.controller.getMode() );
    }    

    /**
     * Return the active field that text is being output to in the "from"
     * window.  See modeChangeRequested() for a description of how the active
     * from field is communicated.
     */
    public TextComponent getActiveFromField() {
        return activeFromField;
    }


    /**
     * Return the interaction mode the GUI is currently in.
     */
    public int getMode() {
        return controller.getMode();
    }


    /**
     *  Set the parent frame.
     */
    public void setFrame(Frame frame) {
        this.frame = frame;
    }
    
    
    /**
     * Display the font selector dialog
     */
    public void selectFont() {
        // Created once on first use and reused afterwards. If setFrame has not been called, its
        // parent frame is null.
        if (fontDialog == null) {
            fontDialog = new FontSelectorDialog(frame, output.getFont());
        }
        
        fontDialog.showCentered();
      
        // The chosen font is read as soon as showCentered returns. changeFont ignores a null font.
        changeFont(fontDialog.getFont());
    }
    
    
    /**
     * Change the font to the new font.
     */
    private void changeFont(Font newFont) {
        // With a null font nothing changes, but focus is still returned to the active from field.
        if (newFont != null && output != null) {
            output.setFont(newFont);
            fromField.setFont(newFont);
            // Must follow fromField.setFont, because the area copies that field's style and size.
            setFromAreaFont();
            toField.setFont(newFont);
            validate();
        }
        setFocus();
    }

   
    
    /**
     * Increment or decrement the font size by delta.  Will not be
     * allowed to go below 1.
     */
    public void fontSizeChange(int delta) {
        // The output area's font is the reference, so its family and style are kept. For example,
        // size 2 with delta -5 gives -3, which is clamped to 1.
        Font oldFont = output.getFont();

        int oldFontSize = oldFont.getSize();
        int newFontSize = oldFontSize + delta;

        if (newFontSize < 1)
            newFontSize = 1;

        changeFont(new Font(oldFont.getName(),
                            oldFont.getStyle(),
                            newFontSize));
    }
    
        
    /**
     * Change the size of the fonts used.
     */
    public void setFontSize(int newSize) {
        // The new size is stored even when no font change happens. The family and style are reset
        // to plain SansSerif.
        fontSize = newSize;

        if (output != null) {
            changeFont(new Font("SansSerif", java.awt.Font.PLAIN, fontSize));
        }
    }

    /**
     * Set the monospaced font for the multi-line "from" TextArea, using the
     * style and size of the "from" field's font.
     */
    private void setFromAreaFont() {
        Font font = fromField.getFont();
        
        if (font != null) {
            // The multi-line area uses a monospaced face at the same style and size as the from
            // field.
            fromArea.setFont(new Font("Monospaced", font.getStyle(), font.getSize()));
        }        
    }

    /**
     * Called when we switch modes.
     */
    public void modeChangeRequested(int oldMode, int newMode) {

        // Update activeFromField; mode 3 uses the multi-line from area.
        if (newMode == InteractiveController.MODE_MULTILINE) {
            // The area's font is set on the first entry into mode 3. After that, changeFont keeps
            // it in step.
            if (!fromAreaInitialized) {
                setFromAreaFont();
                fromAreaInitialized = true;
            }
            // Set before any layout or focus call below, because getFromText, setFromText and
            // setFocus all go through the active from field.
            activeFromField = fromArea;
        } else {
            activeFromField = fromField;
        }
        
        // If we are changing into programming mode, then put up the ProgrammingPanel.
        if( newMode == InteractiveController.MODE_PROGRAM ) {
            
            // This removes mainPanel as well, so the programming panel fills the whole panel.
            this.removeAll();            // Clear all existing components
            
            initProgrammingPanel();
            this.add( programPanel, BorderLayout.CENTER );
            programPanel.setTitle();
            validate();

            programPanel.setFocus();     // Set focus on my program panel
        }
        else {
            // Coming from a mode that doesn't show the main panel, so restore it.
            if( oldMode != InteractiveController.MODE_CONVERT &&
                oldMode != InteractiveController.MODE_ONELINE &&
                oldMode != InteractiveController.MODE_MULTILINE
            ) {
                this.removeAll();            // Clear all existing components        
                
                this.add( mainPanel, BorderLayout.CENTER );        
            }

            // Rebuilt even when switching among 0, 1 and 3, because each uses a different set of
            // input components.
            setupInputPanel( newMode );
            
            if( newMode == InteractiveController.MODE_CONVERT ) {
                // Entering conversion mode always starts with an empty to field.
                this.toField.setText("");
            }
            
            // Reset title
            if( frame != null )
                frame.setTitle( "Calrira" );
            
            validate();
            this.scrollOutputToEnd();
            this.setFocus();
        }
        
        // Change the mode of the menuBar too.
        if( menuBar != null )
             menuBar.changeMode( newMode );
    }
    
    
    /**
     * Create the programming panel if needed and give it the current menu bar.
     */
    private void initProgrammingPanel() {
        // Built once and reused. The menu bar is passed in again on every call so the panel holds
        // the current one.
        if( programPanel == null ) {
            // --prog and -open get here while the arguments are parsed, before initializeFrame;
            // the frame is then made here, and initializeFrame takes it.
            if( frame == null )
                frame = new Frame("Calrira");
            programPanel = new ProgrammingPanel(frame, useSystemColors, controller.getArgs());
        }
        
        programPanel.setMenuBar( menuBar );
    }

    
    /**
     * Tell the menu bar whether an interactive calculation is running.
     */
    public void setInteractiveRunning( boolean isRunning ) {
        if( menuBar != null )
             menuBar.setInteractiveRunning( isRunning );
   }

    /**
     * Clear the Output TextArea
     */
    public void clearOutput() {
        this.output.setText("");
    }
    
    /**
     * Bring up a file selection dialog
     */
    public void useFile() {
        // Created on first use and kept for later calls.
        if( useDialog == null )
            useDialog = new FileDialog(frame, "Use File");

        useDialog.setMode( FileDialog.LOAD );
         
        // Start in the working directory if no file has been used yet.
        if( controller.getUseFile() == null )
             useDialog.setDirectory( System.getProperty("user.dir") );
                
        // A FileDialog is modal, so getFile() is read only after the user closes it. It returns
        // null on cancel.
        useDialog.show();

        // Do nothing more if no file selected.
        String filename = useDialog.getFile();

        // Focus goes back to the input whether or not a file was chosen.
        setFocus();

        if( filename != null ) {
            // The chosen name is resolved against the directory the dialog ended in.
            File f = new File( useDialog.getDirectory(), filename );
            controller.doUseFile( f );
        }
    }       

    /**
     * Save history of calculations 
     */
    public void saveHistory() {
        // Created on first use and kept for later calls.
        if( historyDialog == null )
            historyDialog = new FileDialog(frame, "Save History");

        historyDialog.setMode( FileDialog.SAVE );
         
        // Start in the working directory if no history file has been saved yet.
        if( controller.getHistoryFile() == null )
             historyDialog.setDirectory( System.getProperty("user.dir") );
                
        // Modal; getFile() below is null if the user cancels.
        historyDialog.show();

        // Do nothing more if no file selected.
        String filename = historyDialog.getFile();
               
        setFocus();

        if( filename != null ) {
            File f = new File( historyDialog.getDirectory(), filename );
            controller.saveHistory( f );
        }
    }
    
        

    /**
     * Setup the From text panel and "Go" button for the cases where this
     * depends on the current mode.
     *
     * @param mode mode to lay out the input panel for.
     */
    private void setupInputPanel(int mode) {
        // Every container is emptied first, because the same fromField and goButton are placed in
        // a different panel depending on the mode.
        inputAreaPanel.removeAll();
        
        // Clear the sub-panels so components aren't added twice.
        noConvertPanel.removeAll();
        convertPanel.removeAll();
        subInputPanel.removeAll();
        
        if( toolbar != null ) {
            this.inputAreaPanel.add(toolbar, BorderLayout.NORTH);
        }
        
        // Mode 0 lays out both fields with labels. Modes 1 and 3 show one from component beside
        // Go. Any other mode leaves only the toolbar, if there is one.
        if (mode == InteractiveController.MODE_CONVERT)
        {
            subInputPanel.add( fromField );
            subInputPanel.add( toField );
            
            convertPanel.add( legendPanel    , BorderLayout.WEST );
            convertPanel.add( subInputPanel  , BorderLayout.CENTER );
            convertPanel.add( goButton, BorderLayout.EAST );
            
            inputAreaPanel.add(convertPanel, BorderLayout.CENTER);
        } 
        else if (mode == InteractiveController.MODE_ONELINE || mode == InteractiveController.MODE_MULTILINE) 
        {
            // Evaluation
            if (mode == InteractiveController.MODE_ONELINE ) {
                noConvertPanel.add(fromField, BorderLayout.CENTER );
            } else {
                noConvertPanel.add(fromArea, BorderLayout.CENTER );
            }
            noConvertPanel.add(goButton, BorderLayout.EAST );
            
        	inputAreaPanel.add(noConvertPanel, BorderLayout.CENTER);
        }
      
        validate();
    }


    
    /**
     * Scroll all relevant text fields to the end so the caret is visible.
     */
    private void adjustCaret() {
        scrollToEnd( getActiveFromField() );

        // The to field is only laid out in mode 0.
        if( controller.getMode() == InteractiveController.MODE_CONVERT ) {
            scrollToEnd( toField );
        }
    }

    
    /**
     * Scroll text component c to the end so the caret is visible.
     */
    private void scrollToEnd(TextComponent c) {
        // Putting the caret at the text length (0 for empty text) brings the end of the text into
        // view.
        c.setCaretPosition( c.getText().length() );
    }
    
    /**
     * Scroll output TextComponent to the end so the caret is visible.
     */
    private void scrollOutputToEnd() {
        scrollToEnd( output );
    }

    
    /**
     * Place the focus on the appropriate initial text field, depending on the
     * mode.
     */
    public void setFocus() {
        // In mode 2 this still targets the hidden from field. Focus on the programming panel is
        // set in modeChangeRequested.
        getActiveFromField().requestFocus();
    }
    

    /**
     * Get the instance of Calrira we're using.
     */
    public Calrira getInterpreter() {
        return controller.getInterpreter();
    }
    

    ////////////////  OutputManager methods ////////////////

    /**
     * Implements the OutputManager protocol, and outputs the specified string
     * to the display area.  This also scrolls to the end of output if possible.
     */
    public void output( String str ) {
        output.append( str );
        scrollOutputToEnd();
    }


    /**
     * Implements the OutputManager protocol, and outputs the specified string
     * to the main interactive panel with a trailing newline.
     */
    public void outputln( String str ) {
        output.append( str + "\n" );
        scrollOutputToEnd();
    }



    /**
     * Get a raw output stream that can write binary data.
     *
     * @return a stream that can be spooled out to for "binary" output.  If this is not
     * supported, null may be returned.
     */
    public OutputStream getRawOutputStream() {
        // This panel offers no binary stream, so callers must handle null.
        return null;
    }


    /**
     * Gets the active text field for input (may be the "from" or "to" field).
     *
     * @return the current active (focused) text field for input (may be the "from" or "to" field).
     */
    public TextComponent getActiveField() {
        return activeField;
    }


    /**
     * Append the text to the output area and scroll to the end of the text
     * so it is visible.
     */
    public void appendInput( String text ) {
        // This and appendOutput behave the same: both add to the read-only history area.
        output.append( text );
        scrollOutputToEnd();
    }

    
    /**
     * Append the text to the output area and scroll to the end of the text
     * so it is visible.
     */
    public void appendOutput( String text ) {
        output.append( text );
        scrollOutputToEnd();
    }
    
    //////////// GUI settings ////////////////
    
    /**
     * Provide a toolbar to the panel and rebuild the input panel for the
     * given mode.
     */
    public void setToolbar( Toolbar tb , int mode) {

        // The layout follows the mode passed here, not the controller's, so callers should pass
        // the current mode.
        this.toolbar = tb;
        setupInputPanel(mode);
    }    
    
    /**
     * Initialize the Calrira GUI Window containing the given panel.
     */
    public static Frame initializeFrame(final InteractivePanel panel, boolean useMenus, boolean addAccelerators) {
               
        final Frame frame = (panel.frame != null) ? panel.frame : new Frame("Calrira");
        
        frame.setLayout(new BorderLayout());
        frame.add(panel, BorderLayout.CENTER);
        
        // Set the default location of the frame.
        GUIUtils.setLocationByPlatform(frame);
        
        // Must be set before menus or dialogs are made, so they get this frame as their parent.
        panel.setFrame( frame );
       
        //-----------------------
        // Main menu bar
        SimpleMenuBar smb;
        // Without menus, the panel's menu bar stays null and mode changes skip menu updates.
        if (useMenus) {
            smb = new SimpleMenuBar(frame, panel, addAccelerators);
            frame.setMenuBar(smb);
            panel.setMenuBar( smb );
            // A mode set by the arguments (--prog, -open, -1, -3) came before the menu bar existed.
            smb.changeMode( panel.getMode() );
        }

        // The toolbar needs the frame, so it is added only now. This rebuilds the input layout for
        // the current mode.
        panel.setToolbar( new Toolbar(panel, frame), panel.getController().getMode());
        
       
        //----------------------
        // Input listener when replying to input statements in interactive
        // programs.
       
        panel.getInterpreter().getEnvironment().setInputManager( new AWTInputManager( frame ) );
        
        // Uses the panel's width and height, so any setWidth or setHeight must come before this
        // call.
        frame.setSize( panel.width, panel.height );
               
        frame.addWindowListener(  new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window ends the whole JVM.
                System.exit(0);
            }

            public void windowOpened(WindowEvent e) {
                // Focus can only go to a field once the window is showing.
                panel.setFocus();
            }  
        });

        
        // Set the app icon if it can be found.
        URL url = panel.getClass().getResource("/data/icon.gif");
        // The icon is optional, and a missing resource is silently skipped.
        if (url != null)
        {
            java.awt.Toolkit kit = frame.getToolkit(); 
            if (kit != null) {
                Image icon = kit.getImage(url);
                if( icon != null ) {
                    frame.setIconImage(icon);
                }
                
            }
        }
        
        
        // Shown only after all setup, so the window never appears half-built.
        frame.setVisible(true);
        return frame;
        
    }
    
    /**
     * Set the background color of the output area.
     */
    public void setOutputBackground( Color background ) {
        this.output.setBackground( background );
    }
        
    /**
     * Set the foreground color of the output area.
     */
    public void setOutputForeground( Color foreground ) {
        this.output.setForeground( foreground );
    }
    

    /**
     * Return the current programmingPanel.
     */
    public ProgrammingPanel getProgrammingPanel() {
        // Builds the panel on first call, so this never returns null.
        initProgrammingPanel();
        return programPanel;
    }
    
    
    
    /**
     * Set the width of the entire window.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    
    /**
     * Set the height of the entire window.
     */
    public void setHeight(int height) {
        this.height = height;
    }
    
    // The menu bar in use (may be null)
    private SimpleMenuBar menuBar;
    
    /**
     * Set the menubar to be used.
     **/
    public void setMenuBar(SimpleMenuBar menuBar) {
        this.menuBar = menuBar;
        // A programming panel created later receives the menu bar through initProgrammingPanel.
        if( programPanel != null )
            programPanel.setMenuBar( this.menuBar );
    }
    
    /***
     * Get the controller.
     */
    public InteractiveController getController() {
        return controller;
    }


    ////////////////////  INTERACTIVE FIELD METHODS  ////////////////////

    public void setFromText( String text ) {
        getActiveFromField().setText( text );
        adjustCaret();
    }
    
    public String getFromText() {
        // Reads the single-line field or the multi-line area, whichever the mode made active.
        return (getActiveFromField().getText());
    }
    
    public String getToText() {
        return (toField != null  ?  (toField.getText())  :  null);
    }
    
    public void setToText( String text ) {
        // The caret is moved to the end of both active fields, not only this one.
        toField.setText( text );
        adjustCaret();
    }
    
    public void doLoadFile(java.io.File f) {
        initProgrammingPanel();  // Call initProgrammingPanel because we might not be initialized yet.
        programPanel.doLoadFile(f);
    }

    
    //////////////////// TEST HARNESS ////////////////////

    /**
     * A simple test function for InteractivePanel.  This just creates an
     * instance of InteractivePanel and displays it in a window.
     */
    public static void main(String[] args) {
        // Starts in mode 0, then applies command-line arguments before the window is built.
        InteractivePanel gui = new InteractivePanel( InteractiveController.MODE_CONVERT );

        gui.getController().parseArguments(args);

        InteractivePanel.initializeFrame( gui, true, true );
    }
}
