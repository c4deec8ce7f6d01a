package calrira.graphics;

import calrira.expr.Environment;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * A class that represents a Swing component and a graphics view
 * that handles painting onto that component.
 *
 * This class provides a standalone component that can be
 * added to an AWT container, or placed in its own frame.
 */

public class JComponentGraphicsView implements BackgroundChangedListener { 


    private final class InternalJComponent extends JComponent {
       public void paintComponent(Graphics g) {
         // The graphics context must be set before painting, because the view draws through the
         // context it was last given.
         gv.setGraphics(g);
          // super.paintComponent runs first so that any background fill goes underneath the
          // drawing.
          super.paintComponent(g);
         gv.paintRequested(); 
      }

    }
   private JComponent canvas;
   private AWTComponentGraphicsView gv;
   private JFrame f;
   private SwingPopupMenu popMenu;

    // Makes the GraphicsView Object as well.  
    public JComponentGraphicsView(Environment env) {
       canvas = new InternalJComponent();
       // gv must exist before the popup menu is built, because getGraphicsView returns it.
       gv = new AWTComponentGraphicsView(canvas, env);
       
       gv.setBackgroundChangedListener(this);
       f = null;
       popMenu = new SwingPopupMenu(canvas, getGraphicsView());
    }

    /**
     * The Swing component in case you want to place in on an AWT Container
     * @return Swing component of graphics view
     */
    public Component getCanvas() {
       
       return canvas;
    }
    
    /**
     * The {@link GraphicsView} that paints onto the canvas.
     * @see AWTComponentGraphicsView#paintRequested()
     * @return GraphicsView object for Calrira drawings
     */
    public GraphicsView getGraphicsView() { return gv; }

    public void backgroundChanged(CalriraColor color) {
       gv.backgroundChanged(color);
       // Frame colours are updated only when the view was created by createInFrame. A standalone
       // canvas leaves its container's colours alone.
       if(f != null) {
          Color background = new Color(color.getPacked(), true);
          f.setBackground(background);
          f.getContentPane().setBackground(background);
       }
    }

    public JFrame getFrame() { return f; }

    /**
     * Creates a JComponentGraphicsView placed inside a new frame.
     * @param env the environment we are drawing in for error messages
     * @param title the title to be displayed on the frame border
     * @param gwArgs window arguments; controls whether a Close button is shown
     * @return the new JComponentGraphicsView
     */
    public static JComponentGraphicsView createInFrame(Environment env, String title, GraphicsWindowArguments gwArgs) {
      // The frame is created but never sized or made visible here, so the caller must do both.
      final JComponentGraphicsView c = new JComponentGraphicsView(env);
      c.f = new JFrame(title);

      c.f.setBackground(Color.white);
      c.f.getContentPane().setBackground(Color.white);
      // Closing the window disposes the frame, but f keeps its reference, so getFrame may return a
      // disposed frame.
      c.f.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent evt) {
            c.f.dispose();
         }
      });
      // "Center" and "South" are BorderLayout constraints for the content pane.
      c.f.getContentPane().add(c.getCanvas(),"Center");
      if (gwArgs.showControls) {
         JButton closeBtn = new JButton("Close");
         closeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
               c.f.hide();
               c.f.dispose();
            }
         });
         c.f.getContentPane().add(closeBtn,"South");
      }
      return c;
   }
  
}
