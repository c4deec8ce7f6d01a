/*
 * Tests the interpreter's control flow by running small programs on one Interpreter. check
 * compares the value of the last expression, and fails matches part of an error. Variables and
 * functions defined in one check stay defined for the next, so the order of checks matters.
 */
package calrira.expr;

import static org.junit.Assert.assertEquals;

import calrira.Interpreter;

import org.junit.Test;

/** Loops, conditionals, labels, return, try...finally, exit and variable declarations. */
public class ControlFlowTest {
    private final Interpreter i = new Interpreter();

    @Test
    public void loopsConditionalsAndDeclarations() throws Exception {
        i.check("small", "x = 5\nif x < 3 then \"big\" else \"small\"");
        i.check("yes", "if x > 3\n  \"yes\"\nelse\n  \"no\"");
        i.check("20", "x < 3 ? 10 : 20");
        // while stops at 5, and do...while runs its body before testing, stopping at 2. until
        // loops while its test is false, going from 2 to 10 in steps of 2, and do...until counts
        // to 4.
        i.check("[5, 2, 10, 4]", "n = 0\nwhile n < 5\n  n = n + 1\nr = [n]\ndo\n{\n  n = n - 1\n} while n > 2\n"
              + "r.push[n]\nuntil n >= 10\n  n = n + 2\nr.push[n]\nj = 0\ndo\n  j = j + 1\nuntil j == 4\nr.push[j]\nr");
        // 1 + 4 + 7 + 10 = 22, and iterating the list sums 2 + 4 + 8 = 14.
        i.check("[22, 14]", "s = 0\nfor k = 1 to 10 step 3\n  s = s + k\nt = 0\nfor k = [2, 4, 8]\n  t = t + k\n[s, t]");
        // A later range may use earlier variables: for a = 1 it is 3 to 4, for a = 2 only 4.
        i.check("[[1, 3], [1, 4], [2, 4]]", "r = []\nmultifor [a, b] = [1 to 2, a+2 to 4]\n  r.push[[a,b]]\nr");
        // next outer leaves the inner loop at b = 2, so only b = 1 is recorded for each a.
        i.check("[[1, 1], [2, 1], [3, 1]]", "r = []\nouter:\nfor a = 1 to 3\n{\n  for b = 1 to 3\n  {\n"
              + "    if b == 2\n      next outer\n    r.push[[a,b]]\n  }\n}\nr");
        i.check("[1, 3]", "r = []\nfor a = 1 to 5\n{\n  if a == 2\n    next\n  if a == 4\n    break\n  r.push[a]\n}\nr");
        i.check("[pos, nonpos, 6]", "f[x] :=\n{\n  if x > 0\n    return \"pos\"\n  \"nonpos\"\n}\n"
              + "g[] :=\n{\n  try\n    return 6\n  finally\n    println[\"fin\"]\n}\n[f[1], f[-1], g[]]");
        // finally runs while return leaves g, printing fin once.
        assertEquals("fin\n", i.output());
        // break inside try still runs finally, so f2 is pushed and k = 3 never runs.
        i.check("[1, f1, f2]", "r = []\nfor k = 1 to 3\n{\n  try\n  {\n    if k == 2\n      break\n    r.push[k]\n  }\n"
              + "  finally\n    r.push[\"f$k\"]\n}\nr");
        i.check("5 m (length)", "var d is [unit, length] = 3 m\nd = 5 m\nd");
        // d keeps its declared constraint, so a time value is refused.
        i.fails("d = 4 s", "must have dimensions of length");
        i.fails("positive[x] := x > 0\nvar p is positive = 1\np = -1", "positive[-1] returned false");
        // An exit with nothing to catch it ends the program before 7.
        i.fails("exit[]\n7", "Uncaught exit");
        i.fails("if 1 then 2", "Unsupported condition");
    }

    /** A next with a level advances that level of a multifor and starts the inner ones again. */
    @Test
    public void multiforNextWithLevel() throws Exception {
        // next lab 0 advances level 0, which is a, and restarts b and c, so for each a only [a, 1,
        // 1] is recorded.
        i.check("[[1, 1, 1], [2, 1, 1]]", "r = []\nlab:\nmultifor [a,b,c] = [1 to 2, 1 to 2, 1 to 2]\n{\n"
              + "  if c == 2\n    next lab 0\n  r.push[[a,b,c]]\n}\nr");
    }
}
