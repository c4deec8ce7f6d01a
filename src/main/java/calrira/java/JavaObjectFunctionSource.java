package calrira.java;

import calrira.expr.Environment;
import calrira.expr.ListExpression;
import calrira.function.FunctionDefinition;
import calrira.function.FunctionDescriptor;
import calrira.function.FunctionSource;
import calrira.function.RequiresArgumentsException;
import calrira.object.AmbiguousMethodException;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a FunctionSource representing the methods of a Java class.  It
 * stores these methods as MethodWrapper objects.
 */
public class JavaObjectFunctionSource implements FunctionSource
{
   //***************
   //*  Constants
   //***************

   private static final boolean DEBUG = false;


   //**********************
   //*  Private variables
   //**********************

   /**
    * This maps Strings (method names) to Vectors of MethodWrappers
    * for all methods of that name, possibly including overloads.
    */
   private Hashtable methodMap;

   /** The class that this function source represents. */
   private Class classObj;

   /**
    * The class-wide cache of all JavaObjectFunctionSources.  Maps Class
    * objects to JavaObjectFunctionSources.
    */
   private static Hashtable classMap = new Hashtable();

   //**************************
   //* Public instance methods
   //**************************


   /**
    * The constructor for this fn is private -- it is only called from
    * getFunctionSource(), when a probe into the cache table fails.
    */
   private JavaObjectFunctionSource(Class classObj)
   {
      // classObj must be set first, because populateMethods() reads it to build the method table.
      this.classObj = classObj;
      populateMethods();
   }

   public String getName()
   {
      return classObj.getName();
   }

   /**
    * Returns the MethodWrapper for the best matching method in this function
    * source, or null if none is found.
    */
   public MethodWrapper getBestMatchWrapper(String methodName,
                                            ListExpression paramList,
                                            Environment env)
      throws AmbiguousMethodException
   {
      // This code alerts us if we encounter multiple matches.
      MethodWrapper theSelected = null;
      // While numFound is 1 the single winner is in theSelected. Once it reaches 2 or more,
      // foundMatches holds the tied candidates and numFound equals its size.
      int numFound = 0;

      // All overloads with this name.
      Vector v = (Vector)methodMap.get(methodName);
      // No public method of this name exists, so getBestMatch() also returns null instead of
      // throwing.
      if (v == null)
      {
         // No entry for that function
         return null;
      }

      int len = v.size();

      // Stores all matching functions in case of multiple matches.
      Vector foundMatches = null;

      for (int i=0; i<len; i++)
      {
         MethodWrapper aw = (MethodWrapper)(v.elementAt(i));

         Method meth = aw.getMethod();

         if (JavaMapper.canMatch(meth, paramList, env))
         {
            // With exactly one earlier match, the two are compared directly. Only an incomparable
            // pair starts the ambiguous list.
            if (numFound == 1)
            {
               // We already found one match, so compare
               MethodWrapper mostSpecific = getMostSpecific(theSelected,
                  aw, env);
               // Neither is more specific, so both go into foundMatches and numFound becomes 2.
               if (mostSpecific == null)
               {
                  // No most specific -- add them both to the list and continue
                  numFound++;
                  if (foundMatches == null)
                  {
                     foundMatches = new Vector(2);
                  }
                  foundMatches.addElement(theSelected);
                  foundMatches.addElement(aw);
               }
               else
               {
                  theSelected = mostSpecific;
               }
            }
            else
            {
               // At this point we found either no prior matches, or we
               // already have an ambiguous set of matches.
               if (numFound == 0)
               {
                  // This is the first method found, so assume it's the
                  // winner until we find out differently
                  theSelected = aw;
               }

               numFound++;

               if (numFound >= 2)
               {
                  // foundMatches is non-null here, because numFound can only exceed 1 after the
                  // tie branch above has created it.
                  int numWinners = foundMatches.size();
                  for (int j=0; j<numWinners; j++)
                  {
                     MethodWrapper v_j = (MethodWrapper)foundMatches.elementAt(j);

                     // The new candidate removes only the earlier matches it beats. Matches that
                     // beat it, or tie with it, stay in the set.
                     if (aw == getMostSpecific(v_j, aw, env))
                     {
                        // If the new method is more specific than this
                        // earlier match, the earlier match loses.

                        foundMatches.removeElementAt(j);
                        numFound--;

                        // Adjust index to examine same entry again.
                        j--;
                        numWinners--;
                     }
                  }

                  // If every earlier match lost, numFound is back to 1 and the new method is the
                  // sole winner. Otherwise it joins the tied set.
                  if (numWinners==0)
                     theSelected = aw;
                  else
                     foundMatches.addElement(aw);
               }
               else
               {
                  // This is the first match: numFound was 0 and is now 1.
                  theSelected = aw;
               }
            }
         }
      }

      // theSelected already holds the unique winner.
      if (numFound == 1)
      {
      }
      else if (numFound == 0)
      {
         // No match!
         theSelected = null;
      }
      else
      {
         // Several matches.  Display them.

         StringBuffer buf = new StringBuffer("Multiple matches for \"" +
            methodName +  "\" in class " + getName() + ":");

         for (int i=0; i<foundMatches.size(); i++)
         {
            buf.append("\n  " +
               ((MethodWrapper)foundMatches.elementAt(i)).getMethod());
         }

         // The message lists every tied method so the caller can see which overloads clashed.
         throw new AmbiguousMethodException(new String(buf), null);
      }


      return theSelected;
   }


