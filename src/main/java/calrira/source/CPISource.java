package calrira.source;

import calrira.numeric.CalriraFloat;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraRational;
import calrira.numeric.InvalidDenominatorException;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.units.BasicUnit;
import calrira.units.DimensionList;
import calrira.units.Source;
import calrira.units.Unit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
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

public class CPISource implements Source<Unit> {
  private static final boolean DEBUG = false;

  private static final String prefix = "dollar_";
  private static final String centPrefix = "cent_";
  private static final String altPrefix    = "dollars_";
  private static final String altCentPrefix = "cents_";
  private static final String intlPrefix = "USD_";

  private static final String staticBLSFile = "/data/cpiai.txt";
  private static final String staticFREDFile = "/data/CPIAUCNS.txt";

  private static final CalriraFloat THOUSANDTH = new CalriraFloat("0.001");
  private static Numeric centFactor = null;
  static {
    try {
      // One hundredth, used to derive cent units from dollar units.
      centFactor =  CalriraRational.construct(CalriraInt.ONE, 
                                            CalriraInt.construct(100));
    } catch (InvalidDenominatorException e) {}
  }

  // Pattern used for parsing the FRED file.  
  private static Pattern fredPattern;
  static {
    try {
      // Groups are year, month, day and value; the value needs leading digits and may carry a
      // fraction.
      fredPattern = (new Perl5Compiler()).compile("^(\\d{4})-(\\d{2})-(\\d{2})\\s+(\\d+(?:\\.\\d*)?)",
                                                  Perl5Compiler.READ_ONLY_MASK);
    } catch (MalformedPatternException e) {
      System.err.println("CPISource:  Error in compiling pattern: " + e);
    }
  }


  // Equivalent to $ (U.S. dollars)
  private Unit dollar;

  // Whether we've yet read the CPI data.
  // Will be set to true when that is done.
  private boolean fetched;

  // Map of conversion factors
  private Hashtable<String, Unit> unitHash;

  // The rate of the last date we parsed.  That will be the current
  // rate.
  private Numeric currRate;

  /**
   * dollar supplies the scale and dimensions for every unit built here. No data is read until a
   * prefixed name is requested.
   */
  public CPISource(Unit dollar) {
    this.dollar = dollar;
    fetched = false;
    unitHash = new Hashtable<>();
  }


  public String getName() {
    return "CPISource";
  }

  public Enumeration<String> getNames() {
    // Empty until one of the init methods has loaded data.
    return unitHash.keys();
  }

  public Unit get(String name) {
    if (! fetched) {
      // Only names with one of these prefixes trigger loading; any other name returns null without
      // a network request.
      if (name.startsWith(prefix) ||
          name.startsWith(altPrefix) ||
          name.startsWith(intlPrefix) ||
          name.startsWith("usd_") ||
          name.startsWith(centPrefix) ||
          name.startsWith(altCentPrefix)) {
        initFREDRates();
        // A successful FRED parse sets fetched, so the BLS source is consulted only when FRED
        // produced nothing.
        if (! fetched) {
          initBLSRates();
        }
      } else {
        return null;  // Not our name.
      }
    }

    // Once loaded, names are looked up directly and unknown ones give null.
    return unitHash.get(name);
  }

  /** Attempts to fetch the consumer price index values from the FRED site, 
      tries to read static values if that fails. */
  synchronized public void initFREDRates() {
    // get checks fetched without holding the lock; this re-check under the lock keeps two threads
    // from loading and parsing the data twice.
    if (fetched) return;  // Someone must have been faster than us.

    BufferedReader f = openFRED();
    if (f != null) {
      parseFREDFile(f);
    } else {
      f = openFREDResource();
      if (f != null) {
        parseFREDFile(f);
      }
    }
  }


  /** Attempts to fetch the consumer price index values from the BLS site, 
      tries to read static values if that fails. */
  synchronized public void initBLSRates() {
    if (fetched) return;  // Someone must have been faster than us.

    BufferedReader f = openBLS();
    if (f != null) {
      parseBLSFile(f);
    } else {
      f = openBLSResource();
      if (f != null) {
        parseBLSFile(f);
      }
    }
  }


