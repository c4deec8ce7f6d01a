/*
 * Checks how Calrira reaches Java. It covers constructing objects, calling instance and static
 * methods, reading static fields, making primitive arrays, and looping over arrays, Iterables,
 * Iterators and Maps. It also covers using Java objects as dictionary keys and passing Java values
 * in through the embedding API. Overload resolution and missing classes are checked to fail with
 * their messages.
 */
package calrira.object;

import static org.junit.Assert.assertEquals;

import calrira.Interpreter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class JavaAccessTest {
    @Test
    public void javaObjectsAndCalls() throws Exception {
        Interpreter in = new Interpreter();
        // The integer 20 picks the capacity constructor. callByName invokes a method named by a
        // string.
        assertEquals("abcd", in.eval("sb = newJava[\"java.lang.StringBuilder\", [20]]; sb.append[\"ab\"]; "
                                     + "callByName[sb, \"append\", \"cd\"]; sb.toString[]"));
        assertEquals("[5.0, ff, 2147483647]", in.eval("[callJava[\"java.lang.Math\", \"hypot\", [3, 4]], "
            + "callJava[\"java.lang.Integer\", \"toHexString\", 255], staticJava[\"java.lang.Integer\", \"MAX_VALUE\"]]"));
        // A new int array is zero-filled, so the unset middle element reads 0.
        assertEquals("[5, 0, 3]", in.eval("a = newJavaArray[\"int\", 3]; a@0 = 5; a@2 = 3; q = []; for x = a\n q.push[x]\nq"));
        // Dimensions [2, 3] make a 2×3 array, and the row b@1 has length 3.
        assertEquals("[2, 3]", in.eval("b = newJavaArray[\"int\", [2, 3]]; [length[b], length[b@1]]"));
        // The same list is looped over as an Iterable and then through its Iterator, so every
        // element appears twice.
        assertEquals("[x, y, x, y]", in.eval("l = newJava[\"java.util.ArrayList\"]; l.add[\"x\"]; l.add[\"y\"]; q = []; "
                                             + "for v = l\n q.push[v]\nfor v = l.iterator[]\n q.push[v]\nq"));
        // A Map yields key-value pairs that the loop destructures.
        assertEquals("[k=3]", in.eval("m = newJava[\"java.util.HashMap\"]; m.put[\"k\", 3]; q = []; "
                                      + "for [k, v] = m\n q.push[\"$k=$v\"]\nq"));
        // A string argument fits more than one StringBuilder constructor, so the call is
        // ambiguous.
        in.fails("newJava[\"java.lang.StringBuilder\", [\"s\"]]", "Multiple matches");
        in.fails("newJava[\"no.Such\"]", "not found in classpath");
    }

    /** A wrapped Java object equals itself, so it finds its own entry as a dictionary key. */
    @Test
    public void javaObjectsAsKeys() throws Exception {
        Interpreter in = new Interpreter();
        assertEquals("1", in.eval("d = new dict; o = newJava[\"java.lang.StringBuilder\"]; d@o = 1; d@o"));
    }

    /** Java objects handed in through the embedding API. */
    @Test
    public void setVariableFromJava() throws Exception {
        Interpreter in = new Interpreter();
        in.calrira.setVariable("list", new ArrayList<String>(Arrays.asList("p", "q")));
        // The two mapped ints are reachable with @, and 4 + 5 = 9.
        in.calrira.setVariableMapped("arr", new int[] {4, 5});
        assertEquals("[2, q, 9]", in.eval("[list.size[], list.get[1], arr@0 + arr@1]"));
    }
}
