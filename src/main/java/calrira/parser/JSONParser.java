package calrira.parser;

import calrira.expr.Environment;
import calrira.expr.Expression;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

/**
 * This class is a CUP parser for JSON.  The semantic actions are
 * delegated to a separate action class.
 */
public class JSONParser extends lr_parser {

	public JSONParser() {
		super();
	}

	public JSONParser(Scanner s){
		super(s);
	}


	/**
	 * Production table retrieval:  Returns the lhs of each production and
	 * the length of the rhs of this production.
	 */
	public short[][] production_table() {
		return _production_table;
	}

	protected static final short[][] _production_table = unpackFromStrings((new String[]{
		"\000\023\000\002\003\003\000\002\002\004\000\002\007" +
		"\005\000\002\007\004\000\002\004\005\000\002\004\003" +
		"\000\002\005\005\000\002\010\004\000\002\010\005\000" +
		"\002\006\005\000\002\006\003\000\002\011\003\000\002" +
		"\011\003\000\002\011\003\000\002\012\003\000\002\012" +
		"\003\000\002\012\003\000\002\012\003\000\002\012\003" +
		""}));


	/**
	 * Action table.
	 */

	public short[][] action_table() {
		return _action_table;
	}

	protected static final short[][] _action_table = unpackFromStrings((new String[]{
		"\000\035\000\020\005\004\007\015\012\010\013\007\014" +
		"\005\015\017\016\011\001\002\000\022\005\004\006\033" +
		"\007\015\012\010\013\007\014\005\015\017\016\011\001" +
		"\002\000\012\002\ufff1\004\ufff1\006\ufff1\010\ufff1\001\002" +
		"\000\012\002\ufff5\004\ufff5\006\ufff5\010\ufff5\001\002\000" +
		"\012\002\ufff2\004\ufff2\006\ufff2\010\ufff2\001\002\000\012" +
		"\002\ufff3\004\ufff3\006\ufff3\010\ufff3\001\002\000\012\002" +
		"\uffef\004\uffef\006\uffef\010\uffef\001\002\000\012\002\ufff4" +
		"\004\ufff4\006\ufff4\010\ufff4\001\002\000\004\002\001\001" +
		"\002\000\012\002\ufff6\004\ufff6\006\ufff6\010\ufff6\001\002" +
		"\000\006\010\024\016\021\001\002\000\004\002\020\001" +
		"\002\000\012\002\ufff0\004\ufff0\006\ufff0\010\ufff0\001\002" +
		"\000\004\002\000\001\002\000\004\011\030\001\002\000" +
		"\006\004\025\010\026\001\002\000\006\004\ufffc\010\ufffc" +
		"\001\002\000\012\002\ufffe\004\ufffe\006\ufffe\010\ufffe\001" +
		"\002\000\004\016\021\001\002\000\012\002\uffff\004\uffff" +
		"\006\uffff\010\uffff\001\002\000\006\004\ufffd\010\ufffd\001" +
		"\002\000\020\005\004\007\015\012\010\013\007\014\005" +
		"\015\017\016\011\001\002\000\006\004\ufffb\010\ufffb\001" +
		"\002\000\006\004\035\006\036\001\002\000\012\002\ufffa" +
		"\004\ufffa\006\ufffa\010\ufffa\001\002\000\006\004\ufff7\006" +
		"\ufff7\001\002\000\020\005\004\007\015\012\010\013\007" +
		"\014\005\015\017\016\011\001\002\000\012\002\ufff9\004" +
		"\ufff9\006\ufff9\010\ufff9\001\002\000\006\004\ufff8\006\ufff8" +
		"\001\002"}));

	/** Reduce table. */

	public short[][] reduce_table() {
		return _reduce_table;
	}

	protected static final short[][] _reduce_table = unpackFromStrings((new String[]{
		"\000\035\000\014\003\015\007\005\010\011\011\012\012" +
		"\013\001\001\000\014\006\031\007\005\010\011\011\033" +
		"\012\013\001\001\000\002\001\001\000\002\001\001\000" +
		"\002\001\001\000\002\001\001\000\002\001\001\000\002" +
		"\001\001\000\002\001\001\000\002\001\001\000\006\004" +
		"\021\005\022\001\001\000\002\001\001\000\002\001\001" +
		"\000\002\001\001\000\002\001\001\000\002\001\001\000" +
		"\002\001\001\000\002\001\001\000\004\005\026\001\001" +
		"\000\002\001\001\000\002\001\001\000\012\007\005\010" +
		"\011\011\030\012\013\001\001\000\002\001\001\000\002" +
		"\001\001\000\002\001\001\000\002\001\001\000\012\007" +
		"\005\010\011\011\036\012\013\001\001\000\002\001\001" +
		"\000\002\001\001"}));

	/** Action encapsulation object initializer. */
	protected void init_actions() {
		action_obj = new CUP$JSONParser$actions(this);
	}

	/** Action encapsulation object. */
	protected CUP$JSONParser$actions action_obj;

	/** Method with the actual generated action code. */
	public java_cup.runtime.Symbol do_action(
			int CUP$JSONParser$act_num,
			java_cup.runtime.lr_parser CUP$JSONParser$parser,
			java.util.Stack CUP$JSONParser$stack,
			int CUP$JSONParser$top)
					throws java.lang.Exception {
		/* select the action based on the action number */
		return action_obj.CUP$JSONParser$do_action(CUP$JSONParser$act_num, CUP$JSONParser$parser, CUP$JSONParser$stack, CUP$JSONParser$top);
	}

	/**
	 * The state number indicating the start state.
	 */
	public int start_state() {
		return 0;
	}

	/** Returns the start production (used for calling semantic actions). */
	public int start_production() {
		return 1;
	}

	/**
	 * EOF Symbol index.
	 */
	public int EOF_sym() {
		return 0;
	}


	/**
	 * 'error' Symbol index in the generated parser.
	 */

	public int error_sym() {
		return 1;
	}

	/**
	 * User initialization code.
	 */

	public void user_init() throws java.lang.Exception {
		init();
	}

	protected Environment env;
	protected Expression result;

	public JSONParser(Environment f_env) {
		env=f_env;
		result=null;
	}

	public void init() {
		// Clear result
		result = null;
	}

	Expression getResults() {
		return result;
	}


	/**
	 * Overridden to report an error with line number and position.
	 */
	public void syntax_error(Symbol currentToken) {
		reportErrorPosition(currentToken);
	}


	/**
	 * Generate an error message with position information attached.
	 * This message is the one displayed to the user when the input
	 * has a syntax error.
	 */
	public void reportErrorPosition(Symbol currentToken) {
		if (currentToken.left==-1 && currentToken.right==-1) {
			// If we're at the end of the string and getting an error,
			// we probably forgot to close a set of parens.

			report_error("Syntax error at end of "+
					((currentToken.value==null) ? "input" : currentToken.value.toString()) +
					".\n  This is probably a missing \"}\", \"]\", or \")\".", null);

		} else {
			report_error("Syntax error: " + currentToken.value +
					", line " + currentToken.left + ", near column " +
					currentToken.right + "\n", null);
		}
	}
}
