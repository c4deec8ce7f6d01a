package calrira.parser;

/**
 * An UnterminatedLiteralException involves a lexer problem where a codeSource
 * runs out of data while finding the terminating quote or backquote character of
 * a string or substitution literal.
 */
public class UnterminatedLiteralException extends LexerException {
   UnterminatedLiteralException(String str) {
      super(str);
   }
}
