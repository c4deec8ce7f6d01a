/*
 * Exercises the graphics layer mostly through interpreter scripts, and for printing and 3D
 * transforms through the Java classes directly. Scripts build drawings. The tests then check the
 * pixels of rendered images, the header bytes and text of written files, bounding boxes, GIF frame
 * metadata and printed pages. Written files go into a temporary folder made fresh for each test,
 * and no Interpreter instance is shared between tests.
 */
package calrira.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import calrira.Interpreter;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraphicsTest {
    /**
     * JUnit creates this directory before each test and deletes it afterwards, and the tests build
     * their file paths from its root.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Decodes only the first n bytes as ISO-8859-1, which maps each byte to a char of the same
     * value, so binary format signatures can be compared as strings. If n is larger than the file,
     * the String constructor throws.
     */
    private String head(String f, int n) throws Exception {
        return new String(Files.readAllBytes(new File(f).toPath()), 0, n, "ISO-8859-1");
    }

    @Test
    public void shapesAndState() throws Exception {
        Interpreter i = new Interpreter();
        // Order matters here: the blue fill is limited to the ellipse only between saveClip and
        // restoreClip, and the green square is only moved between save and restore. The image is
        // 200 wide, and its height is left for the image to work out from the drawing.
        i.eval("g = new graphics; g.backgroundColor[1,1,0]; g.saveClip[]; g.clipEllipseCenter[5,5,8,8]; g.color[0,0,1]; " +
            "g.fillRectSides[0,0,10,10]; g.restoreClip[]; g.color[1,0,0]; g.alpha[0.5]; g.fillRectSides[0,4,10,6]; g.alpha[1]; " +
            "g.save[]; g.translate[10,0]; g.rotate[90 degrees, 5, 5]; g.color[0,1,0]; g.fillRectSides[2,0,8,10]; g.restore[]; " +
            "g.stroke[1]; g.color[0,0,0]; g.line[0,10,20,10]; im = new image[g, 200, undef]");
        assertEquals("[200, 90]", i.eval("im.getSize[]"));
        // clip+alpha, clip, background outside the clip, rotated and translated square, stroked line
        assertEquals("[[128, 0, 127, 255], [0, 0, 255, 255], [255, 255, 0, 255], [0, 255, 0, 255], [0, 0, 0, 255]]",
            i.eval("[im.getPixelInt[55,38], im.getPixelInt[55,11], im.getPixelInt[14,11], im.getPixelInt[145,38], im.getPixelInt[100,83]]"));
    }

    @Test
    public void files() throws Exception {
        String d = tmp.getRoot().getPath();
        // Closing this stream throws, so any write to "-" that closed the raw output would fail
        // the test.
        ByteArrayOutputStream raw = new ByteArrayOutputStream() {
            @Override public void close() { throw new IllegalStateException("raw output closed"); }
        };
        // Raw output the interpreter asks for lands in the in-memory buffer, where it can be read
        // back below.
        Interpreter i = new Interpreter() {
            @Override public OutputStream getRawOutputStream() { return raw; }
        };
        // Each pass writes a 20x20 file whose format follows its extension. t.png is written
        // without the blue background, so the pixels the drawing leaves uncovered stay
        // transparent.
        i.eval("g = new graphics; g.backgroundColor[0,0,1]; g.color[1,0,0]; g.fillRectSides[0,0,10,10]; " +
            "for f = [\"png\",\"jpg\",\"gif\",\"bmp\",\"svg\",\"svgz\",\"html\"]\n g.write[\"" + d + "/a.\" + f, 20, 20]\n" +
            "g.writeTransparent[\"" + d + "/t.png\", 20, 20]");
        // These are the standard signatures: PNG starts with byte 0x89 and then "PNG", JPEG with
        // FF D8, GIF with "GIF89a" and BMP with "BM".
        assertEquals("\u0089PNG \u00ff\u00d8 GIF89a BM", head(d + "/a.png", 4) + " " + head(d + "/a.jpg", 2) + " " + head(d + "/a.gif", 6) + " " + head(d + "/a.bmp", 2));
        // No extension: a warning, and nothing is written.
        i.eval("g.write[\"" + d + "/noext\", 20, 20]");
        // The file's absence shows that the warning came instead of a write.
        assertFalse(new File(d, "noext").exists());
        String svg = new String(Files.readAllBytes(new File(d, "a.svg").toPath()), "UTF-8");
        // The background rectangle covers the whole 20x20 output.
        assertTrue(svg.contains("<rect x=\"0\" y=\"0\" width=\"20.0\" height=\"20.0\" fill=\"#0000ff\""));
        // The 10x10 drawing is fitted to 95% of 20, which is 19 units, and centred with an offset
        // of (20-19)/2 = 0.5.
        assertTrue(svg.contains("<rect x=\"0.5\" y=\"0.5\" width=\"19.0\" height=\"19.0\" fill=\"#ff0000\""));
        // The svgz file must be exactly the gzip of the plain SVG output.
        assertEquals(svg, new String(new GZIPInputStream(Files.newInputStream(new File(d, "a.svgz").toPath())).readAllBytes(), "UTF-8"));
        // The HTML output paints the same fitted rectangle through a canvas context.
        assertTrue(new String(Files.readAllBytes(new File(d, "a.html").toPath()), "UTF-8").contains("c.fillRect(0.5,0.5,19.0,19.0);"));
        // rotated text placed in inches turns about its anchor, given in user units
        i.eval("r = new graphics; r.text[\"hi\", 1 inch, 2 inch, 90 degrees]; r.line[0 inch, 0 inch, 3 inch, 3 inch]; r.write[\"" + d + "/r.svg\", 3 inch, 3 inch]");
        // The anchor (1 inch, 2 inch) appears as 96, 192, so one inch is 96 units in this output.
        // The 90 degree turn is written as -90.
        assertTrue(new String(Files.readAllBytes(new File(d, "r.svg").toPath()), "UTF-8").contains("transform=\"rotate(-90.0 96.0 192.0)\""));
        // In a.png, pixel (0,0) is a quarter covered by red, since the fill starts at 0.5 in both
        // axes: 255*0.25 is about 63, and the rest is blue. In t.png the same quarter coverage
        // shows up as alpha 63 on pure red. Pixel (10,10) lies fully inside the fill.
        assertEquals("[[63, 0, 192, 255], [255, 0, 0, 63], [255, 0, 0, 255]]", i.eval("[new image[\"file:" + d + "/a.png\"].getPixelInt[0,0], " +
            "new image[\"file:" + d + "/t.png\"].getPixelInt[0,0], new image[\"file:" + d + "/t.png\"].getPixelInt[10,10]]"));
        // "-" writes to the raw output stream and leaves it open; toBase64 gives the same bytes
        i.eval("g.writeFormat[\"-\", \"svg\", 20, 20]; g.writeFormat[\"-\", \"png\", 20, 20]");
        // ISO-8859-1 keeps one char per byte, so the binary PNG that follows the SVG text survives
        // the conversion to a string.
        String out = raw.toString("ISO-8859-1");
        // Both writes append to the same open stream in call order: the SVG text first, then the
        // PNG bytes.
        assertTrue(out.startsWith(svg) && out.substring(svg.length()).startsWith("\u0089PNG"));
        // Decoded, toBase64 for the same format and size must give exactly the PNG bytes that were
        // written to "-".
        byte[] png = Base64.getDecoder().decode(i.eval("g.toBase64[\"png\", 20, 20, false]"));
        assertEquals(out.substring(svg.length()), new String(png, "ISO-8859-1"));
    }

    /**
     * The 60-second limit makes the test fail rather than block if an image load below never
     * finishes.
     */
    @Test(timeout = 60000)
    public void images() throws Exception {
        String d = tmp.getRoot().getPath();
        Interpreter i = new Interpreter();
        // setPixel takes components from 0 to 1, or a color. setPixelInt takes 0 to 255. In both,
        // alpha is an optional last value.
        i.eval("im = new image[4, 2]; im.setPixel[0,0, 1,0,0]; im.setPixel[1,0, 0,1,0,0.5]; im.setPixel[2,0, new color[0,0,1]]; " +
            "im.setPixelInt[3,0, 255,128,0]; im.setPixelInt[0,1, 10,20,30,40]");
        // An alpha of 0.5 reads back as 127, not 128.
        assertEquals("[[1, 0, 0, 1], [0, 255, 0, 127], [0, 0, 255, 255], [255, 128, 0, 255], [10, 20, 30, 40], 127]",
            i.eval("[im.getPixel[0,0], im.getPixelInt[1,0], im.getPixelInt[2,0], im.getPixelInt[3,0], im.getPixelInt[0,1], im.getPixelGrayInt[3,0]]"));
        // The result is the plain mean of pixels (0,0) and (1,0), with no weighting by alpha: r =
        // (1+0)/2, g = (0+1)/2, and alpha = (1 + 127/255)/2 ≈ 0.749.
        assertEquals("[0.5, 0.5, 0.0, 0.7490196078431373]", i.eval("im.averagePixels[1.5,1,0.5,0]"));
        // There is one row per y, and each entry is the mean of R, G and B with alpha ignored. Red
        // gives 255/3 = 85, orange gives (255+128+0)/3 ≈ 127.67, and (10,20,30) gives 20.
        assertEquals("[[85.0, 85.0, 85.0, 127.66666666666667], [20.0, 0.0, 0.0, 0.0]]", i.eval("im.toComplexArray[]"));
        // A width of 8 with an undefined height keeps the 2:1 shape, so the height is 4.
        assertEquals("[8, 4]", i.eval("im.resize[8, undef].getSize[]"));
        // The name has no extension, so no format can be chosen and the call fails.
        i.fails("im.write[\"" + d + "/noext\"]", "No format specified");
        // k is built from c before c's pixel (3,0) is changed, and the next assertion shows that k
        // keeps the orange.
        i.eval("im.write[\"" + d + "/p.png\"]; c = new image[\"file:" + d + "/p.png\"]; c.makeARGB[]; k = new image[c]; c.setPixel[3,0,0,0,1]");
        assertEquals("[255, 128, 0, 255]", i.eval("k.getPixelInt[3,0]"));
        i.eval("g = new graphics; g.color[1,0,0]; g.fillRectSides[10,10,20,15]; a = g.toImage[100, undef].autocrop[]");
        // The red rectangle is 10x5, so a width of 100 gives a height of 50. autocrop then removes
        // the blank border, leaving 96x48.
        assertEquals("[[100, 50], [96, 48]]", i.eval("[new image[g, 100, undef].getSize[], a.getSize[]]"));

        // BasicCalriraImage (the main() path) waits for the size, and gives 0 for an image that fails to load
        URL u = new File(d, "p.png").toURI().toURL();
        // Toolkit.getImage loads in the background, yet the width read right after construction is
        // already p.png's 4.
        assertEquals(4, new BasicCalriraImage(Toolkit.getDefaultToolkit().getImage(u), u.toString()).getWidth());
        URL bad = new File(d, "none.png").toURI().toURL();
        assertEquals(0, new BasicCalriraImage(Toolkit.getDefaultToolkit().getImage(bad), bad.toString()).getHeight());
    }

    @Test
    public void animation() throws Exception {
        // newFile creates an empty file, which the animation then overwrites.
        File f = tmp.newFile("a.gif");
        Interpreter i = new Interpreter();
        // Each of the three frames draws a rectangle in the default color over the full 30x10
        // area, then a red square at x = 10*frame.
        i.eval("a = new Animation[20 Hz]; for x = 0 to 2\n{ g = new graphics; g.fillRectSides[0,0,30,10]; g.color[1,0,0]; " +
            "g.fillRectSides[10 x, 0, 10 x + 10, 10]; a.add[g]\n}\na.write[\"" + f + "\", 30, 10, 1]");
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        r.setInput(ImageIO.createImageInputStream(f));
        // Passing true lets the reader scan the whole stream, so all three frames are counted.
        assertEquals(3, r.getNumImages(true));
        IIOMetadataNode m = (IIOMetadataNode) r.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
        // GIF delays count hundredths of a second: at 20 Hz each frame lasts 1/20 s, which is 5.
        assertEquals("5", ((IIOMetadataNode) m.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
        // the red square moves one third across in each frame
        assertEquals(0xffff0000, r.read(1).getRGB(15, 5));
        // In frame 1 the red square spans x 10 to 20, so x 5 shows the black first rectangle.
        assertEquals(0xff000000, r.read(1).getRGB(5, 5));
        // toBase64 yields a GIF as well, which its decoded signature shows.
        assertEquals("GIF89a", new String(Base64.getDecoder().decode(i.eval("a.toBase64[30, 10]")), 0, 6, "ISO-8859-1"));
    }

    @Test
    public void animationAddThatFails() throws Exception {
        // a frame in metres cannot join a frame of plain numbers: add says so instead of dropping it
        Interpreter i = new Interpreter();
        // g is drawn in plain numbers and h in metres, so their coordinates carry different units.
        i.eval("a = new Animation[1 s]; g = new graphics; g.fillRectSides[0,0,10,10]; a.add[g]; " +
            "h = new graphics; h.fillRectSides[0 m, 0 m, 1 m, 1 m]");
        i.fails("a.add[h]", "could not be added");
    }

    @Test
    public void imageArgumentErrors() throws Exception {
        Interpreter i = new Interpreter();
        i.eval("g = new graphics; g.fillRectSides[0,0,10,10]; im = g.toImage[20, 20]");
        // A negative width is rejected before any resizing is done.
        i.fails("im.resize[-5, 10]", "Invalid arguments to image.resize");
        // Both the image and the graphics reject fractional tile counts.
        i.fails("im.printTiled[1.5, 2]", "must be integers");
        i.fails("g.printTiled[1.5, 2]", "must be integers");
    }

    @Test
    public void polygonPointAtVertexHeight() throws Exception {
        // the ray from (2,5) passes through the diamond's corner (10,5), which counts once
        assertEquals("[true, true, false]", Interpreter.run("p = new polygon[[[0,5],[5,0],[10,5],[5,10]]]; " +
            "[p.isInside[2,5], p.isInside[5,2], p.isInside[11,5]]"));
    }

    /** A line of two points has no area, and its middle is its centroid. */
    @Test
    public void lineAreaAndCentroid() throws Exception {
        // The midpoint of (0,0) and (2,4) is ((0+2)/2, (0+4)/2) = [1, 2].
        assertEquals("[0, [1, 2]]", Interpreter.run("p = new polygon; p.addPoint[0,0]; p.addPoint[2,4]; [p.getArea[], p.getCentroid[]]"));
    }

    @Test
    public void levelPlaneTransform() throws Exception {
        // a plane with a vertical normal: a plain translation, or a flip when the normal points down
        Point3DFloat up = CoordinateTransformer3DFloat.makeVerticalToPlane(5, 5, 5, 0, 0, 1, 0).transform(1, 2, 0, null);
        Point3DFloat down = CoordinateTransformer3DFloat.makeVerticalToPlane(5, 5, 5, 0, 0, -1, 0).transform(1, 2, 0, null);
        // With the plane point at (5,5,5), the upward normal maps (1,2,0) to (6,7,5). The downward
        // one keeps x but mirrors y, giving 5+1 = 6 and 5-2 = 3, so (6,3,5).
        assertEquals("6 7 5 6 3 5", Math.round(up.x) + " " + Math.round(up.y) + " " + Math.round(up.z) + " " +
            Math.round(down.x) + " " + Math.round(down.y) + " " + Math.round(down.z));
    }

    /** Renders page i of a printing view (the Printable that print and printTiled reach) into an image. */
    private BufferedImage page(AbstractPrintingGraphicsView v, Drawable d, PrintingArguments pa, int i) throws Exception {
        // A fresh interpreter's environment serves only to build the view chain.
        calrira.expr.Environment env = new Interpreter().calrira.getEnvironment();
        ScalingTranslatingGraphicsView st = new ScalingTranslatingGraphicsView(env, pa.insets);
        st.setChildView(v);
        // The printing view becomes the child of a scaling and translating view whose paint
        // controller draws d when print is called.
        st.setPaintRequestListener(new PaintController(d, st, env));
        // The image is the size of the default page in points, so each pixel matches one point.
        BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        // Any result other than PAGE_EXISTS, such as a page index past the end, turns into null.
        return v.print(img.createGraphics(), new PageFormat(), i) == Printable.PAGE_EXISTS ? img : null;
    }

    @Test
    public void printing() throws Exception {
        Interpreter i = new Interpreter();
        i.eval("g = new graphics; g.backgroundColor[1,1,1]; g.color[1,0,0]; g.fillRectSides[0,0,30,10]");
        // Takes the Drawable out of the variable g so the Java printing views can render it
        // directly.
        Drawable d = ((calrira.expr.GraphicsExpression) i.calrira.getVariableAsExpression("g")).getDrawable();
        // The default page is 612x792 points with a 72-point margin; the drawing fills the width 72..540.
        BufferedImage p = page(new SimplePrintingGraphicsView(i.calrira.getEnvironment()), d, new PrintingArguments(), 0);
        // The 30x10 drawing, fitted to the width 540-72 = 468, is 156 high and centred on y 396,
        // so it spans 318 to 474. x 74 and 538 fall just inside its ends, and y 300 lies above it.
        assertEquals("ffff0000 ffff0000 ffffffff", Integer.toHexString(p.getRGB(74, 396)) + " " + Integer.toHexString(p.getRGB(538, 396)) + " " + Integer.toHexString(p.getRGB(306, 300)));
        // A single-page view has no page 1.
        assertEquals(null, page(new SimplePrintingGraphicsView(i.calrira.getEnvironment()), d, new PrintingArguments(), 1));
        // 2x1 tiles: the drawing spans from the first page's imageable left to the last page's imageable right
        TilingArguments ta = new TilingArguments(2, 1);
        assertEquals(0xffff0000, page(new TilingPrintingGraphicsView(i.calrira.getEnvironment(), 2, 1), d, ta, 0).getRGB(74, 396));
        BufferedImage p1 = page(new TilingPrintingGraphicsView(i.calrira.getEnvironment(), 2, 1), d, ta, 1);
        assertEquals(0xffff0000, p1.getRGB(538, 396));
        // Stretched across two pages the strip is taller than on one page, so y 251, above the
        // single-page top of 318, is red here.
        assertEquals(0xffff0000, p1.getRGB(306, 396 - 145));
        // There are only two tiles, so page 2 is past the end.
        assertEquals(null, page(new TilingPrintingGraphicsView(i.calrira.getEnvironment(), 2, 1), d, ta, 2));
    }

    @Test
    public void boundingBoxesTransformsAndPaths() throws Exception {
        Interpreter i = new Interpreter();
        // a is moved by (10,20). b's 1..2 scaled by (2,3) gives [2,3,4,6]. c is scaled by 2 about
        // (5,5), so 4 maps to 3 and 6 to 7. s unions the moved and unmoved squares. k's fill is
        // cut to the clip. h's stroke of 4 widens the line by 2 on each side.
        assertEquals("[[10, 20, 20, 30], [2, 3, 4, 6], [3, 3, 7, 7], [0, 0, 101, 1], [0, 0, 5, 5], [-2, -2, 102, 52]]",
            i.eval("a = new graphics; a.translate[10, 20]; a.fillRectSides[0,0,10,10]; " +
                "b = new graphics; b.scale[2, 3]; b.fillRectSides[1,1,2,2]; c = new graphics; c.scale[2, 2, 5, 5]; c.fillRectSides[4,4,6,6]; " +
                "s = new graphics; s.saveTransform[]; s.translate[100,0]; s.fillRectSides[0,0,1,1]; s.restoreTransform[]; s.fillRectSides[0,0,1,1]; " +
                "k = new graphics; k.clipRectSides[0,0,5,5]; k.fillRectSides[-10,-10,10,10]; h = new graphics; h.stroke[4]; h.line[0,0,100,50]; " +
                "map[{|x| getBoundingBox[x]}, [a, b, c, s, k, h]]"));
        // rotation turns +x toward +y (y grows downward); addCenter and addSides scale another drawing into place
        assertEquals("[-5, 0, 0, 10]", i.eval("r = new graphics; r.rotate[90 degrees]; r.fillRectSides[0,0,10,5]; map[{|x| round[x]}, getBoundingBox[r]]"));
        // a's 10x10 box goes into a 2x2 box centred at the origin for u. For v it goes into 0..4
        // by 0..2, keeping the square shape and centring horizontally. With false, as in w, it
        // stretches to fill the box.
        assertEquals("[[-1, -1, 1, 1], [1, 0, 3, 2], [0, 0, 4, 2]]", i.eval("u = new graphics; u.addCenter[a, 0, 0, 2, 2]; " +
            "v = new graphics; v.addSides[a, 0, 0, 4, 2]; w = new graphics; w.addSides[a, 0, 0, 4, 2, false]; map[{|x| getBoundingBox[x]}, [u, v, w]]"));
        // multi-line text: two lines of height 10 hang below a top-aligned anchor
        assertEquals("[0, 20]", i.eval("t = new graphics; t.font[\"SansSerif\", 10]; t.text[\"ab\\ncd\", 0, 0, \"left\", \"top\"]; " +
            "bb = getBoundingBox[t]; [bb@1, bb@3]"));
        // paths: control points bound quadratic and cubic curves; the arc around (20,0) from (50,50) by 90 degrees
        assertEquals("[[0, 0, 150, 130], [45, 40, 55, 60]]", i.eval("p = new GeneralPath; p.moveTo[0,0]; p.lineTo[100,0]; " +
            "p.quadratic[150,50,100,100]; p.cubicCurve[70,130,30,70,0,100]; p.close[]; e = new GeneralPath; e.ellipseCenter[50,50,10,20]; " +
            "map[{|x| getBoundingBox[x]}, [p, e]]"));
        // The radius is sqrt(30²+50²) ≈ 58.31, and the arc crosses the +x direction from its
        // centre, reaching x = 20+58.31 = 78.31. Turning (30,50) about the centre by 90 degrees
        // ends at (70,-30), which sets the top, while the start point sets the left edge and the
        // bottom.
        assertEquals("[50.0, -30.0, 78.31, 50.0]", i.eval("q = new filledGeneralPath; q.moveTo[50,50]; q.circularArc[20, 0, 90 degrees]; " +
            "map[{|x| round[x, 0.01]}, getBoundingBox[q]]"));
    }

    @Test
    public void unmatchedRestoreOnlyWarns() throws Exception {
        String d = tmp.getRoot().getPath();
        Interpreter i = new Interpreter();
        // Both restores run with nothing saved. The drawing commands after them must still work.
        i.eval("g = new graphics; g.restoreTransform[]; g.restore[]; g.color[1,0,0]; g.fillRectSides[0,0,10,10]; " +
            "g.write[\"" + d + "/u.svg\", 20, 20]");
        assertTrue(i.output().contains("popping from empty save stack"));
        // The red fill after the unmatched restores still renders normally.
        assertEquals("[255, 0, 0, 255]", i.eval("new image[g, 20, 20].getPixelInt[10,10]"));
        String svg = new String(Files.readAllBytes(new File(d, "u.svg").toPath()), "UTF-8");
        // The SVG still ends with its closing svg tag.
        assertTrue(svg.contains("fill=\"#ff0000\"") && svg.endsWith(" </svg>\n"));
    }

    /** Polygons with more points, and filled against outline shapes, are not structurally equal. */
    @Test
    public void differentShapesDiffer() throws Exception {
        // The comparison is false in both orders between one point and two points, while two
        // one-point polygons at the same place compare equal.
        assertEquals("[false, false, true]", Interpreter.run("a = new polygon; a.addPoint[0,0]; b = new polygon; b.addPoint[0,0]; " +
            "b.addPoint[1,1]; c = new polygon; c.addPoint[0,0]; [structureEquals[a,b], structureEquals[b,a], structureEquals[a,c]]"));
        // A fill and an outline of the same rectangle or ellipse differ, while two identical fills
        // compare equal.
        assertEquals("[false, false, true]", Interpreter.run("a = new graphics; a.fillRectSides[0,0,1,1]; b = new graphics; b.drawRectSides[0,0,1,1]; " +
            "d = new graphics; d.fillEllipseSides[0,0,1,1]; e = new graphics; e.drawEllipseSides[0,0,1,1]; " +
            "c = new graphics; c.fillRectSides[0,0,1,1]; [structureEquals[a,b], structureEquals[d,e], structureEquals[a,c]]"));
    }
}
