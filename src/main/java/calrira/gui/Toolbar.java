package calrira.gui;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A row of buttons above the input fields of an {@link InteractivePanel}:
 * buttons that insert text that is awkward to type, up and down buttons that
 * walk the calculation history, and left and right buttons that move the
 * caret.  The buttons act on the field that the panel reports as active.
 * This is the AWT counterpart of the Android app's button bar.
 */
public class Toolbar extends Panel
{
   private ActiveFieldProvider fieldProv;
   private InteractiveController controller;

   /**
    * @param panel the panel whose active field receives the text and whose
    *        controller holds the history.
    * @param frame the frame that holds the panel.
    */
   public Toolbar(InteractivePanel panel, Frame frame)
   {
      super(new FlowLayout(FlowLayout.LEFT, 2, 2));
      fieldProv = panel;
      controller = panel.getController();

      // Each button inserts before + after with the caret offset from the end of the insertion.
      // Where a second triple is given, it is used instead when text is selected, wrapping it.
      addInsert("\" \"", "\"", "\"", -1, null, null, 0);
      addInsert("[ ]", "[", "]", -1, null, null, 0);
      addInsert("[", "[", "", 0, null, null, 0);
      addInsert("]", "]", "", 0, null, null, 0);
      addInsert("( )", "(", ")", -1, null, null, 0);
      addInsert("=", "=", "", 0, null, null, 0);
      addInsert("/", "/ (", ")", -1, null, null, 0);
      addInsert("->", "->", "", 0, null, null, 0);
      addInsert("^", "^", "", 0, "(", ")^", 0);
      addInsert("^( )", "", "^()", -1, "(", ")^()", -1);
      addInsert("{", "{\n", "\n}", -2, "{\n", "\n}", -2);

      addButton("\u2191", new ActionListener() {
            public void actionPerformed(ActionEvent ev) { controller.historyBack(); }
         });
      addButton("\u2193", new ActionListener() {
            public void actionPerformed(ActionEvent ev) { controller.historyForward(); }
         });
      addButton("\u2190", new ActionListener() {
            public void actionPerformed(ActionEvent ev) { moveSelectionEnd(-1); }
         });
      addButton("\u2192", new ActionListener() {
            public void actionPerformed(ActionEvent ev) { moveSelectionEnd(1); }
         });
   }

   /**
    * Buttons take no focus, so the active field keeps its focus and its selection when one is
    * pressed.
    */
   private void addButton(String label, ActionListener l)
   {
      Button b = new Button(label);
      b.setFocusable(false);
      b.addActionListener(l);
      add(b);
   }

   /**
    * Adds a button that inserts before + after at the caret of the active field, replacing any
    * selection, and leaves the caret caretOffset characters from the end of the insertion. If
    * selBefore is not null, a selection is instead kept and wrapped in selBefore and selAfter,
    * with the caret selOffset characters from the end.
    */
   private void addInsert(String label, final String before, final String after,
                          final int caretOffset, final String selBefore,
                          final String selAfter, final int selOffset)
   {
      addButton(label, new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
               TextComponent field = fieldProv.getActiveField();
               String text = field.getText();
               int start = field.getSelectionStart();
               int end = field.getSelectionEnd();
               String insert;
               int offset;

               if (start != end && selBefore != null)
               {
                  insert = selBefore + text.substring(start, end) + selAfter;
                  offset = selOffset;
               }
               else
               {
                  insert = before + after;
                  offset = caretOffset;
               }

               field.setText(text.substring(0, start) + insert + text.substring(end));
               field.setCaretPosition(start + insert.length() + offset);
               field.requestFocus();
            }
         });
   }

   /**
    * Moves the end of the active field's selection by delta, within the text. With no selection
    * the start moves too, so the caret moves; otherwise the selection grows or shrinks.
    */
   private void moveSelectionEnd(int delta)
   {
      TextComponent field = fieldProv.getActiveField();
      int start = field.getSelectionStart();
      int end = field.getSelectionEnd();
      int textlen = field.getText().length();
      boolean noSelection = (start == end);

      end = Math.max(0, Math.min(textlen, end + delta));
      if (noSelection)
         start = end;

      field.select(start, end);
      field.requestFocus();
   }
}
