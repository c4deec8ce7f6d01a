/*
 * Checks parseJSON on valid input, including nested structures, literals, numbers, escapes and
 * top-level scalars. Malformed input must report a parse error to the output for each call rather
 * than throwing.
 */
package calrira.object;

import static org.junit.Assert.assertEquals;

import calrira.Interpreter;

import org.junit.Test;

public class JsonTest {
    @Test
    public void parseJSON() throws Exception {
        Interpreter in = new Interpreter();
        // The triple-quoted string lets JSON quotes appear unescaped. null becomes undef, 2.5e1
        // becomes the float 25., and {} becomes an empty dictionary.
        in.eval("j = parseJSON[\"\"\"{\"a\": [true, null, -3, 2.5e1, {}], \"b\": {\"c\": \"x\\\"\\u00e9\"}}\"\"\"]");
        assertEquals("[true, undef, -3, 25., 0]", in.eval("a = j@\"a\"; [a@0, a@1, a@2, a@3, length[a@4]]"));
        assertEquals("x\"\u00e9", in.eval("j@\"b\"@\"c\""));
        assertEquals("[[], 42, s]", in.eval("[parseJSON[\"[]\"], parseJSON[\"42\"], parseJSON[\"\\\"s\\\"\"]]"));
    }

    @Test
    public void malformedJSONReportsAndGivesNothing() throws Exception {
        Interpreter in = new Interpreter();
        in.eval("x = parseJSON[\"[1, 2\"]; y = parseJSON[\"{\\\"a\\\" 1}\"]");
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of reported errors, and each malformed input must report one.
        assertEquals(2, in.output().split("Error in parse", -1).length - 1);
    }
}
