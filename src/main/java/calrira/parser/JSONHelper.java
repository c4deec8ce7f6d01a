package calrira.parser;

import calrira.expr.Environment;
import calrira.expr.Expression;

/**
 * This class is responsible for creating the appropriate JSON Scanner
 * and Parser for Calrira, and parsing JSON strings.
 */
public class JSONHelper {
	private JSONLexer scanner;
	private Environment env;
	private JSONParser parser;

	public JSONHelper(Environment f_env) {
		env=f_env;
		parser=new JSONParser(env);
	}

	public Expression parse(String jsonCode) {
		try {
			if (scanner == null) {   // Create the scanner on first use; reuse it afterwards.
				scanner = new JSONLexer(new StringCodeSource(jsonCode, "<String>"), env);
				parser.setScanner(scanner);
			} else {
				scanner.reset(new StringCodeSource(jsonCode, "<String>"));
			}

			parser.parse();
		} catch (Exception e) {
			env.outputln("Error in parse: " + e);
			return null;
		}
		return parser.getResults();
	}
}
