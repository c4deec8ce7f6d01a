package calrira.parser;

/**
 * An exception thrown during the process of processing |include|.
 */
public abstract class IncludeException extends ParsingException {
   IncludeException(String message) {
      super(message);
   }
}
