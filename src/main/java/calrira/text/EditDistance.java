package calrira.text;

import calrira.expr.InvalidArgumentException;

import java.util.Hashtable;

/**
 * Distances are counted in code points, not chars, so a surrogate pair counts as one character.
 */
public class EditDistance {

   // Levenshtein distance between two strings.
   private static int LD (String s, String t) {
       int n=s.length(); // length of s
       int m=t.length(); // length of t
     
       if (n == 0)
         return m;
      
       if (m == 0)
         return n;
      
       int[][] d = new int[n+1][m+1]; // matrix
       
       // Step 1
       for (int i = 0; i <= n; i++)
         d[i][0] = i;
      
       for (int j = 0; j <= m; j++)
         d[0][j] = j;
      
       // Step 2
       for (int i = 1; i <= n; i++) {
      
         char s_i = s.charAt (i - 1);
        
         // Step 3
         for (int j = 1; j <= m; j++) {
            
            char t_j = t.charAt (j - 1);
            int cost;

            // Step 4
            if (s_i == t_j) 
              cost = 0;
            else
              cost = 1;
              
            // Step 5
            d[i][j] = minimum (d[i-1][j]+1, d[i][j-1]+1, d[i-1][j-1] + cost);
          }
       }
      
      // Step 6
      return d[n][m];
   }

   /**
    * Keeps only two rows of the matrix, each as wide as the shorter string. For example, "kitten"
    * and "sitting" give 3.
    */
   public static int getEditDistance(String t1, String t2) {
      int[] t1Codes = StringUtils.getCodePoints(t1);
      int[] t2Codes = StringUtils.getCodePoints(t2);
      int t1Len = t1Codes.length;
      int t2Len = t2Codes.length;
      int ttcLen, ttrLen;
      int[] ttcChars, ttrChars;

      if (t1Len == 0){
         return t2Len;
      } else if (t2Len == 0){
         return t1Len;
      }

      if (t1Len < t2Len){
         //Column is t1(smaller)
         ttcLen = t1Len;
         ttcChars = t1Codes;

         //Row is t2(bigger)
         ttrLen = t2Len;
         ttrChars = t2Codes;
      }else{
         //Column is t2(smaller)
         ttcLen = t2Len;
         ttcChars = t2Codes;

         //Row is t1(bigger)
         ttrLen = t1Len;
         ttrChars = t1Codes;
      }

      int ttc1, ttc2, ttc3, ttcTemp;
      
      int matrix[][] = new int[2][ttcLen+1];

      for (int ttc = 0; ttc <= ttcLen; ttc++){
         matrix[0][ttc] = ttc;
      }

      int fromLine = 0;
      int toLine = 1;

      int tmpSwap;
      for (int ttr = 1; ttr <= ttrLen; ttr++){
         matrix[toLine][0] = ttr;

         int ttr_c = ttrChars[ttr-1];

         int cost;

         // Each cell takes the cheapest of deletion, insertion and substitution or match, all at
         // cost 1.
         for (int ttc = 1; ttc <= ttcLen; ttc++){
            if (ttr_c == ttcChars[ttc-1]){
               cost = 0;

            }else{
               cost = 1;
            }

            ttc1 = matrix[fromLine][ttc] + 1; //Deletion
            ttc2 = matrix[toLine][ttc-1] + 1; //Insertion
            ttc3 = matrix[fromLine][ttc-1] + cost; //Substitution or ttr_ttc are the same.

            matrix[toLine][ttc] = minimum(ttc1, ttc2, ttc3);
         }

         // The rows are swapped after each pass, so when the loop ends fromLine holds the last row
         // computed.
         tmpSwap = fromLine;
         fromLine = toLine;
         toLine = tmpSwap;
      }

      return matrix[fromLine][ttcLen];
   }

    private static int minimum (int a, int b, int c) {
      int mi = a;
      if (b < mi)
        mi = b;
  
      if (c < mi)
        mi = c;
  
      return mi;
  }

    private static int minimum (int val1, int val2, int val3, int val4) {
       int min = val1;

       if (val2 < min){
          min = val2;
       }

       if (val3 < min){
          min = val3;
       }

       if (val4 < min){
          min = val4;
       }

       return min;
    }

   private static final Integer zero = new Integer(0);

   /** Uses Damerau-Levenshtein algorithm with extension with cost to
       swap characters.  If you want the standard Levenshtein
       algorithm (substittution, deletion, and insertion but no swap)
       set the corresponding values to cost to a high value.  The cost
       to swap should be at least as much as as deleting one character
       and inserting another.  */

   public static int damerauLevenshteinDistance(final String t1, final String t2)
      throws InvalidArgumentException {

      // TODO arguments for gap penalty, end-gap penalty, etc.
      return damerauLevenshteinDistance(t1, t2, 1, 1, 1, 1);
   }


