package com.selsaza.psnext.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state a sandbox saves while it works on its projects, so that it can start again from
 * a fresh state (e.g. before a project is put back in its list).
 */
public class StateHolder {
    private final Map<Object, Object> savedState = new HashMap<Object, Object>();

    /** Drops the saved state. */
    public void reset() {
        savedState.clear();
    }
}
