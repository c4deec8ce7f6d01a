package calrira.source;

import calrira.expr.CalriraSecurityException;
import calrira.expr.Environment;
import calrira.numeric.CalriraFloat;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.units.BasicUnit;
import calrira.units.Source;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Source of currency units measured against the base currency, and of
 * precious metals by the troy ounce, with rates read from an exchange-rate
 * service.
 * <P>
 * The service is asked once, when the first name that could be a currency
 * is looked up (three capital letters such as <code>EUR</code>, or one of
 * <code>gold silver platinum palladium</code>).  The request is
 * <code>GET URL?base=NAME</code>, where URL is the system property
 * <code>calrira.currency.url</code> (default {@link #DEFAULT_URL}) and NAME
 * the base currency's code (this source's name, e.g. <code>USD</code>).
 * <P>
 * The answer is UTF-8 plain text, one rate per line:
 * <PRE>
 *   # comment lines and blank lines are ignored
 *   EUR 0.92         units of that currency per one base unit
 *   JPY 151.3
 *   XAU 0.00045      metals: troy ounces per one base unit
 * </PRE>
 * A line is a code of ASCII letters, white space, and a positive decimal
 * number; anything after that is ignored, and lines that don't fit are
 * skipped.  Each code becomes a unit worth 1/rate base units (so XAU is one
 * troy ounce of gold, as in ISO 4217), and the metal codes XAU, XAG, XPT and
 * XPD also give gold, silver, platinum and palladium as prices per mass
 * (currency / mass), so that <code>1 kg gold -&gt; USD</code> works.
 * <P>
 * When the fetch fails (no answer, an error status, or a security policy
 * that forbids reading the URL) no unit is given, and the service is asked
 * again no sooner than {@link #RETRY_MILLIS} later.
 */
public class CurrencySource implements Source<Unit> {

  /** The system property that sets the service's URL. */
  public static final String URL_PROPERTY = "calrira.currency.url";

  public static final String DEFAULT_URL = "https://rates.calrira.org/latest";

  /** How long a failed fetch is remembered before the service is asked again. */
  public static final long RETRY_MILLIS = 60000;

  private static final int TIMEOUT_MILLIS = 15000;

  /** Metal codes and the names of their per-mass price units. */
  private static final String[][] METALS = {
    { "XAU", "gold" }, { "XAG", "silver" },
    { "XPT", "platinum" }, { "XPD", "palladium" } };

  private String name;          // Code of the base currency, e.g. "USD"
  private Unit currencyUnit;    // The base currency
  private Unit troyOunce;
  private Environment env;

  private volatile boolean fetched = false;
  private long lastFailure = 0;

  private Hashtable<String, Unit> unitHash = new Hashtable<String, Unit>();

  /**
   * Nothing is fetched until a currency name is requested.
   */
  public CurrencySource(String name, Unit currencyUnit, Unit troyOunce, Environment env) {
    this.name = name;
    this.currencyUnit = currencyUnit;
    this.troyOunce = troyOunce;
    this.env = env;
  }

  public String getName() {
    return name;
  }

  /**
   * Empty until the rates have been fetched.
   */
  public Enumeration<String> getNames() {
    return unitHash.keys();
  }

  public Unit get(String unitName) {
    if (!fetched) {
      if (!mayBeCurrency(unitName))
        return null;  // Not our name; don't ask the service.
      fetchRates();
    }
    return unitHash.get(unitName);
  }

  /** True for three capital ASCII letters or a metal's name. */
  private static boolean mayBeCurrency(String s) {
    if (s.length() == 3) {
      for (int i=0; i<3; i++)
        if (s.charAt(i) < 'A' || s.charAt(i) > 'Z')
          return false;
      return true;
    }

    for (int i=0; i<METALS.length; i++)
      if (METALS[i][1].equals(s))
        return true;
    return false;
  }

  /**
   * Fetches and parses the rates, unless that was done or a fetch failed
   * less than RETRY_MILLIS ago.
   */
  private synchronized void fetchRates() {
    if (fetched) return;  // Someone must have been faster than us.
    if (lastFailure != 0 &&
        System.currentTimeMillis() - lastFailure < RETRY_MILLIS)
      return;

    String base = System.getProperty(URL_PROPERTY, DEFAULT_URL);
    BufferedReader reader = null;
    try {
      URL url = new URL(base + (base.indexOf('?') >= 0 ? "&" : "?") +
                        "base=" + URLEncoder.encode(name, "UTF-8"));
      env.getSecurityHelper().checkRead(url);

      URLConnection con = url.openConnection();
      con.setConnectTimeout(TIMEOUT_MILLIS);
      con.setReadTimeout(TIMEOUT_MILLIS);
      // An error status makes getInputStream throw.
      reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
      unitHash = parseRates(reader);
      fetched = true;
    } catch (IOException | CalriraSecurityException e) {
      lastFailure = System.currentTimeMillis();
      System.err.println("CurrencySource:  could not read exchange rates from " + base +
                         " (set with -D" + URL_PROPERTY + "=URL):\n  " + e);
    } finally {
      try {
        if (reader != null)
          reader.close();
      } catch (IOException ioe) { }
    }
  }

  /**
   * Reads the "CODE rate" lines and builds the units.
   */
  private Hashtable<String, Unit> parseRates(BufferedReader reader) throws IOException {
    Hashtable<String, Unit> units = new Hashtable<String, Unit>();
    String line;

    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.length() == 0 || line.startsWith("#"))
        continue;

      String[] fields = line.split("\\s+");
      if (fields.length < 2 || !fields[0].matches("[A-Za-z]+"))
        continue;

      String code = fields[0];
      try {
        double d = Double.parseDouble(fields[1]);
        if (!(d > 0) || Double.isInfinite(d))
          continue;

        // One unit of the currency is worth 1/rate base units.
        Numeric rate = new CalriraFloat(fields[1]);
        Unit unit = BasicUnit.construct(NumericMath.divide(currencyUnit.getScale(), rate),
                                        currencyUnit.getDimensionList());
        units.put(code, unit);

        for (int i=0; i<METALS.length; i++)
          if (METALS[i][0].equals(code))
            units.put(METALS[i][1], UnitMath.divide(unit, troyOunce));
      } catch (NumberFormatException e) {
        continue;  // Not a number.
      } catch (NumericException e) {
        continue;
      }
    }

    return units;
  }
}
