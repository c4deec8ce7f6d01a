package calrira.symbolic;

import calrira.expr.Environment;
import calrira.expr.Expression;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/** BasicMatchingContext is a very simple MatchingContext which implements
    the following:
    <UL>
       <LI>A variable assignment stack</LI>
       <LI>A stack of backtracking contexts, each of which holds the
           backtrackable states pushed for pairs of expressions, along
           with the parent state of each.</LI>
    </UL>
  */
public class BasicMatchingContext implements MatchingContext {
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_STATE = false;

    private Backtrackable parentState = null;
    private VariableStack<String, Expression> variableStack = new VariableStack<String, Expression>();

    private Stack<StateVector> stateStack = new Stack<StateVector>();

    public BasicMatchingContext() {
        super();

        // A base context is always pushed, so the topmost lookups below have a vector to use.
        stateStack.push(new StateVector());
    }

    @Override
    public Expression getVariable(String name) {
        return variableStack.getValue(name);
    }

    @Override
    public int getBoundVariableCount() {
        return variableStack.getCurrentItemCount();
    }

    @Override
    public String getVariableName(int n) {
        return variableStack.getKey(n);
    }

    @Override
    public void setVariable(String name, Expression expr) {
        variableStack.setValue(name, expr);
    }

    @Override
    public Backtrackable getParentState() {
        return parentState;
    }

    @Override
    public void setParentState(Backtrackable state) {
        this.parentState = state;
    }

    @Override
    public int beginMatch() {
        return variableStack.beginMatch();
    }

    @Override
    public void rollbackMatch(int level) {
        variableStack.rollbackMatch(level);
    }

    @Override
    public void saveMatches() {
        variableStack.saveMatches();
    }

    @Override
    public int beginBacktrackContext() {
        stateStack.push(new StateVector());
        // Returns the new context's index. Passing it to rollbackBacktrackContext() discards that
        // context and all above it.
        return stateStack.size()-1;
    }

    @Override
    public void rollbackBacktrackContext(int level) {
        // Pops every context from the top down to and including level.
        for (int i=stateStack.size() - 1; i >= level; i--) {
            stateStack.pop();
        }
    }


    @Override
    public void pushState(Expression first, Expression second,
            Backtrackable state, Backtrackable parent) {
        // States are recorded only in the innermost backtrack context.
        StateVector topmost = stateStack.elementAt(stateStack.size()-1);
        topmost.pushState(new StateData(first, second, state, parent));
    }

    @Override
    public Backtrackable getState(Expression first, Expression second,
                                  Environment env) {
        StateVector topmost = stateStack.elementAt(stateStack.size()-1);
        return topmost.getState(first, second, env);
    }

    @Override
    public void clearState(Backtrackable state, boolean forNextOnly,
                           Environment env) {
        StateVector topmost = stateStack.elementAt(stateStack.size()-1);
        topmost.clearState(state, forNextOnly, env);
    }

    @Override
    public boolean nextState(Environment env) {
        return nextState(null, env);
    }

    @Override
    public boolean nextState(Backtrackable topstate, Environment env) {
        StateVector topmost = stateStack.elementAt(stateStack.size()-1);
        return topmost.nextState(topstate, env);
    }

    @Override
    public void dumpState(Environment env) {
        StateVector topmost = stateStack.elementAt(stateStack.size()-1);
        topmost.dumpState(env);
    }

    /** This holds all of the data for a state */
    private static class StateData {
        public Expression firstExpression;
        public Expression secondExpression;
        public Backtrackable state;
        public Backtrackable parentState;

        public StateData(Expression firstExpression, Expression secondExpression,
                         Backtrackable state,
                         Backtrackable parentState) {
            this.firstExpression = firstExpression;
            this.secondExpression = secondExpression;
            this.state = state;
            this.parentState = parentState;
        }
    }

    /** This holds all of the data for the history of states and substates
        under a particular context. */
    private static class StateVector {
        private Vector<StateData> vec = null;

        public StateVector() {
        }

        /** Note that the pushed state is assumed to be the current state.
            That means that it will be the top item on the stack. */
        public void pushState(StateData data) {
            if (vec == null) {
                vec = new Vector<StateData>();
            }

            vec.addElement(data);
        }

        public Backtrackable getState(Expression expr1, Expression expr2, Environment env) {
            if (vec != null) {
                // Find the first state pushed for these two expressions
                int size = vec.size();

                for (int i=0; i<size; i++) {
                    StateData data = vec.elementAt(i);
                    // Expressions are compared by identity, not equals(). The earliest state
                    // pushed for the pair wins.
                    if (data.firstExpression == expr1 && data.secondExpression == expr2) {
                        return data.state;
                    }
                }

                return null;
            }

            return null;
        }

        private void dumpState(Environment env) {
            if (vec != null) {
                int size = vec.size();
                for (int i=0; i<size; i++) {
                    StateData data = vec.elementAt(i);
                    System.err.print("  " + i + ": " +
                            env.format(data.firstExpression) + ", " +
                            env.format(data.secondExpression) + "=" + data.state.getStateAsString());
                }
            }

            System.err.println();
        }

        public boolean nextState(Backtrackable topstate, Environment env) {
            if (vec != null) {
                // Iterate up on the current top state
                int size = vec.size();
                // Walks newest first, advancing the most recent state that can advance. Exhausted
                // states are removed, so on success the advanced state is the newest one left.
                for (int i=size-1; i>=0; i--) {
                    StateData data = vec.elementAt(i);
                    Backtrackable state = data.state;

                    // Neither topstate nor any state older than it is advanced.
                    if (state == topstate) {
                        // We cannot iterate past the top state
                        return false;
                    } else if (state.nextState(env)) {
                        return true;
                    } else {
                        // If this state cannot iterate, remove it from our
                        // list.
                        vec.removeElementAt(i);
                    }
                }
                return false;
            }

            return false;
        }

