package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.format.FormattableObject;
import calrira.function.BuiltinFunctionSource;
import calrira.function.CollatorOrderer;
import calrira.function.FunctionDefinition;
import calrira.function.FunctionManager;
import calrira.function.Orderer;
import calrira.function.Sorter;
import calrira.numeric.CalriraInteger;
import calrira.numeric.NumericException;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.math.BigInteger;
import java.util.Random;
import java.util.Vector;

/**
 * Static helpers for Calrira lists: building, slicing, searching, zipping and elementwise
 * arithmetic. Index loops stay below getChildCount, so InvalidChildException is treated as
 * unexpected throughout.
 */
public class ArrayUtils {
  private static Random random = null;

  public static ListExpression makeArray(ListExpression bounds, 
      Expression initialValue, Expression arg, Environment env) 
    throws InvalidArgumentException, EvaluationException {
    // A non-integer bound throws before any part of the array is built.
    int bnds[] = getIntArray(bounds, env);
    return makeArray(bnds, initialValue, arg, env);
  }

  public static ListExpression makeArray(int bounds[], Expression initialValue, Expression arg, Environment env) 
  throws InvalidArgumentException, EvaluationException
  {
    Expression array;
    // A FunctionDefinition is called once per cell with that cell's indexes. Any other value, null
    // included, is stored by reference in every leaf.
    if (initialValue instanceof FunctionDefinition)
      array = ArrayUtils.initArray(bounds, 0, new int[bounds.length], 
                               (FunctionDefinition) initialValue, arg, env);
    else
      array = ArrayUtils.makeArray(bounds, 0, initialValue, env);

    return (ListExpression) array;
  }

  /**
   * Builds one nesting level per dimension. Example: bounds [2,3] gives a 2-element list of
   * 3-element lists. Every leaf holds the same initialValue reference.
   */
  private static ListExpression makeArray(int[] bounds, int dim, 
      Expression initialValue, Environment env)
  throws InvalidArgumentException
  {
    int len = bounds.length;
    if (len < 1) throw new InvalidArgumentException(
                "Attempted to make an array with " + len +
                " dimensions.  Number of dimensions must be at least 1.",
                null);

    int size = bounds[dim];
    BasicListExpression array; 
    if (dim == len - 1) {
      // With no initial value only the innermost lists are left empty. Outer levels still get
      // bounds[dim] children, so [2,3] gives [[], []].
      if (initialValue != null)
        array = new BasicListExpression(size);
      else
        array = new BasicListExpression(0);
        
      // If an initial value was given, fill the array with it.
      if (initialValue != null)
        for (int i=0; i<size; i++)
          array.appendChild(initialValue);
    } else {
      array = new BasicListExpression(size);
      for (int i=0; i<size; i++)
        array.appendChild(makeArray(bounds, dim + 1, initialValue, env));
    }
    return array;
  }

  /**
   * Recursive builder that calls initValue once per cell. indexes is a shared scratch array of
   * length bounds.length. Each level writes its own slot before recursing, so at a leaf slots
   * 0..dim hold that cell's coordinates.
   */
  private static ListExpression 
  initArray(int[] bounds, int dim, int[] indexes, FunctionDefinition initValue, 
        Expression arg, Environment env) 
  throws EvaluationException {
    int len = bounds.length;
    if (len < 1) throw new InvalidArgumentException(
                "Attempted to make an array with " + len +
                " dimensions.  Number of dimensions must be at least 1.",
                null);

    int size = bounds[dim];
    BasicListExpression array; 
    if (dim == len - 1) {
      array = new BasicListExpression(size);
      FunctionManager functionManager = env.getFunctionManager();
      for (int i=0; i<size; i++) {
        indexes[dim] = i;
        // A new argument list is built for every call, so the function never receives the scratch
        // array, which later iterations overwrite. For bounds [2,3], cell (1,2) is called with
        // [1,2], or [1,2,arg] when arg is given.
        BasicListExpression args = intArrayToList(indexes);
        if (arg != null)
          args.appendChild(arg);      // Append additional user argument
        Expression value = functionManager.execute(
          initValue, env, args, false, null, true);
        array.appendChild(value);
      }
    } else {
      array = new BasicListExpression(size);
      for (int i=0; i<size; i++) {
        indexes[dim] = i;
        array.appendChild(
          initArray(bounds, dim + 1, indexes, initValue, arg, env));
      }
    }
    return array;
  }

  /**
   * Convert the given expression to an array.  All array-like
   * things will work, and for other things, the array will have
   * one element (the argument).
   */
  public static ListExpression toArray(final Expression arg,
      Environment env) throws EvaluationException {
    // A RingBuffer is a ListExpression but is not returned as is; it is handled by the branches
    // below. Other lists are returned themselves, not copied, so callers that mutate the result
    // mutate the argument.
    if (arg instanceof ListExpression && !(arg instanceof RingBuffer)) {
      return (ListExpression) arg;
    } 
    // Convert a hash array into a list of (key, value) arrays
    else if (arg instanceof FormattableObject) {
      return toArray((FormattableObject) arg, env);
    } 
    // Else, put it in an array by itself.
    else {
      BasicListExpression n = new BasicListExpression(1); 
      // The enumeration is drained until getNext returns null. It is disposed in finally so it is
      // released even when getNext throws.
      if (arg instanceof EnumeratingExpression) {
    	EnumeratingExpression ee = (EnumeratingExpression) arg;
        CalriraEnumeration eenum = ee.getEnumeration(env);
        try {	  
          while (true) {
    	    Expression child = eenum.getNext(env);
    	    if (child == null)
    	      break;
    	    else 
    	      n.appendChild(child);
          }
        } finally {
          eenum.dispose();
        }
      } else
        n.appendChild(arg);
      return n;
    }
  }

