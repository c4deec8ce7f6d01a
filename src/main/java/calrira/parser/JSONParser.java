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

	protected static final short[][] _production_table = unpackFromStrings((new String[]{""
	}));


	/**
	 * Action table.
	 */

	public short[][] action_table() {
		return _action_table;
	}

	protected static final short[][] _action_table = unpackFromStrings((new String[]{""
	}));

	/** Reduce table. */

	public short[][] reduce_table() {
		return _reduce_table;
	}

	protected static final short[][] _reduce_table = unpackFromStrings((new String[]{""
	}));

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
