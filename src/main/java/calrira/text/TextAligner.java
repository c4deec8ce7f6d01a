package calrira.text;

import calrira.expr.BasicListExpression;
import calrira.expr.BasicStringExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.function.StringSplitter;

import java.util.Vector;

/**
 * This class helps align pieces of text.  It allows you to align text in a
 * variety of ways.
 */
public class TextAligner {
  /** Align the text to the left of the field */
  public static final int HORIZ_LEFT = -1;

  /** Center the text horizontally */
  public static final int HORIZ_CENTER = 0;

  /** Align the text to the right of the field */
  public static final int HORIZ_RIGHT = 1;

  /** Align the text to the top of the field */
  public static final int VERT_TOP = -1;

  /** Center the text vertically */
  public static final int VERT_CENTER = 0;

  /** Align the text to the bottom of the field */
  public static final int VERT_BOTTOM = 1;

  /**
   * Converts a string ("left", "right", "center") to the appropriate
   * horizontal alignment constant
   */
  public static int stringToHoriz(final String s) {
    // Case and surrounding whitespace are ignored. Anything other than "left" or "right",
    // including "center", gives HORIZ_CENTER. A null s throws.
    final String is = s.toLowerCase().trim();
    return is.equals("left") ? HORIZ_LEFT :
           is.equals("right") ? HORIZ_RIGHT :
           HORIZ_CENTER;
  }

  /**
   * Converts a string ("top", "bottom", "center") to the appropriate
   * vertical alignment constant
   */
  public static int stringToVert(final String s) {
    final String is = s.toLowerCase().trim();
    return is.equals("top") ? VERT_TOP :
           is.equals("bottom") ? VERT_BOTTOM :
           VERT_CENTER;
  }

  /**
   * Creates a string repeating the character the specified number
   * of times.
   */
  public static String horizontalLine( final int count, final int ch ) {
      // ch is a code point, so values above 0xFFFF are passed straight to StringUtils.repeat. If
      // repeat throws, the message goes to stderr and null is returned.
      String ret = null;
      try
      {
          ret = StringUtils.repeat( ch, count );
      }
      catch ( InvalidArgumentException ex )
      {
          System.err.println( "TextAligner.horizontalLine got InvalidArgument\n   " + ex );
      }

      return ret;
  }

  /**
   * Creates a string of hyphens the specified length, suitable for a
   * horizontal line.
   */
  public static String horizontalLineHyphens( final int count )
  {
      return horizontalLine( count, '-' );
  }

  /**
   * Creates a string of lines suitable for drawing a box, of the specified
   * number of characters.
   */
  public static String horizontalLineBox( final int count )
  {
      return horizontalLine( count, 0x2500 );
  }


  /**
   * Returns the length of the longest line in the Vector.
   */
  public static int longestLine( final Vector<String> v )
  {
    // An empty Vector gives 0.
    final int numLines = v.size();
    int longest = 0;
    for (int i=0; i<numLines; i++) {
      int newLength;
            newLength = StringUtils.length(v.elementAt(i));
      if (newLength > longest) longest = newLength;
    }
    return longest;
  }

  /**
   * Splits an input String into a Vector where each element in the Vector
   * is a line of text.
   */
    public static Vector<String> splitOnNewlines(final String str) {

        return StringSplitter.splitOnNewlines(str);
    }

