/*
 * Maps one colour to another, with the environment available.
 */
package calrira.graphics;

import calrira.expr.Environment;

public interface ColorFilter {
    CalriraColor transformColor(CalriraColor color, Environment env);
}
