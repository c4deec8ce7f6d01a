package calrira.text;

import java.util.Vector;

/**
 * A single cell within a Table object
 */
public class TableCell {
   /** The string pieces of the cell, split into a Vector, one line
    * per element. */
   private Vector<String> lines;

   /** The longest line in the cell.  Updated by reset(). */
   private int longestLine = 0;

   public TableCell(final String s) {
      // Widths are measured with StringUtils.length, the same measure TextAligner uses when
      // padding.
      lines = TextAligner.splitOnNewlines(s);
      recalculateLongestLine();
   }

   public void reset(final Vector<String> v) {
      // The given Vector is stored as is, not copied. Later changes to it show up in this cell,
      // but longestLine is not updated for them.
      lines = v;
      recalculateLongestLine();
   }

   public Vector<String> getLines() {
      return lines;
   }

   /** Recalculates the length of the longest line of this cell */
   private void recalculateLongestLine() {
      longestLine = 0;
      final int numLines = lines.size();
      for (int i=0; i<numLines; i++) {
         final String line = lines.elementAt(i);
         final int newLength = StringUtils.length(line);
         if (newLength > longestLine)
            longestLine = newLength;
      }
   }

   public int getLongestLine() {
      return longestLine;
   }

   /** Returns the number of lines in this cell      */
   public int numLines() {
      // A null lines Vector counts as zero lines.
      return ( (lines == null) ? 0 :  lines.size());
   }
}