  /**
   * Formats a list of objects as a table, producing a ListExpression
   * as output.  Each element of the list will be converted to strings by
   * the passed-in Environment.
   */
  public static ListExpression format(final ListExpression listExp, final int width,
           final int height, final int horizAlign, final int vertAlign, final int lineSep,
           final String cellSeparator, final Environment env)
    throws InvalidChildException {

    final Vector<Vector<TableCell>> v = formatToCells(listExp, width, height,
            horizAlign, vertAlign, null, env);

    final int numRows = v.size();

    final BasicListExpression ret = new BasicListExpression(0);

    int i = 0;
    while (i < numRows) {
      Vector<TableCell> cr = v.elementAt(i);
      int cellsInThisRow = cr.size();
      int linesInThisRow;

      StringBuffer buf = new StringBuffer();
      if (cellsInThisRow > 0) {

        // formatToCells pads every cell in a row to that row's tallest height, so the first cell's
        // line count holds for all cells in the row.
        linesInThisRow = cr.elementAt(0).numLines();
        int j = 0;
        while (j < linesInThisRow) {
          // Write each line of the row
          buf = new StringBuffer();
          int k = 0;
          while (k < cellsInThisRow) {
            TableCell cell = cr.elementAt(k);
            buf.append(cell.getLines().elementAt(j));

            if ((k < cellsInThisRow - 1) && (cellSeparator != null))
              buf.append(cellSeparator);

            k++;
          }
          ret.appendChild(new BasicStringExpression(buf));
          j++;
        }

        // A rule of lineSep chars is drawn only between rows, never after the last one. It is as
        // wide as the row's last rendered line. A lineSep of 0 or less disables it.
        if ((i < numRows - 1) && (lineSep > 0)) {
          // Finished with row -- write a line and continue
          ret.appendChild(new BasicStringExpression(horizontalLine(buf.length(), lineSep)));
        }

      }
      i++;
    }

    return ret;
  }

   /**
    * Creates a a Vector of Vectors of TableCells from the passed in
    * ListExpression.
    * If separator is not null, each item is formatted using it.
    */
  public static Vector<Vector<TableCell>> formatToCells(final ListExpression listExp,
      final int width, final int height, final int horizAlign, final int vertAlign,
      final String separator, final Environment env) throws InvalidChildException {

    // This runs in two passes. The first builds cells and records the widest line per column and
    // the most lines per row. The second pads every cell to those sizes so rows and columns line
    // up.
    final int len = listExp.getChildCount();
    final Vector<Vector<TableCell>> tableData = new Vector<Vector<TableCell>>();

    Expression item;


    /* colWidths is indexed by column, lineHeights by row. */

    int numCols = 0;
    Vector<Integer> colWidths = new Vector<Integer>();

    int[] lineHeights = new int[len];  // Number of lines in each row

    Vector<TableCell> cellRow;

    /* --------- Here, we analyze and create the cells --------- */
    int i = 0;
    while (i < len) {
      cellRow = new Vector<TableCell>();
      tableData.addElement(cellRow);

      item = listExp.getChild(i);

      if (item instanceof ListExpression) {
        // Write out a row of the list

        int itemChildren = item.getChildCount();
        if (itemChildren > numCols) numCols = itemChildren;

        int j = 0;
        while (j < itemChildren) {
          TableCell tc = new TableCell((separator == null) ?
                                       env.format(item.getChild(j)) :
                                       env.format(item.getChild(j), separator));

          cellRow.addElement(tc);

          // Remember the longest line in each column for later processing.
          int newWidth = tc.getLongestLine();

          // colWidths grows one slot at a time. j counts up from 0, so setSize(j+1) never leaves a
          // null hole before j.
          if ((j >= colWidths.size()) ||
              (newWidth > colWidths.elementAt(j).intValue())) {

            if (j >= colWidths.size())
              colWidths.setSize(j+1);
              colWidths.setElementAt(new Integer(newWidth), j);
          }

          // Remember the max number of lines in each row
          int numLines = tc.numLines();
          if (numLines > lineHeights[i])
            lineHeights[i] = numLines;

          j++;
        }

      } else {
        // Write out a non-list

        // Use separator here
        TableCell tc = new TableCell((separator == null) ?
                                      env.format(item) :
                                      env.format(item, separator));
        cellRow.addElement(tc);

        // Remember the longest line in each column for later processing.
        int newWidth = tc.getLongestLine();
        // A non-list item becomes a one-cell row in column 0 and can widen that column.
        if ((0 >= colWidths.size()) ||
           (newWidth > colWidths.elementAt(0).intValue())) {

           if (0 >= colWidths.size())
              colWidths.setSize(1);

           colWidths.setElementAt(new Integer(newWidth), 0);
        }

        // Remember the max number of lines in each row
        int numLines = tc.numLines();
        if (numLines > lineHeights[i])
          lineHeights[i] = numLines;
      }

      i++;
    }

    /* --------- Pad out the cells to their correct sizes and alignments --------- */
    i = 0;
    while (i < len) {
      cellRow = tableData.elementAt(i);
      int cellsInRow = cellRow.size();
      int linesInRow = lineHeights[i];

      int j = 0;
      while (j < cellsInRow) {
        TableCell tc = cellRow.elementAt(j);
        // Rows with fewer cells than numCols get no filler cells and stay shorter. Only the cells
        // present are padded.
        int oldWidth = colWidths.elementAt(j).intValue();

        // The width is the column maximum, so padding here never truncates a cell.
        tc.reset( format(tc.getLines(), oldWidth, linesInRow, horizAlign, vertAlign) );

        j++;
      }

      i++;
    }

    return tableData;
  }

