package calrira.function;

/**
 * An interface to an object that is capable of caching a function binding from the
 * FunctionManager.
 */
public interface FunctionCacher {
  /**
   * Receives the definition a call resolved to, so the caller can skip later lookups.
   */
  public void setCachedFunction(FunctionDefinition fd);
}