   /**
    * Returns MethodWrapper representing a method from either left or right
    * which
    * is more specific, or NULL if neither is considered to be more
    * specific than the other
    */
   private MethodWrapper getMostSpecific(MethodWrapper leftWrap,
                                         MethodWrapper rightWrap,
                                         Environment env)
   {
      // Records which side has won on the parameters so far. A later parameter that favours the
      // other side makes the pair incomparable. Equal or unrelated types at a position decide
      // nothing.
      MethodWrapper mostSpecific=null;
      Method left = leftWrap.getMethod();
      Method right = rightWrap.getMethod();

      // Compare the number of parameters
      Class leftParams[] = left.getParameterTypes();
      Class rightParams[] = right.getParameterTypes();

      int countLeft  = leftParams.length;
      int countRight = rightParams.length;

      // Different lengths count as incomparable and return null, which the caller treats as a tie.
      if (countLeft != countRight)
      {
         // Unexpected error.  JavaMapper.canMatch() should have
         // enforced this.
         env.outputln("JavaObjectFunctionSource.getMostSpecific:  " +
            "Unexpected parameter length mismatch:\n  " +
            left.toString() + "\n  " + right.toString());

         return null;
      }

      // Now compare the types of the parameters
      for (int i=0; i<countLeft; i++)
      {
         // A type is strictly narrower only if assignability runs one way. For example, left
         // Object and right String makes right more specific. Identical types fall through.
         if (leftParams[i].isAssignableFrom(rightParams[i]) &&
             !rightParams[i].isAssignableFrom(leftParams[i]))
         {
            // rightParams[i] is more specific than leftParams[i]
            if (mostSpecific == null)
            {
               mostSpecific = rightWrap;
            }
            else
            {
               if (mostSpecific != rightWrap)
               {
                  // No decision possible -- previously selected others
                  return null;
               }
               else
               {
                  continue;
               }
            }
         }
         else if (rightParams[i].isAssignableFrom(leftParams[i]) &&
                !leftParams[i].isAssignableFrom(rightParams[i]))
         {
            // It's the other way around.
            if (mostSpecific == null)
            {
               mostSpecific = leftWrap;
               continue;
            }
            else
            {
               if (mostSpecific != leftWrap)
               {
                  // No decision possible
                  return null;
               }
               else
               {
                  continue;
               }
            }
         }
      }

      // The parameters decided nothing, so return types break the tie. One case is a covariant
      // override and its bridge method, which getMethods() can report with identical parameters.
      if (mostSpecific == null)
      {
         // None of the params in either function are/were more specific
         // than the comparator.

         // Compare return types

         Class leftReturnType = left.getReturnType();
         Class rightReturnType = right.getReturnType();

         if (leftReturnType.isAssignableFrom(rightReturnType) &&
             !rightReturnType.isAssignableFrom(leftReturnType))
         {
            // Left is less specific than right.
            return rightWrap;
         }
         else if (rightReturnType.isAssignableFrom(leftReturnType) &&
                  !leftReturnType.isAssignableFrom(rightReturnType))
         {
            // Right is less specific than left.
            return leftWrap;
         }
         else
         {
            // The return types are the same or unrelated, so the caller sees an ambiguous pair.
            return null;  // no decision
         }
      }
      else
      {
         return mostSpecific;
      }
   }


