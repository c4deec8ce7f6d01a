package calrira.parser;

/** This is a simple class to hold the current generation number for Calrira in a 
  * final constant.
  */
public class CalriraGeneration {
    /**
     * A compile-time constant, so its value is inlined into classes that read it.
     */
    public static final int GENERATION = 0;
}