  /**
   * Convert the hash-like things into an array of key/value
   * pairs.
   */
  public static ListExpression toArray(final FormattableObject arg,
      Environment env) throws EvaluationException
  {
    // Child 0 is not a variable and is skipped, hence the capacity of numElements - 1. Every later
    // child must be a VariableDeclarationExpression. Values are looked up by name through
    // getValue, and the pairs keep the children's order.
    final int numElements = arg.getChildCount();
    final BasicListExpression retval =
        new BasicListExpression(numElements - 1);

    // Element 0 is skipped; the rest are variable declarations.
    for (int count = 1; count < numElements; count++) {
      final VariableDeclarationExpression vde =
          (VariableDeclarationExpression) arg.getChild(count);

      // Append a tuple of (key, value) to the returned array
      {
        final BasicListExpression tuple =
            new BasicListExpression(2);

        final String varName = vde.getName();
        tuple.appendChild(new BasicStringExpression(varName));

        final Expression valExpr = arg.getValue(varName, env);
        tuple.appendChild(valExpr);

        retval.appendChild(tuple);
      }
    }

    return retval;
  }

  /**
   * Fills an int array with the elements of the given ListExpression.
   * Throws an exception if any of the terms cannot be reduced to an
   * integer.
   */
  public static int[] getIntArray(ListExpression list, Environment env)
    throws InvalidArgumentException
  {
    // InvalidChildException is not expected, because i stays below getChildCount. Any non-integer
    // element fails the whole conversion, and the message shows the entire list.
    int size = list.getChildCount();
    int[] intArray = new int[size];

    try {
      for (int i=0; i<size; i++)
          intArray[i] = BuiltinFunctionSource.getIntegerValue(list.getChild(i));
    } catch (InvalidChildException e) {
      // This should never happen
      throw new InvalidArgumentException("ArrayUtils.getIntArray got "+
          "unexpected InvalidChildException.", list);
    } catch (NotAnIntegerException nai) {
      throw new InvalidArgumentException("ArrayUtils.getIntArray passed " +
          "something that wasn't a list of integers: " + env.format(list),
          list);
    }
    return intArray;
  }

  /**
   * Converts an array of integers into a Calrira ListExpression.
   * @param intArray  an array containing integers 
   * @return a BasicListExpression containing all integers in the original array
   */
  public static BasicListExpression intArrayToList(int[] intArray) {
    int length = intArray.length;
    BasicListExpression list = new BasicListExpression(length);

    for (int i = 0; i < length; i++)
      list.appendChild(DimensionlessUnitExpression.construct(intArray[i]));
    
    return list;
  }

  /**
   * Fills a CalriraInteger array with the elements of the given ListExpression.
   * Throws an exception if any of the terms cannot be reduced to an
   * integer.
   * 
   * @throws InvalidArgumentException If any child is not an integer value.
   * @param list  a list of objects expected to be integer values
   */
  public static CalriraInteger[] getCalriraIntegerArray(ListExpression list,
      Environment env) 
    throws InvalidArgumentException
  {
    int size = list.getChildCount();
    CalriraInteger[] intArray = new CalriraInteger[size];

    try {
      for (int i=0; i<size; i++)
          intArray[i] = BuiltinFunctionSource.getCalriraIntegerValue(list.getChild(i));
    } catch (InvalidChildException e) {
      // This should never happen
      throw new InvalidArgumentException(
          "ArrayUtils.getCalriraIntegerArray got "+
          "unexpected InvalidChildException.", list);
    } catch (NotAnIntegerException nai) {
      throw new InvalidArgumentException(
          "ArrayUtils.getCalriraIntegerArray passed " +
          "something that wasn't a list of integers: " + env.format(list),
          list);
    }

    return intArray;
  }

  /**
   * Converts a ListExpression of integer values into a 
   * BigInteger array of the actual integers.
   * 
   * @param list a list of integer values
   * @param env the environment used to format error messages
   * @return an array of BigIntegers corresponding to `list`
   * @throws InvalidArgumentException if any child of `list` isn't an integer or representable as an integer
   */
  public static BigInteger[] getBigIntegerArray(ListExpression list,
      Environment env) throws InvalidArgumentException {
    
    int size = list.getChildCount();
    BigInteger[] intArray = new BigInteger[size];

    try {
      for (int i=0; i<size; i++)
          intArray[i] = BuiltinFunctionSource.getBigIntegerValue(list.getChild(i));
    } catch (InvalidChildException e) {
      // This should never happen
      throw new InvalidArgumentException(
          "ArrayUtils.getBigIntegerArray got "+
          "unexpected InvalidChildException.", list);
    } catch (NotAnIntegerException nai) {
      throw new InvalidArgumentException(
          "ArrayUtils.getBigIntegerArray passed " +
          "something that wasn't a list of integers: " + env.format(list),
          list);
    }

    return intArray;
  }

  /**
   * Returns a ListExpression starting at index `list_start`
   * inclusive and ending at `list_end` exclusive.  If `list_start`
   * is UndefExpression.UNDEF, then the slice starts at index 0.  If
   * list_end is UndefExpression.UNDEF, then the slice ends at the
   * end of the list.
   *
   * @param list the list to slice
   * @param list_start the beginning index of the slice
   * @param list_end the ending index of the slice, which is not included
   * @return slice from value at `list_start` to the element before value at `list_end`
   * @throws InvalidArgumentException if start or end index doesn't eval to an int
   * @throws InvalidChildException when a child element cannot be accessed
   *
   */
  
  public static ListExpression slice(ListExpression list,
				     Expression list_start, Expression list_end,
				     Environment env)
    throws InvalidArgumentException, InvalidChildException {
    
    // UNDEF as start means 0, and UNDEF as end means the list size. Example: for 5 elements,
    // slice(UNDEF, 3) returns indexes 0, 1 and 2.
    int size = list.getChildCount();
    int starti = 0, endi = 0;
    
    try {
      if (list_start != UndefExpression.UNDEF) {
        starti = BuiltinFunctionSource.getIntegerValue(list_start);
      }
    } catch (NotAnIntegerException nai) {
      throw new InvalidArgumentException(
          "ArrayUtils.slice passed non-integer start value: " +
          env.format(list_start), list_start);
    } 

    try {
      if (list_end != UndefExpression.UNDEF) {
        endi = BuiltinFunctionSource.getIntegerValue(list_end);
      } else {
        endi = size;
      }
    } catch (NotAnIntegerException nai) {
      throw new InvalidArgumentException(
          "ArrayUtils.slice passed non-integer end value: " +
          env.format(list_end), list_end);
    } 

    return slice(list, starti, endi, env);
  }


