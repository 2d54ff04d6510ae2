package unnamed;

/**
 * A client of the commander that records actions and reports script output to it.
 */
public interface StatusService {

    /**
     * Looks up the commander when no reference to it is held; failures propagate to the caller.
     */
    void ensureConnected() throws Exception;
}
