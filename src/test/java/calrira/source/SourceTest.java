/*
 * Tests the currency, translation and inflation-index lookups by pointing the interpreter at local
 * HTTP servers through system properties. The rate and translator servers run as child java
 * processes started by stub, which reads the port each one prints. The dollar test starts an
 * HttpServer inside this JVM. System properties are cloned before the class runs and restored
 * after it, and each test sets its URLs before creating the Interpreter that uses them.
 */
package calrira.source;

import static org.junit.Assert.assertEquals;

import calrira.Interpreter;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the stand-ins in stubs/ (started here on a free port) and an in-test HTTP server. */
public class SourceTest {
    /**
     * Holds every child process that stub starts, so that stop can end them all.
     */
    private static final List<Process> stubs = new ArrayList<>();
    /**
     * The system properties as they were before any test changed them.
     */
    private static Properties saved;

    /** Starts java stubs/NAME.java ARGS... and gives its URL. */
    private static String stub(String name, String... args) throws Exception {
        // Runs the server source with this JDK's own java launcher in single-file mode; the
        // trailing 0 requests a free port.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java"));
        cmd.addAll(List.of(args));
        cmd.add("0");
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        stubs.add(p);
        return "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().substring(5) + "/";
    }

    @BeforeClass
    public static void startRates() throws Exception {
        // A clone, so that stop can put back the exact earlier property set and undo every URL a
        // test changed.
        saved = (Properties) System.getProperties().clone();
        // Set once for the whole class, so every Interpreter reads rates from this server unless a
        // test overrides the property.
        System.setProperty("calrira.currency.url", stub("RatesStub", "stubs/rates.txt") + "latest");
    }

    @AfterClass
    public static void stop() {
        stubs.forEach(Process::destroy);
        System.setProperties(saved);
    }

    @Test
    public void translator() throws Exception {
        System.setProperty("calrira.translator.url", stub("TranslatorStub", "stubs/words.txt") + "sai");
        Interpreter i = new Interpreter();
        // Known words are replaced and other text is kept. The ; survives because the server
        // escapes it as \; in its reply.
        assertEquals("Hallo; die Welt!", i.eval("en_de[\"Hello; the world!\"]"));
        assertEquals("Hello le world", i.eval("fr_en[\"Bonjour le monde\"]"));
    }

    @Test
    public void currencies() throws Exception {
        Interpreter i = new Interpreter();
        assertEquals("12.5", i.eval("10 EUR -> USD"));
        assertEquals("2000.", i.eval("troyounce gold -> USD"));
        // With the pound sign as base currency (-u units file) the service is asked for base=GBP.
        java.io.File f = java.io.File.createTempFile("units", ".txt");
        f.deleteOnExit();
        // Defines the pound sign as the currency base dimension, with kg and troyounce so that
        // metal prices still convert.
        java.nio.file.Files.writeString(f.toPath(), "currency =!= \u00a3\nkg =!= kg\ntroyounce := 1/32 kg\n");
        i = new Interpreter();
        i.calrira.setUnitsFile(f.getPath());
        assertEquals("5.0", i.eval("10 USD -> \u00a3"));
    }

    @Test
    public void currencyServiceDown() throws Exception {
        String url = System.getProperty("calrira.currency.url");
        // No rate service answers at this address, so the fetch fails.
        System.setProperty("calrira.currency.url", "http://127.0.0.1:1/");
        try {
            Interpreter i = new Interpreter();
            // One evaluation runs while the unreachable URL is in force; the good URL is restored
            // only afterwards.
            i.eval("1");
            System.setProperty("calrira.currency.url", url);
            // A failed fetch is not retried within a minute.
            assertEquals("EUR (undefined symbol)", i.eval("EUR"));
            // The inflation-adjusted pound units are missing too after the failed fetch.
            assertEquals("pound_2000 (undefined symbol)", i.eval("pound_2000"));
        } finally {
            // Restores the URL even when an assertion fails, so later tests still reach the rate
            // server.
            System.setProperty("calrira.currency.url", url);
        }
    }

