package calrira.text;

import calrira.expr.InvalidArgumentException;

/**
 * Code-point operations on Strings. Raw indexes count UTF-16 chars and logical indexes count code
 * points. Example: for "a", then one supplementary character, then "b", raw index 3 is logical
 * index 2.
 */
public interface UnicodeProcessor {
    public StringBuffer appendCodePoint(StringBuffer buf, int codePoint) throws InvalidArgumentException;
    public int codePointAt(String string, int index) throws InvalidArgumentException;
    public int codePointBefore(String string, int index) throws InvalidArgumentException;
    public int codePointCount(String string, int beginIndex, int endIndex)  throws InvalidArgumentException;
    public int offsetByCodePoints(String string, int index, int codePointOffset) throws InvalidArgumentException;
    public int indexOf(String source, String target, int fromIndex) throws InvalidArgumentException;
    public int length(String t);
    /** Takes a logical index (eg, an index of the nth code point)
        and returns the raw index. */
    public int logicalToRawIndex(String string, int logicalIndex) throws InvalidArgumentException;
    /** Turns a raw index into an index of logical code points. */
    public int rawToLogicalIndex(String string, int rawIndex)  throws InvalidArgumentException;
    /** Returns a string containing "length" number of code points starting at the code point
     * specified by "start" */
    public String substrLen(String string, int start, int length) throws InvalidArgumentException;
}
