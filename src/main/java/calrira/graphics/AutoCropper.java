/*
 * Trims a uniform border from an image, taking the top-left pixel's color as the background. It
 * finds the first column from each side that holds a pixel far enough from that color. The top and
 * bottom scans then look only between those two columns, and the pixels inside the four edges are
 * copied into a new writable image.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.NotSupportedException;

/** This static class crops an image if there is regularly colored whitespace
 around the edges.

 */
public class AutoCropper
{
   /**
    * A pixel counts as content when its red, green and blue differences from the background add up
    * to at least crop_radius, so a crop_radius of 0 or less keeps the whole image. For example,
    * with background (255,255,255) and crop_radius 30, the pixel (240,250,255) differs by 15+5+0 =
    * 20 and is trimmed as background.
    */
   public static CalriraImage autocrop(CalriraImage fimage, int crop_radius, Environment env) throws NotSupportedException
   {
      int rightEdge, leftEdge, topEdge, bottomEdge;

      int compareR, compareG, compareB;
      int i, j;

      int width = fimage.getWidth();
      int height = fimage.getHeight();

      if ((width == 0) || (height == 0))
         return fimage.copy();

      // The top-left pixel is taken as the background color.
      int firstPixel = fimage.getPixelPacked(0, 0);
      compareR = GraphicsUtils.redFromPacked(firstPixel);
      compareG = GraphicsUtils.greenFromPacked(firstPixel);
      compareB = GraphicsUtils.blueFromPacked(firstPixel);

      // Left edge
      for (leftEdge = 0; leftEdge < width; leftEdge++)
      {
         for (j = 0; j < height; j++)
         {
            int pixel = fimage.getPixelPacked(leftEdge, j);
            int r = GraphicsUtils.redFromPacked(pixel);
            int g = GraphicsUtils.greenFromPacked(pixel);
            int b = GraphicsUtils.blueFromPacked(pixel);

            if (Math.abs(r - compareR) + Math.abs(g - compareG) + Math.abs(b - compareB) >= crop_radius)
               break;
         }

         // j stops short of height only when the inner loop broke on a content pixel, so this
         // column is the first one to keep.
         if (j != height)
            break;
      }

      // No pixel differs from the background.
      if (leftEdge == width)
         leftEdge = -1;

      // Right edge
      if (leftEdge != -1)
      {
         // Stopping above leftEdge leaves rightEdge equal to leftEdge when no other column has
         // content, which gives a one-column crop.
         for (rightEdge = width - 1; rightEdge > leftEdge; rightEdge--)
         {
            for (j = 0; j < height; j++)
            {
               int pixel = fimage.getPixelPacked(rightEdge, j);

               int r = GraphicsUtils.redFromPacked(pixel);
               int g = GraphicsUtils.greenFromPacked(pixel);
               int b = GraphicsUtils.blueFromPacked(pixel);

               if (Math.abs(r - compareR) + Math.abs(g - compareG) + Math.abs(b - compareB) >= crop_radius)
                  break;
            }

            if (j != height)
               break;
         }
      }
      else
         rightEdge = -1;

      // Top edge
      if (leftEdge != -1)
      {
         for (topEdge = 0; topEdge < height; topEdge++)
         {
            for (j = leftEdge; j <= rightEdge; j++)
            {
               int pixel = fimage.getPixelPacked(j, topEdge);
               int r = GraphicsUtils.redFromPacked(pixel);
               int g = GraphicsUtils.greenFromPacked(pixel);
               int b = GraphicsUtils.blueFromPacked(pixel);

               if (Math.abs(r - compareR) + Math.abs(g - compareG) + Math.abs(b - compareB) >= crop_radius)
                  break;
            }

            // Column leftEdge is known to hold a content pixel, so some row always breaks here and
            // topEdge stays inside the image.
            if (j <= rightEdge)
               break;
         }
      }
      else
         topEdge = -1;

      // Bottom edge. It's not necessary if top edge is -1
      if (topEdge != -1)
      {
         for (bottomEdge = height - 1; bottomEdge > topEdge; bottomEdge--)
         {
            for (j = leftEdge; j <= rightEdge; j++)
            {

               int pixel = fimage.getPixelPacked(j, bottomEdge);
               int r = GraphicsUtils.redFromPacked(pixel);
               int g = GraphicsUtils.greenFromPacked(pixel);
               int b = GraphicsUtils.blueFromPacked(pixel);

               if (Math.abs(r - compareR) + Math.abs(g - compareG) + Math.abs(b - compareB) >= crop_radius)
                  break;
            }

            if (j <= rightEdge)
               break;
         }
      }
      else
         bottomEdge = -1;

      // An image that is all background leaves every edge at -1, so the result is just the single
      // pixel at (0,0).
      if (leftEdge == -1) leftEdge = 0;
      if (rightEdge == -1) rightEdge = 0;
      if (topEdge == -1) topEdge = 0;
      if (bottomEdge == -1) bottomEdge = 0;

      // Now, we can get 4 edges. Let's do autocrop.
      CalriraImage newImage =
         GraphicsUtils.constructWritableCalriraImage(rightEdge - leftEdge + 1,
            bottomEdge - topEdge + 1,
            false, "Autocropped " + fimage.getSource(), env);

      // For example, in a 5x4 image with content only at (1,1) and (3,2), the edges come out as
      // left 1, right 3, top 1 and bottom 2, so a 3x2 image is filled from source rows 1–2 and
      // columns 1–3.
      for (i = topEdge; i <= bottomEdge; i++)
      {
         for (j = leftEdge; j <= rightEdge; j++)
            newImage.setPixelPacked(j - leftEdge, i - topEdge, fimage.getPixelPacked(j, i));
      }

      return newImage;
   }

}
