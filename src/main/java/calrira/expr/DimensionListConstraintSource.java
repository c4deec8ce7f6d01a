package calrira.expr;

import calrira.units.DimensionList;
import calrira.units.DimensionListManager;
import calrira.units.DimensionListMath;
import calrira.units.Source;
import calrira.units.Unit;

import java.util.Enumeration;
import java.util.Hashtable;

/** This source returns a Constraint if given a string name matching the name
    of one of the dimension lists known to the DimensionListManager.  The
    constraint is met by units having exactly that dimension list.
*/
public class DimensionListConstraintSource
   implements Source<Constraint>
{
   private DimensionListManager dlm;
   private Hashtable<String, DimensionListConstraint> constraints;

   public DimensionListConstraintSource(DimensionListManager dlm) {
      this.dlm = dlm;
      // Only successful lookups are cached. An unknown name is asked of the manager again on every
      // call.
      constraints = new Hashtable<String, DimensionListConstraint>(); // cache constraints
   }

   public String getName() {
      return "DimensionListConstraintSource";
   }

   public Constraint get(String name) {
      Constraint retval;

      // A cached constraint keeps the DimensionList it was built with.
      retval = constraints.get(name);

      if (retval != null) {
         return retval;
      }

      DimensionList dl = dlm.getDimensionList(name);
      // An unknown name gives null and is not cached.
      if (dl == null) {
         retval = null;
      }
      else {
         retval = new DimensionListConstraint(name, dl);
         constraints.put(name, (DimensionListConstraint)retval);
      }

      return retval;
   }

   public Enumeration<String> getNames() {
      // Names come from the manager, not from the cache.
      return dlm.getNames();
   }


   private static class DimensionListConstraint
      implements Constraint {

      private String name;
      private DimensionList dl;
      
      DimensionListConstraint(String name, DimensionList dl) {
         this.name = name;
         this.dl = dl;
      }

      /**
       * Checks if a particular Expression meets this Constraint.  Returns
       * true if and only if it meets this particular condition.
       */
      public boolean meetsConstraint(Expression expr) {
         // Non-unit expressions never meet the constraint. For units only the dimension list is
         // compared and the scale is ignored.
         if (!(expr instanceof UnitExpression))
            return false;
         
         UnitExpression ue = (UnitExpression) expr;
         Unit unit = ue.getUnit();
         return DimensionListMath.equals(unit.getDimensionList(), dl);
      }

      /**
       * Checks if a particular Expression meets this Constraint.  Throws
       * an exception if it does not.
       */
      public void checkConstraint(Expression expr) throws ConstraintException {
         if (!meetsConstraint(expr))
            throw new ConstraintException("Constraint not met--value must have dimensions of " + name, expr);
      }

      /**
       * Returns a brief description of this constraint.
       */
      public String getDescription() {
         return "Unit must have dimensions of " + name;
      }
   }

}
