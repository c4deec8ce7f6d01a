package calrira.graphics;

import calrira.errors.NotAnIntegerException;
import calrira.expr.CalriraSecurityException;
import calrira.expr.Environment;
import calrira.expr.GraphicsExpression;
import calrira.expr.NotSupportedException;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes graphics expressions as the frames of an animated GIF that loops forever. Each frame is
 * rendered at width x height pixels, fitted to its own bounding box with the given insets.
 * Call start, then setDelay and addFrame as needed, then finish. javax.imageio's GIF writer does
 * the encoding.
 */
public class AnimatedGIFEncoder {

    private static final String FORMAT = "javax_imageio_gif_image_1.0";

    private int width, height;
    private Unit insets;

    // Delay of the following frames, in milliseconds.
    private int delay = 0;

    private ImageWriter writer = null;
    private ImageOutputStream ios = null;
    private OutputStream out = null;
    private boolean firstFrame = true;

    /** insets may be null for the renderer's default. */
    public AnimatedGIFEncoder(int width, int height, Unit insets) {
        this.width = width;
        this.height = height;
        this.insets = insets;
    }

    /** Begins the GIF on out. The stream is flushed but not closed by finish. */
    public void start(OutputStream out) throws NotSupportedException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("gif");
        if (!writers.hasNext())
            throw new NotSupportedException("AnimatedGIFEncoder:  No GIF writer is available.", null);

        writer = writers.next();
        this.out = out;
        try {
            ios = ImageIO.createImageOutputStream(out);
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
        } catch (IOException ioe) {
            throw new NotSupportedException("AnimatedGIFEncoder:  Could not start writing:\n  " + ioe, null);
        }
    }

    /** Sets the display time of the frames added afterwards, in milliseconds. */
    public void setDelay(int ms) {
        delay = ms;
    }

    /** Renders the expression and appends it as the next frame. */
    public void addFrame(GraphicsExpression ge, Environment env)
        throws NotSupportedException, CalriraSecurityException {
        ImageFileArguments args =
            new ImageFileArguments(null, null, DimensionlessUnit.construct(width),
                                   DimensionlessUnit.construct(height), insets, false);
        Object image;
        try {
            image = GraphicsUtils.constructWritableCalriraImage(ge, args, "<<Animation frame>>", env).getImage();
        } catch (NotAnIntegerException nai) {
            throw new NotSupportedException("AnimatedGIFEncoder:  Frame size is not an integer.", null);
        }

        if (!(image instanceof RenderedImage))
            throw new NotSupportedException("AnimatedGIFEncoder:  This platform's images cannot be written as GIF.", null);

        RenderedImage img = (RenderedImage) image;
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(FORMAT);

            // GIF counts the delay in hundredths of a second.
            IIOMetadataNode gce = getNode(root, "GraphicControlExtension");
            gce.setAttribute("disposalMethod", "restoreToBackgroundColor");
            gce.setAttribute("userInputFlag", "FALSE");
            gce.setAttribute("transparentColorFlag", "FALSE");
            gce.setAttribute("transparentColorIndex", "0");
            gce.setAttribute("delayTime", Integer.toString(Math.max(0, (delay + 5) / 10)));

            // The NETSCAPE2.0 extension in the first frame makes viewers loop; a count of 0 is
            // forever.
            if (firstFrame) {
                IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                app.setAttribute("applicationID", "NETSCAPE");
                app.setAttribute("authenticationCode", "2.0");
                app.setUserObject(new byte[] { 1, 0, 0 });
                getNode(root, "ApplicationExtensions").appendChild(app);
                firstFrame = false;
            }

            meta.setFromTree(FORMAT, root);
            writer.writeToSequence(new IIOImage(img, null, meta), param);
        } catch (IOException ioe) {
            throw new NotSupportedException("AnimatedGIFEncoder:  Could not write frame:\n  " + ioe, null);
        }
    }

    /** Ends the GIF and flushes the stream given to start, which stays open. */
    public void finish() throws NotSupportedException {
        try {
            try {
                writer.endWriteSequence();
            } finally {
                // Closing the image stream writes out its cache; it leaves out open.
                ios.close();
            }
            out.flush();
        } catch (IOException ioe) {
            throw new NotSupportedException("AnimatedGIFEncoder:  Could not finish writing:\n  " + ioe, null);
        } finally {
            writer.dispose();
        }
    }

    // Returns the child of that name, adding it if the tree lacks one.
    private static IIOMetadataNode getNode(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name))
                return (IIOMetadataNode) root.item(i);
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}
