package calrira.gui;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Without a display every window option falls back to the command line, which then ends. */
public class CalriraStarterTest
{
   @Test
   public void headlessFallsBackToCommandLine() throws Exception
   {
      for (String option : new String[] {"--awt", "--fullscreen", "--swing"})
      {
         Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(),
                                        "-Djava.awt.headless=true", "-Dcalrira.currency.url=http://127.0.0.1:1/",
                                        "-cp", System.getProperty("java.class.path"),
                                        "calrira.gui.CalriraStarter", option, "-e", "6*7")
            .redirectErrorStream(true).start();
         p.getOutputStream().close();
         assertTrue(option + " ended", p.waitFor(60, TimeUnit.SECONDS));
         String out = new String(p.getInputStream().readAllBytes());
         assertTrue(out, out.contains("Starting command-line mode.") && out.contains("\n42\n"));
      }
   }
}