  /**
   * Formats a list of objects as a table, providing box seperators
   * between all entries.
   * Producing a ListExpression as output.  Each element of the list will
   * be converted to strings by the passed-in Environment
   */
  public static ListExpression formatBoxed(final ListExpression listExp, final int width,
        final int height, final int horizAlign, final int vertAlign,
        final Environment env) throws InvalidChildException {

      // Horizontal rules are drawn between every row using the box-drawing line char, plus top and
      // bottom borders.
      return formatBoxed(listExp, width, height, horizAlign, vertAlign,
            0x2500, "\u2502", "\u2502",
            "\u250c", "\u252c", "\u2510",
            "\u251c", "\u253c", "\u2524",
            "\u2514", "\u2534", "\u2518", null,
            env);
  }


  /**
   * Formats a list of objects as a matrix, where each ListExpression is
   * a row.  Similar to a formatBoxed, but without the horizontal lines,
   * just the vertical ones.
   *
   * Produces a ListExpression as output.  Each element of the list will
   * be converted to strings by the passed-in Environment
   */
  public static ListExpression formatMatrix(final ListExpression listExp,
      final int width, final int height, final int horizAlign, final int vertAlign,
      final Environment env) throws InvalidChildException {

      // lineChar ' ' is still > 0, so a blank line bracketed by "│" separates rows and the bottom
      // corners are drawn. The two-space mid strings match the two-space afterCell so columns stay
      // aligned.
      return formatBoxed(listExp, width, height, horizAlign, vertAlign,
            ' ', "\u2502", "  ",
            "\u250c", "  ", "\u2510",
            "\u2502", "  ", "\u2502",
            "\u2514", "  ", "\u2518", null,
            env);
  }


   /**
    * Formats a list of objects as an Xcas matrix or input array.
    * Producing a ListExpression as output.  Each element of the list will
    * be converted to strings by the passed-in Environment
    */
  public static ListExpression formatInput(final ListExpression listExp, final int width,
        final int height, final int horizAlign, final int vertAlign,
        final Environment env) throws InvalidChildException {

    // A 2x2 list renders as "[[1, 2]," then " [3, 4]]". A single row gives "[[1, 2]]". A
    // multi-line cell repeats the brackets on every line of its row.
    final Vector<Vector<TableCell>> v = formatToCells(listExp, width, height,
            horizAlign, vertAlign, "Input", env);

    final int numRows = v.size();

    final BasicListExpression ret = new BasicListExpression(0);

    int i = 0;
    while (i < numRows) {
      Vector cr = v.elementAt(i);
      int cellsInThisRow = cr.size();
      int linesInThisRow;

      StringBuffer buf = new StringBuffer();
      if (cellsInThisRow > 0) {

        linesInThisRow = ((TableCell) cr.elementAt(0)).numLines();
        int j = 0;
        while (j < linesInThisRow) {
          // Write each line of the row
          buf = new StringBuffer((i==0) ? "[[" : " [");
          int k = 0;
          while (k < cellsInThisRow) {
            TableCell cell = (TableCell) cr.elementAt(k);
            buf.append(cell.getLines().elementAt(j));

            if (k < cellsInThisRow - 1)
               buf.append(", ");
            else
               buf.append((i < numRows - 1) ? "]," : "]]");

            k++;
          }
          ret.appendChild(new BasicStringExpression(buf));
          j++;
        }
      }
      i++;
    }

    return ret;
  }