  private BufferedReader openFREDResource() {
    URL url;
    BufferedReader ret = null;

    // The leading slash makes the path absolute on the classpath; a missing resource leaves the
    // returned reader null.
    url = getClass().getResource(staticFREDFile);
    if (url != null) {
      try {
        URLConnection con = url.openConnection();
        ret = new BufferedReader(new InputStreamReader(con.getInputStream()));
      } catch (IOException e) {
        System.err.println("Error when reading FRED file from resource: " + e);
      }
    }

    return ret;
  }

  private BufferedReader openBLSResource() {
    URL url;
    BufferedReader ret = null;

    url = getClass().getResource(staticBLSFile);
    if (url != null) {
      try {
        URLConnection con = url.openConnection();
        ret = new BufferedReader(new InputStreamReader(con.getInputStream()));
      } catch (IOException e) {
        System.err.println("Error when reading BLS file from resource: " + e);
      }
    }

    return ret;
  }

  /** Open the Consumer Price Index file from the FRED website.
      Return a BufferedReader if we're successful, null if we're not. */
  private BufferedReader openFRED() {
    BufferedReader ret = null;


    // If data was already loaded, no connection is made and null is returned.
    if (! fetched) {
      try {
        URL url = new URL(System.getProperty("calrira.cpi.fred.url", "https://fred.stlouisfed.org/data/CPIAUCNS.txt"));
        URLConnection con = url.openConnection();
        ret = new BufferedReader(new InputStreamReader(con.getInputStream()));
      } catch (MalformedURLException e) {
        System.err.println("Malformed URL when retrieving CPI data: " + e);
      } catch (IOException e) {
        System.err.println("Error when reading Consumer Price Index file from website ( https://fred.stlouisfed.org/data/CPIAUCNS.txt ).  Do you allow access to this URL?\nWill use static file for historical U.S. currency conversions.  Error is:\n  " + e );
      }
    }

    return ret;
  }



  /** Open the Consumer Price Index file from the BLS website.
      Return a BufferedReader if we're successful, null if we're not. */
  private BufferedReader openBLS() {
      BufferedReader ret = null;


      if (! fetched) {
        try {
          URL url = new URL(System.getProperty("calrira.cpi.bls.url", "https://stats.bls.gov/cpi/cpifiles/cpiai.txt"));
          URLConnection con = url.openConnection();
          ret = new BufferedReader(new InputStreamReader(con.getInputStream()));
        } catch (MalformedURLException e) {
          System.err.println("Malformed URL when retrieving CPI data: " + e);
        } catch (IOException e) {
          System.err.println("Error when reading Consumer Price Index file from FTP site.\nWill use static file for historical U.S. currency conversions.  Error is:\n  " + e );
        }
      }

      return ret;
  }


