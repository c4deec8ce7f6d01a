/*
 * Shows Calrira program output in an AWT panel inside a non-modal dialog, with Clear, Close and
 * Stop buttons. output and outputln may be called from any thread: they only append to a shared
 * StringBuffer under its monitor and notify. A dispatcher thread, started by the constructor and
 * never ended, waits on that buffer, takes all pending text, appends it to the TextArea, shows and
 * raises the dialog, and scrolls to the end. It then sleeps 200 ms so output arriving in bursts is
 * appended in batches. Stop calls back into the ProgrammingPanel, and enableStopButton turns it on
 * and off.
 */
package calrira.gui;

import calrira.io.OutputManager;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.OutputStream;

/**
 *
 * A Panel which provides an output facility for Calrira.
 *
 */
public class ThreadedAWTOutputManager extends Panel implements OutputManager, Runnable
{
   private Button clearButton;
   private Button closeButton;
   private Dialog dialog;
   private TextArea output;
   private Button stopButton;
   private Frame parent;
   private ProgrammingPanel progPanel;
   /**
    * Shared by caller threads and the dispatcher; all reads and writes happen while holding its
    * monitor.
    */
   private StringBuffer appendBuffer;

   public ThreadedAWTOutputManager( Frame parent, ProgrammingPanel progPanel ){
      super();
      this.parent = parent;
      this.progPanel = progPanel;
      // Must exist before the dispatcher thread starts.
      appendBuffer = new StringBuffer();
      initGUI();
      
      // Started last in the constructor, after the GUI is built, at two steps above normal
      // priority.
      Thread t = new Thread(this, "ThreadedAWTOutputManager dispatcher");
      t.setPriority(Thread.NORM_PRIORITY + 2);
      t.start();
   }

   private void initGUI(){
      dialog = null;
      setLayout(new BorderLayout());
      output = new TextArea("", 10, 80, TextArea.SCROLLBARS_BOTH);
      // Reads progPanel's font, so progPanel must be non-null when the object is built.
      output.setFont(progPanel.getCurrentFont());
      output.setEditable(false);
      output.addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent e) {
            // Tab moves focus to the next component.
            if( e.getKeyCode() == KeyEvent.VK_TAB )
               output.transferFocus();
         }
      });

      Panel buttonPanel = new Panel(new FlowLayout());
      clearButton = new Button("Clear");
      clearButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) { clear(); }
      });
      buttonPanel.add(clearButton);
      closeButton = new Button("Close");
      closeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) { close(); }
      });
      buttonPanel.add(closeButton);
      stopButton = new Button("Stop");
      // Starts disabled until a run enables it.
      enableStopButton(false);
      stopButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            // Guard against a missing progPanel.
            if (progPanel != null)
               progPanel.stopProgram();
         }
      });
      buttonPanel.add(stopButton);

      add(output, BorderLayout.CENTER);
      add(buttonPanel, BorderLayout.SOUTH);
   }

   public void output(String s)
   {
      appendText(s);
   }

   public void outputln(String s)
   {
      appendText(s + "\n");
   }

   public OutputStream getRawOutputStream()
   {
      // Not supported.
      return null;
   }

   /**
    * Only buffers the text; the dispatcher thread does all work on the TextArea.
    */
   private void appendText(String s)
   {
      synchronized (appendBuffer)
      {
         appendBuffer.append(s);
         appendBuffer.notifyAll();
      }
   }

   /**
    * Hides the dialog, clears the text and returns focus to the editor. dialog exists only after
    * showDialog has run.
    */
   public void close()
   {
      dialog.setVisible(false);
      clear();
      progPanel.setFocus();
   }

   public void clear()
   {
      output.setText("");
   }

   public void enableStopButton(boolean flag)
   {
      stopButton.setEnabled(flag);
   }


   private void showDialog()
   {
      // Built on the first output and sized to the parent frame. Later calls show and raise it
      // again, so each batch brings the window to the front.
      if (dialog == null)
      {
         dialog = new Dialog(parent, "Calrira Output Window", false);
         dialog.addWindowListener(new WindowAdapter() {
               // Closing from the window frame hides and clears it like Close, but does not
               // refocus the editor.
               public void windowClosing(WindowEvent e) {dialog.setVisible(false); clear();}
            }
         );
         dialog.setLayout(new BorderLayout());
         dialog.add(this, BorderLayout.CENTER);
         dialog.setSize(parent.getSize());
      }
      dialog.setVisible(true);
      dialog.toFront();
   }

   // This is our threaded dispatcher that takes the text we need to
   // add from another thread and adds it to the window in our own
   // thread.
   public void run()
   {
      while (true)
      {
         // Collect the text we need to add.
         String newText = null;

         // Steal all the text, or block until there's more if there
         // isn't any.
         synchronized (appendBuffer)
         {
            // Waits only when the buffer is empty. After a normal wake-up newText stays null: the
            // loop sleeps 200 ms and takes the text on the next pass.
            if (appendBuffer.length() == 0)
            {
               try
               {
                  // Block until we get a notifyAll.
                  appendBuffer.wait(); 
               }
               catch (InterruptedException e)
               {
                  // An interrupted wait takes whatever is already buffered.
                  newText = new String(appendBuffer);
                  appendBuffer.setLength(0);
               }
            }
            else
            {
               newText = new String(appendBuffer);
               appendBuffer.setLength(0);
            }
         }

         // We may get here with newText == null.  Just add the text
         // if we can.
         if (newText != null)
         {
            // Appends on the dispatcher thread, not the AWT event thread.
            output.append(newText);
            showDialog();
            scrollToEnd();
         }

         // Wait 200ms before trying again.
         try
         {
            // Text that arrives within these 200 ms is appended in one batch on the next pass.
            Thread.sleep(200);
         }
         catch (InterruptedException e)
         {
            // We got an interrupt externally.  Let's grab more text and
            // continue on, rather than dying.
            synchronized (appendBuffer)
            {
               // An interrupt during the sleep drains the buffer at once and shows the dialog,
               // even when the buffer is empty.
               output.append(new String(appendBuffer));
               appendBuffer.setLength(0);
            }
            showDialog();
            scrollToEnd();
         }
      }
   }

   private void scrollToEnd()
   {
      output.setCaretPosition(output.getText().length());
   }

   public void setCurrentFont(Font desiredFont)
   {
      // validate relays out the panel for the new font size.
      output.setFont(desiredFont);
      validate();
   }

}
