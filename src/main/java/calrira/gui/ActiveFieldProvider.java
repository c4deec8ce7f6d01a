package calrira.gui;

import java.awt.TextComponent;

/**
 * Implemented by an AWT GUI that can say which of its input fields the user
 * is typing into, so that tools such as the {@link Toolbar} can insert text
 * into it or move its caret.
 */
public interface ActiveFieldProvider
{
   /**
    * Returns the input field that most recently gained focus (the "from" or
    * the "to" field).
    */
   public TextComponent getActiveField();
}
