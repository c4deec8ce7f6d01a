package calrira.date;

/**
 *  An object which turns the text of a date literal (the part between the
 *  '#' signs) into a CalriraDate.
 */

public interface DateParser {

    /**
     * The name of this parser, used to find it in a DateParserManager.
     */
    public String getName();

    /**
     * Returns the date the input stands for, or null if this parser does
     * not recognise the input.
     */
    public CalriraDate parse(String input);
}
