package calrira.android;

/**
 * Implemented by anything that must react when the font size changes.
 */
public interface FontChangedListener
{
   /**
    * Notification that the font size has changed
    *
    * @param sizeInPt The new font size
    */
   void fontSizeChanged( int sizeInPt );
}
