/*
 * A list expression that keeps its children sorted by an Orderer, inserting each new element at
 * the position that ArrayUtils.binarySearch finds. The same orderer and the optional data
 * expression are passed to every search and comparison, so both must stay fixed for the life of
 * the list. Lookups (contains, indexOf) reuse that search and then check that the slot holds an
 * element equal under the orderer. Script-level methods come from a shared function source that
 * adds the ordered operations and makes the position-based ones (positional insert, push,
 * pushFirst, pushAll) throw InvalidMethodException, since they could break the order.
 */
package calrira.expr;

import calrira.function.BasicFunctionSource;
import calrira.function.DefaultOrderer;
import calrira.function.FunctionSource;
import calrira.function.FunctionSourceUtils;
import calrira.function.Orderer;
import calrira.function.SingleArgMethod;
import calrira.function.TwoArgMethod;
import calrira.function.ZeroArgMethod;
import calrira.object.InvalidMethodException;

public class OrderedListExpression extends BasicListExpression implements DeepCopyable {
    /**
     * Returned by getExpressionType and accepted by isA.
     */
    public final static String ORDERED_TYPE = "OrderedList";
    
    /**
     * Built once and shared by every OrderedList. It combines the BasicListExpression methods with
     * the definitions in OrderedListFunctionSource below.
     */
    private static final FunctionSource derivedMethods = FunctionSourceUtils.makeInheritedFunctionSource(BasicListExpression.methods, new OrderedListFunctionSource());

    /**
     * Never null after construction, because a null orderer is replaced by
     * DefaultOrderer.INSTANCE.
     */
    private Orderer   orderer;
    /**
     * Extra context handed to every compare and binarySearch call; it may be null.
     */
    private Expression data = null;

    /**
     * Constructor taking an initial size, orderer, and super-data context.
     */
    public OrderedListExpression(int initialSize, Orderer orderer, Expression data) {
        super(initialSize);
        
        // The default is chosen here so that later calls such as orderer.compare need no null
        // checks.
        if (orderer == null)
            this.orderer = DefaultOrderer.INSTANCE;
        else
            this.orderer = orderer;
        
        this.data = data;
    }

    /**
     * Construct an OrderedListExpression by shallow-copying an existing one.
     */
    public OrderedListExpression(OrderedListExpression oldList) {
        // The children come from the superclass copy, while the orderer and data references are
        // shared with the old list rather than copied.
        super(oldList);
        this.orderer = oldList.orderer;
        this.data = oldList.data;
    }

    /**
     * Construct an OrderedListExpression by deep-copying an existing one.
     */
    public OrderedListExpression(OrderedListExpression oldList, int depth) {
        // The depth is handed to the superclass for the children; the orderer and data are still
        // shared by reference, as in the shallow copy.
        super(oldList, depth);
        this.orderer = oldList.orderer;
        this.data = oldList.data;
    }

    /**
     * Constructor taking an initial size and orderer and a null super-data
     * context.
     */
    public OrderedListExpression(int initialSize, Orderer orderer) {
        this(initialSize, orderer, null);
    }

    //*************************************************************
    //*                 Begin Object Oriented Methods             *
    //*************************************************************
    
    public FunctionSource getFunctionSource(Environment env) {
        return derivedMethods;
    }
    
    //*************************************************************
    //*                 End Object Oriented Methods               *
    //*************************************************************

    public String getExpressionType() {
        return ORDERED_TYPE;
    }
    
    /**
     * Answers true only for "array" and ORDERED_TYPE and does not ask the superclass, so any other
     * type name gives false.
     */
    public boolean isA(String type) {
        return (type.equals("array")) ||
               (type.equals(ORDERED_TYPE));
    }

    public Orderer getOrderer() {
        return orderer;
    }

    public Expression getData() {
        return data;
    }
    
    /**
     * Insert the given expression into this OrderedList in such a way to
     * preserve the invariants of the OrderedList.
     */
    public int insertOrdered(Expression val, Environment env, boolean allowDuplicates) throws EvaluationException {
        // The result is used as the insert position, so it must lie between 0 and getChildCount()
        // for the insertChild call below.
        int ret = ArrayUtils.binarySearch(this, val, orderer, env, data);

        // Inserts when duplicates are allowed, when the position is past the last child, or when
        // the child already at that position differs under the orderer. For example, with [1,3,5],
        // inserting 3 uniquely gives position 1; compare(3,3) is 0, so nothing is added.
        if (allowDuplicates || (ret >= getChildCount()) ||
            (!allowDuplicates && (orderer.compare(val, getChild(ret), env, data) != 0)))
              super.insertChild(ret, val);

        // The position is returned even when nothing was inserted, so callers cannot use it to
        // tell whether the list grew.
        return ret;
    }

    /**
     * Inserts elements into the OrderedList.
     *
     * @param val an expression to insert -- this may itself be a list.
     * @param allowDuplicates if false, elements that are already present
     *        are not inserted again.
     */
    public synchronized void insertAllOrdered(Expression val, Environment env, boolean allowDuplicates) throws EvaluationException {
        // List elements are inserted one at a time, so each goes to its own sorted place. An
        // element that raises InvalidChildException is reported and skipped, and the rest are
        // still inserted.
        if (val instanceof ListExpression) {
            ListExpression listChildren = (ListExpression) val;
            int size = val.getChildCount();
            for (int i = 0; i < size; i++)
                try {
                    insertOrdered(listChildren.getChild(i), env, allowDuplicates);
                } catch (InvalidChildException e) {
                    env.outputln("OrderedListExpression.insertAllOrdered:  Unexpected InvalidChildException for element " + i);
                }
        } else if (val instanceof EnumeratingExpression) {
            // Elements are read until getNext returns null; the finally block disposes of the
            // enumeration even if an insert throws.
            CalriraEnumeration enu = ((EnumeratingExpression)val).getEnumeration(env);
            try {
                while (true) {
                    Expression nextElem = enu.getNext(env);
                    if (nextElem == null) break;
                    
                    insertOrdered(nextElem, env, allowDuplicates);
                }
            } finally {
                enu.dispose();
            }
        } else {
            insertOrdered(val, env, allowDuplicates);
        }
    }

