package calrira.graphics;

/**
 * This is notified when printing is requested.
 */
public interface PrintRequestListener {
   /**
    * Called when the user asks for printing, for example from a menu.
    */
   public void printRequested();
}