  /**
   * Formats a list of objects as a table, providing box seperators
   * between all entries, with the passed-in characters for the box drawing.
   * Producing a ListExpression as output.  Each element of the list will
   * be converted to strings by the passed-in Environment
   */
  public static ListExpression formatBoxed(final ListExpression listExp, final int width,
        final int height, final int horizAlign, final int vertAlign,
        final int lineChar,
        final String beforeCell, final String afterCell,
        final String topLeft, final String topMid, final String topRight,
        final String midLeft, final String midMid, final String midRight,
        final String bottomLeft, final String bottomMid, final String bottomRight,
        final String cellSeparator, final Environment env)
                    throws InvalidChildException {

    final Vector<Vector<TableCell>> v = formatToCells(listExp, width, height,
            horizAlign, vertAlign, cellSeparator, env);

    Vector cr = null;
    int cellsInThisRow;
    int linesInThisRow;

    final int numRows = v.size();

    final BasicListExpression ret = new BasicListExpression(0);

    int i = 0;
    while (i < numRows) {
      cr = v.elementAt(i);
      cellsInThisRow = cr.size();

      StringBuffer buf = new StringBuffer();
      if (cellsInThisRow > 0) {

        // Write the separations between the lines
        if (i == 0)
          ret.appendChild(new BasicStringExpression(makeSeparator(cr, lineChar, topLeft, topMid, topRight)));
        else if (lineChar > 0)
          ret.appendChild(new BasicStringExpression(makeSeparator(cr, lineChar, midLeft, midMid, midRight)));

        // Write out the cells.

        linesInThisRow =  ((TableCell) cr.elementAt(0)).numLines();
        int j = 0;
        while (j < linesInThisRow) {
          // Write each line of the row
          buf = new StringBuffer(beforeCell);
          int k = 0;
          while (k < cellsInThisRow) {
            TableCell cell = (TableCell) cr.elementAt(k);
            buf.append(cell.getLines().elementAt(j));

            if (k < cellsInThisRow - 1)
              buf.append(afterCell);
            else
              buf.append(beforeCell);

            k++;
          }
          ret.appendChild(new BasicStringExpression(buf));
          j++;
        }
      }
      i++;
    }

    // cr is the last row seen, so the bottom border follows that row's cell widths. If that row
    // has no cells, only bottomLeft is written.
    if ((cr != null) && (lineChar > 0))
      ret.appendChild(new BasicStringExpression(makeSeparator(cr, lineChar,
          bottomLeft, bottomMid, bottomRight)));

    return ret;
  }


  /**
   * Generate a suitable set of strings to create a formatted boxed table.
   * @param crv is the row of TableCells whose widths determine the
   *        horizontal separations
   * @param cutChar is the character to use
   * @param startChar, midChar, endChar are the strings to draw at the
   *        beginning, middle between cells, and end.
   */
  public static String makeSeparator( final Vector<TableCell> crv, final int cutChar,
    final String startChar, final String midChar, final String endChar )
  {
      String ret = null;

      StringBuffer buf = null;
      int cellsInThisRow = crv.size();
      buf = new StringBuffer( startChar );
      TableCell tc = null;
      int k = 0;
      while ( k < cellsInThisRow )
      {
        tc = crv.elementAt(k);
        // After padding, getLongestLine equals the column width, so each border segment matches
        // the cell lines beneath it.
        buf.append( horizontalLine( tc.getLongestLine(), cutChar ) );

        if ( k < cellsInThisRow - 1 )
            buf.append( midChar );
        else
            buf.append( endChar );

        k++;
      }
      ret = new String( buf );

      return ret;
  }

