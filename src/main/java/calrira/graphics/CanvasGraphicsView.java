/*
 * Pairs an AWT Canvas with an AWTComponentGraphicsView that draws on it: each paint of the canvas
 * hands its Graphics to the view and then asks the view to paint. The wrapper registers itself for
 * the view's background changes, passing them back to the view and recolouring the frame when one
 * exists. Only createInFrame builds that frame; otherwise getFrame returns null.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.gui.GUIUtils;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class CanvasGraphicsView implements BackgroundChangedListener {

    private Canvas canvas;
    private AWTComponentGraphicsView gv;
    private Frame f;

    public CanvasGraphicsView(Environment env) {
        canvas = new Canvas() {
            @Override
            public void paint(Graphics g) {
                // Setting the Graphics first lets paintRequested draw into the context of this
                // particular paint call.
                gv.setGraphics(g);
                gv.paintRequested();
            }
        };
        gv = new AWTComponentGraphicsView(canvas, env);
        gv.setBackgroundChangedListener(this);
        f = null;
    }

    @Override
    public void backgroundChanged(CalriraColor bg) {
        gv.backgroundChanged(bg);
        if (f != null) {
            // The packed value is read as ARGB with its alpha kept, because the second Color
            // argument is true.
            f.setBackground(new Color(bg.getPacked(), true));
        }
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public GraphicsView getGraphicsView() {
        return gv;
    }

    public Frame getFrame() {
        return f;
    }

    /**
     * Puts the canvas in the frame's centre and, when args.showControls is set, a Close button at
     * the bottom; closing the window and pressing the button both dispose the frame.
     */
    public static CanvasGraphicsView createInFrame(Environment env, String title, GraphicsWindowArguments args) {
        final CanvasGraphicsView c = new CanvasGraphicsView(env);
        c.f = new Frame(title);
        GUIUtils.setLocationByPlatform(c.f);
        c.f.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                c.f.dispose();
            }
        });
        c.f.add(c.getCanvas(), "Center");
        if (args.showControls) {
            Button b = new Button("Close");
            b.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    c.f.hide();
                    c.f.dispose();
                }
            });
            c.f.add(b, "South");
        }
        return c;
    }
}