    /**
     * Search for the given value in the OrderedList using a binary search and
     * return true if it is found.
     */
    public boolean contains(Expression val, Environment env) throws EvaluationException {
        // The search can yield an insert point rather than a match, so the slot is checked for
        // bounds and for a zero compare. For example, if 4 maps to position 2 in [1,3,5],
        // compare(4,5) is nonzero and the result is false.
        int ret = ArrayUtils.binarySearch(this, val, orderer, env, data);

        // check to see if this slot is actually filled or just the insert point
        return (ret >= 0) && (ret < getChildCount()) && (orderer.compare(val, getChild(ret), env, data) == 0);
    }

    /**
     * Search for the given value in the OrderedList using a binary search
     * and return the index of that element in the OrderedList if it is found
     * or -1 if it is not.
     */
    public int indexOf(Expression val, Environment env) throws EvaluationException {
        // Uses the same bounds and equality check as contains, but returns the position, or -1
        // when no element is equal under the orderer.
        int ret = ArrayUtils.binarySearch(this, val, orderer, env, data);

        // check to see if this slot is actually filled or just the insert point
        return ((ret >= 0) && (ret < getChildCount()) && (orderer.compare(val, getChild(ret), env, data) == 0)) ?
                 ret :
                 -1;
    }
    
    public OrderedListExpression deepCopy(int depth) {
        return new OrderedListExpression(this, depth);
    }
    
      private static class OrderedListFunctionSource extends BasicFunctionSource {
        private OrderedListFunctionSource() {
            super("OrderedListExpression");
            // The two-argument insert would let the caller pick the position, so it always throws
            // instead.
            addFunctionDefinition("insert", new TwoArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context,
                                              Expression param1, Expression param2) throws EvaluationException {
                    throw new InvalidMethodException("OrderedList.insert[pos, value] is disallowed in OrderedList to preserve correct ordering.", this);
                }});
            addFunctionDefinition("insert", new SingleArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context, Expression param1) throws EvaluationException {
                    // Adds the element even if an equal one is present and returns its position as
                    // a dimensionless number.
                    return DimensionlessUnitExpression.construct(context.insertOrdered(param1, env, true));
                }});
            addFunctionDefinition("insertUnique", new SingleArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context, Expression param1) throws EvaluationException {
                    return DimensionlessUnitExpression.construct(context.insertOrdered(param1, env, false));
                }});
            addFunctionDefinition("pushAll", new SingleArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context, Expression param1) throws EvaluationException {
                    throw new InvalidMethodException("OrderedList.pushAll is disallowed in OrderedList to preserve correct ordering.", this);
                }});
            addFunctionDefinition("pushAll", new SingleArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context, Expression param1) throws EvaluationException {
                    throw new InvalidMethodException("OrderedList.push is disallowed in OrderedList to preserve correct ordering.", this);
                }});
            addFunctionDefinition("push", new SingleArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context, Expression param1) throws EvaluationException {
                    throw new InvalidMethodException("OrderedList.push is disallowed in OrderedList to preserve correct ordering.", this);
                }});
            addFunctionDefinition("pushFirst", new SingleArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context, Expression param1) throws EvaluationException {
                    throw new InvalidMethodException("OrderedList.pushFirst is disallowed in OrderedList to preserve correct ordering.", this);
                }});
            addFunctionDefinition("shuffle", new ZeroArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context) throws EvaluationException {
                    // The shuffle is done on a plain BasicListExpression built from this list, and
                    // that list is returned, so the result has no orderer.
                    BasicListExpression temp = new BasicListExpression(context);
                    ArrayUtils.shuffle(temp, env);
                    return temp;
                }});
            addFunctionDefinition("shallowCopy", new ZeroArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context) throws EvaluationException {
                    // The copy shares this list's orderer and data, so it stays ordered in the
                    // same way.
                    return new OrderedListExpression(context);
                }});
            addFunctionDefinition("contains", new SingleArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context, Expression param1) throws EvaluationException {
                    return CalriraBoolean.create(context.contains(param1, env));
                }});
            addFunctionDefinition("insertAll", new SingleArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context, Expression param1) throws EvaluationException {
                    // Returns the same list after changing it in place, not a copy.
                    context.insertAllOrdered(param1, env, true);
                    return context;
                }});
            addFunctionDefinition("insertAllUnique", new SingleArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context, Expression param1) throws EvaluationException {
                    context.insertAllOrdered(param1, env, false);
                    return context;
                }});
            addFunctionDefinition("indexOf", new SingleArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context, Expression param1) throws EvaluationException {
                    // An element with no equal match gives UNDEF rather than -1.
                    int index = context.indexOf(param1, env);
                    return (index < 0) ?
                      (Expression) UndefExpression.UNDEF :
                      DimensionlessUnitExpression.construct(index);
                }});
            addFunctionDefinition("binarySearch", new SingleArgMethod<OrderedListExpression>(false) {
                protected Expression doMethod(Environment env, OrderedListExpression context, Expression param1) throws EvaluationException {
                    // Returns the raw search result, which may be an insert point rather than the
                    // index of an equal element.
                    return DimensionlessUnitExpression.construct(ArrayUtils.binarySearch(context, param1, context.orderer, env, context.data));
                }});
        }
    }
}