   public FunctionDefinition getBestMatch(String name,
                                          ListExpression paramList,
                                          Environment env)
   throws AmbiguousMethodException
   {
      MethodWrapper aw = getBestMatchWrapper(name, paramList, env);

      if (aw == null)
      {
         return null;
      }
      else
      {
         return aw.getFunctionDefinition();
      }
   }


   /**
    * We just don't allow this sort of request; a parameter list is always
    * required.
    */
   public FunctionDefinition getBestMatch(String name,
                                          int argCount,
                                          Environment env)
   throws RequiresArgumentsException
   {
      // A lookup by argument count alone always fails here, and it throws the shared INSTANCE.
      throw RequiresArgumentsException.INSTANCE;
   }


   /**
    *  Given the class, populates the methodMap with all public method names.
    *  The hash table maps strings (function names) to vectors of
    *  MethodWrapper objects.
    */
   private void populateMethods()
   {
      // getMethods() returns the public methods, including inherited ones. Overloads with the same
      // name are collected into one Vector.
      Method meths[] = classObj.getMethods();

      methodMap = new Hashtable();

      for (int i=0; i<meths.length; i++)
      {
         Vector v = (Vector)methodMap.get(meths[i].getName());
         if (v == null)
         {
            v = new Vector(1);
            methodMap.put(meths[i].getName(), v);
         }

         // The wrappers build their function definitions lazily, so this loop does not convert
         // every method.
         v.addElement(new MethodWrapper(meths[i]));
      }
   }

   public static JavaObjectFunctionSource getFunctionSource(Class classObj)
   {
      // There is one function source per Class. Nothing in this class removes entries, so a cached
      // method table is reused for every later object of that class.
      JavaObjectFunctionSource fs = (JavaObjectFunctionSource)classMap.get(classObj);

      if (fs == null)
      {
         fs = new JavaObjectFunctionSource(classObj);
         classMap.put(classObj, fs);
      }

      return fs;
   }


   public Enumeration<FunctionDescriptor> getFunctionDescriptors()
   {
      // This builds fresh MethodWrappers from the class each time, so its definitions are separate
      // from those cached in methodMap.
      return new MethodEnumeration(classObj);
   }

   /**
    * Returns an enumeration which produces FunctionDescriptor objects for all
    * of the java methods in the given class.
    */
   private static class MethodEnumeration implements Enumeration<FunctionDescriptor>
   {
      private Method[] methods;
      private int nextIndex;

      public MethodEnumeration(Class classObj)
      {
         methods = classObj.getMethods();
         nextIndex = 0;
      }

      public boolean hasMoreElements()
      {
         return nextIndex < methods.length;
      }

      public FunctionDescriptor nextElement()
      {
         // Callers must check hasMoreElements() first. Past the end, the array index throws.
         Method m = methods[nextIndex];
         nextIndex++;

         MethodWrapper wrapper = new MethodWrapper(m);
         return new FunctionDescriptor(m.getName(),
                                       wrapper.getFunctionDefinition());
      }
   }

} //// end class JavaObjectFunctionSource
