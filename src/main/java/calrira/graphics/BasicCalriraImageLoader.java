package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** This allows one to load an image from a specified location or stream. */

public class BasicCalriraImageLoader implements CalriraImageLoader
{
   private static final boolean DEBUG = false;

   public static final BasicCalriraImageLoader INSTANCE = new BasicCalriraImageLoader();

   /**
    * Chosen on first use and reused afterwards. A null result is not stored, so a later call tries
    * again.
    */
   private ImageLoader delegate = null;

   private BasicCalriraImageLoader()
   {
   }

   public CalriraImage getCalriraImage(URL url, Environment environment) throws IOException, CalriraSecurityException
   {
      // Read permission is checked before the URL is opened.
      environment.getSecurityHelper().checkRead(url);

      return GraphicsUtils.constructCalriraImage(getDelegate(environment).getImage(url, environment), url.toString(), environment);
   }

   public CalriraImage getCalriraImage(InputStream inStream, Environment environment) throws IOException, CalriraSecurityException
   {
      return GraphicsUtils.constructCalriraImage(
         getDelegate(environment).getImage(inStream, environment), "From inStream " + inStream.toString(), environment);
   }

   /**
    * Synchronized so that concurrent first calls choose one delegate. The order tried is Android
    * bitmap, then ImageIO, then AWT Image. Each class is loaded by name, and only when its platform
    * check passes. A failure is reported to the environment, and the next option is tried. Throws
    * IOException when none works.
    */
   private synchronized ImageLoader getDelegate(Environment environment) throws IOException
   {
      if (delegate != null)
         return delegate;

      if (GraphicsUtils.hasAndroidBitmap())
      {
         try
         {
            Class androidImageDelegateClass = Class.forName("calrira.android.AndroidImageLoader");
            if (androidImageDelegateClass != null)
            {
               delegate = (ImageLoader) androidImageDelegateClass.getConstructor().newInstance();
               return delegate;
            }
         }
         catch (Exception e)
         {
            environment.outputln("Couldn't find calrira.android.AndroidImageLoader:\n  " + e);
         }
      }

      Class imageIODelegateClass;

      if (GraphicsUtils.hasImageIO())
      {
         try
         {
            imageIODelegateClass = Class.forName("calrira.graphics.ImageIOLoaderDelegate");
            if (imageIODelegateClass != null)
            {
               delegate = (ImageLoader) imageIODelegateClass.getConstructor().newInstance();
               return delegate;
            }
         }
         catch (Exception e)
         {
            environment.outputln("Couldn't find calrira.graphics.ImageIOLoaderDelegate:\n  " + e);
         }
      }

      Class basicImageDelegateClass;

      if (GraphicsUtils.hasImage())
      {
         try
         {
            basicImageDelegateClass = Class.forName("calrira.graphics.BasicImageLoaderDelegate");
            if (basicImageDelegateClass != null)
            {
               delegate = (ImageLoader) basicImageDelegateClass.getConstructor().newInstance();
               return delegate;
            }
         }
         catch (Exception e)
         {
            environment.outputln("Couldn't find calrira.graphics.BasicImageLoaderDelegate:\n  " + e);
         }
      }

      throw new IOException("No image loader is available on this platform");
   }

}
