package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.OrderedListExpression;
import calrira.object.CalriraObject;
import calrira.text.EditDistance;
import calrira.text.StringUtils;

import java.util.Enumeration;

/**
 * A class for suggesting functions when a function is not found. 
 */
public class FunctionSuggester {

  /**
   * Keeps no state, so one instance serves every lookup.
   */
  private static final FunctionSuggesterOrderer ORDERER = new FunctionSuggesterOrderer();

  /**
   * Ranks candidates by case-insensitive edit distance to the called name, breaking ties by how
   * far their argument count is from argc.
   */
  private static class FunctionSuggesterOrderer implements Orderer {
    /**
     * Compares the specified FunctionCallExpression with the first value, to determine which
     * is a closer edit distance.  Returns -1 if e1 is closer, 1 if e2 is closer, and 0 if they
     * are equal.
     */
    public int compare(Expression e1,
                       Expression e2,
                       Environment env,
                       Expression data)
      throws EvaluationException {
      int i;

      // the "data" object is the FunctionCallExpression we're trying to match
      FunctionCallExpression call = (FunctionCallExpression) data;
      String name = call.getName().toLowerCase();

      FunctionDescriptor fd1 = (FunctionDescriptor) e1;
      FunctionDescriptor fd2 = (FunctionDescriptor) e2;

      String name1 = fd1.getName().toLowerCase();
      String name2 = fd2.getName().toLowerCase();

      int dist1 = EditDistance.damerauLevenshteinDistance(name, name1);
      int dist2 = EditDistance.damerauLevenshteinDistance(name, name2);

      // These just compare the edit distance with the function name.
      if (dist1 < dist2) {
        i = -1;
      } else if (dist1 > dist2) {
        i = 1;
      } else {
        // If the edit distances are the same, we just use the number of arguments.
        int argc = call.getChildCount();

        int ag1 = fd1.getArgumentCount();
        int ag2 = fd2.getArgumentCount();
        int dag1 = Math.abs(ag1 - argc);
        int dag2 = Math.abs(ag2 - argc);

        if (dag1 < dag2) i = -1;
        else if (dag1 > dag2) i = 1;
        else i = 0;
      }

      return i;
    }
  }

  /**
   * Given a function call and the CalriraObject (if this is a method call), returns a list
   * of similar functions (methods) that may have been intended.
   * 
   * @param call the FunctionCallExpression for this method
   * @param obj the CalriraObject that represents the current object for this method,
   *            or null if this is not a method
   * @param env the current execution environment.
   * 
   * @return a String representing the errors or null if none was found
   */
  public static String suggestFunctions(FunctionCallExpression call, CalriraObject obj,
                                        Environment env) {
    String ret = null;

    // Global functions are always searched; the object's methods only when obj is not null.
    String functionSuggestions = suggestFunctions(call, env.getFunctionManager().getFunctionDescriptors(),
                                    env);
    String methodSuggestions = null;

    if (obj != null) {
      try {
        methodSuggestions = suggestFunctions(call, obj.getFunctionSource(env).getFunctionDescriptors(), env);
      } catch (EvaluationException ee) {
        // Ignored; no methods are suggested then.
      }
    }


    // Combine the method and function suggestions.
    if (functionSuggestions != null || methodSuggestions != null) {
      StringBuffer buf = new StringBuffer();


      // Methods are listed before functions, with an empty line between the two groups when both
      // exist.
      if (methodSuggestions != null) {
        buf.append("  Methods:\n" + methodSuggestions);
        if (functionSuggestions != null)
          buf.append("\n");
      }

      if (functionSuggestions != null)
        buf.append("  Functions:\n" + functionSuggestions);
      
      ret = new String(buf);
    }


    return ret;
  }

  private static String suggestFunctions(FunctionCallExpression call, Enumeration<FunctionDescriptor> descriptors, Environment env) {
    // A null enumeration gives no suggestion rather than an error.
    if (descriptors == null)
      return null;

    String ret = null;

    // Matching ignores case; each listed suggestion shows the descriptor as env.format renders it.
    String name = call.getName().toLowerCase();
    int len = StringUtils.length(name);

    OrderedListExpression list = null;

    while (descriptors.hasMoreElements()) {
      FunctionDescriptor fd = descriptors.nextElement();
      String fn = fd.getName();
      String fname = fn.toLowerCase();

      // For "cos" and "cps", comparelen is 3 and the limit is 1.0, so a distance of 1 is close
      // enough; "cos" and "tan", at distance 3, are not.
      int comparelen = Math.max(len, StringUtils.length(fname));

      // Names are considered similar if they are equal, if the candidate contains the
      // requested name (for names of at least 3 characters), or if their edit distance is
      // at most a third of the longer name's length.
      try {
      if (fname.equals(name) ||
          (len >= 3 && fname.indexOf(name) != -1) ||
          EditDistance.damerauLevenshteinDistance(name, fname) <=
            ((double) comparelen)/3.0) {
        if (list == null)
          list = new OrderedListExpression(1, ORDERER, call);

        try {
          list.insertOrdered(fd, env, true);
        } catch (EvaluationException ee) {
          // This should not happen because our orderer doesn't execute any functions.
          System.out.println("FunctionSuggester.suggestFunctions:  error inserting " + fd +
                             "\n   " + ee);
        }
      }
      } catch (InvalidArgumentException iae) {
        // There was a problem executing the EditDistance code.  The goal of this function
        // isn't to make a big deal, so we ignore it and just don't give useful suggestions.
      }
    }

    if (list != null) {
      // One indented line per candidate, in the orderer's order.
      int cc = list.getChildCount();
      StringBuffer buf = new StringBuffer();
      try {
        for (int i=0; i<cc; i++) {
          buf.append("   " + env.format(list.getChild(i)) + "\n");
        }
      } catch (InvalidChildException ice) {
        env.outputln("FunctionSuggester:  Unexpected InvalidChildException:" +
                     "\n   " + ice);
      }

      ret = new String(buf);
    }

    return ret;
  }
}
