/*
 * Builds graphics views by name from a registry of constructor callbacks, which is filled on the
 * first create call. Each built-in callback runs a security check. It then either opens a window
 * sized from the factory's defaults and the per-call arguments, or wraps a printer or an image
 * renderer in a ScalingTranslatingGraphicsView. The callbacks read the window size, the
 * show-controls flag and the default constructor name when they run, so changing them affects only
 * views created afterwards. createPaintController puts a PaintController over a created view and
 * attaches it as the view's paint and print listener.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;
import calrira.gui.GUIUtils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class BasicGraphicsViewFactory implements GraphicsViewFactory {

   /**
    * Maps constructor names to callbacks. initializeConstructors adds the built-ins with put, so a
    * callback registered under a built-in name before the first create is replaced by the
    * built-in.
    */
   private Hashtable<String,GraphicsViewConstructor> constructors = null;

   /**
    * Volatile so the unlocked check in create sees the value set at the end of the synchronized
    * initializer. A thread that races past that check waits on the lock and then returns early.
    */
   private volatile boolean initialized = false;

   /**
    * Used for new windows unless the call's arguments give their own width or height; either value
    * may still be cut down to fit the screen.
    */
   private int defaultWidth = 400;
   private int defaultHeight = 300;
   private boolean showControls = false;

   /**
    * Looked up by createDefault and createDefaultPaintController; the DeferredWindow callback
    * overwrites it when it runs.
    */
   private String defaultConstructorName;

   public BasicGraphicsViewFactory(String defaultConstructorName) {
      this.defaultConstructorName = defaultConstructorName;
   }


   @Override
   public void setNewWindowSize(int width, int height) {
      defaultWidth = width;
      defaultHeight = height;
   }

   @Override
   public int getNewWindowWidth() {
      return defaultWidth;
   }

   @Override
   public int getNewWindowHeight() {
      return defaultHeight;
   }

   @Override
   public void setShowControlsOnWindows(boolean show) {
      showControls = show;
   }

   @Override
   public boolean getShowControlsOnWindows() {
      return showControls;
   }

   /**
    * Takes effect on the next createDefault call. The name is not checked against the registry,
    * and an unknown name makes create return null.
    */
   @Override
   public void setDefaultConstructorName(String name) {
      defaultConstructorName = name;
   }

   private synchronized void initializeConstructors() {
      // Returns at once when another thread finished initialization while this one waited for the
      // lock.
      if (initialized) return;

      // Each window or printer entry is registered only when the matching platform support is
      // reported; without it, a create by that name returns null.
      if (GraphicsUtils.hasFrame()) {
         addConstructor("CanvasFrame", new GraphicsViewConstructor() {
            @Override
            public GraphicsView create(Environment env, String name, Object args, GraphicsViewFactory factory) throws CalriraSecurityException {
               env.getSecurityHelper().checkOpenGraphicsWindow();

               int w = factory.getNewWindowWidth();
               int h = factory.getNewWindowHeight();

               GraphicsWindowArguments gwa = null;
               if (args instanceof GraphicsWindowArguments) {
                  gwa = (GraphicsWindowArguments) args;
                  // Writes into the caller's own arguments object, so the factory setting replaces
                  // any showControls value the caller put there.
                  gwa.showControls = factory.getShowControlsOnWindows(); // Push factory setting to window

                  if (gwa.width != null)
                     w = gwa.width;

                  if (gwa.height != null)
                     h = gwa.height;

               } else {
                  gwa = new GraphicsWindowArguments();
                  gwa.showControls = factory.getShowControlsOnWindows(); // Push factory setting to window
               }

               CanvasGraphicsView cgv = CanvasGraphicsView.createInFrame(env, name, gwa);

               // Clamps each dimension on its own. A requested width of 1600 on a 1280-pixel-wide
               // screen becomes (int)(1280 * 0.95) = 1216, while a width that fits is left as it
               // is.
               Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
               if (ss.width < w)
                  w = (int) (ss.width * 0.95);

               if (ss.height < h)
                  h = (int) (ss.height * 0.95);

               // The preferred size is set before pack, since pack sizes the frame around the
               // preferred sizes of its contents.
               GUIUtils.setPreferredSize(cgv.getCanvas(), new Dimension(w, h));
               GUIUtils.setLocationByPlatform(cgv.getFrame());
               cgv.getFrame().pack();
               cgv.getFrame().show();
               cgv.getFrame().toFront();

               return cgv.getGraphicsView();
            }
         });
      }

      if (GraphicsUtils.hasFrame()) {
         addConstructor("ScalingTranslatingCanvasFrame", new GraphicsViewConstructor() {
            @Override
            public GraphicsView create(Environment env, String name, Object args, GraphicsViewFactory factory) throws CalriraSecurityException {
               env.getSecurityHelper().checkOpenGraphicsWindow();

               int w = factory.getNewWindowWidth();
               int h = factory.getNewWindowHeight();

               GraphicsWindowArguments gwa = null;
               if (args instanceof GraphicsWindowArguments) {
                  gwa = (GraphicsWindowArguments) args;
                  gwa.showControls = factory.getShowControlsOnWindows(); // Push factory setting to window

                  if (gwa.width != null)
                     w = gwa.width;
                  if (gwa.height != null)
                     h = gwa.height;
               } else {
                  gwa = new GraphicsWindowArguments();
                  gwa.showControls = factory.getShowControlsOnWindows(); // Push factory setting to window
               }

               CanvasGraphicsView cgv = CanvasGraphicsView.createInFrame(env, name, gwa);

               Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
               if (ss.width < w)
                  w = (int) (ss.width * 0.95);

               if (ss.height < h)
                  h = (int) (ss.height * 0.95);

               // Same window setup as CanvasFrame, but the canvas view is wrapped in a
               // ScalingTranslatingGraphicsView that uses the arguments' insets. The wrapper, not
               // the canvas view, is returned.
               ScalingTranslatingGraphicsView stgv = new ScalingTranslatingGraphicsView(env, gwa.insets);
               stgv.setChildView(cgv.getGraphicsView());

               GUIUtils.setPreferredSize(cgv.getCanvas(), new Dimension(w, h));
               GUIUtils.setLocationByPlatform(cgv.getFrame());
               cgv.getFrame().pack();
               cgv.getFrame().show();
               cgv.getFrame().toFront();

               return stgv;
            }
         });
      }

      // Swing counterpart of ScalingTranslatingCanvasFrame, registered only when a JFrame is
      // available; the only difference is that it builds a JComponentGraphicsView.
      if (GraphicsUtils.hasJFrame()) {
         addConstructor("ScalingTranslatingJComponentFrame", new GraphicsViewConstructor() {
            @Override
            public GraphicsView create(Environment env, String name, Object args, GraphicsViewFactory factory) throws CalriraSecurityException {
               env.getSecurityHelper().checkOpenGraphicsWindow();

               int w = factory.getNewWindowWidth();
               int h = factory.getNewWindowHeight();

               GraphicsWindowArguments gwa = null;
               if (args instanceof GraphicsWindowArguments) {
                  gwa = (GraphicsWindowArguments) args;
                  gwa.showControls = factory.getShowControlsOnWindows(); // Push factory setting to window

                  if (gwa.width != null)
                     w = gwa.width;
                  if (gwa.height != null)
                     h = gwa.height;
               } else {
                  gwa = new GraphicsWindowArguments();
                  gwa.showControls = factory.getShowControlsOnWindows(); // Push factory setting to window
               }

               JComponentGraphicsView cgv = JComponentGraphicsView.createInFrame(env, name, gwa);

               Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
               if (ss.width < w)
                  w = (int) (ss.width * 0.95);

               if (ss.height < h)
                  h = (int) (ss.height * 0.95);

               ScalingTranslatingGraphicsView stgv = new ScalingTranslatingGraphicsView(env, gwa.insets);
               stgv.setChildView(cgv.getGraphicsView());

               GUIUtils.setPreferredSize(cgv.getCanvas(), new Dimension(w, h));
               GUIUtils.setLocationByPlatform(cgv.getFrame());
               cgv.getFrame().pack();
               cgv.getFrame().show();
               cgv.getFrame().toFront();

               return stgv;
            }
         });
      }


      if (GraphicsUtils.hasPrintable()) {
         addConstructor("ScalingTranslatingPrinter", new GraphicsViewConstructor() {
            @Override
            public GraphicsView create(Environment env, String name, Object args, GraphicsViewFactory factory) throws CalriraSecurityException {
               // The print permission check runs before the argument type is examined, so a denied
               // check throws even when the arguments are unusable.
               env.getSecurityHelper().checkPrint();

               ScalingTranslatingGraphicsView stgv = null;
               // Any argument that is not PrintingArguments, including null, yields a null view.
               if (args instanceof PrintingArguments) {
                  PrintingArguments parg = (PrintingArguments) args;

                  stgv = new ScalingTranslatingGraphicsView(env, parg.insets);

                  stgv.setChildView(new SimplePrintingGraphicsView(env));
               }

               return stgv;
            }
         });
      }

      if (GraphicsUtils.hasPrintable()) {
         addConstructor("TilingPrinter", new GraphicsViewConstructor() {
            @Override
            public GraphicsView create(Environment env, String name, Object args, GraphicsViewFactory factory) throws CalriraSecurityException {
               env.getSecurityHelper().checkPrint();

               ScalingTranslatingGraphicsView stgv = null;
               // Needs TilingArguments, whose pages-wide and pages-high counts go to the tiling
               // view; any other argument type yields null.
               if (args instanceof TilingArguments) {
                  TilingArguments targ = (TilingArguments) args;

                  stgv = new ScalingTranslatingGraphicsView(env, targ.insets);

                  stgv.setChildView(new TilingPrintingGraphicsView(env, targ.pagesWide, targ.pagesHigh));
               }

               return stgv;
            }
         });
      }

      // Tries renderers in turn: first the internal renderer manager, then an ImageIO-based class,
      // then an Android class, both loaded by reflection. The wrapper is returned only if one of
      // them produced a view.
      addConstructor("ImageRenderer", new GraphicsViewConstructor() {
         @Override
         public GraphicsView create(Environment env, String name, Object args, GraphicsViewFactory factory) throws CalriraSecurityException {
            ScalingTranslatingGraphicsView stgv = null;

            if (args instanceof ImageFileArguments) {
               ImageFileArguments targ = (ImageFileArguments) args;

               // The write permission check applies only when the output target is a File; other
               // targets get no check.
               if (targ.outTo instanceof File)
                  env.getSecurityHelper().checkWrite((File) targ.outTo);

               stgv = new ScalingTranslatingGraphicsView(env, targ.insets);

               GraphicsView igv = null;

               igv = InternalRendererManager.create(env, name, args, factory);

               // The reflective fallbacks run only when the internal manager returned null.
               if (igv == null) {
                  if (GraphicsUtils.hasImageIO()) {
                     try {
                        Class igvClass = null;

                        // Note: Reference must be evaluated at runtime, not compile time.
                        igvClass = Class.forName("calrira.graphics.ImageRendererGraphicsView");

                        if (igvClass != null) {
                           // Looks up a constructor taking the environment and the exact runtime
                           // class of the arguments. A subclass of ImageFileArguments therefore
                           // needs its own matching constructor, or the lookup throws and igv
                           // stays null.
                           Constructor constructor = igvClass.getConstructor(new Class[]{Environment.class, targ.getClass()});
                           igv = (GraphicsView) constructor.newInstance(new Object[]{env, targ});
                        }
                     } catch (Exception e) {
                        igv = null;
                     }
                  }

                  // Checked after the ImageIO branch, not in place of it. Any exception here is
                  // ignored, which leaves igv as the earlier steps left it.
                  if (GraphicsUtils.hasAndroidBitmap()) {
                     try {
                        // Note: Reference must be evaluated at runtime, not compile time.
                        Class arClass = Class.forName("calrira.android.AndroidImageRenderer");
                        if (arClass != null) {
                           Constructor c1 = arClass.getConstructor(new Class[]{Environment.class, targ.getClass()});
                           Object ar = c1.newInstance(new Object[]{env, targ});
                           // The Android renderer object is not itself a GraphicsView; its view is
                           // fetched through its no-argument getGraphicsView method.
                           Method m1 = arClass.getMethod("getGraphicsView", (Class[]) null);
                           igv = (GraphicsView) m1.invoke(ar, (Object[]) null);
                        }
                     } catch (Exception e) {
                     }
                  }
               }

               // On failure a message goes to the environment's output and null is returned, which
               // discards the wrapper built above.
               if (igv == null) {
                  env.outputln("Could not construct suitable image renderer.");
                  stgv = null;
               } else
                  stgv.setChildView(igv);
            }
            return stgv;
         }
      });

      // Resolves to a concrete window type when run. It checks the open-window permission, sets
      // the factory's default name to the Swing or the AWT wrapped frame, and delegates to
      // createDefault, which runs the permission check again.
      addConstructor("DeferredWindow", new GraphicsViewConstructor() {
         @Override
         public GraphicsView create(Environment env, String name, Object args, GraphicsViewFactory factory) throws CalriraSecurityException {
            env.getSecurityHelper().checkOpenGraphicsWindow();

            try {
               // See if we have a JFrame, and if so, use it as our default if we can.
               Class hasJFrame = Class.forName("javax.swing.JFrame");

               if (hasJFrame != null) {
                  // We have a JFrame -- use the new one by default
                  factory.setDefaultConstructorName("ScalingTranslatingJComponentFrame");
                  return factory.createDefault(env, name, args);
               }
            } catch (Exception e) {
               // If we got an exception, just ignore it and try the old frame class
            }

            // Fall back to the AWT Frame-based constructor.
            factory.setDefaultConstructorName("ScalingTranslatingCanvasFrame");
            // Reached when javax.swing.JFrame cannot be loaded, so the AWT Frame-based wrapped
            // window is used instead.
            return factory.createDefault(env, name, args);
         }
      });

      // Set last, so other threads see initialized as true only after every built-in has been
      // registered.
      initialized = true;
   }

   //------ Constructor Management
   @Override
   public synchronized void addConstructor(String name, GraphicsViewConstructor constructor) {
      // Created lazily, so addConstructor works whether it is called before or after
      // initialization.
      if (constructors == null)
         constructors = new Hashtable<String,GraphicsViewConstructor>();

      constructors.put(name, constructor);
   }

   @Override
   public GraphicsView createDefault(Environment env, String name, Object args) throws CalriraSecurityException {
      return create(defaultConstructorName, env, name, args);
   }

   @Override
   public GraphicsView create(String constructorName, Environment env, String name, Object args) throws CalriraSecurityException {
      // Checked without the lock; initializeConstructors repeats the check under it.
      if (!initialized)
         initializeConstructors();

      // Not null at this point, because initialization always registers at least ImageRenderer and
      // DeferredWindow.
      GraphicsViewConstructor constructor = constructors.get(constructorName);

      // An unknown name gives null rather than an exception. The callback receives this factory so
      // it can read the current window settings or redirect to another constructor.
      if (constructor == null)
         return null;
      else
         return constructor.create(env, name, args, this);

   }

   //------ PaintController creation
   @Override
   public PaintController createDefaultPaintController(Drawable drawable, Environment env, String name, Object args) throws CalriraSecurityException {
      return createPaintController(defaultConstructorName, drawable, env, name, args);
   }

   @Override
   public PaintController createPaintController(String constructorName, Drawable drawable, Environment env, String name, Object args) throws CalriraSecurityException {
      // A null view, from an unknown name or from a callback that rejects its arguments, gives a
      // null controller.
      GraphicsView view = create(constructorName, env, name, args);

      if (view == null)
         return null;

      PaintController pc = new PaintController(drawable, view, env);

      // The controller is attached as both listeners before drawableModified is called, so any
      // paint request that notification triggers reaches it.
      view.setPaintRequestListener(pc);
      view.setPrintRequestListener(pc);
      view.drawableModified();

      return pc;
   }
}
