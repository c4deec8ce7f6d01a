package calrira.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.StringSubstitution;
import org.apache.oro.text.regex.Substitution;
import org.apache.oro.text.regex.Util;

/** This class translates a String from one language to another using a
    translation service available on the Internet. */

public class Translator {
    /** The short, two-letter code for the language (e.g. "en") to translate from. */
    private String fromLanguage;

    /** The short, two-letter code for the language (e.g. "de") to translate to. */
    private String toLanguage;

    final private static boolean DEBUG = false;

    /**
     * Size in chars of each read from the reply. The whole reply is collected anyway, so this only
     * sets how many reads it takes.
     */
    final private static int IN_BUFFER_SIZE = 1024;

    /** The url to send our data for translation */
    private final static String SYSTRAN_AJAX_URL_STRING = "http://www.systranet.com/sai";

    /** Whether our Cookie monster handler has been removed. */
    private static boolean cookieHandlerRemoved = false;

    /** The Pattern to match results from SYSTRAN_AJAX. */
    private static Pattern SYSTRAN_AJAX_PATTERN = null;

    /** The Pattern to replace "\;" with ";".  */
    private static Pattern SYSTRAN_AJAX_REPLACE = null;


    /** Substitution for the pattern above; replaces each match with ";". */
    private static Substitution SYSTRAN_AJAX_SUBSTITUTION = new StringSubstitution(";");


    static {
        // If either pattern fails to compile, the error is printed and that pattern stays null.
        // The class still loads.
        try {
            Perl5Compiler compiler = new Perl5Compiler();

            // After "body=" and a newline, this skips lazily to the first ';' not preceded by a
            // backslash, then captures up to the next unescaped ';'. SINGLELINE lets '.' cross
            // newlines. Example: "body=\nxx;Hallo\; Welt;" captures "Hallo\; Welt". Each field
            // must hold at least one character before its ';'.
            SYSTRAN_AJAX_PATTERN = compiler.compile("body=\\n.*?[^\\\\];(.*?[^\\\\]);", Perl5Compiler.SINGLELINE_MASK | Perl5Compiler.READ_ONLY_MASK);
            // Matches a literal backslash followed by ';', the escaped separator inside the
            // captured text.
            SYSTRAN_AJAX_REPLACE = compiler.compile("\\\\;", Perl5Compiler.SINGLELINE_MASK | Perl5Compiler.READ_ONLY_MASK);
        } catch (MalformedPatternException e) {
            System.err.println("Malformed pattern exception: " + e);
        }
    }

    /** Constructor that takes the language to translate to and from.
        The language is a 2-letter ISO language code (e.g. en, de, fr, es, ...) */
    public Translator(String from, String to) {
        fromLanguage = from;
        toLanguage = to;
    }

    /** Translates the text that is passed in to the language of this object.
        Returns null (or an empty string) if there is an error. */

    public String translate(String text) {
        // If we're already in the right language, then just return the string
        if (fromLanguage.equals(toLanguage))
            return text;

        // The comparison above is case-sensitive, so "en" and "EN" still go to the service.
        return translateSystranAjax(text);
    }


    /** Tries to remove the default Cookie Monster handler. */
    private static void removeCookieHandler() {
        // Runs at most once per JVM. The flag is set after the first attempt whether or not the
        // call succeeded, so a failure is never retried.
        if (!cookieHandlerRemoved) {
            // This works by effectively executing:
            //    java.net.CookieHandler.setDefault(null);
            // But does it in a roundabout reflexive way.
            try {
    	        Class cookieClass = Class.forName("java.net.CookieHandler");

    	        // The lookup goes through reflection so this still runs where CookieHandler is
    	        // absent. Every failure is silently ignored.
    	        Method setDefaultMethod = cookieClass.getMethod("setDefault", cookieClass);

    	        Object[] args = { null };

    	        // setDefault is static, so the first argument is ignored. The single null argument
    	        // clears the default cookie handler for the whole JVM, which affects every other
    	        // connection as well.
    	        setDefaultMethod.invoke(cookieClass, args);
    	    } catch (ClassNotFoundException e) {
                // No cookie handler class available.  That's fine.
    	    } catch (NoSuchMethodException e) {
                // That's fine.
    	    } catch (IllegalAccessException e) {
                // That's fine.
    	    } catch (InvocationTargetException e) {
                // That's fine.
    	    }
        }

        cookieHandlerRemoved = true;
    }

