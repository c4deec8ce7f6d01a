/*
 * Exercises Programming Mode under Robolectric. A program gets into the editor by setText or by
 * loading a file through FileChooser. Run starts it on a worker thread, and its output goes to a
 * dialog that is read back through the output manager. Tests wait on both the output text and
 * isRunning, because the text can be complete while the worker is still finishing. Files live in a
 * calrira folder under external storage, which start creates before each test. The title tracks
 * the file name, unsaved changes and the running state.
 */
package calrira.android;

import static calrira.android.CalriraAppTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.view.*;
import android.preference.*;
import android.widget.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** Programming Mode: load, run, output, save, input[], graphics, the file chooser, preferences. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammingTest {
    ActivityController<ProgrammingActivity> ctl;
    ProgrammingActivity p;
    /**
     * The folder used by load, save and the chooser; the save dialog proposes untitled.calrira
     * inside it.
     */
    File dir = new File(android.os.Environment.getExternalStorageDirectory(), "calrira");

    @Before
    public void start() {
        // Created before the activity is built, so the chooser and the save paths inside it exist
        // from the start.
        dir.mkdirs();
        ctl = Robolectric.buildActivity(ProgrammingActivity.class).setup();
        p = ctl.get();
    }

    String output() {
        // The output manager's first TextView holds the run's text.
        return find(p.getOutputManager(), TextView.class, null).getText().toString();
    }

    /** Presses Run and waits for the program to end with the expected output. */
    void run(String program, String expect) {
        // A null program keeps the editor's current text, which lets a loaded file be run as it
        // is.
        if (program != null) p.getActiveField().setText(program);
        click(p, "Run");
        try {
            // Both conditions must hold together: the exact expected text, and the worker having
            // finished.
            waitFor(() -> output().equals(expect) && !p.isRunning());
        } catch (AssertionError e) {
            // On timeout, this comparison reports the expected output against the actual output.
            assertEquals(expect, output());
        }
    }

    static AlertDialog dialog() {
        // Waits for a dialog that is showing, because the worker opens it later and an older
        // dialog that is already closed would not do.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                      && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void loadRunOutputSave() throws Exception {
        File f = new File(dir, "feet.calrira");
        String prog = "x = 3 feet\nprintln[x -> cm]\n";
        Files.write(f.toPath(), prog.getBytes());
        // Menu.FIRST + 2 must start FileChooser for a result, which carries the chosen path under
        // FILE_KEY.
        assertTrue(shadowOf(p).clickMenuItem(Menu.FIRST + 2));
        Intent chooser = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(FileChooser.class.getName(), chooser.getComponent().getClassName());
        shadowOf(p).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(FileChooser.FILE_KEY, f.getPath()));
        assertEquals(prog, p.getActiveField().getText().toString());
        // Loading sets the editor text and puts the file name in the title.
        assertEquals("Calrira - feet.calrira", p.getTitle().toString());
        // 3 feet is exactly 91.44 cm, printed as the rational 2286/25 followed by its decimal
        // value.
        run(null, "2286/25 (exactly 91.44)\n");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        p.getActiveField().append("println[x]\n");
        // Editing marks the title with * until Save writes the file and removes the mark.
        assertEquals("Calrira - feet.calrira*", p.getTitle().toString());
        click(p, "Save");
        assertEquals(prog + "println[x]\n", new String(Files.readAllBytes(f.toPath())));
        assertEquals("Calrira - feet.calrira", p.getTitle().toString());
    }

    /** Closed with its Close button, the output window opens again for the next run's output. */
    @Test
    public void outputAfterClosingTheOutputWindow() {
        run("println[1]", "1\n");
        // Closing hides the output dialog; the next run must show it again.
        find(p.getOutputManager(), Button.class, "Close").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        run("println[2]", "2\n");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void inputIsAnsweredInItsDialog() {
        // input's second argument is a default value; the dialog shows the first argument as its
        // message.
        p.getActiveField().setText("n = eval[input[\"How many feet?\", \"5\"]]\nprintln[n feet -> inch]\n");
        click(p, "Run");
        AlertDialog d = dialog();
        assertEquals("How many feet?", shadowOf(d).getMessage().toString());
        find(d.getWindow().getDecorView(), EditText.class, null).setText("2");
        // Answering 2 makes eval yield 2, and 2 feet is 24 inches.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !p.isRunning() && output().contains("24"));
    }

    /** Where Thread.stop() is refused, Stop only interrupts the worker; waiting for input, it ends. */
    @Test
    public void interruptedInputEndsTheRun() throws Exception {
        p.getActiveField().setText("x = input[\"?\"]\nprintln[\"after\"]\n");
        click(p, "Run");
        dialog();
        // Reads the private runner field by reflection to reach the worker thread itself.
        java.lang.reflect.Field runner = ProgrammingActivity.class.getDeclaredField("runner");
        runner.setAccessible(true);
        Thread t = (Thread) runner.get(p);
        // Interrupting the worker while it waits in input ends the run, with an interrupted
        // message in the output.
        t.interrupt();
        t.join(10000);
        waitFor(() -> !p.isRunning() && output().contains("Interrupted when waiting for input"));
        // A pause after the end gives any code after input the time to print; after must still be
        // absent.
        Thread.sleep(500);
        assertFalse(output().contains("after"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graphicsInADialogAndInABitmap() throws Exception {
        File png = new File(dir, "red.png");
        // The program draws, writes a 20 by 20 PNG, loads it back and prints its width and centre
        // pixel. show is called on both the drawing and the image, so two dialogs must hold
        // graphics views.
        run("g = new graphics\ng.color[1,0,0]\ng.fillRectSize[0,0,10,10]\ng.show[]\n"
                         + "g.write[\"" + png + "\", 20, 20]\nimg = new image[\"file:" + png + "\"]\n"
                         + "println[[img.getWidth[], img.getPixelInt[10,10]]]\nimg.show[]\n", "[20, [255, 0, 0, 255]]\n");
        byte[] data = Files.readAllBytes(png.toPath());
        Bitmap file = BitmapFactory.decodeByteArray(data, 0, data.length);
        // 0xffff0000 is opaque red in ARGB, matching the 255, 0, 0, 255 the program prints.
        assertEquals(0xffff0000, file.getPixel(10, 10));
        // The drawing's dialog and the loaded image's.
        int drawn = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = find(d.getWindow().getDecorView(), AndroidGraphicsView.class, null);
            if (v == null) continue;
            drawn++;
            // A view inside a dialog may not have been laid out yet. It is measured and laid out
            // at 100 by 100 before being drawn into a bitmap.
            int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
            v.measure(exactly, exactly);
            v.layout(0, 0, 100, 100);
            Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            // Pixel 50,50 of a 100 by 100 view must be red although the shape is 10 units wide, so
            // the content is expected to fill the view.
            assertEquals(0xffff0000, b.getPixel(50, 50));
        }
        // Exactly two views: one from g.show[] and one from img.show[].
        assertEquals(2, drawn);
    }

    @Test
    public void fileChooser() throws Exception {
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "a.calrira").toPath(), "1".getBytes());
        FileChooser c = Robolectric.buildActivity(FileChooser.class).setup().get();
        // The chooser opens in the calrira folder and uses its path as the title.
        assertEquals(dir.toString(), c.getTitle().toString());
        // The parent comes first, then the entries sorted by name.
        assertEquals(dir.getParentFile(), c.getListAdapter().getItem(0));
        // Index 0 is the parent. With a.calrira at 1 sorted before it, sub is at index 2.
        assertEquals(new File(dir, "sub"), c.getListAdapter().getItem(2));
        // Clicking a folder enters it and changes the title.
        shadowOf(c.getListView()).performItemClick(2);
        assertEquals(new File(dir, "sub").toString(), c.getTitle().toString());
        // Index 0 inside sub goes back up to the calrira folder, where index 1 is a.calrira;
        // choosing a file finishes the chooser.
        shadowOf(c.getListView()).performItemClick(0);
        shadowOf(c.getListView()).performItemClick(1);
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // The returned path is canonical.
        assertEquals(new File(dir, "a.calrira").getCanonicalPath(),
                     shadowOf(c).getResultIntent().getStringExtra(FileChooser.FILE_KEY));
    }

    @Test
    public void preferences() {
        // Menu.FIRST + 6 must start ProgrammingPreferences.
        assertTrue(shadowOf(p).clickMenuItem(Menu.FIRST + 6));
        assertEquals(ProgrammingPreferences.class.getName(),
                     shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        ProgrammingPreferences pp = Robolectric.buildActivity(ProgrammingPreferences.class).setup().get();
        ((ListPreference) pp.findPreference("programFontSize")).setValue("20");
        ((CheckBoxPreference) pp.findPreference("clearOutput")).setChecked(false);
        // The preferences are written by a separate activity, and pausing then resuming p makes it
        // read them again.
        ctl.pause().resume();
        // The size is recovered in sp from pixels through scaledDensity, so a setting of 20 reads
        // back as 20.
        assertEquals(20f, p.getActiveField().getTextSize() / p.getResources().getDisplayMetrics().scaledDensity, 0.01);
        run("println[1]", "1\n");
        // With clearOutput off, the second run appends to the first, giving 1 twice.
        run(null, "1\n1\n");
    }

    @Test
    public void programRules() throws Exception {
        // Loading a path that does not exist reports File ... not found in the output instead of
        // filling the editor.
        p.loadProgram();
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                                  new Intent().putExtra(FileChooser.FILE_KEY, "/nonexistent.calrira"));
        waitFor(() -> output().startsWith("File '/nonexistent.calrira' not found:"));
        // speak starts the speech engine, and the while true loop never ends, so the run stays
        // active until Stop.
        p.getActiveField().setText("speak[\"hi\"]\nwhile true\n{\n}\n");
        click(p, "Save");
        AlertDialog d = dialog();
        // With no file chosen yet, Save asks for a path and proposes untitled.calrira in the
        // folder.
        assertEquals(new File(dir, "untitled.calrira").getPath(),
                     find(d.getWindow().getDecorView(), EditText.class, null).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> p.getTitle().toString().equals("Calrira - untitled.calrira"));
        assertEquals(p.getActiveField().getText().toString(), new String(Files.readAllBytes(new File(dir, "untitled.calrira").toPath())));
        click(p, "Run");
        // Reuses the speech helper so that speak can get past engine start.
        FunctionSourceTest.ttsReady();
        Thread.sleep(500);
        assertTrue(p.isRunning());
        // While the program runs, the title carries the Running - prefix.
        assertEquals("Running - Calrira - untitled.calrira", p.getTitle().toString());
        click(p, "Stop");
        waitFor(() -> output().endsWith("-- Program stopped by user. --\n"));
        assertEquals("Calrira - untitled.calrira", p.getTitle().toString());
        ctl.pause().stop().destroy();
        // Destroying the activity shuts the speech engine down.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
