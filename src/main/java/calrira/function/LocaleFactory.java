package calrira.function;

import calrira.expr.NotSupportedException;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Creates and caches Locale objects.
 *
 */
public class LocaleFactory
{
	/**
	 * Hashtable for caching Locales.
	 */
	private static Hashtable<String, Locale> localeDict = new Hashtable<>();

	// Only static methods; not instantiable.
	private LocaleFactory()
	{}
	
	/**
	 * Get a Locale for the specified Language.
	 */
	public static Locale getInstance(String language) throws NotSupportedException {
		return createOrReturnInstance(language, null, null);
	}

	/**
	 * Get a Locale for the specified Language, Country combination
	 */
	public static Locale getInstance(String language, String country) throws NotSupportedException {
		return createOrReturnInstance(language, country, null);
	}

	/**
	 * Get a Locale for the specified Language, Country, Variant combination.
	 * <p>
	 * The language parameter is a valid ISO Language Code. These codes are
	 * the lower-case two-letter codes as defined by ISO-639.
	 * </p>
	 * <p>
	 * The country parameter is a valid ISO Country Code. These codes are
	 * the upper-case two-letter codes as defined by ISO-3166.
	 * </p>
	 * <p>
	 * The variant parameter is a vendor or browser-specific code. See the
	 * JavaDoc for java.util.Locale for variants.
	 * </p>
	 */
	public static Locale getInstance(String language,
	                                 String country,
					 String variant) throws NotSupportedException {
		return createOrReturnInstance(language, country, variant);
	}
	
	/**
	 * Return a cached Locale if it exists, and create a Locale if not.
	 */
	private static Locale createOrReturnInstance(String language,
								  String country,
								  String variant) throws NotSupportedException {
		Locale locale;
		// language must not be null.
		final String lc = language.toLowerCase();
		String dictKey;
		
		// The key is the lowercased language, then the uppercased country, then the variant as
		// given, joined by '_'. Example: ("EN", "us") gives "en_US".
		if (country == null && variant != null) country = "";
		if (country != null) {
			dictKey = lc + '_' + country.toUpperCase();
			if (variant != null) {
				dictKey += '_' + variant;
			}
		} else {
			dictKey = lc;
		}

		// get and put are separate calls, so concurrent misses on one key may each build a Locale;
		// the later put replaces the earlier.
		locale = localeDict.get(dictKey);
		if (locale == null) {
			if (variant == null) {
				if (country == null) {
					locale = createLocale(lc);
				} else {
					locale = new Locale(lc, country);
				}
			} else {
				locale = new Locale(lc, country, variant);
			}
			localeDict.put(dictKey, locale);
		}
		
		return locale;
	}

	/**
	 * Create a Locale using only a language.
	 */
	private static Locale createLocale(String lc) throws NotSupportedException {
		Locale locale;
		
		// Any failure of the reflective lookup or construction is reported as
		// NotSupportedException.
		try {
			// Look up the one-argument constructor reflectively.
			Class pTypes[] = { String.class };
			Class localeClass = Class.forName("java.util.Locale");
			Constructor constructor = localeClass.getConstructor(pTypes);
			locale = (Locale) constructor.newInstance(lc);
		} catch (Exception e)
		{
			throw new NotSupportedException(
"LocaleFactory.createLocale:  Your Java Virtual Machine is old and does not have the Locale(String language) constructor.  You must create Locale objects manually, specifying a language and a country.", null);
		}

		return locale;
	}

}
