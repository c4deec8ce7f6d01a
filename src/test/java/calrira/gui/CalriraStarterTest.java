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
}