  /*
   * slice with CalriraInteger indices
   */
  public static ListExpression slice(ListExpression list,
      CalriraInteger list_start, CalriraInteger list_end,
      Environment env)
  throws InvalidArgumentException, InvalidChildException {

    try {
      // getInt fails when either CalriraInteger exceeds the int range. Both bounds are reported in
      // the message.
      return slice(list, list_start.getInt(), list_end.getInt(), env);
    } catch (NotAnIntegerException ne) {
      throw new InvalidArgumentException("ArrayUtils.slice:  " +
          "Values cannot fit into an int:  [" + list_start +
          ", " + list_end + "]", list);
    }

  }

  /*
   * real slice implementation
   */
  public static ListExpression slice(ListExpression list,
      int starti, int endi,
      Environment env)
    throws InvalidArgumentException, InvalidChildException {

    int size = list.getChildCount();

    // Out-of-range bounds are clamped, not rejected. Negative indexes do not count from the end.
    // Example: for a 5-element list, slice(-2, 9) returns all five elements.
    if (starti < 0) starti = 0;
    if (endi > size) endi = size;
    
    BasicListExpression slice = new BasicListExpression(endi - starti);
    
    for (int i=starti; i<endi; i++)
      slice.appendChild(list.getChild(i));

    return slice;

  }

  /*
   *  Returns a new list containing all but the first element.
   */
  public static ListExpression rest(ListExpression arg, Environment env) {
    ListExpression ret = null;
    int size = arg.getChildCount();
    try {
      // On an unexpected exception the message is printed and null is returned.
      ret = slice(arg, 1, size, env);
    } catch (InvalidArgumentException ae) {
      env.outputln("ArrayUtils.rest:  Unexpected " +
          "InvalidArgumentException:\n   " + ae);
    } catch (InvalidChildException ce) {
      env.outputln("ArrayUtils.rest:  Unexpected " +
          "InvalidChildException:\n   " + ce);
    }
    return ret;
  }
    

  /**
   * Like slice, but returns the parts NOT in the range.
   */
  
  public static ListExpression remove(ListExpression list,
      Expression list_start, Expression list_end,
      Environment env) throws InvalidArgumentException, InvalidChildException {
    int size = list.getChildCount();
    int starti = 0, endi = 0;
    
    try {
      if (list_start != UndefExpression.UNDEF) {
        starti = BuiltinFunctionSource.getIntegerValue(list_start);
      }
    } catch (NotAnIntegerException nai) {
      throw new InvalidArgumentException(
          "ArrayUtils.remove passed non-integer start value: " +
          env.format(list_start), list_start);
    } 

    try {
      if (list_end != UndefExpression.UNDEF)
        endi = BuiltinFunctionSource.getIntegerValue(list_end);
      else
        endi = size;
    } catch (NotAnIntegerException nai) {
      throw new InvalidArgumentException(
          "ArrayUtils.remove passed non-integer end value: " +
          env.format(list_end), list_end);
    } 

    return remove(list, starti, endi, env);
  }

  /*
   * real remove implementation
   */
  public static ListExpression remove(ListExpression list,
      int starti, int endi,
      Environment env)
    throws InvalidArgumentException, InvalidChildException {

    int size = list.getChildCount();

    // This uses the same clamping as slice. The result keeps [0, starti) followed by [endi, size).
    // Example: for 5 elements, remove(1, 3) keeps indexes 0, 3 and 4.
    if (starti < 0) starti = 0;
    if (endi > size) endi = size;
    
    BasicListExpression slice = new BasicListExpression(size-(endi - starti));
    
    for (int i=0; i<starti; i++)
      slice.appendChild(list.getChild(i));

    for (int i=endi; i<size; i++)
      slice.appendChild(list.getChild(i));

    return slice;

  }

  /**
   * Returns a new list with length elements, where each element corresponds,
   * in increasing order, to one element in list starting from start.
   * Thus, the returned ListExpression has length length, and contains the
   * elements in list[ start ] through list[ start + length - 1 ] inclusive.
   * PRE:  `length` must be such that `start` + `length` - 1 is nonnegative
   * integer less than the total size of `list`.
   *
   * @param list ListExpression to slice into
   * @param list_start index of the first element to start slice
   * @param list_length number of elements in the slice
   * @return new list containing elements start through start + length -1 inclusive
   * @throws InvalidArgumentException if start or length doesn't eval to an int
   * 
   */
  public static ListExpression sliceLength(ListExpression list,
      Expression list_start, Expression list_length, Environment env)
    throws InvalidArgumentException, InvalidChildException {

    int start, length;

    try {
      start = BuiltinFunctionSource.getIntegerValue(list_start);
    } catch (NotAnIntegerException nai) {
      throw new InvalidArgumentException(
          "ArrayUtils.sliceLength passed non-integer start value: " +
          env.format(list_start), list_start);
    }

    try {
      length = BuiltinFunctionSource.getIntegerValue(list_length);
    } catch (NotAnIntegerException nai) {
      throw new InvalidArgumentException(
          "ArrayUtils.sliceLength passed non-integer length value: " +
          env.format(list_length), list_length);
    }
    
    // Length is turned into an exclusive end. Example: start 2 and length 3 select indexes 2, 3
    // and 4.
    return slice(list, start, length + start, env);
    
  }

  /**
   * Same as `remove` except that this takes a start and length rather
   * than start and end.
   * Throws an `InvalidArgumentException` when `list_start` or
   * `list_length` do not evaluate to ints.
   * PRE:  `list_length` must be such that `list_start` + `list_length` - 1 is nonnegative
   * integer less than the total size of `list`.
   */
  public static ListExpression removeLength(ListExpression list,
      Expression list_start, Expression list_length,
      Environment env) throws InvalidArgumentException, InvalidChildException {
    int starti, length;
    
    try {
      starti = BuiltinFunctionSource.getIntegerValue(list_start);
    } catch (NotAnIntegerException nai) {
      throw new InvalidArgumentException(
          "ArrayUtils.removeLength passed non-integer start value: " +
          env.format(list_start), list_start);
    } 

    try {
      length = BuiltinFunctionSource.getIntegerValue(list_length);
    } catch (NotAnIntegerException nai) {
      throw new InvalidArgumentException(
          "ArrayUtils.removeLength passed non-integer length value: " +
          env.format(list_length), list_length);
    } 

    // Length is turned into an exclusive end, as in sliceLength. Example: start 1 and length 2
    // drop indexes 1 and 2.
    return remove(list, starti, length + starti, env);
  }


