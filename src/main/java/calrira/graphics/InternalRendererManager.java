package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

import java.io.File;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * This class manages the "internal" renderers for graphics output like SVG
 * and HTML files.
 *
 *
 */
public class InternalRendererManager {

   private static class SVGRendererConstructor implements GraphicsViewConstructor {
      public GraphicsView create(Environment env, String type, Object params, GraphicsViewFactory factory) throws CalriraSecurityException  {
         return new SVGRenderer(env, (ImageFileArguments)params);
      }
   }

   private static class SVGZRendererConstructor implements GraphicsViewConstructor {
      public GraphicsView create(Environment env, String type, Object params, GraphicsViewFactory factory) throws CalriraSecurityException  {
         
         ImageFileArguments iArgs = (ImageFileArguments) params;
         // This mutates the caller's argument object, so the gzip flag remains set on it
         // afterwards.
         iArgs.shouldGZIP = true;
         return new SVGRenderer(env, iArgs);
      }
   }

   private static class HTMLRendererConstructor implements GraphicsViewConstructor {
      public GraphicsView create(Environment env, String type, Object params, GraphicsViewFactory factory) throws CalriraSecurityException  {
         return new HTMLRenderer(env, (ImageFileArguments)params);
      }
   }

   private static Hashtable<String, GraphicsViewConstructor> constructors = null;
   private static volatile boolean initialized = false;

   /**
    * The method is synchronized and rechecks the flag, so concurrent first calls build the table
    * only once.
    */
   private static synchronized void initializeConstructors() {
      if (initialized) return;

      constructors = new Hashtable<String, GraphicsViewConstructor>();
      SVGRendererConstructor svgConst = new SVGRendererConstructor();
      // Only all-lowercase and all-uppercase keys are registered. A mixed-case format such as
      // "Svg" finds no constructor.
      constructors.put("svg", svgConst);
      constructors.put("SVG", svgConst);

      SVGZRendererConstructor svgzConst = new SVGZRendererConstructor();
      constructors.put("svgz", svgzConst);
      constructors.put("SVGZ", svgzConst);

      HTMLRendererConstructor htmlConst = new HTMLRendererConstructor();
      constructors.put("html", htmlConst);
      constructors.put("HTML", htmlConst);

      initialized = true;
   }

   /**
    * A null return means this manager cannot handle the request, either because the format is
    * unknown or the target is neither a File nor an OutputStream.
    */
   public static GraphicsView create(Environment env, String type, Object params, GraphicsViewFactory factory) throws CalriraSecurityException  {
      if (!initialized)
         initializeConstructors();
      //
      // Find the type of file to create:
      //
      //
      // It is either
      // " svg, svgz, html" from the format or the filename if outTo is a File
      // " svg, svgz, html" from the format if outTo is an OutputStream
      //
      // So, outTo is either a File where it will write if it is a filename combined with a asked for format or
      // an OutputStream for "writing" to and we better know the format!
      //
      if (!(params instanceof ImageFileArguments))
         return null;
      ImageFileArguments iArgs = (ImageFileArguments)params;
      String format = null;
      
      if (iArgs.outTo instanceof File) {
         File outFile = (File) (iArgs.outTo);
         // An explicit format takes precedence over the file extension.
         format = (iArgs.format == null ? guessFormat(outFile) : iArgs.format);
         if (format == null)
            return null;
         GraphicsViewConstructor constructor = constructors.get(format);
         if (constructor != null)
            return constructor.create(env, type, params, factory);
         else
            return null;
      }
      else if (iArgs.outTo instanceof OutputStream) {
         // An OutputStream has no name, so without an explicit format nothing is created.
         if (iArgs.format != null) {
            GraphicsViewConstructor cong = constructors.get(iArgs.format);
            if (cong != null)
               return cong.create(env, type, params, factory);
            return null;
         }
      }
      return null;
   }

   private static String guessFormat(File outFile) {
      String name = outFile.getName();
      String ext;

      // The text after the last dot is used. For example, "plot.v2.svgz" yields "svgz", and
      // "plot." yields an empty string that matches no key.
      int i = name.lastIndexOf('.');
      if (i == -1) {
         System.err.println("Warning:  No extension specified on image file '" + name + "'.  Image file will probably not render correctly.");
         return null;
      } else {
         ext = name.substring(i+1);
      }

      return ext;
   }
}
