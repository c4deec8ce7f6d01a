package calrira.object;

import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.ListExpression;
import calrira.expr.VariableDeclarationExpression;
import calrira.function.BasicFunctionDefinition;
import calrira.function.BasicFunctionSource;
import calrira.function.FunctionDefinition;
import calrira.function.FunctionSignature;
import calrira.function.FunctionSource;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class is built up by adding variables, methods, class-level data and interface names. The
 * method source, variable map and class variables are built once, when the first instance is
 * created or the function source is first requested. Methods must be added before then, because
 * instanceMethods is released at that point and later additions do not reach completeMethods.
 */
public class BasicCalriraClass implements CalriraClass {
    private String name;

    // Declarations of variables
    private Vector<VariableDeclarationExpression> variables;

    // Signatures of methods
    private Vector<FunctionSignature> signatures;

    // All Methods of instances of this class (instance-specific)
    private BasicFunctionSource instanceMethods;

    // Interfaces that this class claims to implement (used during parsing)
    private Vector<String> pendingInterfaces;

    // Interfaces that this class actually implements
    private Hashtable<String, CalriraInterface> verifiedInterfaces;

    // Class and instance methods together; instances of this class
    // share this common Function Source.
    private FunctionSource completeMethods;

    // Class-level data (variables, methods) in this class.
    private ClassLevelData classData;

    // Did we initialize the fields yet?
    private volatile boolean initialized;

    // A deferred MetaclassObject that is created the first time
    // it's requested (to avoid needless objects).
    // XXX Is all the synchronization correct?
    private MetaclassObject metaclassObject;

    // A mapping from variables to slots
    private VariableMap varMap;

    // If this class has any constructors (meaning that when we
    // create instances we'll have to remember to call them.)
    private boolean haveConstructors;

    /** Initialize a BasicCalriraClass with the given name. */
    public BasicCalriraClass(String name) {
        this.name = name;

        variables = new Vector<VariableDeclarationExpression>();
    
        signatures = null;
        instanceMethods = null;

        pendingInterfaces = null;
        verifiedInterfaces = null;

        completeMethods = null;
        classData = null;

        initialized = false;
        metaclassObject = null;

        varMap = null;

        haveConstructors = false;
    }
    
    /**
     * Add a new variable to this class.
     */
    public void addVariable(VariableDeclarationExpression var) {
        variables.addElement(var);
    }
                            
    /**
     * Add a new class variable to this class.
     */
    public void addClassVariable(VariableDeclarationExpression var) {
        // classData stays null until a class variable or class method is added. Several getters
        // report that state by returning null.
        if (classData == null) {
            classData = new ClassLevelData(name);
        }

        classData.addClassVariable(var);
    }

    /**
     * Return the metaclass object for this class, creating
     * one if necessary.  Returns null if there is no class-level data.
     */
    public MetaclassObject getMetaclassObject() {
        // TODO: is this all synchronized correctly?

        if (metaclassObject != null)
            return metaclassObject;
        else if (classData != null) {
            // This is created on first request and cached. It stays null while the class has no
            // class-level data.
            metaclassObject = new MetaclassObject(this, classData);
            return metaclassObject;
        } else
            return null;
    }
    
    /**
     * Add a new method to this class.
     */
    public void addMethod(FunctionSignature signature, Expression expansion) {
        if (instanceMethods == null) {
            instanceMethods = new BasicFunctionSource(name);
        }

        instanceMethods.addFunctionDefinition(signature.getName(),
                                              new BasicFunctionDefinition(signature,
                                                                          expansion));

        // The signature is also kept separately so that getMethods still lists local methods after
        // instanceMethods is released during initialization.
        addSignature(signature);
    }

    /**
     * Add a function signature to the list of signatures
     */
    private void addSignature(FunctionSignature signature) {
        if (signatures == null)
            signatures = new Vector<FunctionSignature>();

        signatures.addElement(signature);
    }
    
    /**
     * Add a new class method (like Java's static) to this class.
     * A method named "new" is a constructor.
     */
    public void addClassMethod(String name, FunctionDefinition fd) {
        if (classData == null) {
            classData = new ClassLevelData(this.name);
        }

        // Only a class method named exactly "new" counts as a constructor. Without one,
        // createInstance never looks up "new".
        if (name.equals("new"))
            haveConstructors = true;
        
        classData.addClassMethod(name, fd);
    }

