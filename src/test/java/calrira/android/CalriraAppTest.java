/*
 * Drives the main interactive activity under Robolectric. Each test builds the activity and waits
 * for the interpreter thread's startup banner. It then fills From and To, clicks buttons by their
 * label, and reads the first TextView in the window as the output. The static helpers waitFor,
 * find, out, click and calc are imported by the other Android tests, so any change to them affects
 * those tests too. Every wait alternates short sleeps with idling the main looper, because results
 * come from the interpreter thread as posted UI work.
 */
package calrira.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The interactive activity: From and To, tool buttons, history, font size, menu. */
@RunWith(RobolectricTestRunner.class)
public class CalriraAppTest {
    /**
     * Kept as a field so that a test can drive the lifecycle itself, as the font-size test does by
     * pausing, stopping and destroying it.
     */
    ActivityController<Calrira> ctl;
    Calrira a;

    @Before
    public void start() {
        // setup() creates, starts and resumes the activity and makes its window visible, so the
        // views exist before any find runs.
        ctl = Robolectric.buildActivity(Calrira.class).setup();
        a = ctl.get();
        // Tests begin only once the startup text containing Version: is shown, so later output
        // checks do not race the interpreter's startup.
        waitFor(() -> out(a).contains("Version:"));
    }

    /** Lets the UI thread work until c holds; the interpreter runs on its own thread. */
    static void waitFor(BooleanSupplier c) {
        // A 30-second deadline: once it passes, the assertion fails with timed out instead of
        // looping forever.
        long end = System.currentTimeMillis() + 30000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { }
            // Runs the work posted to the main thread; without this, results posted by the
            // interpreter thread would never reach the views.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first view of the type under v whose text (if asked) is text. */
    static <T extends View> T find(View v, Class<T> type, String text) {
        // The search is depth-first and checks v before its children, so the first match in tree
        // order wins. The cast to TextView only happens when text is given, so type must then be a
        // TextView kind.
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text)))
            return type.cast(v);
        // The instanceof test skips the child walk for leaf views; null means nothing under v
        // matched.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    static String out(Calrira a) {
        // This depends on the output being the first TextView in tree order; a TextView placed
        // earlier in the window would be read instead.
        return find(a.getWindow().getDecorView(), TextView.class, null).getText().toString();
    }

    static void click(android.app.Activity a, String label) {
        find(a.getWindow().getDecorView(), android.widget.Button.class, label).performClick();
        // Idles once so that the click's immediate UI effects are applied before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types from into From, presses Go, and waits for expect in the output. */
    static String calc(Calrira a, String from, String expect) {
        a.doSetFromText(from);
        click(a, "Go");
        try {
            waitFor(() -> out(a).contains(expect));
        } catch (AssertionError e) {
            // A timeout is turned into a failure that shows the actual output, which says more
            // than timed out.
            fail(expect + " not in " + out(a));
        }
        return out(a);
    }

    @Test
    public void calculatesThenToolButtonsAndHistory() {
        a.doSetToText("cm");
        // After Go, the output holds the result together with an echo of the input and its target,
        // and From is cleared.
        assertTrue(calc(a, "6 feet", "182.88").contains("6 feet -> cm"));
        assertEquals("", a.getFromText());
        click(a, "\u2191");
        assertEquals("6 feet", a.getFromText());
        assertEquals("cm", a.getToText());
        // Inserting [ ] leaves the cursor between the brackets. One left arrow then moves it
        // before [, so ( ) lands there and gives 6 feet()[]. Had the cursor been after ], the
        // result would be 6 feet[()].
        click(a, "[ ]");
        assertEquals("6 feet[]", a.getFromText());
        click(a, "\u2190");
        click(a, "( )");
        assertEquals("6 feet()[]", a.getFromText());
        click(a, "\u2193");
        assertEquals("", a.getFromText());
        assertEquals("", a.getToText());
    }

    @Test
    public void fontSizeDialogAndItsPersistence() {
        // The item with id Menu.FIRST + 9 must open an AlertDialog that holds a Spinner of sizes.
        assertTrue(shadowOf(a).clickMenuItem(Menu.FIRST + 9));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Spinner sizes = find(d.getWindow().getDecorView(), Spinner.class, null);
        // Selects by value rather than by index: getPosition looks up 16 in the adapter's list.
        sizes.setSelection(((ArrayAdapter<Integer>) sizes.getAdapter()).getPosition(16));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the positive button's handler applies the size before it is measured.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16f, size(a), 0.01);
        // Destroying this activity and building a new one shows that the size is kept beyond one
        // instance's views.
        ctl.pause().stop().destroy();
        assertEquals(16f, size(Robolectric.buildActivity(Calrira.class).setup().get()), 0.01);
    }

    static float size(Calrira a) {
        TextView output = find(a.getWindow().getDecorView(), TextView.class, null);
        // getTextSize is in pixels, and dividing by scaledDensity turns it back into sp. For
        // example, 32 px at a scaledDensity of 2 gives 16.
        return output.getTextSize() / a.getResources().getDisplayMetrics().scaledDensity;
    }

    @Test
    public void menuStartsProgrammingModeAndDocs() {
        // Menu items are matched by id; Menu.FIRST + 3 must start ProgrammingActivity.
        assertTrue(shadowOf(a).clickMenuItem(Menu.FIRST + 3));
        assertEquals(ProgrammingActivity.class.getName(),
                     shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Menu.FIRST + 5 must start an ACTION_VIEW intent for the documentation address.
        assertTrue(shadowOf(a).clickMenuItem(Menu.FIRST + 5));
        Intent docs = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, docs.getAction());
        assertEquals("https://docs.example/", docs.getDataString());
    }
}
