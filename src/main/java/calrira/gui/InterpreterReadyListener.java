package calrira.gui;

import calrira.parser.Calrira;

/**
 * A callback that is handed the Calrira interpreter once it is ready.
 */
public interface InterpreterReadyListener
{
    public void interpreterReady(Calrira interpreter);
}
