package calrira.numeric;

/**
 * This interface is implemented by objects that have a lower, upper, and main
 * value.
 */
public interface Interval<T> {
    /**
     * Implementations give a lower bound, a main value and an upper bound, all of type T.
     */
    public T getLower();
    public T getMain();
    public T getUpper();
} // interface Interval
