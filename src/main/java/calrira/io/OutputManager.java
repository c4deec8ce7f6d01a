package calrira.io;

import java.io.OutputStream;

/**
 * Text output sink; output adds no line terminator, while outputln adds one.
 */
public interface OutputManager {
   void output(String message);
   void outputln(String message);

   // Note that writing to the OutputStream directly bypasses all
   // output management that the OutputManager provides.
   OutputStream getRawOutputStream();
}
