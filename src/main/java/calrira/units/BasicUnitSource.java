/*
 * A BasicSource specialised to hold Unit objects under names.
 */
package calrira.units;

/**
 * Basic Unit Source
 */
public class BasicUnitSource extends BasicSource<Unit> {
     public BasicUnitSource (String name) {
          super(name);
     }
}
