package calrira.source;

import calrira.errors.CalriraException;
import calrira.numeric.CalriraFloat;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraRational;
import calrira.numeric.CalriraReal;
import calrira.numeric.InvalidDenominatorException;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.units.DimensionList;
import calrira.units.Source;
import calrira.units.Unit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * A Source for all sorts of British pounds.
 * Takes a unit representing the pound and generates different units which
 * vary according to the purchasing power of that older pound for the
 * requested year.  It reads UK price index data from an embedded resource.
 */
public class PoundSource implements Source<Unit> {

  private static final boolean DEBUG = false;

  /**
   * Set by initMultHashes(), which get() may run before any data is read; initialized becomes true
   * only once the price file has been read.
   */
  private boolean namesInitialized = false;
  private boolean initialized = false;

  // The price index value for every year
  private Hashtable<Integer, Numeric> yearHash;

  // This is a hash table that we use internally for quick lookups.  Once
  // something is looked up, it goes in here.
  private Hashtable<String, Unit> finalHash;

  private Unit pound;      // The pound unit we were constructed with
  /**
   * Ends as the value from the last accepted line in file order, not the highest year. Every
   * PoundUnit is scaled relative to it.
   */
  private Numeric currentRate = null;    // The last price index value read

  // Mapping from unit names to their value in pounds, for years up to 1970
  // and for years after 1970.
  private Hashtable<String, Numeric> multHashPreDecimalisation;
  private Hashtable<String, Numeric> multHashPostDecimalisation;

  private static final String staticRPIFile = "/data/ukcpi.txt";

