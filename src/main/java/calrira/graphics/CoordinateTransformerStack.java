package calrira.graphics;

import calrira.expr.Environment;

/**
 * A stack of CoordinateTransformers used to implement "save" and "restore" operations in
 * GraphicsContexts and to make sure that the floating-point error in calculating the inverse
 * of CoordinateTransformers does not accumulate.
 */

public class CoordinateTransformerStack extends SaveStack<CoordinateTransformer> {

    /**
     * The environment goes to SaveStack unchanged. This class adds only the element type.
     */
    public CoordinateTransformerStack(Environment env) {
        super(env);
    }
}