  public static int hashCode(ListExpression list) {
    // Each element's hash is rotated left by its index before the XOR. This lets [a, b] and [b, a]
    // usually hash differently; a plain XOR would ignore order. Non-hashable children are reported
    // and contribute nothing.
    int retval = 2069549463;

    final int numChildren = list.getChildCount();

    for (int i = 0; i < numChildren; i++) {
      try {
        final Expression child = list.getChild(i);
        if (child instanceof HashingExpression) {
          retval ^= rotateLeft(child.hashCode(), i);
        } else {
          System.err.println("Attempting to use non-hashable value " +
              child + " in array as hashcode.");
        }
      } catch (InvalidChildException ice) {
        System.err.println("BasicListExpression.hashCode:  " +
            "Unexpected InvalidChildException:\n  " + ice);
        break;
      }
    }

    return retval;
  }


  /**
   * The lengths are compared first. The result is false on the first unequal pair or on any pair
   * that is not both hashable.
   */
  public static boolean equals(ListExpression list1, ListExpression list2) {
    boolean retval = false;
    final int numChildren = list1.getChildCount();

    // Quickly rule out non-equal arrays
    if (numChildren != list2.getChildCount())
      return false;

    // Test each element for equality
    for (int i = 0; i < numChildren; i++) {
      try {
        Expression child1 = list1.getChild(i);
        Expression child2 = list2.getChild(i);

        if ((child1 instanceof HashingExpression) &&
            (child2 instanceof HashingExpression)) {
          if (!child1.equals(child2)) {
            return retval;
          }
        } else {
          System.err.println("Trying to use non-hashable value in " +
              "array as hashcode: " + child1 + "," + child2);
          return retval;
        }
      } catch (InvalidChildException ice) {
        System.err.println("BasicListExpression.equals:  Unexpected " +
            "InvalidChildException\n  " + ice);
        break;
      }
    }

    // All children are equal and all are hashable
    retval = true;

    return retval;
  }

  /**
   * The rotation amount is reduced modulo 32 because Java int shifts use only the low 5 bits.
   * hashCode passes nonnegative indexes. Example: rotateLeft(0x80000001, 1) gives 0x00000003,
   * since the high bit wraps to bit 0.
   */
  public static int rotateLeft(int i, int rotate) {
    int n = rotate % 32;
    if (n == 0) return i;
    return (i << n) | (i >>> (32 - n));
  }

  /**
   * Enumerating values are appended by draining their enumeration. Anything else goes through
   * toArray, so a plain value becomes one element and a FormattableObject becomes key/value pairs.
   */
  public static void appendAll(ListExpression l, Expression additional, Environment env)
      throws CannotAssignException, EvaluationException {
    if (additional instanceof EnumeratingExpression) 
      appendAll(l, (EnumeratingExpression) additional, env);
    else 
      appendAll(l, toArray(additional, env), env);
  }

  /**
   * appendAll for ListExpressions
   */
  public static void appendAll(ListExpression l, ListExpression a, Environment env) 
    throws CannotAssignException {
    
    // The lengths are read once before the loop. Appending a list to itself therefore copies its
    // original elements once instead of chasing the growing end. Each element is written at the
    // index just past the current end, so setChild must extend the list there.
    int start = l.getChildCount();
    int length = a.getChildCount();

    for (int i=0; i<length; i++) {
      int pos = start+i;
      try {
        l.setChild( pos, a.getChild(i), env );
      }
      catch (InvalidChildException ce) {
        env.outputln("ArrayUtils.appendAll:  Unexpected InvalidChildException.");
        break;
      }
    }
  }

  /**
   *  appendAll for generic EnumeratingExpressions
   */
   public static void appendAll(ListExpression l, EnumeratingExpression e, Environment env) 
       throws CannotAssignException, EvaluationException {

     // The write position is tracked locally and advanced once per appended child.
     int pos = l.getChildCount();
     CalriraEnumeration enumeration = e.getEnumeration(env);
     try {
       while(true) {
         Expression child = enumeration.getNext(env);
         if (child == null)
           break;
         else
           l.setChild(pos++, child, env);
       }
     } finally {
       enumeration.dispose();
     }
  }

  /**
   * If both arguments enumerate, the lazy version is used. Otherwise both are converted to lists
   * with toArray first.
   */
  public static Expression zip(Expression first, Expression second, boolean pad,
      Expression firstPad, Expression secondPad,
      Environment env) throws CannotAssignException, EvaluationException {
    if (first instanceof EnumeratingExpression && second instanceof EnumeratingExpression)
      return zip((EnumeratingExpression) first, 
                         (EnumeratingExpression) second, 
                         pad, firstPad, secondPad, env);
    else
      return zip(toArray(first, env), toArray(second, env), 
                          pad, firstPad, secondPad, env);
  }

  /**
   * Zips together two EnumeratingExpressions lazily.
   */
  public static ZipEnumeratingExpression zip(EnumeratingExpression first,
      EnumeratingExpression second, boolean pad,
      Expression firstPad, Expression secondPad,
      Environment env) throws CannotAssignException, EvaluationException {
    return new ZipEnumeratingExpression(first, second, firstPad, secondPad, env);
  }
  
