/*
 * Copies all bytes from one stream to another in 16384-byte blocks through buffered wrappers,
 * closing both streams afterwards, even when reading or writing throws.
 */
package calrira.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {
   private final static int BLOCK_SIZE = 16384;

   public static void copy(InputStream is, OutputStream os)
    throws IOException {
      BufferedInputStream bis = new BufferedInputStream(is, BLOCK_SIZE);
      BufferedOutputStream bos = new BufferedOutputStream(os, BLOCK_SIZE);
      byte[] b = new byte[BLOCK_SIZE];

      try {
         for (;;) {
            int bytesRead = bis.read(b, 0, BLOCK_SIZE);
            // A read returns -1 only at end of stream; the finally block's close of the buffered
            // output flushes any bytes still held.
            if (bytesRead == -1)
               return;

            bos.write(b, 0, bytesRead);
         }
      } finally {
         bis.close();
         bos.close();
      }
   }
}