  /** Set the unit hash based on the values in a stream containing a list of
      Consumer Price Index rates by year, in the fixed-column BLS format.

      Each line holds the year in columns 5-9, the twelve monthly values in
      9-character columns, and the annual value in columns 118-126.
      The index will be kept as a float, and the unit will be named dollar_YYYY
      There will also be dollar_YYYY_MM entries for each month.
      Lines that can't be parsed (headers etc.) are skipped.

      All rates prior to 1913 (where the index starts) are added afterwards by
      addPreCPIRates.
  */
  private void parseBLSFile(BufferedReader f) {
      String line;

      try {
        while ((line = f.readLine()) != null) {

          int year;
          try {
            // The year sits in columns 5-8, since the substring end is exclusive. Short or
            // non-numeric lines throw here and are skipped.
            year = Integer.parseInt(line.substring(5,9));

            // Years before 1913 are handled by addPreCPIRates.
            if (year < 1913)
              continue;


            // Read in all the monthly values.
            for (int i = 1; i <= 12; i++) {
              // Month i spans columns i*9+1 to (i+1)*9-1: January is 10-17 and December 109-116.
              String valStr = line.substring(i*9+1, (i+1)*9).trim();
              // A bad value abandons the rest of its line, but months already stored for that year
              // stay in the hash.
              CalriraFloat val = new CalriraFloat(valStr);
              Unit cpiUnit = new CPIUnit(val);

              // Put in hash with pad.
              String str;
              // Pads the month to two digits so keys read like dollar_1947_03.
              if (i < 10)
                str = "0"+i;
              else
                str = Integer.toString(i);

              unitHash.put(prefix+year+"_"+str, cpiUnit);
              unitHash.put(altPrefix+year+"_"+str, cpiUnit);
              unitHash.put(intlPrefix+year+"_"+str, cpiUnit);

              // Dividing by centFactor (1/100) multiplies the index by 100, so the cent unit is
              // worth a hundredth of the dollar unit: an index of 21.48 becomes 2148.
              Unit centUnit = new CPIUnit(NumericMath.divide(val, centFactor));
              unitHash.put(centPrefix+year+"_"+str, centUnit);
              unitHash.put(altCentPrefix+year+"_"+str, centUnit);

              // Each stored month overwrites currRate, so after the loop it holds the last month
              // in the file, which every CPIUnit divides by.
              currRate = val;   // Always ends up as last row.
            }

            // Now add the avg. CPI for the year we just did, which is
            // already given in the file.
            String valStr = line.substring(118, 126).trim();
            // The BLS annual value is taken from columns 118-125 as given rather than computed
            // from the months.
            putAnnualRate(year, new CalriraFloat(valStr));

          } catch (NumberFormatException e) {
            continue;  // Probably got a non-number.  (Header maybe?)
          } catch (java.lang.StringIndexOutOfBoundsException e) {
            continue;  // Last line?
          } catch (NumericException e) {
            continue;  // Some other error in a number..
          }

        } // END Reading through while loop
      } catch (IOException e) {
        System.err.println("IO Exception: " + e);
        return;
      } finally {
        try {
          f.close();
        } catch (IOException e) {}
      }

      // As with the FRED parser, fetched stays false if reading fails part way.
      fetched=true;   // Keeps us from re-executing.
      addPreCPIRates();

  }


