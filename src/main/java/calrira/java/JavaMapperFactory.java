package calrira.java;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionFactory;

/* 
   This class creates a Calrira expression from a raw Java object by
   calling JavaMapper.map().
*/

public class JavaMapperFactory implements ExpressionFactory
  {

   /**
    * Shared instance; the class holds no state.
    */
   public static final JavaMapperFactory INSTANCE = new JavaMapperFactory();

   public Expression makeExpression(Object obj, Environment env) 
     throws EvaluationException
     {
     // The environment is not needed; the result depends only on obj.
     return JavaMapper.map(obj);
     }

  } // end of class JavaMapperFactory