        public void clearState(Backtrackable state, boolean forNextOnly, Environment env) {
            if (vec != null) {
                // Descendants are removed first. This step also runs when forNextOnly is true.
                clearChildren(state);

                int i = vec.size()-1;

                // When forNextOnly is true, the state itself stays so it can still be advanced.
                if (!forNextOnly) {
                    // Remove every entry holding this state.
                    while (i >= 0) {
                        Backtrackable backState = vec.elementAt(i).state;
                        if (state == backState) {
                            vec.removeElementAt(i);
                        }
                        i--;
                    }
                }
            }
        }

        /**
         * Requires vec to be non-null; clearState() checks this before calling.
         */
        public void clearChildren(Backtrackable parent) {
            int i = vec.size() - 1;

            while (i >= 0) {
                StateData data = vec.elementAt(i);
                if (data.parentState == parent) {
                    vec.removeElementAt(i);

                    // The recursive call removes grandchildren at any index, so the scan restarts
                    // from the end.
                    clearChildren(data.state);
                    i = vec.size() - 1;
                } else {
                    i--;
                }
            }
        }


        public void clear() {
            if (vec != null) {
                vec.removeAllElements();
            }
        }
    }


    /** A stack of matching variables.  Allows for backtracking by calling
        beginMatch, matching the expressions, and perhaps calling
        rollbackMatch() for unsuccessful branches.
    */

    private static class VariableStack<KeyType, ValueType> {
        private Hashtable<KeyType, ValueType> variables = null;
        private Stack<KeyType> modifiedVariables = null;
        /**
         * Number of the current frame.
         */
        public int currentFrame = 0;

        // The number of items placed in the stack arrays, and also the index
        // into which the next item will be placed.
        public int itemCount = 0;

        // The index which corresponds to the first element of each frame,
        // so frame 2 goes from [2] to [3]-1.
        public int[] frameStarts = new int[20];


        public VariableStack() {
            frameStarts[0] = 0;
        }

        public ValueType getValue(KeyType key) {
            return variables != null ? variables.get(key) : null;
        }

        public int getCurrentItemCount() {
            // Counts only bindings made in the current frame: 5 - 2 = 3 in the example above.
            return itemCount - frameStarts[currentFrame];
        }

        public KeyType getKey(int i) {
            // i counts from the start of the current frame.
            return modifiedVariables.elementAt(frameStarts[currentFrame] + i);
        }

        public void setValue(KeyType key, ValueType value) {
            if (variables == null) {
                variables = new Hashtable<KeyType, ValueType>();
            }

            // Only a key that is not yet bound is recorded. Rebinding a key overwrites its value
            // without recording it, so rolling back the current frame does not undo that
            // rebinding.
            if (variables.get(key) == null) {
                // If we get here, we didn't find it in ANY stack level, and
                // so we can be sure that we are entering it in the current.

                if (modifiedVariables == null) {
                    modifiedVariables = new Stack<KeyType>();
                }
                modifiedVariables.push(key);
                itemCount++;
            }

            variables.put(key, value);
        }


        /** Begins a new matching frame and returns the previous level. */
        public int beginMatch() {
            // Pass the returned level to rollbackMatch() to discard this frame and any frames
            // above it.
            int ret = currentFrame;
            currentFrame++;

            // Grows by doubling from 20 when frames nest deeper.
            if (currentFrame >= frameStarts.length) {
                // We need to resize our lists
                int[] newLowest = new int[frameStarts.length*2];
                System.arraycopy(frameStarts, 0, newLowest, 0, frameStarts.length);
                frameStarts = newLowest;
            }

            frameStarts[currentFrame] = itemCount;

            return ret;
        }

        /** Rolls back the top-level matches until their frame has moved down
            to the passed-in level. */
        public void rollbackMatch(int level) {
            // Pops whole frames until the current frame number equals level.
            while (currentFrame > level) {
                rollbackMatch();
            }
        }

        /** Rolls back the set of matches from the top of the stack. */
        private void rollbackMatch() {
            int lowest = frameStarts[currentFrame];
            currentFrame--;

            // Pop off variables from this frame.
            for (int i=itemCount-1; i>=lowest; i--) {
                KeyType key = modifiedVariables.pop();

                // Remove this element from the variables table.
                if (variables != null)
                    variables.remove(key);
            }

            itemCount = lowest;
        }

        /** Saves the top level of matches, so that it will not be possible
            to backtrack over those matches. */
        public void saveMatches() {
            // Bindings made so far can no longer be undone by rolling back this frame. Rolling
            // back an enclosing frame still removes them, and getCurrentItemCount() returns 0
            // afterwards.
            frameStarts[currentFrame] = itemCount;
        }

        /** Clears the key from the table. */
        public void clear(KeyType key) {
            if (variables.remove(key) != null) {
                // Then we removed it from the hashtable.  So we should
                // remove it from the modifiedVariables array as well.

                itemCount--;

                // The most recent entry for the key is the one removed.
                int index = modifiedVariables.lastIndexOf(key);

                if (index == -1)
                    System.err.println("Removing unfound state");
                else
                    modifiedVariables.removeElementAt(index);
            }
        }
    }
}
