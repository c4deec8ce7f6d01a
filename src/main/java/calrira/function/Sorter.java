package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ListExpression;

import java.util.Random;

/**
 * Code to perform pretty fast quick sorts.
 * The primary reason this exists instead of using
 * an existing function is that this is synchronized for the
 * list it is sorting.  Vector does not offer this functionality.
 * Here, updates done while the sort is happening will only happen after
 * the sort is over.
 */
public class Sorter {
   static Random rand = new Random();

   private Sorter() {}

   /** Sorts the list using an orderer comparison. */
   public static void sort(ListExpression list, Orderer orderer, Environment env, Expression data) throws EvaluationException {
      // Lock the list so that other updates wait until the sort is over.

      synchronized(list) {
         sort(list, 0, list.getChildCount() - 1, orderer, env, data);
      }
   }

   private static void sort(ListExpression list, int startIndex, int endIndex, Orderer orderer, Environment env, Expression data) throws EvaluationException {
      if (endIndex > startIndex) {
         // partition it
         int newSplit = partition(list, startIndex, endIndex, orderer, env, data);

         // sort the two partitions
         sort(list, startIndex, newSplit - 1, orderer, env, data);
         sort(list, newSplit + 1, endIndex, orderer, env, data);
      }
   }

   private static int partition(ListExpression list, int startIndex, int endIndex, Orderer orderer, Environment env, Expression data) throws EvaluationException {
      int medianCandidate = (rand.nextInt() >>> 1) % (endIndex - startIndex + 1) + startIndex;

      Expression pivot = list.getChild(medianCandidate);

      if (medianCandidate != endIndex)
         swap(list, medianCandidate, endIndex, env);

      int middle = startIndex - 1;
      int right = endIndex;

      while (true) {
         while (orderer.compare(pivot, list.getChild(++middle), env, data) == 1 && middle != endIndex)
            ;
         while (orderer.compare(pivot, list.getChild(--right), env, data) == -1 && right != startIndex)
            ;

         if (middle >= right)
            break;

         swap(list, middle, right, env);
      }

      swap(list, middle, endIndex, env);

      return middle;
   }
   
   private static void swap(ListExpression list,
      int src,
      int dest,
      Environment env)
      throws EvaluationException {
      Expression temp = list.getChild(src);
      list.setChild(src, list.getChild(dest), env);
      list.setChild(dest, temp, env);
   }

   
}