  /**
   * Zips together all the elements in the two given ListExpressions
   * (in which the elements can be any type) into a ListExpression
   * containing other 2-element ListExpresions.  If pad is
   * true, then any extra elements in the longer of the two
   * lists are kept, but zipped with firstPad or secondPad.
   * If pad is false, the lists must be of equal length.
   *
   * Thus, zip ([1,2,3], [4, 5, 6]) returns the list [[1,4], [2,5], [3,6]]
   * while
   * zip ([1,2,3,4,5], [7,8,9], true, "foo", "bar") returns
   * [[1,7], [2,8], [3,9], [4,"bar"], [5,"bar"]]
   *
   * firstPad pads the first list and secondPad pads the second list.
   */
  public static ListExpression zip(ListExpression first, ListExpression second, boolean pad, 
      Expression firstPad, Expression secondPad,
      Environment env) throws CannotAssignException, EvaluationException {

    int len1 = first.getChildCount();
    int len2 = second.getChildCount();

    // Without padding, unequal lengths are rejected before anything is built.
    if ((!pad) && (len1 != len2))
      throw new InvalidArgumentException(
          "ArrayUtils.zip:  Arguments are of unequal length.",
          first);

    // The result has the length of the longer list; with pad false both lengths are equal.
    final int size = Math.max(len1, len2);    
    final BasicListExpression retval = new BasicListExpression(size);
    try {
      for (int i = 0; i < size; i++) {
        // Each element is a pair (array) of elements
        BasicListExpression parent = new BasicListExpression(2);

        // If i goes past its range in the first list, pad with firstPad
        if (i >= len1) parent.appendChild(firstPad);
        else parent.appendChild(first.getChild(i));

        // If i goes past its range in the second list, pad with secondPad
        if (i >= len2) parent.appendChild(secondPad);
        else parent.appendChild(second.getChild(i));

        // Add a new element to the returned list
        retval.appendChild(parent);
      }
    } catch (InvalidChildException e) {
      // If a child cannot be read, the pairs built so far are returned.
      env.outputln("ArrayUtils.appendAll:  Unexpected InvalidChildException.");
    } 

    return retval;
  }
  

  /**
   * Shuffle a ListExpression.
   */
  public static void shuffle(ListExpression arg, Environment env) 
    throws CannotAssignException {
    // This is an in-place Fisher–Yates shuffle. Position i is swapped with a position chosen among
    // 0..i, and the chosen position may be i itself. Locking arg keeps other code that locks the
    // same list from seeing a half-shuffled state.
    synchronized(arg) {    
      int size = arg.getChildCount();
      if (random == null)
        random = new Random();
      
      for (int i=size-1; i>0; i--) {
        Expression temp;
        try {
          int nextpos = BuiltinFunctionSource.randomInt(i+1);
          temp = arg.getChild(nextpos);
          arg.setChild(nextpos, arg.getChild(i), env);
          arg.setChild(i, temp, env);
        } catch (InvalidChildException ce) {
          env.outputln("ArrayUtils.shuffle:  Unexpected InvalidChildException:\n  " + ce);
          return;
        }
      }
    }
  }

  /**
   * Test whether the array is one-dimensional, that is, non-empty
   * with no children that are ListExpressions.
   */
  public static boolean is1Dimensional(ListExpression l) {
    // An empty list is false. The scan stops at the first child that is itself a list.
    boolean is1D = false;

    try {
      int size = l.getChildCount();
      if (size != 0) {
        for (int i=0; i<size; i++) {
  	// If any of the children are a ListExpression, we are not
  	// one-dimensional.
  	if (l.getChild(i) instanceof ListExpression)
  	  return is1D;
        }
        is1D = true;
      }
    } catch (InvalidChildException ce) {
      System.err.println("ArrayUtils.is1Dimensional:  Unexpected InvalidChildException:\n   " + ce);
    }
    
    return is1D;
  }

  /**
   * Test whether the array is two-dimensional
   */
  public static boolean is2Dimensional(ListExpression l) {
    // Only the first child is examined, so [[1,2],3] counts as two-dimensional. An empty list is
    // not.
    boolean is2D = false;
    
    try {
      int size = l.getChildCount();
      if (size != 0) {
        Expression first = l.getChild(0);
        if (first instanceof ListExpression)
  	  is2D = true;
      }
    } catch (InvalidChildException ce) {
      System.err.println("ArrayUtils.is2Dimensional:  Unexpected InvalidChildException:\n   " + ce);
    }
    
    return is2D;
  }

  /**
   * The 2D test runs first, so any list whose first element is a list takes the matrix path.
   * Element [i][j] moves to [j][i]. Example: [[1,2,3],[4,5,6]] becomes [[1,4],[2,5],[3,6]].
   */
  public static ListExpression transpose(ListExpression l, Environment env)
    throws InvalidArgumentException {
    // First, differentiate between one- and two-dimensional arrays.
    if (is2Dimensional(l)) {
      int numRows, numCols;
      BasicListExpression transpose;

      numRows = l.getChildCount();

      try {
	// Get the size of the first second-order array.
	numCols = ((ListExpression) l.getChild(0)).getChildCount();

	// Create infrastructure for transpose.
	transpose = new BasicListExpression(numCols);
	for (int i=0; i<numCols; i++)
	  transpose.appendChild(new BasicListExpression(numRows));
	
	for (int i=0; i<numRows; i++) {
	  // Get the size of the last-child 1D array.
	  int rowSize = ((ListExpression) l.getChild(i)).getChildCount();

	  for (int j=0; j<rowSize; j++) {
	    ((ListExpression) transpose.getChild(j)).setChild(i, l.getChild(i).getChild(j), env);
	  }
	}
	return transpose;
	
      } catch (InvalidChildException ce) {
	throw new InvalidArgumentException("ArrayUtils.transpose:  " +
	  "Got invalid child exception:\n  " + ce, l);
      } catch (CannotAssignException ca) {
	throw new InvalidArgumentException("ArrayUtils.transpose:  " +
	  "Got cannot assign exception:\n  " + ca, l);
      }
    }
    // Is it 1D?
    else if (is1Dimensional(l))
      return transpose1D(l);
    else
      throw new InvalidArgumentException("ArrayUtils.transpose:  " +
				     "Array is not one- or two-dimensional.", 
					 l);    
  }

  /**
   * A flat list becomes a column. Example: [a,b,c] becomes [[a],[b],[c]].
   */
  private static ListExpression transpose1D(ListExpression l) 
    throws InvalidArgumentException {
    int size = l.getChildCount();
    BasicListExpression transpose = new BasicListExpression(size);
    try {
      for (int i=0; i<size; i++) {
        BasicListExpression transRow = new BasicListExpression(1);
        transRow.appendChild(l.getChild(i));
        transpose.appendChild(transRow);
      }
    } catch (InvalidChildException ce) {
      throw new InvalidArgumentException("ArrayUtils.transpose1D:  " +
    		  "Got invalid child exception:\n  " + ce, l);
    }
    return transpose;
  }