  // This is the pattern for a line that we're looking for.
  private static Pattern RPIPattern = null;

/**
 * Constructs a new PoundSource, with the passed-in pound unit as the basis
 * for all calculations.
 */
  public PoundSource(Unit p) {
    pound = p;
  }

/**
 * This function initializes the API with the UK price index data.
 * It is only called when the data are actually requested.
 */
  private synchronized void initialize() {
    // The method is synchronized, so this check lets the pattern and the data load only once.
    if (!initialized) {
      // Generate the pattern to use for searching
      try {
        // Matches a line starting like "1970","12.5": a quoted four-digit year, a comma, then a
        // quoted value with an optional decimal point. Any text after the value is ignored.
        String content =
          "^" +
          "\"(\\d{4})\"" +    // year
          "\\s*,\\s*" +
          "\"(\\d+\\.?\\d*)\""           // value
        ;

        Perl5Compiler compiler = new Perl5Compiler();
        RPIPattern = compiler.compile(content, Perl5Compiler.READ_ONLY_MASK);
      } catch (MalformedPatternException e) {
        System.err.println("PoundSource:  Error in compiling pattern: " + e);
      }

      // get() may already have built the name tables before the data is needed.
      if (!namesInitialized) {
        initMultHashes();
      }

      // Runs before initialized is set, so getNames() returns null until this read has finished.
      readData();

      initialized = true;
    }
  }

/**
 * Initialize the mapping from pounds to unit names.
 */
  private synchronized void initMultHashes() {
    if (!namesInitialized) {
      multHashPreDecimalisation = new Hashtable<String, Numeric>();
      multHashPostDecimalisation = new Hashtable<String, Numeric>();
      yearHash = new Hashtable<Integer, Numeric>();
      finalHash = new Hashtable<String, Unit>();

      // Pre-decimalisation units
      multHashPreDecimalisation.put("pound", CalriraInt.ONE);
      multHashPreDecimalisation.put("pounds", CalriraInt.ONE);
      multHashPreDecimalisation.put("GBP", CalriraInt.ONE);
      multHashPreDecimalisation.put("sovereign", CalriraInt.ONE);
      multHashPreDecimalisation.put("sovereigns", CalriraInt.ONE);

      try {
        // A shilling is 1/20 pound, so 240 pence make a pound.
        CalriraInt twenty = CalriraInt.construct(20);
        CalriraReal p = CalriraRational.construct(CalriraInt.ONE, twenty);
        multHashPreDecimalisation.put("shilling", p);
        multHashPreDecimalisation.put("shillings", p);

        CalriraInt two40 = CalriraInt.construct(240);
        p = CalriraRational.construct(CalriraInt.ONE, two40);
        multHashPreDecimalisation.put("penny", p);
        multHashPreDecimalisation.put("pence", p);

        // A farthing is a quarter penny: 1/(4*240) = 1/960.
        CalriraInt nineSixty = CalriraInt.construct(960);
        p = CalriraRational.construct(CalriraInt.ONE, nineSixty);
        multHashPreDecimalisation.put("farthing", p);
        multHashPreDecimalisation.put("farthings", p);

        // A groat is four pence: 4/240 = 1/60.
        CalriraInt sixty = CalriraInt.construct(60);
        p = CalriraRational.construct(CalriraInt.ONE, sixty);
        multHashPreDecimalisation.put("groat", p);
        multHashPreDecimalisation.put("groats", p);

        // A florin is two shillings: 2/20 = 1/10.
        CalriraInt ten = CalriraInt.construct(10);
        p = CalriraRational.construct(CalriraInt.ONE, ten);
        multHashPreDecimalisation.put("florin", p);
        multHashPreDecimalisation.put("florins", p);

        // A noble is 80 pence: 80/240 = 1/3.
        CalriraInt three = CalriraInt.construct(3);
        p = CalriraRational.construct(CalriraInt.ONE, three);
        multHashPreDecimalisation.put("noble", p);
        multHashPreDecimalisation.put("nobles", p);

        // 162/240 = 0.675 pound, or 13 shillings and 6 pence.
        CalriraInt n1 = CalriraInt.construct(162);
        p = CalriraRational.construct(n1, two40);
        multHashPreDecimalisation.put("merk", p);
        multHashPreDecimalisation.put("merks", p);

        // 160/240 = 2/3 pound.
        n1 = CalriraInt.construct(160);
        p = CalriraRational.construct(n1, two40);
        multHashPreDecimalisation.put("mark", p);
        multHashPreDecimalisation.put("marks", p);

        CalriraInt four = CalriraInt.construct(4);
        p = CalriraRational.construct(CalriraInt.ONE, four);
        multHashPreDecimalisation.put("crown", p);
        multHashPreDecimalisation.put("crowns", p);

        // A guinea is 21 shillings: 21/20 pound.
        n1 = CalriraInt.construct(21);
        p = CalriraRational.construct(n1, twenty);
        multHashPreDecimalisation.put("guinea", p);
        multHashPreDecimalisation.put("guineas", p);


        // Post-decimalisation
        multHashPostDecimalisation.put("pound", CalriraInt.ONE);
        // After decimalisation only these names apply, so a name like "guinea_1980" gives no unit.
        // The penny becomes 1/100 pound and the shilling stays at 1/20.
        multHashPostDecimalisation.put("pounds", CalriraInt.ONE);
        multHashPostDecimalisation.put("GBP", CalriraInt.ONE);
        p = CalriraRational.construct(CalriraInt.ONE, CalriraInt.construct(100));
        multHashPostDecimalisation.put("penny", p);
        multHashPostDecimalisation.put("pence", p);
        p = CalriraRational.construct(CalriraInt.ONE, CalriraInt.construct(20));
        multHashPostDecimalisation.put("shilling", p);
        multHashPostDecimalisation.put("shillings", p);

      } catch (InvalidDenominatorException e) {
        // Should never get here, just ignore if we do
      }

      // Don't set initialized = true here.  That's only for when we're
      // complete.

      namesInitialized = true;
    } // End of if (!namesInitialized)
  }

/**
 * This reads in the embedded UK price index data file, and sets up the
 * year-to-value mappings.
 */
  private void readData() {
    Perl5Matcher matcher = new Perl5Matcher();
    CalriraFloat zero;
    URLConnection connection;
    InputStreamReader iReader;
    BufferedReader reader = null;
    String line;

    // Zero values are skipped below so they never become currentRate or a divisor in PoundUnit.
    zero = new CalriraFloat("0.0");

    // The leading slash resolves the resource from the classpath root, not this package.
    URL url = this.getClass().getResource(staticRPIFile);

    try {

      // Check to make sure we got the URL okay.
      if (url == null) {
        System.err.println("PoundSource:  URL is null for resource " +
          staticRPIFile);
        // Returning leaves yearHash empty, but initialize() still marks itself done, so later year
        // lookups all return null.
        return;
      }

      connection = url.openConnection();
      iReader = new InputStreamReader(connection.getInputStream());

      // Read in the list.
      reader = new BufferedReader(iReader);

      while ( (line = reader.readLine()) != null) {
        // Lines that do not match, such as headers, are skipped without a message.
        if (matcher.contains(new PatternMatcherInput(line), RPIPattern)) {
          MatchResult result = matcher.getMatch();

          int year;
          try {
            year = Integer.parseInt(result.group(1));
            Integer yearObj = new Integer(year);
            CalriraFloat value = new CalriraFloat(result.group(2));

            // Skip zero values.
            try {
              if (NumericMath.compare(zero, value) == 0) {
                continue;
              }
            } catch (CalriraException fe) {
              // A value that cannot be compared is skipped like a zero.
              continue;
            }

            currentRate = value;
            // A repeated year keeps the value from the later line.
            yearHash.put(yearObj, value);
          } catch (NumberFormatException e) {
            System.err.println("PoundSource:  invalid year " + result.group(1));
            continue;
          }
        }
      } // End of while input line is available.
    } catch (IOException e) {
      System.err.println("PoundSource:  Error when reading UK CPI file from resource: " + e);
      return;
    } finally {
      // Close open streams and make sure it closes.
      try {
        if (reader != null)
          reader.close();
      } catch (IOException ioe) { }
    }
  } // End of readData

