/*
 * Registers a graphics-view constructor under OPEN_IN_ALERT in the environment's
 * GraphicsViewFactory and builds the views it asks for. createInAlertDialog runs a security check,
 * then on the UI thread builds an AlertDialog holding an AndroidGraphicsView that is wrapped by a
 * ScalingTranslatingGraphicsView. It stretches the dialog to fill the window and passes the
 * wrapper back to the calling thread, which blocks until it arrives.
 */
package calrira.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.WindowManager;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;
import calrira.graphics.GraphicsView;
import calrira.graphics.GraphicsViewConstructor;
import calrira.graphics.GraphicsViewFactory;
import calrira.graphics.ScalingTranslatingGraphicsView;

public class AndroidViewFactory {
    /**
     * Captured by the registered constructor; every dialog opens on this activity.
     */
    private Activity activity;

    public static final String OPEN_IN_ALERT = "AndroidGraphicsViewInAlertDialog";

    /**
     * Construct a ViewFactory for GraphicsViews.
     */
    public AndroidViewFactory(Activity activity, Environment env) {
        this.activity = activity;

        registerConstructors(env);
    }

    public void registerConstructors(Environment env) {
        GraphicsViewFactory gFactory = env.getGraphicsViewFactory();

        // The constructor does not use the factory argument and always passes this object's
        // activity.
        GraphicsViewConstructor tempConst = new GraphicsViewConstructor() {
            public GraphicsView create(Environment env, String title,
                                       Object args, GraphicsViewFactory gwf)
                    throws CalriraSecurityException {
                return createInAlertDialog(env, title, args, activity);
            }
        };

        gFactory.addConstructor(OPEN_IN_ALERT, tempConst);
    }

    public AndroidGraphicsView createView(Environment env,
                                          String title, Object args) {
        // Each call returns a new view bound to the activity.
        return new AndroidGraphicsView(activity, env);
    }

    public GraphicsView createInAlertDialog(final Environment env,
                                            final String title, final Object args, final Activity act)
            throws CalriraSecurityException {

        // A refused check throws before anything is posted to the UI thread.
        env.getSecurityHelper().checkOpenGraphicsWindow();

        final GraphicsViewHolder holder = new GraphicsViewHolder();

        Runnable r = new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(act);
                if (title == null)
                    alert.setTitle("Calrira Graphics");
                else
                    alert.setTitle(title);

                // Create the ScalingTranslatingGraphicsView that will store
                // the actual scaling and offset parameters.
                ScalingTranslatingGraphicsView stgv = new ScalingTranslatingGraphicsView(env);

                // Now create the Android view that is shown in the dialog
                // and attach its GraphicsView as the child view.
                AndroidGraphicsView agv = createView(env, title, args);
                // The wrapper holds the scaling and offset and forwards drawing to agv's
                // GraphicsView; the wrapper, not agv, is returned.
                stgv.setChildView(agv.getGraphicsView());

                alert.setView(agv);

                // If the activity is finishing, no dialog is shown, but the wrapper is still
                // returned to the caller.
                if (act.isFinishing() == false) {
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    final AlertDialog dialog = alert.show();
                    // Read after show() so the window exists; only size and margins are
                    // overridden.
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.FILL_PARENT;
                    lp.height = WindowManager.LayoutParams.FILL_PARENT;
                    lp.verticalMargin = 0;
                    lp.horizontalMargin = 0;
                    dialog.getWindow().setAttributes(lp);
                }

                synchronized (holder) {
                    holder.value = stgv;
                    holder.notifyAll();
                }
            }
        };

        // Holding holder from before posting until wait() releases it means the UI thread's
        // notifyAll cannot arrive first when called off the UI thread.
        synchronized (holder) {
            act.runOnUiThread(r);

            try {
                holder.wait();
            } catch (InterruptedException ie) {
                env.outputln("AndroidViewFactory:  Interrupted while creating.");
            }
        }

        // Null if the wait was interrupted before the UI thread stored the view.
        return holder.value;
    }
}
