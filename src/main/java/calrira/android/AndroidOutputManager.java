package calrira.android;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import calrira.io.OutputManager;

import java.io.OutputStream;

/**
 * A class that manages textual output on the Android platform.
 */
public class AndroidOutputManager extends LinearLayout implements OutputManager,
        Runnable {
    /**
     * Values for Message.what that the handler below dispatches on.
     */
    public static final int MESSAGE_OUTPUT = 100;
    public static final int MESSAGE_FONT_SIZE_CHANGED = 101;

    private ScrollView osv;
    private TextView outputView;
    private Button clearButton;
    private Button closeButton;
    private TableLayout buttonLayout;
    private TableRow buttonRow;

    private OutputManagerListener listener = null;

    /**
     * The running dispatcher thread, or null once shutdown() has been called.
     */
    private volatile Thread dispatcher;

    /**
     * Handler() binds to the Looper of the thread that runs the constructor. All TextView updates
     * therefore happen on that thread, so it must be the UI thread.
     */
    private Handler handler;

    /**
     * Shared by the writing threads and the dispatcher thread, and also the monitor for their
     * wait/notifyAll.
     */
    private StringBuffer appendBuffer;
    private static final int MAX_DELAY_TIME = 500;
    /**
     * Doubles after every dispatch pass: 30, 60, 120, 240, 480, then capped at 500 ms. It is never
     * reset, so the dispatcher soon settles on 500 ms batches.
     */
    private int delayTime = 30;

    public AndroidOutputManager(Activity context,
                                OutputManagerListener listener) {
        super(context);
        this.listener = listener;

        appendBuffer = new StringBuffer();

        initGUI(context);

        dispatcher = new Thread(this, "AndroidOutputManager dispatcher");
        // 7 is above Thread.NORM_PRIORITY (5), so output keeps up with a busy calculation thread.
        dispatcher.setPriority(7);

        dispatcher.start();
    }

    private void initGUI(Activity context) {
        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        outputView = new TextView(context);
        outputView.setTypeface(Typeface.MONOSPACE);
        outputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0f);
        outputView.setPadding(3, 3, 3, 3);
        outputView.setBackgroundColor(Color.BLACK);
        outputView.setTextColor(Color.WHITE);
        outputView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        outputView.setFreezesText(true);
        outputView.setFocusable(true);
        AndroidUtils.makeTextSelectable(outputView);

        osv = new ScrollView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT,
                //  Using 1 here makes the scrollview grow to fill the entire
                //  layout.
                1.0f);

        osv.setLayoutParams(lp);
        osv.addView(outputView);
        osv.setBackgroundColor(Color.BLACK);

        clearButton = new Button(context);
        clearButton.setText("Clear");
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outputView.setText("");
            }
        });

        closeButton = new Button(context);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.outputManagerClosed();
            }
        });

        buttonLayout = new TableLayout(context);

        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                // A weight of 0 tells the layout to keep this view the same
                // size.  The ScrollView will occupy the rest of the space
                // (weight 1).
                0.0f);
        buttonLayout.setLayoutParams(blp);
        buttonRow = new TableRow(context);
        buttonRow.addView(closeButton);
        // Stretching column 0 lets the single Close button span the full width.
        buttonLayout.setColumnStretchable(0, true);
        buttonLayout.addView(buttonRow);
        buttonLayout.setBackgroundColor(Color.BLACK);

        addView(osv);
        addView(buttonLayout);

        // Output and font size changes are delivered to the UI thread as
        // messages.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_OUTPUT:
                        doOutput((String) msg.obj);
                        break;
                    case MESSAGE_FONT_SIZE_CHANGED:
                        doFontSizeChanged(msg.arg1);
                        break;
                    default:
                        // Unknown codes are shown in the output rather than dropped silently.
                        doOutput("Unhandled message " + msg.what);
                        break;
                }
            }
        };
    }

    @Override
    public void output(String text) {
        // Only buffers the text, so it is safe from any thread. The dispatcher delivers it to the
        // view later.
        appendText(text);
    }

    @Override
    public void outputln(String text) {
        appendText(text + "\n");
    }

    /**
     * Runs on the handler's thread. The listener hears once per delivered batch, not once per
     * output() call.
     */
    private void doOutput(String text) {
        outputView.append(text);
        scrollOutput();

        if (listener != null)
            listener.outputProduced();
    }

    @Override
    public OutputStream getRawOutputStream() {
        // This manager has no raw stream, so callers always get null.
        return null;
    }

    private void appendText(String text) {
        synchronized (appendBuffer) {
            appendBuffer.append(text);
            // Wakes the dispatcher if it is blocked on an empty buffer.
            appendBuffer.notifyAll();
        }
    }

    private void scrollOutput() {
        // Posted so the scroll runs after the view has laid out the appended text and its height
        // includes it.
        osv.post(new Runnable() {
            @Override
            public void run() {
                osv.smoothScrollTo(0, outputView.getHeight());
            }
        });
    }

    public void setOutputManagerListener(OutputManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Ends the dispatcher thread, so it no longer holds this view and its activity. Called when
     * the activity is destroyed; output after this is not shown.
     */
    public void shutdown() {
        synchronized (appendBuffer) {
            dispatcher = null;
            // Wakes the dispatcher so that it sees it is no longer current and ends.
            appendBuffer.notifyAll();
        }
    }

    public void clear() {
        outputView.setText("");
    }

    /**
     * This routine takes care of the timing of sending updated UI displays to
     * the GUI thread.
     */

    @Override
    public void run() {
        while (dispatcher == Thread.currentThread()) {
            String str = null;
            synchronized (appendBuffer) {
                // After a normal wake-up, str stays null. The new text is collected on the next
                // pass, after the sleep below.
                if (appendBuffer.length() == 0 && dispatcher == Thread.currentThread()) {
                    try {
                        appendBuffer.wait();
                    } catch (InterruptedException ie) {
                        // Another thread "pinged" us.  Let's grab what we have.
                        str = new String(appendBuffer);
                        appendBuffer.setLength(0);
                    }
                } else {
                    str = new String(appendBuffer);
                    appendBuffer.setLength(0);
                }
            }

            // Now send the current string off to the GUI.
            if (str != null) {
                Message msg = Message.obtain(handler, MESSAGE_OUTPUT);
                msg.obj = str;
                handler.sendMessage(msg);
            }

            // Now sleep for a very fractional moment of time to release the
            // CPU, doubling the delay each time up to MAX_DELAY_TIME.

            try {
                Thread.sleep(delayTime);
                delayTime *= 2;
                if (delayTime >= MAX_DELAY_TIME)
                    delayTime = MAX_DELAY_TIME;
            } catch (InterruptedException ie) {
                // We were interrupted while sleeping; send the current
                // working string.

                synchronized (appendBuffer) {
                    Message msg = Message.obtain(handler, MESSAGE_OUTPUT);
                    msg.obj = str;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    public void fontSizeChanged(int newSize) {
        Message msg = Message.obtain(handler, MESSAGE_FONT_SIZE_CHANGED);
        msg.arg1 = newSize;
        handler.sendMessage(msg);
    }

    private void doFontSizeChanged(int newSize) {
        outputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
    }
}