  @Override
  public String getName() {
    return "PoundSource";
  }

/**
 * Returns an enumeration of all of the names in this Source.
 */
  @Override
  public Enumeration<String> getNames() {
    // If we haven't been initialized yet, return null.
    if (!initialized)
      return null;
    return finalHash.keys();
  }

/**
 * Look up a pound name.  Figures out pre- or post-decimalisation, and
 * builds fractions or multiples of the pound of the named year.
 */
  @Override
  public Unit get(String name) {

    Unit unit = null;

    // If we've been initialized, and the requested name is in our cache,
    // just return it.
    if (initialized) {
      // The cache key is the full requested name, such as "shilling_1900".
      unit = finalHash.get(name);

      if (unit != null)
        return unit;
    }

    // ----------- Check to see if it's based on a year.
    int underscorePos = name.lastIndexOf("_");
    if (underscorePos == -1)
      return null;

    int year;
    Integer yearObj;

    try {
      // Check to see if it is a number.
      year = Integer.parseInt(name.substring(underscorePos+1));

      // Rejected before any tables are built or any data is read.
      if (year < 1200)
        return null;

      // Years 2019 through 2021 use the 2019 value.
      if (year >= 2019 && year <= 2021)
        year = 2019;

      yearObj = new Integer(year);
    } catch (NumberFormatException e) {
      // If it's not a number, then it's not a pound based on a year.
      return null;
    }

    if (!namesInitialized) {
      initMultHashes();
    }

    String multName = name.substring(0, underscorePos);
    Numeric multValue;
    // 1970 itself uses the pre-decimal names. Decimal names start from 1971.
    if (year <= 1970)
      multValue = multHashPreDecimalisation.get(multName);
    else
      multValue = multHashPostDecimalisation.get(multName);

    if (multValue == null) {
      // It didn't match a pound unit.  This isn't an error, this is just
      // a lookup resource that doesn't apply.
      return null;
    } else {
      // It matched the prefix of a pound unit.

      initialize();   // Read in the data, if it's not done already.

      Numeric pv = yearHash.get(yearObj);

      // We may get null if we don't support that year.
      if (pv == null) {
        // Years missing from the file, including those between 1200 and its first year.
        return null;
      }

      // Construct the resulting unit.
      PoundUnit pu;
      try {
        pu = new PoundUnit(pv, multValue);
      } catch (NumericException fe) {
        System.err.println("PoundSource: Unexpected numeric exception when looking up " + name + "\n" +
          "  " + fe);
        return null;
      }

      // The more we use it, the faster it gets (caching)
      finalHash.put(name, pu);

      return pu;
    } // End of if matched unit
  } // End of get(String)


/**
 * A unit which takes a prior year's pound with any multiplier (shilling,
 * penny, guinea, etc.) and normalizes it to a value in our base pound.
 */
  private class PoundUnit implements Unit {
    private Numeric scale;

    private PoundUnit(Numeric priorPoundValue, Numeric multValue)
        throws NumericException {
      // Scale by the ratio of the current price index to the prior year's
      // price index, then by the multiplier and the base pound.
      Numeric centralValue = NumericMath.divide(currentRate, priorPoundValue);
      // With currentRate 100, a prior-year value of 10 and a shilling multiplier of 1/20, scale =
      // (100/10) * (1/20) * pound scale = 1/2 of the base pound.
      scale = NumericMath.multiply(NumericMath.multiply(centralValue,
          multValue), pound.getScale());
    }


    @Override
    public DimensionList getDimensionList() {
      // Same dimensions as the base pound, so these units convert directly to it.
      return pound.getDimensionList();
    }

    /**
     * Returns a Numeric with the scale for this unit to be
     * converted to the appropriate base units.
     */
    @Override
    public Numeric getScale() {
      return scale;
    }

  } // End of class PoundUnit
}
