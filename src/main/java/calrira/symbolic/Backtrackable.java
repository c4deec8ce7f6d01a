package calrira.symbolic;

import calrira.expr.Environment;

/** A state of a match which can be advanced to the next possible match,
    providing backtracking ability for the structureEquals() call.
*/

public interface Backtrackable {
    /** Advances the state to that of the next match, if one exists. */
    boolean nextState(Environment env);

    /** For use in debugging displays only.  Returns a one-word string
        describing the state of a matching object. */
    String getStateAsString();
}
