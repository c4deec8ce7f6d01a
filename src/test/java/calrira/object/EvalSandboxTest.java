/*
 * Contrasts eval, unsafeEval and noEval, and checks what restrictive security and --sandbox deny.
 * eval runs its string under restrictions and returns undef when it fails. unsafeEval lifts the
 * restrictions. noEval keeps an expression unevaluated. The second test switches security on for
 * one interpreter and compares the error messages with those of a separate interpreter started
 * with --sandbox.
 */
package calrira.object;

import static org.junit.Assert.assertEquals;

import calrira.Interpreter;

import org.junit.Test;

public class EvalSandboxTest {
    @Test
    public void evalUnsafeEvalNoEval() throws Exception {
        Interpreter in = new Interpreter();
        // A unit mismatch inside eval gives undef rather than an error.
        assertEquals("[6, 2, undef]", in.eval("x = 5; [eval[\"x + 1\"], unsafeEval[\"1 + 1\"], eval[\"1 m + 1 s\"]]"));
        // Given a list, unsafeEval evaluates each element on its own.
        assertEquals("[2, undef]", in.eval("unsafeEval[[\"1 + 1\", \"1 m + 1 s\"]]"));
        assertEquals("[x + 1, 6]", in.eval("n = noEval[x + 1]; [n, eval[n]]"));
        // eval runs under restrictive security, and restores the previous helper afterwards.
        assertEquals("[undef, undef, 9]", in.eval("[eval[\"newJava[\\\"java.util.ArrayList\\\"]\"], "
                                                  + "eval[\"unsafeEval[\\\"1\\\"]\"], eval[\"a[z] := z^2; a[3]\"]]"));
        // With true as the second argument, the denied access is raised as an error instead of
        // giving undef.
        in.fails("eval[\"staticJava[\\\"java.lang.Math\\\", \\\"PI\\\"]\", true]", "Cannot access static fields");
        // Methods of Java objects already at hand are not reachable from eval either.
        assertEquals("[undef, 0]", in.eval("l = newJava[\"java.util.ArrayList\"]; [eval[\"l.add[1]\"], l.size[]]"));
    }

    @Test
    public void restrictiveSecurity() throws Exception {
        Interpreter in = new Interpreter();
        in.eval("0");   // initialize (standard include, currency source) before restricting
        in.calrira.setRestrictiveSecurity(true);
        in.fails("newJava[\"java.util.ArrayList\"]",
                        "Operation denied due to security policy: calrira.expr.CalriraSecurityException: Cannot create Java object");
        in.fails("callJava[\"java.lang.Math\", \"abs\", -1]", "not your own");
        // Each of these reaches Java, the file system, unrestricted evaluation or symbolic mode,
        // and each must be refused.
        for (String denied : new String[] {"unsafeEval[\"1\"]", "read[\"file:///etc/hostname\"]",
                                           "symbolicMode[true]", "new Writer[\"/tmp/x\"]"})
            in.fails(denied, "Operation denied");
        // Computing, functions, rules, classes and their class variables stay allowed.
        assertEquals("[9, 3, 2]", in.eval("f[x] := x^2; class K\n{\n class var c = 1\n class inc[] := c = c + 1\n}\n"
                                          + "[f[3], constructExpression[\"Add\", [1, 2]], K.inc[]]"));
        // Transformation rules may be defined and applied under restrictive security.
        assertEquals("2", in.eval("transformations t\n{\n g[_a] <-> 2\n}\ntransformExpression[noEval[g[1]]]"));

        Interpreter sb = new Interpreter();
        // Security is set here only through the parsed --sandbox flag, so the error names that
        // option.
        sb.calrira.parseArguments(new String[] {"--sandbox"});
        sb.fails("staticJava[\"java.lang.Math\", \"PI\"]", "started with the \"--sandbox\" command-line option");
    }
}