  /**
   * Tests for structural equality of the children of two expressions.
   */
  public static boolean childrenEqual(Expression e1, Expression e2, 
      MatchingContext mc, Environment env, boolean allowReorderings) {
    boolean retval = false;
    final int numChildren = e1.getChildCount();

    // Quickly rule out non-equal arrays
    if (e2.getChildCount() != numChildren)
      return false;

    // Test each element for structural equality
    for (int i = 0; i < numChildren; i++) {
      try {
        Expression child1 = e1.getChild(i);
        Expression child2 = e2.getChild(i);

        if (child1.structureEquals(child2, mc, env, allowReorderings)) {
          continue;
        } else {
          return retval;
        }
      } catch (InvalidChildException ice) {
        System.err.println("NonTerminalExpression:  Unexpected "+
          "InvalidChildException.\n  " + ice);
        return retval;
      }
    }

    // All childen are equal
    retval = true;

    return retval;
  }
  
  /**
   * Do a binary search in the array to find the expression key
   * or return the insertion point.
   */
  public static int binarySearch(ListExpression array, Expression key, 
      Orderer orderer,
      Environment environment, Expression context)  throws EvaluationException {
    // The list must already be sorted by the same orderer. The result is the index of a match, or
    // the insertion point low when there is none. Example: searching [1,3,5] for 4 returns 2. The
    // unsigned shift keeps low + high from going negative on overflow.
    synchronized(array) {
        int low = 0;
        int high = array.getChildCount() - 1;

        while (low <= high) {
    	    int mid = (low + high) >>> 1;
    	    Expression midVal = array.getChild(mid);
    	    int c = orderer.compare(key, midVal, environment, context);
    
    	    if (c == 0)
    	        return mid;
    	    else if (c == -1)
    	        high = mid - 1;
    	    else
    	        low = mid + 1;
    	}

    	return low;
    }
  }

  /**
   * The reference check avoids a comparison when the identical object is present. Otherwise
   * elements match under Calrira's EQUALS comparison, and its errors propagate.
   */
  public static boolean contains(ListExpression target, Expression element,
      Environment env) throws EvaluationException {
    synchronized(target) {
      final int count = target.getChildCount();

      for (int i = 0; i < count; i++) {
        try {
          // Do reference equality
          if (target.getChild(i) == element) return true;

          // After reference equality, try Calrira comparison
          final boolean equals = ComparisonExpression.doComparison(
              target.getChild(i), element, ComparisonType.EQUALS, env);
          if (equals) return true;
        } catch (InvalidChildException ce) {
          return false;
        }
      }

      // If we got here, we couldn't find it.
      return false;
    }
  }

  /**
   * The search runs from startIndex upward. It returns the first index that is identical or
   * compares EQUALS, or -1 if none does.
   */
  public static int indexOf(ListExpression target, Expression element,
      int startIndex, Environment env) throws EvaluationException {
    synchronized (target) {
      final int count = target.getChildCount();

      for (int i = startIndex; i < count; i++) {
        try {
          // Do reference equality
          if (target.getChild(i) == element) return i;

          // After reference equality, try Calrira comparison
          final boolean equals = ComparisonExpression.doComparison(
              target.getChild(i), element, ComparisonType.EQUALS, env);
          if (equals) return i;
        } catch (InvalidChildException ce) {
          return -1;
        }
      }

      // If we got here, we couldn't find it.
      return -1;
    }

  }

  /**
   * The search runs from startIndex down to 0 and returns the first match met, which is the
   * highest matching index at or below startIndex.
   */
  public static int lastIndexOf(ListExpression target, Expression element,
      final int startIndex, Environment env) throws EvaluationException {
    synchronized (target) {
      final int count = target.getChildCount();

      // Enumerate backwards from startIndex
      for (int i = startIndex; i >= 0; i--) {
        try {
          // Do reference equality
          if (target.getChild(i) == element) return i;

          // If reference equality fails, try Calrira comparison
          final boolean equals = ComparisonExpression.doComparison(
              target.getChild(i), element, ComparisonType.EQUALS, env);
          if (equals) return i;
        } catch (InvalidChildException ce) {
          return -1;
        }
      }

      // If we got here, we couldn't find it.
      return -1;
    }

  }

  public static boolean isEmpty(ListExpression target) {
    return (target.getChildCount() == 0);
  }

  /**
   * This sorts target in place using collation order rather than numeric comparison.
   */
  public static void lexicalSort(ListExpression target, Environment env)
      throws EvaluationException {
    Sorter.sort(target, CollatorOrderer.getInstance(), env, null);
  }

  public static void lexicalSort(ListExpression target, String localeName, Environment env)
      throws EvaluationException {
    Sorter.sort(target, CollatorOrderer.getInstance(localeName), env, null);
  }

  /**
   * The range runs from 0 to size - 1 inclusive; for an empty list the bounds are 0 and -1.
   */
  public static EnumeratingExpression rangeOf(ListExpression me, Environment env) {
  	final int lastIndex = me.getChildCount() - 1;
  	
  	return new RangeExpression(DimensionlessUnitExpression.ZERO, DimensionlessUnitExpression.construct(lastIndex));
  }

  /**
   * Multiplies each element of the vector `me` in place by the scalar `scalar`.
   * 
   */
  public static ListExpression multiplyByScalar(ListExpression me, Expression scalar, Environment env)
      throws InvalidChildException, EvaluationException, CannotAssignException, NumericException, ConformanceException {
    // Each element of me is replaced in place by its evaluated product with scalar.
    final int len = me.getChildCount();

    // This is similar to multiplyScalar, except in-place.
    for (int i = 0; i < len; i++) {
      me.setChild(i, MultiplyExpression.construct(me.getChild(i), scalar, env).evaluate(env), env);
    }

    return me;
  }

