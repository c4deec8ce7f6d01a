/*
 * Checks exact rational results with dimension names, a dimension mismatch error, conversion into
 * a list of units, and units, prefixes and dimensions defined at run time.
 */
package calrira.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import calrira.Interpreter;

import org.junit.Test;

public class UnitsTest {
    @Test
    public void exactArithmeticAndConversion() throws Exception {
        assertEquals("1/2 (exactly 0.5)", Interpreter.run("1/3 + 1/6"));
        assertEquals("6 m^2 (area)", Interpreter.run("2 m * 3 m"));
        assertEquals("0 m^2 (area)", Interpreter.run("0 m^2"));
    }

    @Test
    public void lengthPlusTimeIsAConformanceError() {
        new Interpreter().fails("1 m + 1 s", "Conformance");
    }

    @Test
    public void listConversionsAndOwnDefinitions() throws Exception {
        Interpreter in = new Interpreter();
        // 1.8 m / 0.3048 m = 5.905 gives 5 whole feet; the remaining 0.276 m / 0.0254 m ≈ 10.866
        // inches.
        assertEquals("5, 10.866141732283464567", in.eval("1.8 m -> [feet, inches]"));
        // Naming the unit as a string gives the exact ratio: 1 / 0.3048 = 1250/381.
        assertEquals("1250/381 (approx. 3.2808398950131234) feet", in.eval("1 m -> \"feet\""));
        in.eval("furlong := 220 yard; quad ::- 4; widget =!= wdg; wdg/s ||| flow; flow :-> \"wdg/min\"");
        // quad works as a prefix: 4 × 220 yard = 880 × 0.9144 m = 804.672 m.
        assertEquals("100584/125 (exactly 804.672) m (length)", in.eval("quadfurlongs"));
        // The :-> display unit for flow makes 2 wdg/s print as 120 wdg/min.
        assertEquals("120 wdg/min", in.eval("2 wdg/s"));
        assertTrue(in.eval("dimensions[]").contains("widget"));
        assertTrue(in.eval("units[length]").contains("furlong"));
    }
}
