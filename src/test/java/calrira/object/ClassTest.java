/*
 * Checks user-defined classes and interfaces, built-in object types, and the input form of "new"
 * expressions, all through the interpreter. ACC declares an interface Adder and a class Acc. In
 * Acc, total must keep its unit (here dimensionless), made is a class variable counting
 * constructions, the constructor defaults start to 10, add returns this so calls chain, and count
 * reads made. classesAndInterfaces relies on the order of its evaluations, because made keeps
 * growing across them.
 */
package calrira.object;

import static org.junit.Assert.assertEquals;

import calrira.Interpreter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ClassTest {
    private static final String ACC = "interface Adder\n{\n add[x]\n}\n"
        + "class Acc implements Adder\n{\n var total is unit = 0\n class var made = 0\n"
        + " new[start=10] :=\n {\n  total = start\n  made = made + 1\n }\n"
        + " add[x] :=\n {\n  total = total + x\n  return this\n }\n class count[] := made\n}\n";

    @Test
    public void classesAndInterfaces() throws Exception {
        Interpreter in = new Interpreter();
        in.eval(ACC);
        // 5 + 1 + 2 = 8. Chaining works because add returns the object.
        assertEquals("8", in.eval("b = new Acc[5]; b.add[1].add[2].total"));
        assertEquals("10", in.eval("(new Acc).total"));
        // Acc.new is the constructor called as a class method. count is 3 because b, the unnamed
        // Acc and c were constructed so far.
        assertEquals("[7, 3]", in.eval("c = Acc.new[7]; [c.total, Acc.count[]]"));
        // The parameter is constrained to Adder, so an Acc is accepted.
        assertEquals("7", in.eval("f[p is Adder] := p.total; f[c]"));
        in.fails("f[3]", "much less a Adder");
        // total was declared "is unit", so assigning a string is refused.
        in.fails("c.total = \"x\"", "CannotAssign");
        in.fails("c.nope = 1", "nope");
        in.fails("new Nope", "Could not construct: Nope");
        // Acc's add takes one argument, and Bad's zero-argument add does not satisfy Adder.
        in.fails("class Bad implements Adder\n{\n add[] := 1\n}\n", "Can't recover");
    }

    @Test
    public void builtinObjectTypes() throws Exception {
        Interpreter in = new Interpreter();
        // The dict pairs the key list with the value list, so "q" maps to 2.
        assertEquals("2", in.eval("d = new dict[[\"p\",\"q\"],[1,2]]; d@\"q\""));
        // Each element of the 2×3 array is 10a + b for its indices a and b.
        assertEquals("[[0, 1, 2], [10, 11, 12]]", in.eval("new array[[2,3], {|a,b| 10 a + b}]"));
        assertEquals("[7, 7]", in.eval("new array[2, 7]"));
        assertEquals("[1, 2, 3]", in.eval("new interval[1, 2, 3]"));
        // The comparator b <=> a sorts in descending order.
        assertEquals("[5, 3, 1]", in.eval("o = new OrderedList[{|a,b| b <=> a}]; o.insertAll[[3,5,1]]; o"));
        in.fails("new RingBuffer[0]", "positive integer");
        File f = File.createTempFile("obj", ".txt");
        in.eval("w = new Writer[\"" + f.getPath() + "\"]; w.println[\"a\"]; w.print[3]; w.close[]");
        // println ends lines with the platform separator, while print adds none.
        assertEquals("a" + System.lineSeparator() + "3", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        f.delete();
    }

    /** The input form of a "new" expression parses back. */
    @Test
    public void inputFormOfNew() throws Exception {
        Interpreter in = new Interpreter();
        // noEval keeps the new expression unevaluated, so inputForm prints it as source that eval
        // can parse back.
        assertEquals("new dict[[[\"a\", 1]]]", in.eval("s = inputForm[noEval[new dict[[[\"a\", 1]]]]]"));
        assertEquals("1", in.eval("eval[s]@\"a\""));
    }

    /** The type name after "new" is never evaluated, even where a variable has that name. */
    @Test
    public void newTypeNameIsNotEvaluated() throws Exception {
        Interpreter in = new Interpreter();
        // The variable dict holds 5, yet new dict still builds a dictionary, and the unevaluated
        // form keeps the bare name.
        assertEquals("[1, new dict]", in.eval("dict = 5; d = new dict[[[\"a\", 1]]]; [d@\"a\", inputForm[noEval[new dict]]]"));
    }

}