    /** Uses the Systran Ajax interface to translate a String. */
    public String translateSystranAjax(String text) {
        // Stays null on each early return below, so callers see null for connection failures.
        String result = null;

        // Remove the Cookie monster handler first.
        removeCookieHandler();

        StringBuffer sb = new StringBuffer();

        URL url;
        try {
            // Language codes are inserted as given, e.g. "en" and "de" give lp=en_de.
            url = new java.net.URL(System.getProperty("calrira.translator.url", SYSTRAN_AJAX_URL_STRING) + "?gui=WebUI&service=systranettranslate&lp=" + fromLanguage + "_" + toLanguage);
        } catch (MalformedURLException e) {
            System.err.println("Malformed URL exception: " + e);
            return result;
        }

        URLConnection uc;
        try {
            uc = url.openConnection();
        } catch (IOException e) {
            System.err.println("Could not open connection. " + e);
            return result;
        }

        // Output must be enabled before getOutputStream is called. For HTTP, that call also turns
        // the request into a POST.
        uc.setDoOutput(true);

        uc.setDoInput(true);

        uc.setUseCaches(false);

        uc.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:38.0) Gecko/20100101 Firefox/38.0");

        uc.setRequestProperty("Referer", SYSTRAN_AJAX_URL_STRING);
        // The writer below encodes with UTF-8 to match the charset declared here.
        uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");


        OutputStreamWriter stream;
        try {
            stream = new OutputStreamWriter(uc.getOutputStream(), "UTF8");
        } catch (IOException e) {
            System.err.println("Could not get output stream " + e);
            return result;
        }

        // Write out this data.
        try {
            stream.write(text);
            stream.flush();
        } catch (IOException e) {
            System.err.println("Could not write data to output stream " + e);
            try { stream.close(); } catch (IOException e2) { }
            // A write failure returns an empty string rather than null, unlike the other failures.
            return "";
        }

        try {
            // The request body is closed before any reply header is read. A failed close is only
            // logged, and the reply is still attempted.
            stream.close();
        } catch (IOException e) {
            System.err.println("Could not close output stream.  Now that's weird. " + e);
        }


        // Lets try to get the charset from the Content-Type in the HTTP reply.  Otherwise, default to UTF8.
        String enc = uc.getHeaderField("Content-Type");

        // The charset field can have extra goop.  We just want the following string to match "charset="
        int i;

        String charset = null;

        // The match is case-sensitive and keeps the value after "charset=" up to any ';', without quotes. Example: "text/html;
        // charset=UTF-8" gives "UTF-8". "Charset=" is not found, so it falls back to UTF8.
        if ( (enc != null) && ((i = enc.indexOf("charset=")) != -1) ) {
            charset = enc.substring(i+"charset=".length()).split(";", -1)[0].replace("\"", "").trim();

            if (charset.length() == 0) {
                charset = null;
            }
        }


        // If we didn't find a charset, then default to UTF8!
        if (charset == null) {
            charset = "UTF8";
        }


        BufferedReader in;
        InputStream is = null;
        try {
            is = uc.getInputStream();
            if (charset == null) {
                in = new BufferedReader(new InputStreamReader(is));
            } else {
                in = new BufferedReader(new InputStreamReader(is, charset));
            }
        } catch (IOException e) {
            System.err.println("Could not get input stream " + e);
            try { if (is != null) is.close(); } catch (IOException e2) { }
            return result;
        }

        {
            // Read the whole reply in one batch, then do our matching.
            char[] charbuffer = new char[IN_BUFFER_SIZE];

            try {
                int len;

                // Reads to end of stream first, because the match may span chunk boundaries.
                while ((len=in.read(charbuffer)) != -1) {
                    sb.append(charbuffer, 0, len);
                }

                String reply = new String(sb);

                Perl5Matcher matcher = new Perl5Matcher();

                PatternMatcherInput pin = new PatternMatcherInput(reply);

                // Only the first match is used. With no match, result stays null.
                if (matcher.contains(pin, SYSTRAN_AJAX_PATTERN)) {
                    MatchResult mr = matcher.getMatch();

                    // ORO counts group 0, the whole match, so a value of at least 2 means the
                    // capture group exists.
                    if (mr.groups() >= 2) {
                        result = mr.group(1);
                    } else {
                        result = null;
                    }

                    // Match all embedded "\;" and remove their preceding "\".
                    result = Util.substitute(matcher, SYSTRAN_AJAX_REPLACE, SYSTRAN_AJAX_SUBSTITUTION, result, -1);

                    // The -1 above replaces every occurrence, e.g. "a\;b\;c" becomes "a;b;c".
                }
            } catch (IOException e) {
                // Only reading can throw here, before any matching, so result is still null.
                System.err.println("Something went wrong in the readLine " + e);
            }
        }

        try {
            // Reached on both the matched and unmatched paths. A failed close is only logged.
            in.close();
        } catch (IOException e) {
            System.err.println("Could not close input stream.  Now that's weird. " + e);
        }

        return result;
    }
}
