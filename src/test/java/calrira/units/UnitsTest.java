package calrira.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import calrira.Interpreter;
import calrira.errors.CalriraEvaluationException;

import org.junit.Test;

public class UnitsTest {
    @Test
    public void exactArithmeticAndConversion() throws Exception {
        assertEquals("1/2 (exactly 0.5)", Interpreter.run("1/3 + 1/6"));
        assertEquals("6 m^2 (area)", Interpreter.run("2 m * 3 m"));
    }

    @Test
    public void lengthPlusTimeIsAConformanceError() {
        try {
            Interpreter.run("1 m + 1 s");
            fail();
        } catch (CalriraEvaluationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Conformance"));
        }
    }
}