  /** Set the unit hash based on the values in a stream containing a list of
      Consumer Price Index rates by date, in the FRED format.

      Each monthly value becomes a dollar_YYYY_MM unit.  The CPI for a
      given year is the average of the month values accumulated for it,
      rounded to a thousandth, and becomes a dollar_YYYY unit.

      All rates prior to 1913 (where the index starts) are added afterwards by
      addPreCPIRates.

   Format example:

DATE            VALUE
1947-01-01      21.480
1947-02-01      21.620
1947-03-01      22.000
1947-04-01      22.000
1947-05-01      21.950
1947-06-01      22.180
1947-07-01      22.500
1947-08-01      22.500
1947-09-01      22.680
1947-10-01      23.000

Description:
Column 1 Date of observation
Column 2 Rate
  */
  private void parseFREDFile(BufferedReader f) {
    String line;
    Numeric sum = new CalriraFloat(0.0);
    Perl5Matcher matcher = new Perl5Matcher();
    int annualCount = 0;
    int prevYear = -1;

    try {
      while ((line = f.readLine()) != null) {

        int year;
        try {
          // Lines that don't match the date-and-value pattern, such as the DATE VALUE header, are
          // skipped.
          if (matcher.contains(new PatternMatcherInput(line),fredPattern)) {
            MatchResult mr = matcher.getMatch();
            // Since we matched, the subgroups are 1:year, 2:month, 3:day 4:rate
            year = Integer.parseInt(mr.group(1));
            int month = Integer.parseInt(mr.group(2));

            // Years before 1913 are handled by addPreCPIRates.
            if (year < 1913)
              continue;

            // Now create the monthly CPI unit  from the latest rate value
            CalriraFloat val = new CalriraFloat(mr.group(4));

            // See if we just switched to a new year before this line.
            // If so, check out if we've been building up sums for this 
            // year and create unit if we have.
            if (year != prevYear) {
              // The count check keeps the first matching line, where prevYear is still -1, from
              // dividing by zero or writing an entry.
              if (annualCount != 0) {
                addAnnualRate(prevYear, sum, annualCount);
                // Resets the accumulator so the next average starts from zero.
                sum = new CalriraFloat(0.0);
                annualCount = 0;
              }
            }


            sum = NumericMath.add(sum, val);
            annualCount++;

            // A failure while building one monthly unit is swallowed here, after its value was
            // already added to the annual sum, so it still counts toward the average.
            try {

              CPIUnit cpiUnit = new CPIUnit(val);

              // Put in hash with pad.
              String str;
              if (month < 10) {
                str = "0"+month;
              }else {
                str = Integer.toString(month);
              }

              unitHash.put(prefix+year+"_"+str, cpiUnit);
              unitHash.put(altPrefix+year+"_"+str, cpiUnit);
              unitHash.put(intlPrefix+year+"_"+str, cpiUnit);

              Unit centUnit = new CPIUnit(NumericMath.divide(val, centFactor));
              unitHash.put(centPrefix+year+"_"+str, centUnit);
              unitHash.put(altCentPrefix+year+"_"+str, centUnit);

              // currRate ends as the last month that was stored successfully.
              currRate = val;   // Always ends up as last row.
            } catch (NumberFormatException e) {
            } catch (java.lang.StringIndexOutOfBoundsException e) {
            } catch (NumericException e) {
            }


            // Updated even when building the monthly unit failed, so a change of year is still
            // detected on the next line.
            prevYear = year;
          }
        } catch (NumberFormatException e) {
        } catch (java.lang.StringIndexOutOfBoundsException e) {
        } catch (NumericException e) {
        }
          
      }
      // The last year in the file has no following line to close it.
      if (annualCount != 0)
        addAnnualRate(prevYear, sum, annualCount);
    } catch (IOException e) {
      System.err.println("IO Exception: " + e);
      return;
    } finally {
      try {
        f.close();
      } catch (IOException e) {}
    }

    // Set only after the whole stream was read; an IOException returns before this line, so get
    // falls through to the BLS source and a later call tries again.
    fetched=true;   // Keeps us from re-executing and from trying BLS.
    addPreCPIRates();

  }


  /**
   * Adds the entries for one year of the FRED file: the average of its count monthly values,
   * rounded to a thousandth.
   */
  private void addAnnualRate(int year, Numeric sum, int count) {
    try {
      Numeric avg = NumericMath.round(NumericMath.divide(sum, CalriraInteger.construct(count)),
                                      THOUSANDTH);
      putAnnualRate(year, avg);
      if (DEBUG) {
        System.out.println("Avg CPI for "+year+": " + avg.doubleValue());
      }
    } catch (NumericException e) {
      System.err.println("Unexpected exception in CPISource.addAnnualRate: " + e);
    }
  }

  /** Adds the dollar_, dollars_, USD_, cent_ and cents_ entries for one year's index value. */
  private void putAnnualRate(int year, Numeric val) throws NumericException {
    Unit cpiUnit = new CPIUnit(val);
    unitHash.put(prefix+year, cpiUnit);
    unitHash.put(altPrefix+year,cpiUnit);
    unitHash.put(intlPrefix+year,cpiUnit);

    Unit centUnit = new CPIUnit(NumericMath.divide(val, centFactor));
    unitHash.put(centPrefix+year, centUnit);
    unitHash.put(altCentPrefix+year, centUnit);
  }


  /**
   * Adds dollar_, dollars_, cent_ and cents_ entries for one pre-index year; a numeric failure is
   * logged and that year is left out.
   */
  private void addRate(Unit avgUnit, int year, double rate) {
    Unit cpiUnit = null;
    try {
      // Pre-1913 rates are fractions of the year-2000 level, so the unit is dollar_2000's scale
      // divided by the rate; a rate of .063 makes dollar_1700 about 15.87 times dollar_2000.
      cpiUnit = BasicUnit.construct(NumericMath.divide(avgUnit.getScale(), 
                                                       new CalriraFloat(rate)),
                                    dollar.getDimensionList());

      unitHash.put(prefix+year, cpiUnit);
      unitHash.put(altPrefix+year, cpiUnit);

      // Also add cent subunits
      Unit centUnit = BasicUnit.construct(NumericMath.multiply(cpiUnit.getScale(),
                                                               centFactor),
                                          cpiUnit.getDimensionList());

      unitHash.put(centPrefix+year, centUnit);
      unitHash.put(altCentPrefix+year, centUnit);
    } catch (NumericException e) {
      System.err.println("Unexpected exception in CPISource.addRate: " + e);
    }
                               
  }



