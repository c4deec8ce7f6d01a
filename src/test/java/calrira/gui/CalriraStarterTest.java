package calrira.gui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Without a display every window option falls back to the command line, which then ends. */
public class CalriraStarterTest
{
   @Test
   public void headlessFallsBackToCommandLine() throws Exception
   {
      File err = File.createTempFile("starter", ".err");
      err.deleteOnExit();
      for (String option : new String[] {"--awt", "--fullscreen", "--swing"})
      {
         Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(),
                                        "-Djava.awt.headless=true", "-Dcalrira.currency.url=http://127.0.0.1:1/",
                                        "-cp", System.getProperty("java.class.path"),
                                        "calrira.gui.CalriraStarter", option, "-e", "6*7")
            .redirectError(err).start();
         p.getOutputStream().close();
         String out = new String(p.getInputStream().readAllBytes());
         assertTrue(option + " ended", p.waitFor(60, TimeUnit.SECONDS));
         String messages = new String(Files.readAllBytes(err.toPath()));
         assertTrue(messages, messages.contains("Starting command-line mode."));
         assertTrue(out, java.util.Arrays.asList(out.split("\n")).contains("42"));
      }
   }

   /** The fallback drops the window-only options, reading standard input, and runs -open's file. */
   @Test
   public void headlessDropsWindowOptions() throws Exception
   {
      String out = headless("-1", "-3", "--prog", "-width", "600", "-height", "300", "-fontsize", "20");
      assertTrue(out, out.contains("381/125 (exactly 3.048)"));
      File prog = File.createTempFile("starter", ".calrira");
      prog.deleteOnExit();
      Files.writeString(prog.toPath(), "println[6*7]\n");
      assertEquals("42", headless("-open", prog.getPath()).trim());
   }

   /** -open without a file name is reported, and the start goes on, here to the command line. */
   @Test
   public void openWithoutFileName() throws Exception
   {
      String out = headless("-open");
      assertTrue(out, out.contains("381/125 (exactly 3.048)"));
   }

   /** The standard output of a headless start with options, given 10 feet -> m on standard input. */
   private static String headless(String... options) throws Exception
   {
      java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(
         ProcessHandle.current().info().command().get(), "-Djava.awt.headless=true",
         "-Dcalrira.currency.url=http://127.0.0.1:1/", "-cp", System.getProperty("java.class.path"),
         "calrira.gui.CalriraStarter"));
      command.addAll(java.util.Arrays.asList(options));
      Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      p.getOutputStream().write("10 feet -> m\n".getBytes());
      p.getOutputStream().close();
      String out = new String(p.getInputStream().readAllBytes());
      assertTrue(options[0] + " ended", p.waitFor(60, TimeUnit.SECONDS));
      return out;
   }
}