  /**
   * Multiplies vectors `a` and `b` elementwise.  If one vector is longer than the other,
   * then the extra elements from the longer vector are placed in the result without processing.
   * These elements are propagated by reference rather than by value.
   * 
   * If `evaluate` is true, then the new elements are evaluated. 
   * 
   * @return the elementwise product `a . b`
   * @throws ConformanceException if the components of both vectors are not conformant
   * @throws InvalidChildException if a child could not be accessed in either vector
   * @throws EvaluationException if a conformance error or other error occurs during multiplication
   * @throws NumericException  if a numeric, conformance, or other error occurs during multiplication
   * 
   */
  public static ListExpression multiply(ListExpression a, ListExpression b, boolean evaluate,
      Environment env)
      throws InvalidChildException, EvaluationException, NumericException, ConformanceException {
    final int alen = a.getChildCount();
    final int blen = b.getChildCount();
    // On equal lengths a is treated as the longer list. Only the overlapping prefix is multiplied,
    // and the tail of the longer list is appended by reference.
    int shorter = alen, longer = blen;
    ListExpression s, l;
    
    if (blen > alen) {
      shorter = alen;
      longer = blen;
      s = a;
      l = b;
    } else {
      shorter = blen;
      longer = alen;
      s = b;
      l = a;      
    }    
    final BasicListExpression retval = new BasicListExpression(longer);

    // Multiply elementwise for the shorter length.
    // These elements might be Units and need to be multiplied directly.
    for (int i = 0; i < shorter; i++) {
      
      // In-line multiply units if they are both units
      
      final Expression longerTerm = l.getChild(i);
      final Expression shorterTerm = s.getChild(i);      
      
      // Two units are multiplied directly through UnitMath, so no expression is built. The
      // evaluate flag has no effect on these elements.
      if (longerTerm instanceof UnitExpression && shorterTerm instanceof UnitExpression) {
        final Unit product = UnitMath.multiply(((UnitExpression) longerTerm).getUnit(), 
            ((UnitExpression) shorterTerm).getUnit());
        
        retval.appendChild(BasicUnitExpression.construct(product));
      } else {      
        // Otherwise, construct a product expression
        
        Expression e = MultiplyExpression.construct(longerTerm, shorterTerm, env);
        
        // If `evaluate`, then evaluate the new term.
        if (evaluate) {
          e = e.evaluate(env);
        }
  
        // Add the new term.
        retval.appendChild(e);
      }      
    }

    // Add remaining elements from the longer list.
    for (int i = shorter; i < longer; i++) {
      retval.appendChild(l.getChild(i));
    }

    return retval;
  }  

  /**
   * Divides vectors `a` and `b` elementwise.  If one vector is longer than the other,
   * then the extra elements from the longer vector are placed in the result without processing.
   * These elements are propagated by reference rather than by value.
   * 
   * If `evaluate` is true, then the new elements are evaluated. 
   * 
   * @return the elementwise quotient `a ./ b`
   * @throws ConformanceException if the components of both vectors are not conformant
   * @throws InvalidChildException if a child could not be accessed in either vector
   * @throws EvaluationException if a conformance error or other error occurs during division
   * @throws NumericException  if a numeric, conformance, or other error occurs during quotient
   */
  public static ListExpression divide(ListExpression a, ListExpression b, boolean evaluate, Environment env)
      throws InvalidChildException, EvaluationException, NumericException, ConformanceException {
    final int alen = a.getChildCount();
    final int blen = b.getChildCount();
    int shorter = alen, longer = blen;
    ListExpression s, l;
    
    // On equal lengths a is treated as the longer list. The tail of the longer list is appended by
    // reference.
    if (blen > alen) {
      shorter = alen;
      longer = blen;
      s = a;
      l = b;
    } else {
      shorter = blen;
      longer = alen;
      s = b;
      l = a;      
    }
    final BasicListExpression retval = new BasicListExpression(longer);

    // Divide elementwise for the shorter length.
    for (int i = 0; i < shorter; i++) {
      // In-line divide units if they are both units
      
      final Expression longerTerm = l.getChild(i);
      final Expression shorterTerm = s.getChild(i);      

      // Keep the operands in `a ./ b` order whichever list is longer.
      final Expression numerator = (l == a) ? longerTerm : shorterTerm;
      final Expression denominator = (l == a) ? shorterTerm : longerTerm;
      
      if (numerator instanceof UnitExpression && denominator instanceof UnitExpression) {
        final Unit quotient = UnitMath.divide(((UnitExpression) numerator).getUnit(), 
            ((UnitExpression) denominator).getUnit());
        
        retval.appendChild(BasicUnitExpression.construct(quotient));
      } else {      
        // Otherwise, construct a quotient expression
        
        Expression e = MultiplyExpression.divide(numerator, denominator, env);
        
        // If `evaluate`, then evaluate the new term.
        if (evaluate) {
          e = e.evaluate(env);
        }
  
        // Add the new term.
        retval.appendChild(e);
      }      
    }

    // Add remaining elements from the longer list.
    for (int i = shorter; i < longer; i++) {
      retval.appendChild(l.getChild(i));
    }

    return retval;
  }
  
  

  /**
   * Constructs and returns a vector `retval` where every element
   * is obtained from multiplying vector `arr`'s elements by scalar
   * `scalar`.  E.g. if `retval = a*s`, then
   * for every element `a[i]` in vector `a`, `retval[i] = a[i]*s`.
   * 
   * If `evaluate` is true, then the new elements are evaluated. 
   * If both the scalar and an element are units, their units are
   * multiplied directly.
   * 
   * @return the elementwise product `a * s`
   * @throws ConformanceException if the components are not conformant
   * @throws InvalidChildException if a child could not be accessed in the vector
   * @throws EvaluationException if a conformance error or other error occurs during multiplication
   * @throws NumericException  if a numeric, conformance, or other error occurs during multiplication
   */
  public static ListExpression multiplyScalar(ListExpression arr, Expression scalar, boolean evaluate, Environment env)
      throws InvalidChildException, EvaluationException, NumericException, ConformanceException {
    final int len = arr.getChildCount();

    // The unit test on the scalar is done once, outside the loop. Unit pairs multiply as scalar ×
    // element, and others as element × scalar.
    final boolean isUnit = scalar instanceof UnitExpression;
    Unit scalarUnit = isUnit ? ((UnitExpression) scalar).getUnit() : null;

    final BasicListExpression retval = new BasicListExpression(len);
    for (int i = 0; i < len; i++) {
      // If both are units, multiply the units directly.
      Expression e = arr.getChild(i); 
      if (isUnit && e instanceof UnitExpression) {
        Unit product = UnitMath.multiply(scalarUnit, ((UnitExpression) e).getUnit());
        retval.appendChild(BasicUnitExpression.construct(product));
      } else {
        // Create and add a new product element, evaluated if `evaluate` is true.
        if (evaluate) {
          e = MultiplyExpression.construct(arr.getChild(i), scalar, env).evaluate(env);
        } else {
          e = MultiplyExpression.construct(arr.getChild(i), scalar, env);
        }
        retval.appendChild(e);
      }
    }

    return retval;
  }

