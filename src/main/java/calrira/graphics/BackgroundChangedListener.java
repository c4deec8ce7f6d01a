package calrira.graphics;

/**
 * A class that implements this interface can receive notifications when
 * the background color of a graphics space changes, for example, when
 * a Calrira program has executed a background command.
 */
public interface BackgroundChangedListener
{
   /**
    * Receives the new background color.
    */
   public void backgroundChanged(CalriraColor newColor);
}
