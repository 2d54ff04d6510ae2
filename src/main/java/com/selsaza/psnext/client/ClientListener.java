package com.selsaza.psnext.client;

/**
 * A workspace component of the client that the Client asks before it closes and when the
 * component is left.
 */
public interface ClientListener {

    /**
     * @return true if the component allows the client to close
     */
    boolean canClose();

    /**
     * Saves the state of the component, when it is left.
     */
    void saveState();

    /**
     * @return true if the component holds unsaved changes
     */
    boolean isDirty();
}
