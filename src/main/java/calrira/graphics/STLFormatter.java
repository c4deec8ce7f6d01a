/*
 * Builds an ASCII STL solid as one string from a list of triangles, with one facet per triangle
 * and its three vertices multiplied by an optional scale. Each normal is written as 0 0 0, and the
 * numbers are printed with a fixed, locale-independent format.
 */
package calrira.graphics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

// Formats a collection of triangles as text
// in STL (stereolithography format.)

public class STLFormatter {

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the default locale; up to five
     * fraction digits are kept and trailing zeros are dropped, so 1.5f times 2 prints "3".
     */
    private static final DecimalFormat FLOAT_FMT = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * The name is written after both solid and endsolid, so the two lines match.
     */
    public static String toSTLFormat(Vector<Triangle3DFloat> tris, String name, float scale) {

        int size = tris.size();

        StringBuffer sa = new StringBuffer();

        sa.append("solid " + name + "\n");

        // Loop over all triangles
        for (int i=0; i<size; i++) {
            Triangle3DFloat triangle = tris.elementAt(i);

            // The zero normal is left for the reader of the file to work out from the vertex
            // order.
            sa.append(" facet normal 0 0 0\n");
            sa.append("  outer loop\n");


            // Exactly three vertices are read from each triangle, indices 0 to 2, in stored order.
            for (int v=0; v<=2; v++) {
                Point3DFloat p = triangle.vertex[v];
                sa.append("   vertex " + FLOAT_FMT.format(p.x * scale) + " " + FLOAT_FMT.format(p.y * scale) + " " + FLOAT_FMT.format(p.z * scale) + "\n");
            }

            sa.append("  endloop\n");
            sa.append(" endfacet\n");
        }

        sa.append("endsolid " + name + "\n");
        return new String(sa);
    }

    /**
     * Convenience form that writes coordinates unscaled, with a factor of 1.
     */
    public static String toSTLFormat(Vector<Triangle3DFloat> tris, String name) {
        return toSTLFormat(tris, name, 1.0f);
    }
}
