/*
 * Opens real windows through show and checks what their drawing area paints. This is done for the
 * Swing frame, and, after the view factory's default is switched, for the AWT canvas frame. paint
 * takes the last frame that Frame.getFrames returns, checks its class, and renders its content
 * into an image on the event thread. close disposes every frame after each test, so later lookups
 * see only new windows.
 */
package calrira.graphics;

import static org.junit.Assert.assertEquals;

import calrira.Interpreter;

import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Needs a display (the build runs under xvfb-run). */
public class WindowTest {
    @After
    public void close() {
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    /** Paints the drawing area of the newest frame into an image. */
    private BufferedImage paint(Class<?> type) throws Exception {
        Frame[] fs = Frame.getFrames();
        Frame f = fs[fs.length - 1];
        assertEquals(type, f.getClass());
        Component c = f instanceof JFrame ? ((JFrame) f).getContentPane() : f.getComponent(0);
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        // invokeAndWait runs the painting on the event thread and returns only after it is done,
        // so the image is complete.
        SwingUtilities.invokeAndWait(() -> c.paint(img.getGraphics()));
        return img;
    }

    @Test
    public void windows() throws Exception {
        Interpreter i = new Interpreter();
        i.eval("g = new graphics; g.color[1,0,0]; g.fillRectSides[0,0,20,10]; pc = g.show[200, 100]");
        BufferedImage s = paint(JFrame.class);
        assertEquals("200x100", s.getWidth() + "x" + s.getHeight());
        // scaled to 95% of the window and centered
        assertEquals(0xffff0000, s.getRGB(6, 50));
        assertEquals(0xffffffff, s.getRGB(4, 50));
        i.eval("h = new graphics; h.color[0,0,1]; h.fillRectSides[0,0,10,10]; pc.replaceGraphics[h]");
        // replaceGraphics swaps the drawing in the same window. The 10x10 square is fitted to 95
        // high, spanning x 52.5 to 147.5, so x 30 is white.
        assertEquals(0xff0000ff, paint(JFrame.class).getRGB(100, 50));
        assertEquals(0xffffffff, paint(JFrame.class).getRGB(30, 50));
        i.eval("h.color[0,1,0]; h.fillRectSides[0,0,5,10]; pc.repaint[]");
        // h was changed after being shown. repaint draws the new state, in which the green half
        // covers x 52.5 to 100.
        assertEquals(0xff00ff00, paint(JFrame.class).getRGB(80, 50));
        i.eval("g.show[0.5]");
        s = paint(JFrame.class);
        assertEquals(0xffff0000, s.getRGB(101, 101));
        assertEquals(0xffffffff, s.getRGB(98, 101));
        // the AWT canvas frame, as the AWT interactive panels use
        i.calrira.getEnvironment().getGraphicsViewFactory().setDefaultConstructorName("ScalingTranslatingCanvasFrame");
        i.eval("g.show[100, 100, 1]");
        s = paint(Frame.class);
        assertEquals(0xffff0000, s.getRGB(1, 30));
        assertEquals(0xffff0000, s.getRGB(98, 70));
    }
}
