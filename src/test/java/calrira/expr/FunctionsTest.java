/*
 * Drives one Interpreter through a sequence of evaluations where later steps depend on earlier
 * ones, so the order matters: fact is defined in the first eval and is then fetched, filtered,
 * offered as a suggestion and listed by the help queries. Each assertion compares the result
 * string the interpreter prints.
 */
package calrira.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import calrira.Interpreter;

import org.junit.Test;

/** Function definitions, anonymous functions, lookup, suggestions and help. */
public class FunctionsTest {
    private final Interpreter i = new Interpreter();

    @Test
    public void definitionsCallsAndLookup() throws Exception {
        // f[1] uses the default y=10, giving 1-10 = -9. g picks its body by argument count.
        // fact[20] = 2432902008176640000 still fits in a long.
        assertEquals("[-9, -1, one, two, 2432902008176640000]",
            i.eval("f[x, y=10] := x - y\ng[x] := \"one\"\ng[x, y] := \"two\"\n"
                   + "fact[n] := n <= 1 ? 1 : n * fact[n-1]\n[f[1], f[1,2], g[1], g[1,2], fact[20]]"));
        assertEquals("[49, 42, 4, 2, 10, [10, 20]]",
            i.eval("sq = {|x| x^2}\nk = {|| 42}\nadd = {|x, y=3| x + y}\nmk = {|x|\n  y = x + 1\n  y * 2\n}\n"
                   + "[sq[7], k[], add[1], add[1, 1], mk[4], map[{|x| x*10}, [1,2]]]"));
        assertEquals("[fact[n], 120, undef]",
            i.eval("h = getFunction[\"fact\", 1]\n[h, h[5], getFunction[\"fact\", 3]]"));
        assertEquals("[fact[n]]", i.eval("select[functions[], {|x| x =~ %r/^fact\\[/}]"));
        // The misspelled call comes back unevaluated, and the suggestion text goes to output()
        // instead of the result.
        assertEquals("fatc[3]", i.eval("fatc[3]"));
        String out = i.output();
        assertTrue(out, out.contains("No function match found for fatc with 1 argument.\nSuggestions:"));
        assertTrue(out, out.contains("fact[n]"));
        assertEquals("[fact[n], factor[arg1], factorial[arg1]]", i.eval("?fact"));
        assertEquals("fact[n]\nfactor[arg1]\nfactorial[arg1]", i.eval("??fac"));
        assertEquals("No matches found.", i.eval("?zzqq"));
    }
}
