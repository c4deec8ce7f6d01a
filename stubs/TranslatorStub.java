// Stand-in for the web translator that calrira.text.Translator posts to (http://www.systranet.com/sai).
// Start: java stubs/TranslatorStub.java stubs/words.txt [PORT]  (PORT 0 or none: a free port; prints "port N")
// Point Calrira at it: -Dcalrira.translator.url=http://127.0.0.1:PORT/sai
// A request is POST ...?lp=FROM_TO whose body is the text.  Each word found under FROM_TO in the word list
// ("FROM_TO word translation" lines) is replaced, other text is kept; the reply is "body=\nFROM_TO;TEXT;"
// with ";" in TEXT written as "\;", the form Translator parses.  An unknown language pair gives 404.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class TranslatorStub {
    public static void main(String[] args) throws Exception {
        Map<String, Map<String, String>> pairs = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 3);
            if (f.length == 3 && !f[0].startsWith("#"))
                pairs.computeIfAbsent(f[0], k -> new HashMap<>()).put(f[1], f[2]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
        server.createContext("/", ex -> {
            Matcher lp = Pattern.compile("(?:^|&)lp=([^&]*)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
            Map<String, String> words = lp.find() ? pairs.get(lp.group(1)) : null;
            byte[] out;
            if (words == null) {
                out = "unknown language pair\n".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(404, out.length);
            } else {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                StringBuilder sb = new StringBuilder();
                Matcher w = Pattern.compile("\\p{L}+").matcher(text);
                while (w.find()) {
                    String t = words.get(w.group());
                    if (t == null && (t = words.get(w.group().toLowerCase())) != null && Character.isUpperCase(w.group().charAt(0)))
                        t = t.substring(0, 1).toUpperCase() + t.substring(1);
                    w.appendReplacement(sb, Matcher.quoteReplacement(t != null ? t : w.group()));
                }
                w.appendTail(sb);
                out = ("body=\n" + lp.group(1) + ";" + sb.toString().replace(";", "\\;") + ";\n").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                ex.sendResponseHeaders(200, out.length);
            }
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
    }
}
