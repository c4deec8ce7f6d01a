package calrira.gui;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The editor kit of the Swing output pane.  It is a StyledEditorKit whose
 * text runs may be broken anywhere, so that long results without spaces
 * (for example an integer with thousands of digits) wrap at the edge of the
 * pane instead of widening it beyond the window.
 */
public class CalriraEditorKit extends StyledEditorKit
{
   private final ViewFactory factory = new CalriraViewFactory();

   public ViewFactory getViewFactory()
   {
      return factory;
   }

   /**
    * Makes the views of StyledEditorKit, except that text runs are
    * {@link WrappingLabelView}s.
    */
   private static class CalriraViewFactory implements ViewFactory
   {
      private final ViewFactory styled = new StyledEditorKit().getViewFactory();

      public View create(Element elem)
      {
         if (AbstractDocument.ContentElementName.equals(elem.getName()))
            return new WrappingLabelView(elem);
         return styled.create(elem);
      }
   }

   /**
    * A LabelView that asks for no minimum width, so a paragraph may break
    * it at any character when no space is at hand.
    */
   private static class WrappingLabelView extends LabelView
   {
      WrappingLabelView(Element elem)
      {
         super(elem);
      }

      public float getMinimumSpan(int axis)
      {
         if (axis == View.X_AXIS)
            return 0;
         return super.getMinimumSpan(axis);
      }
   }
}
