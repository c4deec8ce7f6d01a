package calrira.parser;

/**
 * A LexerException involves a problem found while tokenizing an input stream.
 */
public class LexerException extends ParsingException {
   LexerException(String str) {
      super(str);
   }
}
