/*
 * Splits a string into segments (grapheme clusters, words, sentences or line-break units) using a
 * java.text.BreakIterator chosen by the static factories, optionally for a Locale. Each call to
 * getEnumeration creates a BreakEnumerator that clones the stored iterator, so several
 * enumerations of one instance walk the text independently and never advance the stored iterator.
 * The enumerator hands out successive segments as string expressions until the last boundary,
 * after which it returns null. The static reverse helpers use the same boundary rules to reverse
 * text segment by segment.
 */
package calrira.text;

import calrira.expr.BasicStringExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidArgumentException;
import calrira.expr.StringExpression;
import calrira.expr.TerminalExpression;
import calrira.symbolic.MatchingContext;

import java.text.BreakIterator;
import java.util.Locale;
import java.util.Objects;

/**  This represents an enumeration of subportions of a string, according
     to an enumeration specified in Java's BreakIterator class.  */
public class BreakEnumeration extends TerminalExpression 
   implements EnumeratingExpression<StringExpression> 
{
   public final static String TYPE = "BreakEnumeration";

   private final String str;
   private final BreakIterator breaker;

   public static BreakEnumeration getGraphemeEnumeration(String str) {
      return new BreakEnumeration(str, BreakIterator.getCharacterInstance());
   }

   public static BreakEnumeration getGraphemeEnumeration(String str, Locale l){
      return new BreakEnumeration(str, BreakIterator.getCharacterInstance(l));
   }

   /** Returns the number of grapheme clusters in this string. */
   public static int getGraphemeCount(String str, Environment env) {
      // Counts on a fresh enumerator, so the result is the total number of grapheme segments; an
      // empty string yields 0.
      return new BreakEnumeration(str, 
         BreakIterator.getCharacterInstance()).getEnumeration(env).getLength();
   }

   public static BreakEnumeration getWordEnumeration(String str) {
      return new BreakEnumeration(str, BreakIterator.getWordInstance());
   }

   public static BreakEnumeration getWordEnumeration(String str, Locale l) {
      return new BreakEnumeration(str, BreakIterator.getWordInstance(l));
   }

   public static BreakEnumeration getSentenceEnumeration(String str) {
      return new BreakEnumeration(str, BreakIterator.getSentenceInstance());
   }

   public static BreakEnumeration getSentenceEnumeration(String str, Locale l){
      return new BreakEnumeration(str, BreakIterator.getSentenceInstance(l));
   }

   public static BreakEnumeration getLineBreakEnumeration(String str) {
      return new BreakEnumeration(str, BreakIterator.getLineInstance());
   }

   public static BreakEnumeration getLineBreakEnumeration(String str, Locale l){
      return new BreakEnumeration(str, BreakIterator.getLineInstance(l));
   }


   private BreakEnumeration(final String str, 
                                    final BreakIterator breaker) {
      this.str = str;
      this.breaker = breaker;
   }

   public Expression evaluate(Environment env) {
      return this;
   }

   public boolean isConstant() {return false;}

   public String getExpressionType() {return TYPE;}


   public BreakEnumerator getEnumeration(Environment env) {
      return new BreakEnumerator();
   }


   public boolean structureEquals(Expression ex,
                                  MatchingContext context, 
                                  Environment env, boolean fuzzyMatch) {

      // Only the text is compared, so two enumerations of the same string with different break
      // kinds count as structurally equal.
      return ((this == ex) ||
              ((ex instanceof BreakEnumeration) &&
               Objects.equals(str, ((BreakEnumeration)ex).str)));

   }

   /** The reverse operation.  If the BreakIterator is iterating by
       grapheme, this routine will not break up UTF-16 surrogate
       pairs.  */
   private static String reverse(final String str, 
                                 final BreakIterator breaker) {
      final int len = str.length();
      if (len<=1) {
         return str;
      }

      final StringBuffer sb = new StringBuffer(len);
      breaker.setText(str);
      // Walks boundaries from the end back to the start, appending each segment. With the word
      // iterator, "ab cd" has boundaries 0, 2, 3 and 5, so the segments come out as "cd", " ",
      // "ab" and the result is "cd ab".
      int currStart = breaker.last();
      int i;

      while((i = breaker.previous()) != BreakIterator.DONE) {
         // A segment of a single char is appended as a code point.
         if (currStart-i == 1) {
            // An exception from appendCodePoint is swallowed, so that character is left out of the
            // result.
            try {
               StringUtils.appendCodePoint(sb, str.charAt(i));
            } catch (InvalidArgumentException iae) {}
         } else {
            sb.append(str.substring(i, currStart));
         }
         currStart = i;
      }

      return new String(sb);
   }



   public static String reverseGraphemes(final String str) {
      return reverse(str, BreakIterator.getCharacterInstance());
   }

   public static String reverseWords(final String str) {
      return reverse(str, BreakIterator.getWordInstance());
   }


   public class BreakEnumerator implements CalriraEnumeration<StringExpression> {

      private BreakIterator breakIterator;
      private int currStart;

      public BreakEnumerator() {
         // Cloning before the empty-text check keeps setText and the cursor on this enumerator's
         // own copy rather than the shared iterator.
         breakIterator = (BreakIterator) breaker.clone();
         if ((str == null) || (str.length()<=0)) {
            breakIterator = null;
         } else {
            breakIterator.setText(str);
            currStart = breakIterator.first();
         } 
      }
   
      public StringExpression getNext(Environment env) {
         BasicStringExpression ret = null;

         if (breakIterator != null) {
            if (currStart == BreakIterator.DONE) {

               breakIterator = null;
               
            } else {
               // Each call yields the text between the previous boundary and the next one. For "ab
               // cd" by words, successive calls return "ab", " ", "cd", and then null once next
               // reports DONE.
               int i = breakIterator.next();

               if (i == BreakIterator.DONE) {
                  breakIterator = null;
                  
               } else {
                  String rem = str.substring(currStart, i);
                  currStart = i;
                  ret = new BasicStringExpression(rem);
               }
            }
         }

         return ret;
      }


      /**
       * Counts only the segments not yet returned, and consumes them. After one getNext on "ab cd"
       * by words it returns 2, and afterwards getNext returns null because the iterator has been
       * cleared.
       */
      public int getLength() {
         int i=0;

         if (breakIterator != null) {
            while (currStart != BreakIterator.DONE) {
               int n = breakIterator.next();
               
               if (n == BreakIterator.DONE) {
                  breakIterator = null;
                  break;
               } else {
                  i++;
                  currStart = n;
               }
            }
            breakIterator = null;
         }

         return i;
      }

      public void dispose() {
         breakIterator = null;
      }
   }
}