    /**
     * Return a new instance of the class.
     */
    public Expression createInstance(ListExpression args, Environment env)
        throws EvaluationException {
        // The unlocked check skips locking once setup is done. initializeFields checks the flag
        // again under the lock, so setup runs once even if two threads get here together.
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    initializeFields(env);
                }
            }
        }

        // This must follow initialization because createDefault reads varMap and completeMethods,
        // which are only set there.
        BasicCalriraClassObject newObject = createDefault(env);

        // Do we have any constructors?
        if (haveConstructors) {
            try {
                // Call the "new" constructor on the newly-created object.
                env.getFunctionManager().execute("new", env, args, newObject, true, null);
            } catch (CalriraSecurityException frse) {
                // Both handlers print the class name and the arguments ("[]" when there are none),
                // then rethrow the original exception.
                env.output("Security exception when calling constructor " + this.name + ".new" +
                           (args != null ? env.format(args) : "[]") + ":\n  " + frse);
                throw frse;
            } catch (EvaluationException et) {
                env.output("Error when calling constructor " + this.name + ".new" + 
                           (args != null ? env.format(args) : "[]") + ":\n  " + et);
                throw et;
            }
        }

        return newObject;
    }

    /**
     * Returns the complete method source (class and instance methods) for this class.
     */
    public FunctionSource getFunctionSource(Environment env) throws EvaluationException {
        // completeMethods stays null until initialization, so this triggers the same one-time
        // setup.
        if (!initialized) {
            initializeFields(env);
        }

        return completeMethods;
    }


    /**
     * Create a new instance of this class, with just the
     * right number of slots for the declared variables
     */
    private BasicCalriraClassObject createDefault(Environment env)
        throws EvaluationException {
        // Class-level context frame--may not have one.
        ThisContextFrame classLevelFrame;
        
        // All instances share the one class-level frame. Only the instance frame built below is
        // per object.
        if (classData != null)
            classLevelFrame = classData.getClassContextFrame(env);
        else
            classLevelFrame = null;

        BasicCalriraClassObject retval;

        // varMap is non-null only when instance variables exist. Each object then gets its own
        // fixed-size frame with one slot per declared variable, wrapped together with the class
        // frame when there is class data.
        if (varMap != null) {
            FixedSizeContextFrame instanceFrame = new FixedSizeContextFrame(varMap, env);
            ThisContextFrame frame;

            if (classLevelFrame != null)
                frame = new ClassContextFrame(classLevelFrame, instanceFrame);
            else
                frame = instanceFrame;

            retval = new BasicCalriraClassObject(this, frame, completeMethods);
        } else {
            ThisContextFrame frame = classLevelFrame;

            // With neither instance nor class variables, an empty frame still gives the object a
            // frame to register itself as "this".
            if (frame == null)
                frame = new EmptyObjectContextFrame(null);

            retval = new BasicCalriraClassObject(this, frame, completeMethods);
        }

        return retval;
    }
    
    /**
     * Return the name of this class.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns an Enumeration of VariableDeclarationExpressions which state all
     * the declarations (names, etc.) of the variables for this class.
     */
    public Enumeration<VariableDeclarationExpression> getVariableDeclarations() {
        return variables.elements();
    }

    /** Returns the number of variables (object state variables) declared by this class. */
    public int getVariableCount() {
        return variables.size();
    }
    
    /**
     * Returns the Nth variable declared by this class.
     */
    public VariableDeclarationExpression getVariable(int i) {
        return variables.elementAt(i);
    }
    
    /**
     * Return the class-level context frame containing class-wide
     * variables, or null if there is no class-level data.
     */
    public ContextFrame getClassContextFrame(Environment env)
        throws EvaluationException {
        if (classData != null) {
            return classData.getClassContextFrame(env);
        } else
            return null;
    }

    /**
     * Return the class-level function source containing class-wide
     * methods, or null if there is no class-level data.
     */
    public FunctionSource getClassFunctionSource(Environment env)
        throws EvaluationException {
        if (classData != null) {
            return classData.getClassFunctionSource(env);
        } else
            return null;
    }

    /**
     * Build the variable map for this class.
     */
    private void initializeVariableMap() {
        // Zero declared variables leaves varMap null, and createDefault then skips the
        // per-instance frame.
        if (variables.size() > 0) {
            varMap = new VariableMap(variables);
        }
        // else it remains null
    }
    
    /**
     * Build the complete function source, combining the class methods
     * and this class's instance methods.
     */
    private void initializeCompleteMethods(Environment env)
        throws EvaluationException {

        FunctionSource classMethods;

        // Asking for the class function source may itself trigger initialization of the class
        // variables.
        if (classData != null)
            classMethods = classData.getClassFunctionSource(env);
        else
            classMethods = null;

        // With both kinds of methods, a combined source searches class methods first. With only
        // one kind, that source is used directly. With neither, completeMethods is null.
        if (classMethods != null) {
            if (instanceMethods != null) {
                completeMethods = new ClassFunctionSource(classMethods, 
                                                          instanceMethods);
            } else
                completeMethods = classMethods;
        } else
            completeMethods = instanceMethods;
        
        // From here on, methods are reachable only through completeMethods. The signatures vector
        // is untouched.
        instanceMethods = null;
    }

    /**
     * Initializes the complete method source, the variable map and the
     * class variables if they haven't already been done.
     */
    private void initializeFields(Environment env)
        throws EvaluationException {
        synchronized (this) {
            if (!initialized) {
                // First make sure the metaclass object is initialized
                if (metaclassObject != null) {
                    // The metaclass is brought up before this class builds its own state.
                    metaclassObject.initialize(env);
                }

                // The above call could change the variable, so check again
                // if we're already initialized.
                if (!initialized) {
                    initializeCompleteMethods(env);

                    initializeVariableMap();

                    // Now initialize any class data fields.
                    if (classData != null) {
                        // ClassLevelData guards itself, so this does nothing if the class
                        // variables were already set up through an earlier path.
                        classData.initializeClassVariables(env);
                    }

                    // The flag is set only after every field is built, so a thread that sees it
                    // true finds them complete.
                    initialized = true;
                }
            }
        }
    }

    /**
     * Returns the method signatures of all local methods.  Returns an
     * Enumeration of FunctionSignature objects, or null if there are none.
     */
    public Enumeration<FunctionSignature> getMethods() {
        if (signatures == null)
            return null;
        else
            return signatures.elements();
    }


    /**
     * Add the name of an interface which we need to go check
     * that this class implements.
     */
    public void addPendingInterface(String name) {
        if (pendingInterfaces == null)
            pendingInterfaces = new Vector<String>();

        pendingInterfaces.addElement(name);
    }

    /**
     * Check all interfaces that this class claims to implement (the
     * interfaces added by addPendingInterface()) and make sure that
     * this class actually implements them.
     *
     * This method throws an exception when a pending interface's name is not in
     * the interface manager.
     */
    public void testPendingInterfaces(InterfaceManager im) throws InterfaceNotImplementedException,
                                                                  UnknownInterfaceException {
        // Null means nothing was claimed, or everything claimed was already checked.
        if (pendingInterfaces == null)
            return;

        // Check each and every interface that we're supposed
        // to implement.
        int sz = pendingInterfaces.size();

        for (int i=0; i<sz; i++) {
            String iname = pendingInterfaces.elementAt(i);
            CalriraInterface fi;

            // Find the interface by name
            fi = im.getInterface(iname);

            // An unknown name ends the check. Interfaces verified before it stay recorded, and the
            // pending list is kept, so a later call rechecks every name.
            if (fi == null) {
                throw new UnknownInterfaceException(this, iname);
            }

            // Make sure we actually implement it.
            InterfaceChecker.verifyImplements(this, fi);

            // If we survived that, we can claim that we implement it.
            if (verifiedInterfaces == null) {
                verifiedInterfaces = new Hashtable<String, CalriraInterface>(7);
            }

            // An interface is recorded only if verifyImplements returned without throwing.
            verifiedInterfaces.put(iname, fi);
        }

        // Clear
        pendingInterfaces = null;
    }

    /**
     * Only names that passed testPendingInterfaces count. A claimed interface that was never
     * checked gives false.
     */
    public boolean implementsInterface(String iname) {
        return (verifiedInterfaces != null && verifiedInterfaces.get(iname) != null);
    }
}
