package calrira.expr;

import java.util.Vector;

/** A special secured version of a ContextFrame that checks to make sure that
 *  the caller has privileges to set or declare these items.  */
public class SecuredContextFrame extends BasicContextFrame
{
   /**
    * This name is passed to every security check on the frame.
    */
   private String classname = null;

   public SecuredContextFrame(String classname)
   {
      this.classname = classname;
   }

   protected SecuredContextFrame(SecuredContextFrame orig, int maxDepth)
   {
      super(orig, maxDepth);
      this.classname = orig.classname;
   }

   /** Gets a symbol definition.  If onlyCurrentFrame is true, this first
    *  checks that the caller may set class-level variables of this class. */
   public SymbolDefinition getSymbolDefinition(String name, boolean onlyCurrentFrame, Environment env) throws CalriraSecurityException
   {
      // Only lookups restricted to this frame, which are used when setting class-level variables,
      // are checked. Lookups through outer frames are not checked.
      if (onlyCurrentFrame)
         env.getSecurityHelper().checkSetClassLevelVariable(classname, name);

      return super.getSymbolDefinition(name, onlyCurrentFrame, env);
   }

   public SymbolDefinition setSymbolDefinition(String name, Expression value,
      Environment env)
   throws CannotAssignException, CalriraSecurityException
   {
      // The check runs before delegating, so a refused caller gets CalriraSecurityException and the
      // frame is left unchanged.
      env.getSecurityHelper().checkSetClassLevelVariable(classname, name);

      return super.setSymbolDefinition(name, value, env);
   }

   public SymbolDefinition declareVariable(String name,
      Vector<Constraint> constraints, Expression value, Environment env)
   throws VariableExistsException, CannotAssignException, CalriraSecurityException
   {
      // Same check as for setting a value, done before the variable is created.
      env.getSecurityHelper().checkSetClassLevelVariable(classname, name);

      return super.declareVariable(name, constraints, value, env);
   }

   public BasicContextFrame deepCopy(int maxDepth)
   {
      return new SecuredContextFrame(this, maxDepth);
   }
}