  /**
   * Formats the passed in text, splitting it into lines, padding and
   * aligning it as it goes.
   */
  public static Vector<String> format( final String s, final int width, final int height,
                                      final int horizAlign, final int vertAlign )
  {
    return format( splitOnNewlines( s ), width, height, horizAlign, vertAlign );
  }

  /**
   * Aligns a Vector of lines.  Output will have the specified height, and
   * each line will be padded or truncated to the specified width.
   *
   * @param width The desired width of each line.  Use -1 to specify "as wide as needed,"
   *              i.e. the width of the longest input line.
   * @param height The desired height of the array.  -1 specifies the the height should not
   *             be changed.
   *
   * @param vertAlign Must be VERT_TOP, etc.
   */
  public static Vector<String> format( final Vector<String> inputLines, int width, int height,
    final int horizAlign, final int vertAlign )
  {
    int inHeight = inputLines.size();

    // A negative height keeps the input height. A taller input keeps only its first height lines,
    // and the rest are dropped.
    if ( height < 0 ) height = inHeight;

    if ( inHeight > height ) inHeight = height;

    final int inWidth = longestLine( inputLines );

    // A negative width means the width of the longest input line.
    if ( width < 0 ) width = inWidth;

    // Number of blank lines to add above and below the text.
    int topPad = 0;
    int bottomPad = height - inHeight;

    // Any value other than VERT_TOP or VERT_BOTTOM is treated as centered.
    switch ( vertAlign )
    {
      case VERT_TOP:
          topPad = 0;
          bottomPad = height - inHeight;
        break;
      case VERT_BOTTOM:
          topPad = height - inHeight;
          bottomPad = 0;
        break;
      default:
      case VERT_CENTER:
      {
        // With an odd remainder the extra blank line goes at the bottom. For example, height 5
        // with 2 lines gives topPad 1 and bottomPad 2.
        int remainder = height - inHeight;
        topPad = remainder / 2;
        bottomPad = remainder - topPad;
      }
      break;
    }

    final Vector<String> outputLines = new Vector<String>( height );

    int i = 0;
    while ( i < topPad )
    {
      outputLines.addElement( StringUtils.getIndent( width ) );
      i++;
    }

    i = 0;
    while ( i < inHeight )
    {
      outputLines.addElement( pad( inputLines.elementAt( i ), width, horizAlign ) );
      i++;
    }

    i = 0;
    while ( i < bottomPad )
    {
      outputLines.addElement( StringUtils.getIndent( width ) );
      i++;
    }

    return outputLines;
  }

  /**
   * Truncates s to size when it is longer, then pads it to size by horizAlign, with unknown values
   * centered. A negative size skips truncation. Returns null if a StringUtils call throws
   * InvalidArgumentException.
   */
  public static String pad( final String s, final int size, final int horizAlign )
  {
    final int strLen = StringUtils.length( s );
    String out = null;

    try {
        // Truncate if needed.
        final String trunc = ((size >= 0) && (strLen > size)) ? StringUtils.left( s, size ) : s;
        switch ( horizAlign )
        {
          case HORIZ_LEFT:
              out = StringUtils.padRight( trunc, size, ' ' );
            break;
          case HORIZ_RIGHT:
              out = StringUtils.padLeft( trunc, size, ' ' );
            break;
          default:
          case HORIZ_CENTER:
              out = StringUtils.center( trunc, size, ' ' );
            break;
        }
    } catch (InvalidArgumentException iae) {

    }

    return out;
  }

}