   /**
    * matrix[i][j] is the cost for the prefixes up to and including t1[i] and t2[j]; there is no
    * empty-prefix row. With unit costs, "ab" and "ba" give 1, one swap.
    */
   public static int damerauLevenshteinDistance(final String t1,
                                                final String t2,
                                                final int insertCost,
                                                final int deleteCost,
                                                final int substitutionCost,
                                                final int swapCost)
      throws InvalidArgumentException {

      // TODO Possibly special cases for only insertions or only
      // deletions forllowed by one insertion or deletion.


      int[] t1Codes = StringUtils.getCodePoints(t1);
      int[] t2Codes = StringUtils.getCodePoints(t2);
      int t1Len = t1Codes.length;
      int t2Len = t2Codes.length;

      int ret;

      // Costs that break this rule are rejected before any work is done.
      if (swapCost*2 < (deleteCost+insertCost)) {
         throw new InvalidArgumentException("EditDistance.damerauLevenshteinDistance: swapCost*2 must be >= insertCost + deleteCost.", null);
      }

      // With one string empty, the cost scales by a single unit cost: deleteCost for t2's length,
      // or insertCost for t1's.
      if (t1Len == 0){
         ret = t2Len*deleteCost;
      } else if (t2Len == 0){
         ret = t1Len*insertCost;
      } else {

         final int matrix[][] = new int[t1Len][t2Len];

         // Hashtable where we store the most recently seen index of each of
         // the codepoints.  This is so we can keep track of transposable
         // characters.
         final Hashtable mruTable = new Hashtable();

         if (t1Codes[0] != t2Codes[0]) {
            // The first cell costs 0 on a match. Otherwise it is a substitution, or a delete plus
            // an insert if that is cheaper.
            matrix[0][0] = Math.min(substitutionCost, (insertCost+deleteCost));
         }

         // Initialize MRU table.
         mruTable.put(new Integer(t1Codes[0]), zero);

         for (int i=1; i<t1Len; i++) {
            // Deletion
            final int c1 = matrix[i-1][0] + insertCost;
            // Insertion
            final int c2 = (i+1)*insertCost + deleteCost;
            // Substitution or identity
            final int c3 = ((t1Codes[i] == t2Codes[0]) ? 0 : substitutionCost)
               + i*insertCost;

            matrix[i][0] = minimum(c1, c2, c3);
         }

         for (int j=1; j<t2Len; j++) {
            // Deletion
            final int c1 = matrix[0][j-1] + deleteCost;
            // Insertion
            final int c2 = (j+1)*deleteCost + insertCost;
            // Substitution or identity
            final int c3 = ((t1Codes[0] == t2Codes[j]) ? 0 : substitutionCost) 
               + j*deleteCost;

            matrix[0][j] = minimum(c1, c2, c3);
         }


         for (int i=1; i<t1Len; i++) {
            //tmp is the column of the last character which matched the
            //ttq_ti character of t1Codes.
            int tmp = (t1Codes[i] == t2Codes[0] ? 0 : -1);

            for (int j=1; j<t2Len; j++) {

               // The table holds only rows before i, because row i is added after its columns are
               // filled.
               Integer mruInt = (Integer) mruTable.get(new Integer(t2Codes[j]));

               // Deletion
               final int c1 = matrix[i-1][j] + insertCost;
               // Insertion
               final int c2 = matrix[i][j-1] + deleteCost;
               // Substitution or identity
               final int c3;

               // Track the last column where this character matched.

               int firstMatch = j;
               if (t1Codes[i] != t2Codes[j]) {
                  c3 = matrix[i-1][j-1] + substitutionCost;
                  firstMatch = tmp;
               } else {
                  c3 = matrix[i-1][j-1];
               }

               final int c4;
               // Haven't seen this character before, can't swap.
               if ((mruInt == null) || (tmp == -1)) {
                  // MAX_VALUE is only compared in minimum, never added to, so it cannot overflow.
                  c4 = Integer.MAX_VALUE;
               } else {
                  final int mruIndexInt = mruInt.intValue();

                  // if we're at the beginning of both strings, additional
                  // cost will be 0.
                   final int t = ((mruIndexInt == 0)&&(tmp == 0)) ? 0 : matrix[Math.max(0, mruIndexInt-1)][Math.max(0, tmp-1)];
                  // Cost before both swapped characters, plus the characters skipped between them,
                  // plus swapCost.
                  c4 = t
                     + (i-mruIndexInt-1)*insertCost
                     + (j-tmp-1)*deleteCost
                     + swapCost;
               }

               tmp = firstMatch;

               matrix[i][j] = minimum(c1, c2, c3, c4);
            }
            // Add to MRU cache.
            mruTable.put(new Integer(t1Codes[i]), new Integer(i));
         }

         ret = matrix[t1Len-1][t2Len-1];
      }

      return ret;
   }

   // For testing
   public static void main (String[] t) {
      System.out.println(EditDistance.LD (t[0], t[1]) );
      System.out.println(EditDistance.getEditDistance (t[0], t[1]) );
   }
}