  /**
   * Constructs and returns a vector `retval` where every element
   * is obtained from dividing scalar `scalar` by every element
   * of array `arr`.  That is, for every element `arr[i]`,
   * `retval[i] = scalar/arr[i]`.
   * 
   * If `evaluate` is true, then the new elements are evaluated. 
   * If both the scalar and an element are units, their units are
   * divided directly.
   * 
   * @return the elementwise quotient `scalar / arr`
   * @throws ConformanceException if the components are not conformant
   * @throws InvalidChildException if a child could not be accessed in the vector
   * @throws EvaluationException if a conformance error or other error occurs during division
   * @throws NumericException  if a numeric, conformance, or other error occurs during division
   */
  public static ListExpression divideScalar(Expression scalar, ListExpression arr, boolean evaluate, Environment env)
  throws InvalidChildException, EvaluationException, NumericException, ConformanceException {
    // Each element is scalar / arr[i], not arr[i] / scalar. Example: scalar 12 with [2,3] gives
    // [6,4].
    final int len = arr.getChildCount();

    final boolean isUnit = scalar instanceof UnitExpression;
    Unit scalarUnit = isUnit ? ((UnitExpression) scalar).getUnit() : null;

    final BasicListExpression retval = new BasicListExpression(len);
    for (int i = 0; i < len; i++) {
      // If both are units, divide the units directly.
      Expression e = arr.getChild(i); 
      if (isUnit && e instanceof UnitExpression) {
        Unit quotient = UnitMath.divide(scalarUnit, ((UnitExpression) e).getUnit());
        retval.appendChild(BasicUnitExpression.construct(quotient));
      } else {
        // Create and add a new quotient element, evaluated if `evaluate` is true.
        if (evaluate) {
          e = MultiplyExpression.divide(scalar, arr.getChild(i), env).evaluate(env);
        } else {
          e = MultiplyExpression.divide(scalar, arr.getChild(i), env);
        }
        retval.appendChild(e);
      }
    }

    return retval;
  }
  
  /** 
   * Concatenates `a` and `b` into a new list.
   * E.g. concat([1,2], [3,4]) -> [1,2,3,4].
   * 
   * @param a  the first term
   * @param b  the second term
   * @return a new list containing the elements of `a` followed by those of `b`
   * @throws CannotAssignException
   * @throws EvaluationException
   */
  public static ListExpression concat(Expression a, Expression b, Environment env)
      throws CannotAssignException, EvaluationException {
    // The capacity counts only list arguments. A plain non-list value is still appended, as one
    // element, through appendAll.
    int len = 0;
    if (a instanceof ListExpression) {
      len += a.getChildCount();
    }
    if (b instanceof ListExpression) {
      len += b.getChildCount();
    }
    BasicListExpression retval = new BasicListExpression(len);    
    ArrayUtils.appendAll(retval, a, env);
    ArrayUtils.appendAll(retval, b, env);
    return retval;
  }

  /**
   * Dereferencing routine to obtain the dimensions of a multi-dimensional array.  This
   * is tolerant of jagged arrays; the dimension info will reflect the largest size of each
   * corresponding dimension of the array.
   * 
   * @return a Java int array containing the size of each dimension
   */
  public static int[] getDimensions(ListExpression in, Environment env) {
    // Sizes are taken per depth as the maximum over every list at that depth. Example:
    // [[1,2],[3,4,5]] gives [2,3] and an empty list gives [0]. Non-list elements add no depth.
    final Vector<Integer> dims = new Vector<Integer>(0); 
    
    getDimensions(in, 0, dims, env);
    
    final int size = dims.size();
    int[] retval = new int[size];
    
    for (int i=0; i < size; i++) {
      retval[i] = dims.elementAt(i);
    }

    return retval;
  }
  
  /** 
   * Same as getDimensions, but returns the results as a BasicListExpression of unit dimensionless ints.
   * @return  a ListExpression containing ints representing the size of each dimension.  E.g. for an 8
   * by 5 by 3 array, [8, 5, 3] is returned.
   */
  public static ListExpression getDimensionsAsList(ListExpression in, Environment env) {
    int[] dims = getDimensions(in, env);
    return intArrayToList(dims);
  }
  
  private static void getDimensions(ListExpression in, int level, Vector<Integer> dims, Environment env) {
    final int size = in.getChildCount(); 
    
    // If this level is already recorded, keep the larger size.
    if (level < dims.size()) {
      if (size >= dims.elementAt(level)) {
        dims.setElementAt(new Integer(size), level);
      }
    } else {
      // Make the array the correct size and insert the value.
      dims.setSize(level + 1);
      dims.setElementAt(new Integer(size), level);
    }
    
    // Now go through each element of the list.  If it's a ListExpression, then recurse
    // inside of that array.
    for (int i=0; i < size; i++) {
      try {
        final Expression child = in.getChild(i);
        if (child instanceof ListExpression) {
          getDimensions((ListExpression)child, level + 1, dims, env);
        }
      } catch (InvalidChildException ice) {
        // Ignore this exception
      }
    }
  }
  
    /**
     * Returns the last element of the array, or UndefExpression.UNDEF if
     * it is empty.
     */
    public static Expression last(ListExpression in, Environment env)
                throws InvalidChildException {
        final int size = in.getChildCount();
        // An empty list yields UNDEF instead of an exception.
        if (size == 0) {
            return UndefExpression.UNDEF;
        }

        return in.getChild(size-1);
    }
}
