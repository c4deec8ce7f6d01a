// Stand-in for the exchange-rate service that calrira.source.CurrencySource reads (https://rates.calrira.org/latest).
// Start: java stubs/RatesStub.java stubs/rates.txt [PORT]  (PORT 0 or none: a free port; prints "port N")
// Point Calrira at it: -Dcalrira.currency.url=http://127.0.0.1:PORT/latest
// The rates file holds "CODE rate" lines: units of CODE per one unit of any one reference currency (metals:
// troy ounces).  GET ...?base=B answers, in CurrencySource's format, "CODE rate" = rate(CODE) / rate(B) for
// every code; a base missing from the file gives 404.
import com.sun.net.httpserver.HttpServer;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class RatesStub {
    public static void main(String[] args) throws Exception {
        Map<String, BigDecimal> rates = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2 && f[0].matches("[A-Za-z]+"))
                rates.put(f[0], new BigDecimal(f[1]));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
        server.createContext("/", ex -> {
            Matcher m = Pattern.compile("(?:^|&)base=([^&]*)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
            String base = m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : "";
            StringBuilder sb = new StringBuilder();
            int status = 200;
            if (!rates.containsKey(base)) {
                status = 404;
                sb.append("# unknown base currency ").append(base).append('\n');
            } else {
                sb.append("# rates per 1 ").append(base).append('\n');
                for (Map.Entry<String, BigDecimal> e : rates.entrySet())
                    sb.append(e.getKey()).append(' ').append(e.getValue().divide(rates.get(base), MathContext.DECIMAL64)
                                                             .stripTrailingZeros().toPlainString()).append('\n');
            }
            byte[] out = sb.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
    }
}
