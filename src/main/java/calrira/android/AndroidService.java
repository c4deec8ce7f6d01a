package calrira.android;

/**
 * A simple interface to managed Android services.
 */
public interface AndroidService {
    /**
     * Shut down the running service, releasing all resources.
     */
    public void shutdown();
}