  /**
   * Fills 1700 to 1912, the years both parsers skip.
   */
  private void addPreCPIRates() {

    // Pre-1913 rates are given relative to the average for the year 2000.
    Unit avgUnit = unitHash.get(prefix+"2000");

    addRate(avgUnit, 1700, .063);
    addRate(avgUnit, 1701, .068);
    addRate(avgUnit, 1702, .066);
    addRate(avgUnit, 1703, .057);
    addRate(avgUnit, 1704, .052);
    addRate(avgUnit, 1705, .05);
    addRate(avgUnit, 1706, .054);
    addRate(avgUnit, 1707, .058);
    addRate(avgUnit, 1708, .061);
    addRate(avgUnit, 1709, .056);
    addRate(avgUnit, 1710, .049);
    addRate(avgUnit, 1711, .051);
    addRate(avgUnit, 1712, .058);
    addRate(avgUnit, 1713, .062);
    addRate(avgUnit, 1714, .062);
    addRate(avgUnit, 1715, .043);
    addRate(avgUnit, 1716, .035);
    addRate(avgUnit, 1717, .037);
    addRate(avgUnit, 1718, .044);
    addRate(avgUnit, 1719, .045);
    addRate(avgUnit, 1720, .037);
    addRate(avgUnit, 1721, .034);
    addRate(avgUnit, 1722, .036);
    addRate(avgUnit, 1723, .037);
    addRate(avgUnit, 1724, .039);
    addRate(avgUnit, 1725, .046);
    addRate(avgUnit, 1726, .045);
    addRate(avgUnit, 1727, .042);
    addRate(avgUnit, 1728, .039);
    addRate(avgUnit, 1729, .039);
    addRate(avgUnit, 1730, .039);
    addRate(avgUnit, 1731, .034);
    addRate(avgUnit, 1732, .033);
    addRate(avgUnit, 1733, .032);
    addRate(avgUnit, 1734, .033);
    addRate(avgUnit, 1735, .033);
    addRate(avgUnit, 1736, .032);
    addRate(avgUnit, 1737, .032);
    addRate(avgUnit, 1738, .034);
    addRate(avgUnit, 1739, .031);
    addRate(avgUnit, 1740, .032);
    addRate(avgUnit, 1741, .044);
    addRate(avgUnit, 1742, .039);
    addRate(avgUnit, 1743, .034);
    addRate(avgUnit, 1744, .032);
    addRate(avgUnit, 1745, .031);
    addRate(avgUnit, 1746, .032);
    addRate(avgUnit, 1747, .034);
    addRate(avgUnit, 1748, .040);
    addRate(avgUnit, 1749, .041);
    addRate(avgUnit, 1750, .041);
    addRate(avgUnit, 1751, .041);
    addRate(avgUnit, 1752, .042);
    addRate(avgUnit, 1753, .041);
    addRate(avgUnit, 1754, .039);
    addRate(avgUnit, 1755, .038);
    addRate(avgUnit, 1756, .037);
    addRate(avgUnit, 1757, .039);
    addRate(avgUnit, 1758, .042);
    addRate(avgUnit, 1759, .048);
    addRate(avgUnit, 1760, .047);
    addRate(avgUnit, 1761, .044);
    addRate(avgUnit, 1762, .046);
    addRate(avgUnit, 1763, .046);
    addRate(avgUnit, 1764, .043);
    addRate(avgUnit, 1765, .043);
    addRate(avgUnit, 1766, .048);
    addRate(avgUnit, 1767, .046);
    addRate(avgUnit, 1768, .044);
    addRate(avgUnit, 1769, .045);
    addRate(avgUnit, 1770, .049);
    addRate(avgUnit, 1771, .047);
    addRate(avgUnit, 1772, .053);
    addRate(avgUnit, 1773, .049);
    addRate(avgUnit, 1774, .047);
    addRate(avgUnit, 1775, .045);
    addRate(avgUnit, 1776, .051);
    addRate(avgUnit, 1777, .062);
    addRate(avgUnit, 1778, .081);
    addRate(avgUnit, 1779, .071);
    addRate(avgUnit, 1780, .080);
    addRate(avgUnit, 1781, .065);
    addRate(avgUnit, 1782, .071);
    addRate(avgUnit, 1783, .062);
    addRate(avgUnit, 1784, .060);
    addRate(avgUnit, 1785, .057);
    addRate(avgUnit, 1786, .055);
    addRate(avgUnit, 1787, .054);
    addRate(avgUnit, 1788, .052);
    addRate(avgUnit, 1789, .051);
    addRate(avgUnit, 1790, .053);
    addRate(avgUnit, 1791, .055);
    addRate(avgUnit, 1792, .056);
    addRate(avgUnit, 1793, .058);
    addRate(avgUnit, 1794, .064);
    addRate(avgUnit, 1795, .073);
    addRate(avgUnit, 1796, .077);
    addRate(avgUnit, 1797, .074);
    addRate(avgUnit, 1798, .072);
    addRate(avgUnit, 1799, .072);
    addRate(avgUnit, 1800, .073);
    addRate(avgUnit, 1801, .074);
    addRate(avgUnit, 1802, .063);
    addRate(avgUnit, 1803, .066);
    addRate(avgUnit, 1804, .069);
    addRate(avgUnit, 1805, .068);
    addRate(avgUnit, 1806, .071);
    addRate(avgUnit, 1807, .067);
    addRate(avgUnit, 1808, .073);
    addRate(avgUnit, 1809, .072);
    addRate(avgUnit, 1810, .072);
    addRate(avgUnit, 1811, .077);
    addRate(avgUnit, 1812, .078);
    addRate(avgUnit, 1813, .093);
    addRate(avgUnit, 1814, .102);
    addRate(avgUnit, 1815, .090);
    addRate(avgUnit, 1816, .082);
    addRate(avgUnit, 1817, .078);
    addRate(avgUnit, 1818, .074);
    addRate(avgUnit, 1819, .074);
    addRate(avgUnit, 1820, .068);
    addRate(avgUnit, 1821, .066);
    addRate(avgUnit, 1822, .068);
    addRate(avgUnit, 1823, .061);
    addRate(avgUnit, 1824, .056);
    addRate(avgUnit, 1825, .058);
    addRate(avgUnit, 1826, .058);
    addRate(avgUnit, 1827, .058);
    addRate(avgUnit, 1828, .055);
    addRate(avgUnit, 1829, .054);
    addRate(avgUnit, 1830, .054);
    addRate(avgUnit, 1831, .050);
    addRate(avgUnit, 1832, .050);
    addRate(avgUnit, 1833, .049);
    addRate(avgUnit, 1834, .050);
    addRate(avgUnit, 1835, .051);
    addRate(avgUnit, 1836, .054);
    addRate(avgUnit, 1837, .056);
    addRate(avgUnit, 1838, .054);
    addRate(avgUnit, 1839, .054);
    addRate(avgUnit, 1840, .050);
    addRate(avgUnit, 1841, .051);
    addRate(avgUnit, 1842, .048);
    addRate(avgUnit, 1843, .043);
    addRate(avgUnit, 1844, .044);
    addRate(avgUnit, 1845, .044);
    addRate(avgUnit, 1846, .045);
    addRate(avgUnit, 1847, .048);
    addRate(avgUnit, 1848, .046);
    addRate(avgUnit, 1849, .045);
    addRate(avgUnit, 1850, .046);
    addRate(avgUnit, 1851, .045);
    addRate(avgUnit, 1852, .045);
    addRate(avgUnit, 1853, .045);
    addRate(avgUnit, 1854, .049);
    addRate(avgUnit, 1855, .050);
    addRate(avgUnit, 1856, .049);
    addRate(avgUnit, 1857, .051);
    addRate(avgUnit, 1858, .048);
    addRate(avgUnit, 1859, .049);
    addRate(avgUnit, 1860, .049);
    addRate(avgUnit, 1861, .051); 
    addRate(avgUnit, 1862, .059);
    addRate(avgUnit, 1863, .073);
    addRate(avgUnit, 1864, .092);
    addRate(avgUnit, 1865, .095);
    addRate(avgUnit, 1866, .093);
    addRate(avgUnit, 1867, .086);
    addRate(avgUnit, 1868, .083);
    addRate(avgUnit, 1869, .080);
    addRate(avgUnit, 1870, .076);
    addRate(avgUnit, 1871, .071);
    addRate(avgUnit, 1872, .071);
    addRate(avgUnit, 1873, .070);
    addRate(avgUnit, 1874, .066);
    addRate(avgUnit, 1875, .064);
    addRate(avgUnit, 1876, .063);
    addRate(avgUnit, 1877, .061);
    addRate(avgUnit, 1878, .058);
    addRate(avgUnit, 1879, .058);
    addRate(avgUnit, 1880, .060);
    addRate(avgUnit, 1881, .060);
    addRate(avgUnit, 1882, .060);
    addRate(avgUnit, 1883, .059);
    addRate(avgUnit, 1884, .057);
    addRate(avgUnit, 1885, .056);
    addRate(avgUnit, 1886, .055);
    addRate(avgUnit, 1887, .055);
    addRate(avgUnit, 1888, .055);
    addRate(avgUnit, 1889, .054);
    addRate(avgUnit, 1890, .053);
    addRate(avgUnit, 1891, .053);
    addRate(avgUnit, 1892, .053);
    addRate(avgUnit, 1893, .052);
    addRate(avgUnit, 1894, .050);
    addRate(avgUnit, 1895, .049);
    addRate(avgUnit, 1896, .049);
    addRate(avgUnit, 1897, .049);
    addRate(avgUnit, 1898, .049);
    addRate(avgUnit, 1899, .049);
    addRate(avgUnit, 1900, .049);
    addRate(avgUnit, 1901, .046);
    addRate(avgUnit, 1902, .052);
    addRate(avgUnit, 1903, .052);
    addRate(avgUnit, 1904, .052);
    addRate(avgUnit, 1905, .052);
    addRate(avgUnit, 1906, .052);
    addRate(avgUnit, 1907, .052);
    addRate(avgUnit, 1908, .052);
    addRate(avgUnit, 1909, .052);
    addRate(avgUnit, 1910, .052);
    addRate(avgUnit, 1911, .052);
    addRate(avgUnit, 1912, .058);

  }


