package calrira.graphics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * A class to turn a collection of Triangle3DFloat objects into a Wavefront .OBJ file.
 * The output is structured as:
 *
 * 'o' objectName newline newline
 * 'v' x-float y-float z-float newline  (for each vertex)
 * 'f' vertex-number1 vertex-number2 vertex-number3 newline newline  (for each face)
 */

public class WavefrontObj {

    /**
     * Up to five fraction digits with no trailing zeros. Vertices that format the same are merged.
     */
    private final static DecimalFormat FLOAT_FMT = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.ROOT));
    
    /**
     * Generates an OBJ format file given the float triangles.  This also
     * combines and reduces vertices.
     */
    public static String toObjFormat(Vector<Triangle3DFloat> triangles, String objectName) {
        // A scale of 1 writes the coordinates unchanged.
        return toObjFormat(triangles, objectName, 1.0f);
    }


    /**
     * Generates an OBJ format file but also scales all values by scale.
     * Identical vertices are shared, and faces whose vertices coincide are skipped.
     */
    public static String toObjFormat(Vector<Triangle3DFloat> triangles, String objectName, float scale) {
      // Number of triangles
      final int len = triangles.size();

      // Contains the actual OBJ file
      StringBuffer s = new StringBuffer();

      // Next vertex number (OBJ vertices are numbered from 1)
      int vertexIndex = 1;

      // Start of the file
      s.append("o " + objectName + "\n");
      s.append("\n");

      // This maps formatted coordinates to vertex numbers. Points that differ only beyond five
      // decimals share a vertex; for example, 1.000001 and 1.000002 both format as "1".
      Hashtable<String, String> h = new Hashtable<String, String>();
      String[] vs = new String[3];
      String newVertex;
      String v1;
      for (int i = 0; i < len; i++) {
         Triangle3DFloat f = triangles.elementAt(i);

         for (int j = 0; j <= 2; j++) {
            Point3DFloat v = f.vertex[j];

            v1 = FLOAT_FMT.format(v.x * scale) + " " + FLOAT_FMT.format(v.y * scale) + " " + FLOAT_FMT.format(v.z * scale);
            newVertex = h.get(v1);
            if (newVertex == null) {
               // OBJ vertex numbers start at 1 and follow the order of the "v" lines.
               newVertex = Integer.toString(vertexIndex++);
               h.put(v1, newVertex);
               // A vertex line is written only the first time a point is seen.
               s.append("v " + v1 + "\n");
            }
            // vs is reused for every triangle, and all three slots are overwritten each time.
            vs[j] = newVertex;

         }

         // The same vertex always maps to the same string instance, so identity comparison suffices.
         if ((vs[0] != vs[1]) && (vs[1] != vs[2]) && (vs[0] != vs[2])) {
            // Faces are written only when all three vertices differ. Triangles that collapse after
            // rounding are dropped, but any new vertices they added are kept.
            s.append("f " + vs[0] + " " + vs[1] + " " + vs[2] + "\n");
            s.append("\n");
         }
      }

      return new String(s);

    }


    /**
     * Generates an OBJ format file given the float triangles, writing three
     * separate vertices for every triangle.
     */
    public static String toObjFormatOld(Vector<Triangle3DFloat> triangles, String objectName, float scale) {
      // Number of triangles
      final int len = triangles.size();

      // Contains the actual OBJ file
      StringBuffer s = new StringBuffer();

      // Used to keep track of the face's vertices indices
      int vertexIndex = 1;

      // Start of the file
      s.append("o " + objectName + "\n");
      s.append("\n");

      for (int i = 0; i < len; i++) {
         Triangle3DFloat f = triangles.elementAt(i);

         for (int j = 0; j <= 2; j++) {
            Point3DFloat v = f.vertex[j];
              
            s.append("v " + FLOAT_FMT.format(v.x*scale) + " " + FLOAT_FMT.format(v.y*scale) + " " + FLOAT_FMT.format(v.z*scale) + "\n");
         }

         // Vertices are never shared, so each face uses the next three numbers. For example, the
         // second face is "f 4 5 6".
         s.append("f " + vertexIndex + " " + (vertexIndex+1) + " " + (vertexIndex+2) + "\n");
         s.append("\n");
         vertexIndex+=3;
      }

      return new String(s);

    }
    



}
