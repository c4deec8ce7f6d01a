/*
 * Integer codes naming each JSON token kind, so the JSON lexer and the table-driven JSONParser
 * agree on which terminal each token is.
 */
package calrira.parser;

/**
 * This class is automatically generated.  Your edits here will
 * be lost.
 */
public class JSONParserSym {

	/**
	 * EOF and error keep the values 0 and 1 that JSONParser.EOF_sym() and error_sym() return.
	 */
	public final static int EOF = 0;
	public final static int error = 1;
	public final static int COMMA = 2;
	public final static int LSQUARE = 3;
	public final static int RSQUARE = 4;
	public final static int LCURLY = 5;
	public final static int RCURLY = 6;
	public final static int COLON = 7;
	public final static int NULL = 8;
	public final static int BOOLEAN = 9;
	public final static int INTEGER = 10;
	public final static int FLOAT = 11;
	public final static int STRING = 12;
}