  /**
   * A unit whose value is a CPI index, priced in dollars of the most recent period read; its
   * dimensions are always those of dollar.
   */
  private class CPIUnit implements Unit {
    // The raw CPI value.
    private Numeric unscaled;

    // The value converted to dollars, computed lazily.
    private Numeric scaled;


    // When we create a CPIUnit, the incoming value is the CPI index
    // Element -- that is, the CPI value in a given month, maybe $21.48.
    private CPIUnit(Numeric unscaled) {
      this.unscaled = unscaled;
    }

    /** Returns the dimension list of the default dollar unit. */
    public DimensionList getDimensionList() {
      return dollar.getDimensionList();
    }

    public Numeric getScale() {
      // The scale is cached on first use, so currRate must already hold its final value before any
      // getScale call; parsing finishes before get returns its result, which keeps this true for
      // units handed out by get.
      if (scaled != null) {
        return scaled;
      } else {
        try {
          // Converts an index value into dollars of the latest period: scale = dollar scale *
          // currRate / unscaled. With currRate 300 and an index of 21.48, one such unit is worth
          // about 13.97 dollars.
          scaled = NumericMath.multiply(dollar.getScale(),
                         NumericMath.divide(currRate, unscaled));
        } catch (NumericException e) {
            System.err.println("Unexpected exception in CPISource.getScale: " + e);
            return null;
          }
      }

      return scaled;
    }
  }
}
