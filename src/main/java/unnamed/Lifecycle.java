package unnamed;

/**
 * Base interface for components that need a specific lifecycle (start/stop)
 */
public interface Lifecycle {

    /**
     * May throw any exception; callers must handle failure to start.
     */
    void start() throws Exception;

    void stop() throws Exception;
}
