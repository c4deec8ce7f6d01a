/*
 * Exercises the interpreter's file, URL, gzip, HTTP, browser and standard-input functions by
 * evaluating Calrira source and comparing the printed results. A TemporaryFolder rule gives each
 * test a fresh directory. The HTTP case serves a fixed reply from a local HttpServer on an
 * ephemeral port. Standard input and the browser launcher are process-wide, so each test replaces
 * them and puts them back in a finally block.
 */
package calrira.io;

import static org.junit.Assert.assertEquals;

import calrira.Interpreter;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void filesAndURLs() throws Exception {
        // d is a plain path for writers and listings, while a and z are the same files as file:
        // URLs, which read, lines and gunzip take.
        String d = tmp.getRoot().getPath(), a = "file:" + d + "/a.txt", z = "file:" + d + "/sub/z.gz";
        new File(d, "sub").mkdir();
        Interpreter i = new Interpreter();
        // print adds no line end and println does, so the file holds the lines "hé3" and "z". It
        // is encoded in ISO-8859-1, where é is a single byte.
        i.eval("w = new Writer[\"" + d + "/a.txt\", \"ISO-8859-1\"]; w.print[\"h\u00e9\"]; w.println[1+2]; w.println[\"z\"]; w.close[]");
        assertEquals("h\u00e93\nz\n", i.eval("read[\"" + a + "\", \"ISO-8859-1\"]"));
        assertEquals("[h\u00e93, z]", i.eval("lines[\"" + a + "\", \"ISO-8859-1\"]"));
        // A Java FileInputStream is copied into a gzip stream on sub/z.gz. Reading it back through
        // gunzip must give the original text.
        i.eval("copyStream[newJava[\"java.io.FileInputStream\", \"" + d + "/a.txt\"], gzip[\"" + d + "/sub/z.gz\"]]");
        assertEquals("h\u00e93\nz\n", i.eval("read[gunzip[\"" + z + "\"], \"ISO-8859-1\"]"));
        // fileURLs lists only the direct files of d, so the sub directory is left out. The
        // recursive form includes z.gz, and sort fixes the order.
        assertEquals("[" + a + "]", i.eval("fileURLs[\"" + d + "\"]"));
        assertEquals("[" + a + ", " + z + "]", i.eval("sort[fileURLsRecursive[\"" + d + "\"]]"));
        // Two files found recursively plus one file in sub gives 3.
        assertEquals("3", i.eval("length[filesRecursive[\"" + d + "\"]] + length[files[\"" + d + "/sub\"]]"));
        // The Latin-1 file is h, é, 3, newline, z, newline, which is 6 bytes.
        assertEquals("[6]", i.eval("map[{|f| f.length[]}, files[\"" + d + "\"]]"));  // a Java long stays an integer
        assertEquals(a, i.eval("filenameToURL[\"" + d + "/a.txt\"]"));
        // "../c.txt" resolves against the path /a/b.html to /c.txt and keeps port 8. The query
        // "?q" appears in neither urlPath nor urlFile.
        assertEquals("http://h:8/c.txt http h /a/b.html b.html", i.eval("u = \"http://h:8/a/b.html?q\"; " +
            "url[u, \"../c.txt\"] + \" \" + urlProtocol[u] + \" \" + urlHost[u] + \" \" + urlPath[u] + \" \" + urlFile[u]"));

        // http: the charset comes from the reply's Content-Type, ahead of any other parameter.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The reply is Latin-1 bytes, and the charset is named before a second parameter. The
        // umlauts only decode correctly if read takes the charset from Content-Type.
        server.createContext("/", ex -> {
            byte[] b = "gr\u00fc\u00dfe\nzwei".getBytes("ISO-8859-1");
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1; format=flowed");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        try {
            // Port 0 asked the system for a free port, so the real port is read from the running
            // server.
            String h = "\"http://127.0.0.1:" + server.getAddress().getPort() + "/t\"";
            assertEquals("gr\u00fc\u00dfe\nzwei", i.eval("read[" + h + "]"));
            assertEquals("[gr\u00fc\u00dfe, zwei]", i.eval("readLines[" + h + "]"));
        } finally {
            server.stop(0);
        }

        StringBuilder opened = new StringBuilder();
        // The launcher lambda records the URL instead of opening a browser. It is set back to null
        // in finally.
        BrowserHelper.setURLLauncher((url, env, uncooked) -> opened.append(url));
        try {
            i.eval("browse[\"http://example.org/x\"]");
        } finally {
            BrowserHelper.setURLLauncher(null);
        }
        assertEquals("http://example.org/x", opened.toString());
    }

    @Test
    public void inputFromStandardInput() throws Exception {
        InputStream in = System.in;
        // The lines are answered in order. The first answers "Name?". The first empty line takes
        // the default 42. The second empty line takes field A's default 1, and "y" fills field B.
        // Nothing is left afterwards, so readStdin gives undef.
        Interpreter.setStandardInput(new ByteArrayInputStream("Bob\n\n\ny\n".getBytes()));
        try {
            Interpreter i = new Interpreter();
            assertEquals("Bob", i.eval("input[\"Name?\"]"));
            assertEquals("42", i.eval("input[\"Age?\", 42]"));
            assertEquals("[1, y]", i.eval("input[\"Form\", [[\"A\", 1], \"B\"]]"));
            // Prompts are echoed to the interpreter's output, with each default shown in brackets.
            assertEquals("Name? Age? [42] Form\nA [1] B ", i.output());
            assertEquals("undef", i.eval("readStdin[]"));
        } finally {
            Interpreter.setStandardInput(in);
        }
    }

    /** Leaving a loop over standard input early keeps standard input open for later input. */
    @Test
    public void inputAfterLinesOfStandardInput() throws Exception {
        InputStream in = System.in;
        Interpreter.setStandardInput(new ByteArrayInputStream("a\nb\n".getBytes()));
        try {
            Interpreter i = new Interpreter();
            // lines["-"] reads standard input. The loop breaks after the first line, and the next
            // input must still get "b", so the loop may not have read ahead.
            assertEquals("a", i.eval("r = \"\"\nfor l = lines[\"-\"]\n{\n  r = l\n  break\n}\nr"));
            assertEquals("b", i.eval("input[\"\"]"));
        } finally {
            Interpreter.setStandardInput(in);
        }
    }

    @Test
    public void ioErrors() throws Exception {
        String d = tmp.getRoot().getPath();
        Interpreter i = new Interpreter();
        i.eval("w = new Writer[\"" + d + "/a.txt\"]; w.close[]");
        // A missing file gives undef rather than an error. Every other case below must fail with
        // the quoted message.
        assertEquals("undef", i.eval("read[\"file:" + d + "/none\"]"));
        i.fails("read[3]", "must be a string");
        i.fails("read[\"file:" + d + "/a.txt\", \"NOPE\"]", "unsupported encoding");
        i.fails("lines[\"nourl\"]", "Malformed URL");
        i.fails("url[\"rel\", \"x\"]", "Malformed URL");
        i.fails("gunzip[\"file:" + d + "/a.txt\"]", "gunzip: could not open");
        // w was closed right after it was created, so writing to it again fails.
        i.fails("w.print[1]", "Write to closed file");
        i.fails("new Writer[\"" + d + "/b.txt\", 3]", "encoding or undef");
        i.fails("files[3]", "must be a string");
    }

}
