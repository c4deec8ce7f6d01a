/*
 * Implements a mutable set value for the expression language. Elements are stored as keys of a
 * Hashtable whose values are always Boolean.TRUE, so equal elements collapse to one entry.
 * Script-level operations such as put, contains, subsets and putAll go through one shared function
 * source, which checks argument types and then calls the Java methods on the set. Iteration uses
 * either a wrapped key enumeration or the inner SetEnumerator, and both read the live table. The
 * copying constructor either clones the table or deep-copies each element to a reduced depth.
 */
package calrira.expr;

import calrira.function.BasicFunctionSource;
import calrira.function.FunctionSource;
import calrira.function.SingleArgMethod;
import calrira.function.TwoArgMethod;
import calrira.function.ZeroArgMethod;
import calrira.object.EmptyObjectContextFrame;
import calrira.object.CalriraObject;
import calrira.symbolic.MatchingContext;

import java.util.Enumeration;
import java.util.Hashtable;

public class BasicSetExpression<T extends HashingExpression> extends TerminalExpression 
implements SetExpression, CalriraObject, DeepCopyable, HashingExpression
{
    /**
     * Shared by every set instance and built once when the class loads, so the method table is not
     * rebuilt for each set.
     */
    private static final BasicSetFunctionSource methods = new BasicSetFunctionSource();

    /** The storage of elments in this set */
    private Hashtable<HashingExpression, Boolean> hash;

    private EmptyObjectContextFrame contextFrame;

    /**
     * Starts empty with an initial capacity of five, which the table grows past as elements are
     * added; the context frame is made only on first request.
     */
    public BasicSetExpression() 
    {
        hash = new Hashtable<HashingExpression, Boolean>(5);
        contextFrame = null;
    }
    
    
    /** Create a new BasicSetExpression from the expression (usually a copy).
        If the depth is 0, just copy the HashEntries quickly.  Otherwise,
        deep copy elements.
    */
    @SuppressWarnings("unchecked")
	public BasicSetExpression(BasicSetExpression expression, int depth)
    {
        // A copy never shares the source's context frame; it builds its own on first request.
        contextFrame = null;
        
        if (depth == 0) 
        {
            // Depth 0 clones only the table, so the copy has its own entries but holds the same
            // element objects: changing an element is seen by both sets, while adding or removing
            // is not.
            hash = (Hashtable)expression.hash.clone();
        } 
        else 
        {
            hash = new Hashtable<HashingExpression, Boolean>(expression.hash.size());

            Enumeration e = expression.hash.keys();
            // Positive depths shrink by one per level, so depth 2 copies elements at depth 1; a
            // negative depth is passed down to each element unchanged.
            int newDepth = depth;
            
            if (newDepth >= 0)
                newDepth--;
            
            while (e.hasMoreElements()) 
            {
                HashingExpression key = (HashingExpression) e.nextElement();

                // Elements that are not DeepCopyable are shared with the source set rather than
                // copied.
                if (key instanceof DeepCopyable)
                    key = (HashingExpression) ((DeepCopyable)key).deepCopy(newDepth);

                hash.put(key, Boolean.TRUE);
            }
        }
    }

    
    /** Returns true if the specified key is in the SetExpression, false 
        otherwise */
    public boolean contains(HashingExpression key)
    {
        // Membership uses the key's hashCode and equals; stored values are never null, so a null
        // lookup means absent. Hashtable throws a NullPointerException for a null key.
        return hash.get(key) != null;
    }

    /** Puts the key into the SetExpression */
    public void put(HashingExpression key)
    {
        // Putting an element equal to one already present leaves the set and its size unchanged.
        hash.put(key, Boolean.TRUE);
    }
    
    /** Removes the specified key from the SetExpression */
    public void remove(HashingExpression key)
    {
        // Removing an element that is not present does nothing.
        hash.remove(key);
    }

    
    /** Returns the values of the set. */
    public EnumeratingExpression getValues()
    {
        // Each call wraps a fresh enumeration of the current keys, converted through the factory;
        // the order follows the table's buckets, not insertion order.
        return new EnumerationWrapper<HashingExpression, HashingExpression>(hash.keys(), HashingExpressionFactory.INSTANCE);
    }


    public Expression evaluate(Environment env)
    throws EvaluationException
    {
        // This is not quite right.  We should be returning a (deep) copy,
        // but should we? --- Eliding for now.
        return this;
    }
    
    
    public boolean isA(String type)
    {
        // Matches only the exact lowercase name "set".
        return type.equals("set");
    }

    public boolean isConstant()
    {
        // Reported as non-constant because put, remove and clear can change the contents after
        // creation.
        return false;
    }
    
    
    /** Returns the enumeration of elements in the set. */
    public CalriraEnumeration getEnumeration(Environment env)
    throws EvaluationException
    {
        // Each call returns an independent cursor over the live key table; the environment is not
        // used.
        return new SetEnumerator();        
    }
    

    /////// Methods to implement CalriraObject interface
    
    /** Returns the FunctionSource for this object */
    public FunctionSource getFunctionSource(Environment env)
    {
        return methods;
    }
    
    
    
    /** Returns a context frame where all the elements now exist in the 
        framespace */
    public ContextFrame getContextFrame(Environment env)
    {
        // Created lazily and cached, so repeated calls return the same frame bound to this set.
        if (contextFrame == null)
            contextFrame = new EmptyObjectContextFrame(this);
        
        return contextFrame;
    }    
    
    
    public boolean structureEquals(Expression other, MatchingContext mc,
                                   Environment env, boolean use_assignments)
    {
        // Identity only, unlike equals, which compares contents: two separate sets with the same
        // elements do not structurally match.
        return (this == other);
    }
    

    /**
     * Registers the script-visible set methods by name, each as an anonymous method object whose
     * doMethod receives the target set first.
     */
    @SuppressWarnings({ "unchecked", "unused" })
	private static class BasicSetFunctionSource extends BasicFunctionSource 
    {
        BasicSetFunctionSource()
        {
            super("BasicSetExpression");

            addFunctionDefinition("clear", new ZeroArgMethod<BasicSetExpression>(false) 
            {
                @Override
				protected Expression doMethod(Environment env, BasicSetExpression array)
                throws EvaluationException
                {
                    array.clear();
                    // Returns the same set so calls can be chained.
                    return array;
                }
            });

            addFunctionDefinition("put", new SingleArgMethod<BasicSetExpression>(false) 
            {
                @Override
				protected Expression doMethod(Environment env, BasicSetExpression a,
                                              Expression b)
                throws EvaluationException
                {
                    // Only hashing expressions can be stored, because membership depends on
                    // hashCode and equals; anything else is rejected before the set is touched.
                    if (! (b instanceof HashingExpression) )
                        throw new InvalidArgumentException("BasicSetExpression.put: argument " +
                           env.format(b) + " is not a hashing expression and cannot yet be put into a set.", b);
                    
                    a.put((HashingExpression)b);                
                    return a;
                }
            });

            addFunctionDefinition("contains", new SingleArgMethod<BasicSetExpression>(false) 
            {
                @Override
				protected Expression doMethod(Environment env, BasicSetExpression a,
                                              Expression b)
                throws EvaluationException
                {
                    if (! (b instanceof HashingExpression) )
                        throw new InvalidArgumentException("BasicSetExpression.contains: argument " +
                           env.format(b) + " is not a hashing expression and cannot yet be contains into a set.", b);
                    
                    // Wraps the Java boolean result as a language boolean value.
                    return CalriraBoolean.create(a.contains((HashingExpression) b));
                }
            });

            addFunctionDefinition("remove", new SingleArgMethod<BasicSetExpression>(false) 
            {
                @Override
				protected Expression doMethod(Environment env, BasicSetExpression a,
                                              Expression b)
                throws EvaluationException
                {
                    if (! (b instanceof HashingExpression) )
                        throw new InvalidArgumentException("BasicSetExpression.remove: argument " +
                           env.format(b) + " is not a hashing expression and cannot yet be remove into a set.", b);
                    
                    a.remove((HashingExpression)b);                
                    // Unlike put and clear, remove yields no value rather than the set.
                    return VoidExpression.VOID;
                }
            });


            addFunctionDefinition("shallowCopy", new ZeroArgMethod<BasicSetExpression>(false) 
            {
                @Override
				protected Expression doMethod(Environment env, BasicSetExpression a)
                throws EvaluationException
                {
                    // Depth 0 gives a new set whose elements are the same objects as the source's.
                    return new BasicSetExpression(a, 0);
                }
            });

            
            // The zero-argument form is the two-argument form with both flags true.
            addFunctionDefinition("subsets",
                new ZeroArgMethod<BasicSetExpression>(false) 
                {
                    @Override
					protected Expression doMethod(Environment env, BasicSetExpression a)
                    throws EvaluationException
                    {
                        // Create a subset expression from this set.
                        SubsetExpression subsets = new SubsetExpression(a, true, true, env);

                        // Enumerate the subsets, each converted into a set.
                        return new EnumerationTransformer<>(subsets, SetExpressionFactory.INSTANCE);
                    }
                });

                        
            // Shares its name with the zero-argument form but takes two arguments, which must both
            // be boolean values and are passed in order as the two SubsetExpression flags.
            addFunctionDefinition("subsets", new TwoArgMethod<BasicSetExpression>(false) 
            {
                @Override
				protected Expression doMethod(Environment env, BasicSetExpression a,
                                              Expression b, Expression c)
                throws EvaluationException
                {
                    // Checked before any subset is built, so invalid flags raise an
                    // InvalidArgumentException that shows both arguments.
                    if (! ((b instanceof BooleanExpression) && (c instanceof BooleanExpression)))
                        throw new InvalidArgumentException("Arguments to array.subsets[" + 
                        		env.format(b) + "," + env.format(c) + 
                                "] must be boolean values.", this);

                    // Create a subset expression from this set.
                    SubsetExpression subsets = new SubsetExpression(a, 
                        ((BooleanExpression)b).getBoolean(),
                        ((BooleanExpression)c).getBoolean(), env);

                    // Enumerate the subsets, each converted into a set.
                    return new EnumerationTransformer<>(subsets, SetExpressionFactory.INSTANCE);
                }
            });
                        

            addFunctionDefinition("putAll",
                new SingleArgMethod<BasicSetExpression>(false) 
                {
                    @Override
					protected Expression doMethod(Environment env, BasicSetExpression a,
                                                  Expression b)
                    throws EvaluationException
                    {
                        // Enumerating values are tested first, so a value that is both enumerating
                        // and hashing has its elements added rather than itself. Any other hashing
                        // value is added as a single element, and the set is returned in both
                        // cases.
                        if (b instanceof EnumeratingExpression)
                        {
                            SetUtils.putAll(a, (EnumeratingExpression)b, env);
                        }
                        else if (! (b instanceof HashingExpression))
                        {
                            throw new InvalidArgumentException("BasicSetExpression.putAll: argument " +
                               env.format(b) + " is not a hashing expression and cannot yet be put into a set.", b);
                        }
                        else
                        {
                            a.put((HashingExpression)b);
                        }
                        
                        return a;
                    }
                });

        }
    }

    private class SetEnumerator implements CalriraEnumeration
    {
        private Enumeration<HashingExpression> keyEnum;
        
        @SuppressWarnings("unchecked")
		public SetEnumerator()
        {
            // Reads the enclosing set's table, so each SetEnumerator walks the keys of the one set
            // that created it.
            keyEnum = hash.keys();
        }
        
        public Expression getNext(Environment env)
        throws EvaluationException
        {
            // Returns null once the keys are exhausted, which marks the end of iteration; getNext
            // must not be called after dispose.
            if (keyEnum.hasMoreElements())
                return keyEnum.nextElement();
            else
                return null;
        }
        
        public void dispose()
        {
            keyEnum = null;
        }
    }


    public String getExpressionType() { return "set"; }

    /** Returns the size of the set */
    public int getSize()
    {
        // Counts distinct elements, since equal keys share one entry.
        return hash.size();
    }
    
    
    
    /** Clears the Set */
    public void clear()
    {
        hash.clear();
    }


    /** Returns a copy of this set.  Depth 0 copies only the set itself;
        any other depth also deep-copies elements that implement
        DeepCopyable.

        @param depth  The depth of cloning.
        @return a copy of this set
        @see DeepCopyable
    */
    public Expression deepCopy(int depth)
    {
        return new BasicSetExpression(this, depth);
    }
    
    
    /** Returns the hashCode of this object*/
    public int hashCode()
    {
        // XOR of the element hashes does not depend on the order in which the table yields keys,
        // so equal contents give the same hash. For example, an empty set returns the seed, and a
        // one-element set returns the seed XORed with that element's hash.
        int h = 2044383639;  // Nonzero seed so an empty set doesn't
        // return a hashcode of 0.
        
        Enumeration<HashingExpression> e = hash.keys();
        while (e.hasMoreElements())
        {
            h ^= e.nextElement().hashCode();
        }
        
        return h;
    }



    /** Returns a boolean indicating whether the specified object equals
        this.
    */
    public boolean equals(Object o)
    {
        try {
            // Any SetExpression is compared by content through SetUtils, so a set can equal an
            // instance of another set class; anything that is not a set is never equal.
            if (o instanceof SetExpression)
                return SetUtils.areEqual(this, (SetExpression)o);
        } 
        catch (EvaluationException e)
        {
            // An evaluation failure during the comparison is printed, and the sets are then
            // treated as unequal instead of the exception being thrown.
            System.err.println("BasicSetExpression.equals:  Evaluation exception:\n  " + e);
        }
    
        return false;
    }


    /** HashingExpression requires all implementers to declare that they override hashCode
        and equals. */
    public void iHaveOverriddenHashCodeAndEqualsDummyMethod() { /* dummy method */ }

}
