/*
 * Drives the symbolic engine through interpreter strings. symbolicMode[true] switches it on, and a
 * transformations block defines a named rule set that transformExpression and its Trace and Debug
 * forms then apply. Further tests cover products combining powers, a repeated function pattern,
 * and the functions that list symbols, test containment, substitute, compare structure and build
 * expressions.
 */
package calrira.symbolic;

import static org.junit.Assert.assertEquals;

import calrira.Interpreter;

import org.junit.Test;

public class SymbolicTest {
    /**
     * In rule set t, _x is a pattern variable, (_n:1) gives a default, is restricts a type and ::
     * adds a condition. The last two rules move a unit-typed term across ===, so a linear equation
     * is solved one step at a time.
     */
    private static final String RULES = "symbolicMode[true]\ntransformations t\n{\n"
        + " sin[_x]^2 + cos[_x]^2 <-> 1\n"
        + " g[_x^(_n:1)] <-> _n\n"
        + " h[_f[_y]] <-> [_f, _y]\n"
        + " k[_a is string] <-> \"s\"\n"
        + " dbl[_x] :: _x > 5 <-> 2 _x\n"
        + " _x + (_b is unit) === _c <-> _x === _c - _b\n"
        + " (_a is unit) _x === _c <-> _x === _c / _a\n}\n";

    @Test
    public void symbolicModeAndRules() throws Exception {
        Interpreter in = new Interpreter();
        in.eval(RULES);
        // Undefined x stays free, but like terms still combine: 2 x + 3 x = 5 x and a + b - a = b.
        assertEquals("[5 x, b]", in.eval("[2 x + 3 x, a + b - a]"));
        assertEquals("1", in.eval("transformExpression[noEval[sin[t]^2 + cos[t]^2]]"));
        // Both squares must bind the same _x; with t and u nothing matches, and only the order of
        // the sum's terms changes.
        assertEquals("cos[u]^2 + sin[t]^2", in.eval("transformExpression[\"t\", noEval[sin[t]^2 + cos[u]^2]]"));
        // g[y^3] gives 3 and g[y] the default 1; k[3] fails the string type and dbl[3] fails _x >
        // 5, so both stay unchanged, while dbl[7] gives 14.
        assertEquals("[3, 1, [sin[q], q], s, k[3], 14, dbl[3]]", in.eval("transformExpression[\"t\", "
            + "noEval[[g[y^3], g[y], h[sin[q]], k[\"z\"], k[3], dbl[7], dbl[3]]]]"));
        assertEquals("x === 4", in.eval("transformExpression[\"t\", 2 x + 3 === 11]"));
        // The sum first reorders to 3 + 2 x, the first unit rule then subtracts 3, and the second
        // divides by 2.
        assertEquals("[3 + 2 x === 11, 2 x === 8, x === 4]", in.eval("transformExpressionTrace[\"t\", 2 x + 3 === 11]"));
        // Each step is paired with its cause: first the default simplification, then the dbl rule.
        assertEquals("[[dbl[7], (After default simplification applied)], [14, dbl[_x] <-> 2 _x]]",
                     in.eval("transformExpressionDebug[\"t\", noEval[dbl[7]]]"));
    }

    @Test
    public void heldProductsCombinePowers() throws Exception {
        Interpreter in = new Interpreter();
        in.eval("x = aa; y = 2 aa");
        // aa / (2 aa) cancels to 1/2 and 4 qq / (2 qq) to 2, while aa · 2 aa collects into 2 aa^2.
        assertEquals("[1/2 (exactly 0.5), 2 aa (undefined symbol)^2, 2]", in.eval("[x / y, x * y, 4 qq / (2 qq)]"));
    }

    @Test
    public void expressionInspection() throws Exception {
        Interpreter in = new Interpreter();
        in.eval("symbolicMode[true]");
        // Each pair is a symbol and a number, listed by that number ascending.
        assertEquals("[[y, 2], [z, 2], [x, 4]]", in.eval("getSymbolsByComplexity[x^2 + 3 x y + sin[z]]"));
        assertEquals("[z, y, x]", in.eval("getSymbols[x^2 + 3 x y + sin[z]]"));
        assertEquals("[false, true, true, false]", in.eval("[freeOf[x^2 + y, x], freeOf[x^2 + y, z], "
            + "expressionContains[x^2 + y, x^2], expressionContains[x^2 + y, y^2]]"));
        assertEquals("[9 + y, y + (a + b)^2]", in.eval("[substituteExpression[x^2 + y, x, 3], "
            + "substituteExpression[x^2 + y, x, a + b]]"));
        // Argument order in a sum does not matter, and pattern variables _a and _b match any
        // operands.
        assertEquals("[true, false, true]", in.eval("[structureEquals[x + y, y + x], structureEquals[x + y, x + z], "
            + "structureEquals[noEval[_a + _b], x + y]]"));
        // The built sum prints with its number first; new set with 1 and 2 has length 2.
        assertEquals("[3 + x + y, sin[x], 2]", in.eval("[constructExpression[\"Add\", [x, y, 3]], "
            + "constructExpression[\"FunctionCall\", [\"sin\", x]], length[eval[constructExpression[\"new\", [\"set\", 1, 2]]]]]"));
    }

    /** A function pattern named twice matches only the same call both times. */
    @Test
    public void repeatedFunctionPatternMatchesOnlyTheSameCall() throws Exception {
        Interpreter in = new Interpreter();
        in.eval("symbolicMode[true]\ntransformations t2\n{\n pp[_f[_x], _f[_x]] <-> 1\n}\n");
        // In the first call _f would have to be both sin and cos, so only the second pp rewrites
        // to 1.
        assertEquals("[pp[sin[a], cos[a]], 1]",
                     in.eval("transformExpression[\"t2\", noEval[[pp[sin[a], cos[a]], pp[sin[a], sin[a]]]]]"));
    }
}