    @Test
    public void pounds() throws Exception {
        // Bundled UK index: 1970 18.5, 1980 66.8, 2000 170.3, the last line 2019 288.2.
        Interpreter i = new Interpreter();
        // 288.2 / 170.3 ≈ 1.6923, the index's last value over its 2000 value.
        assertEquals("1.6923076923076923077", i.eval("pound_2000 -> GBP"));
        // A 1970 shilling is 1/20 pound: 288.2 / 18.5 / 20 ≈ 0.77892; a guinea is 21 shillings, 21
        // × 0.77892 ≈ 16.357.
        assertEquals("0.7789189189189189189", i.eval("shilling_1970 -> GBP"));
        assertEquals("16.357297297297297297", i.eval("guinea_1970 -> GBP"));
        // Here the penny is a hundredth of a pound: 288.2 / 66.8 / 100 ≈ 0.043144.
        assertEquals("0.043143712574850299401", i.eval("penny_1980 -> GBP"));
        assertEquals("guinea_1980 (undefined symbol)", i.eval("guinea_1980"));
        assertEquals("pound_1971 (undefined symbol)", i.eval("pound_1971"));
    }

    @Test
    public void dollars() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // /bls serves the BLS file bundled on the test classpath; every other path gets a
            // small table of monthly values.
            byte[] b = ex.getRequestURI().getPath().equals("/bls") ? getClass().getResourceAsStream("/data/cpiai.txt").readAllBytes()
                : "DATE VALUE\n1999-11-01 100.0\n1999-12-01 110.0\n2000-01-01 200.0\n2000-12-01 400.0\n".getBytes();
            // A length of 0 means chunked transfer, so the body can stop part way without a length
            // mismatch.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(b);
            // /cut flushes part of the body and then throws before close, so the client sees a
            // connection ended mid-download.
            if (ex.getRequestURI().getPath().equals("/cut")) {
                ex.getResponseBody().flush();
                throw new RuntimeException("connection cut");
            }
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            System.setProperty("calrira.cpi.fred.url", base + "/fred");
            Interpreter i = new Interpreter();
            // The current level is the last month, 400.0, and a year's level is the mean of its
            // months. 1999 is (100 + 110) / 2 = 105, so 400 / 105 ≈ 3.8095; cents are a hundredth
            // of that.
            assertEquals("3.8095238095238095238", i.eval("dollar_1999 -> dollar"));
            assertEquals("0.038095238095238095238", i.eval("cents_1999 -> dollar"));
            // 2000 averages (200 + 400) / 2 = 300, giving 400 / 300; a year-and-month names a
            // single month, 400 / 200 = 2.
            assertEquals("1.3333333333333333333", i.eval("USD_2000 -> dollar"));
            assertEquals("2.", i.eval("dollar_2000_01 -> dollar"));
            assertEquals("18.264840182648401826", i.eval("dollar_1800 -> dollar"));

            // Download fails: the bundled FRED file (last month 2024-12, 315.605; 2000 averages 172.2).
            System.setProperty("calrira.cpi.fred.url", "http://127.0.0.1:1/");
            i = new Interpreter();
            // From the figures above: 315.605 / 172.2 ≈ 1.8328.
            assertEquals("1.8327816492450638792", i.eval("dollar_2000 -> dollar"));
            assertEquals("31.93412931296165132", i.eval("dollar_1913 -> dollar"));
            // 1950 is one annual line, 24.1.
            assertEquals("13.095643153526970954", i.eval("1 dollar_1950 -> dollar"));

            // A FRED download cut off part way falls back to BLS, here the bundled BLS file.
            System.setProperty("calrira.cpi.fred.url", base + "/cut");
            System.setProperty("calrira.cpi.bls.url", base + "/bls");
            i = new Interpreter();
            // The result equals the bundled-FRED value for 2000, so the cut download was not used.
            assertEquals("1.8327816492450638792", i.eval("USD_2000 -> dollar"));
            assertEquals("0.31879292929292929293", i.eval("cents_1913 -> dollar"));
        } finally {
            // stop(0) closes at once, and the finally runs it even when an assertion failed.
            server.stop(0);
        }
    }
}
