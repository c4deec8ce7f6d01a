package calrira.java;

import calrira.expr.BasicSymbolDefinition;
import calrira.expr.CannotAssignException;
import calrira.expr.Constraint;
import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.SymbolDefinition;
import calrira.object.ThisContextFrame;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  This contains a set of variable name->objects mappings for the fields of
 *  a Java object.  It is used as a ContextFrame.  Variable names are
 *  case-sensitive.
 */

public class JavaObjectFieldSource implements ContextFrame, ThisContextFrame
  {
  /** When true, print some debugging info on variable accesses */
  private static final boolean DEBUG = false;

  /** This is the Java object that is being unpacked into fields */
  private Object object;

  /** This is a Symbol Definition to represent "this" */
  private BasicSymbolDefinition joThis;

  /** This is a cache of field names to symbol definitions */
  private Hashtable<String, JavaObjectSymbolDefinition> symbolMap;

  /** This is a mapping from simple field names to java.lang.reflect.Field objects. */
  private JavaObjectFieldMap fieldMap;


  /**
   * Constructs a new empty JavaObjectFieldSource for the object passed in.
   */

  public JavaObjectFieldSource(Object object, JavaObject javaObject)
    {
    this.object = object;
    // "this" resolves to the Calrira wrapper, not to the raw Java object.
    this.joThis  = new BasicSymbolDefinition(javaObject);
    // The symbol cache is created on the first field access, so objects whose fields are never
    // read pay nothing for it.
    this.symbolMap = null;
    // Fields come from the runtime class, so a subclass instance exposes the public fields of the
    // subclass.
    this.fieldMap = JavaObjectFieldMap.getFieldMap(object.getClass());
    }


  
  /**
    * Get a variable with the specified name.  If no such field exists,
    * returns null, or throws if createIfMissing is true, since new fields
    * cannot be created in the object.
    *
    * @return the existing SymbolDefinition, or null if none.
    */

  public SymbolDefinition getSymbolDefinition(String varName,
                                              boolean createIfMissing, Environment env)
    throws CannotAssignException
    {
    if (DEBUG)
      System.out.println("JavaObjectFieldSource::getSymbolDefinition(" + varName + ")");

    // Is the variable name referring to "this"?
    if (varName.equals("this"))
      {
      return joThis;
      }


    JavaObjectSymbolDefinition sd = null;

    if (symbolMap != null)
      {
      // Is the variable already in the symbol map?
      sd = symbolMap.get(varName);
   
      // It was.   Return it.
      if (sd != null)
        {
        return sd;
        }
      }

    // Maybe the field is in our class map.
    Field field = fieldMap.getField(varName);

    // Java objects cannot gain fields. A missing field is an error only when the caller asked for
    // creation; otherwise the result is null.
    if (field == null)
      {
      if (!createIfMissing)
        {
        return null;
        }

      // Cannot create a new field in the object
      throw new CannotAssignException("JavaObjectFieldSource: Cannot create field " + varName + " in object." , null);
      }

    // Cached so that repeated lookups of one name share one definition.
    sd = new JavaObjectSymbolDefinition(object, field);

    if (symbolMap == null)
      {
      symbolMap = new Hashtable<String, JavaObjectSymbolDefinition>();
      }

    symbolMap.put(varName, sd);

    return sd;
    }


  /**
   * Set the value of a symbol in the current context frame.
   *
   * @return The SymbolDefinition.
   */

  public SymbolDefinition setSymbolDefinition(String varName,
                                              Expression expr, Environment env)
    throws CannotAssignException
    {

    JavaObjectSymbolDefinition sd = null;

    if (symbolMap != null)
      {
      // Is the variable name already declared?
      sd = symbolMap.get(varName);
   
      // A cached definition is reused, and assigning through it may throw CannotAssignException.
      if (sd != null)
        {
        // It was.   Set it.
        sd.setValue(expr);
        return sd;
        }
      }

    Field field = fieldMap.getField(varName);

    if (field == null)
      {
      throw new CannotAssignException("JavaObjectFieldSource: Cannot set nonexistent field " + varName + " in object." , null);
      }

    sd = new JavaObjectSymbolDefinition(object, field);

    if (symbolMap == null)
      {
      symbolMap = new Hashtable<String, JavaObjectSymbolDefinition>();
      }

    // The value is set before caching, so a failed assignment leaves no cache entry for that name.
    sd.setValue(expr);

    symbolMap.put(varName, sd);

    return sd;
    }





  /*
    Utility function to determine if we can create new variables in this
    context frame.
  */

  public boolean canCreateNewVariables()
    {
    // Do not support the declare keyword for converted java objects.
    return false;
    }


  /*
    Utility function to determine if we can set the values of variables.
  */

  public boolean canModifyVariables()
    {
    // Existing public fields may be assigned, even though new ones can never be declared.
    return true;
    }



  /**
    Declaring new variables is not supported in Java objects; this always
    throws.
  */

  public SymbolDefinition declareVariable(String varName,java.util.Vector<Constraint> tcs,Expression definer, Environment env)
     throws CannotAssignException
    {
    throw new CannotAssignException("JavaObjectFieldSource: cannot declare new variables in Java objects.  Field was " + varName, null);
    }


  /**
   * Copies share this frame, its Java object and its cache, so a change made through one is seen
   * through all.
   */
  public JavaObjectFieldSource deepCopy(int copyMode)
    {
    // Returns this rather than a copy.
    return this;
    }

  /**
   * "this" stays bound to the wrapper given to the constructor.
   */
  public void setThis(Expression expr)
    {
    // Do nothing, since we only need to return joThis.
    }

  } // end of JavaObjectFieldSource
