/*
 * Specializes SaveStack to BoundingBox entries, handing it the environment.
 */
package calrira.graphics;

import calrira.expr.Environment;

public class ClipStack extends SaveStack<BoundingBox> {
    public ClipStack(Environment env) {
        super(env);
    }
}
