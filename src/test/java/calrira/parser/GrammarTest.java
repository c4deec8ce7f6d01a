/*
 * Checks the concrete syntax in two ways. Evaluated results show how operators bind, and each
 * source string is round-tripped through the input formatter. In the round trip, the printed form
 * is parsed again and compared by structure, or compared character for character with the source.
 */
package calrira.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import calrira.Interpreter;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.symbolic.BasicMatchingContext;

import org.junit.Test;

/** The concrete syntax: operator precedence, and input forms that parse back. */
public class GrammarTest {
    /**
     * JUnit makes a new test instance for each test method, so state such as x = 3 does not carry
     * from one method to another.
     */
    private final Interpreter in = new Interpreter();

    /**
     * The parse result holds the single statement as child 0, and only those children are
     * compared.
     */
    private Expression parse(String source) throws Exception {
        return in.calrira.parseStringToExpression(source).getChild(0);
    }

    @Test
    public void operatorPrecedence() throws Exception {
        in.eval("x = 3");
        // With x = 3 this reads as (12 / 2) x = 6 · 3 = 18, not 12 / (2 · 3) = 2, so juxtaposition
        // binds looser than /.
        in.check("18", "12 / 2 x");
        // (7 mod 4) x = 3 · 3 = 9, so mod binds like / ahead of implicit multiplication.
        in.check("9", "7 mod 4 x");
        // The space before the minus does not make it a factor: 3 - 2 = 1, not 3 · -2.
        in.check("1", "x -2");
        // The minus belongs to the exponent: (2^-1) · 3 = 3/2.
        in.check("3/2 (exactly 1.5)", "2^-1 x");
        // per takes the whole sum after it: 6 m / (1 s + 2 s) = 6 m / 3 s = 2 m/s.
        in.check("2 m s^-1 (velocity)", "6 m per 1 s + 2 s");
        // The result would be false only if not covered the whole rest of the line, as not((false
        // and false) or true).
        in.check("true", "not false and false or true");
        // Each tree's input form reads back as the same tree.
        Environment env = in.calrira.getEnvironment();
        // Each case places parentheses, or leaves them out, where the formatter must keep or drop
        // them to preserve the tree.
        for (String s : new String[] {"(a + b).c", "(a b)@1", "(-a).f[1]", "(a to b)@1", "(a to b) + 1",
                "a mod (b c)", "(a mod b) c", "a div (b div c)", "a == (b == c)", "-a^-b c!", "a = b = c"}) {
            // noEval keeps the parsed tree unevaluated, so inputForm prints structure rather than
            // a value.
            String form = in.eval("inputForm[noEval[" + s + "]]");
            assertTrue(s + " -> " + form, parse(s).structureEquals(parse(form), new BasicMatchingContext(), env, false));
        }
    }

    /** The lexer ends a line at a form feed too; an error past one is still reported. */
    @Test(timeout = 30000)
    public void syntaxErrorAfterFormFeed() {
        // The parser must still reach y = ) and count exactly one error; the timeout turns a hang
        // into a failure.
        in.fails("x = 1\f\ny = )", "1 error(s) occurred during parsing");
    }

    @Test
    public void inputFormOfEveryStatementForm() throws Exception {
        // Written as the input formatter writes them, so each must print back unchanged.
        String[] sources = {
            "s = 0\nouter:\nfor k = 1 to 3 step 1\n   for j = 1 to 3\n   {\n      if j > k\n         next outer 1\n"
                + "      s = s + j\n   }\n",
            "n = 0\nlab:\ndo\n   n = n + 1\nuntil n >= 3\nwhile n < 5\n   n = n + 1\n",
            "n = 3\nif n > 2\n{\n   y = 1\n   z = 2\n} else\n   if n < 0\n      y = 3\n   else\n      y = 4\n",
            "try\n   y = 1\nfinally\n   y = 2\nvar q is [unit, dimensionless] = 3 m\nvar w\n",
            "f = {|x, y=2| x^y }\ng = {|x| \n   var y = x + 1\n   y!\n}\nh = {\n   1\n   2\n}\n",
            "t = \"q\\\" \\\\ \\t $$ $x ${x}\"\nr = \"\\u00e9\" =~ %s/a(b)/[$1]/gi\n",
            "d = #2024-03-31 15:47:00.000 +0000#\nd -> ## yyyy-MM-dd ##\nfmt = ## HH:mm ##\n",
            "[a, b] = [new dict, new set[1]]\nc = a@(\"k\") + b.size[] + eval[noEval[x]]\n"};
        // Equality requires labels, braces, indentation, escapes and literals all to survive a
        // parse and format unchanged.
        for (String s : sources)
            assertEquals(s, in.calrira.getEnvironment().format(in.calrira.parseStringToExpression(s), "Input"));
    }
}
