package calrira.gui;

import calrira.errors.CalriraException;

/**
 * Thrown when a requested GUI mode is not implemented.
 */
public class ModeNotImplementedException extends CalriraException
{
  /**
   * Takes no arguments; the message is always the same fixed text.
   */
  public ModeNotImplementedException()
    {
      super("GUI mode not implemented.");
    }
}
