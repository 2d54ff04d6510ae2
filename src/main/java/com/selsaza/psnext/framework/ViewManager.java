package com.selsaza.psnext.framework;

/**
 * The state of a sandbox's views: whether they are in define mode, where the user lays out a view
 * (its preference) rather than working in it, so a view changed then only updates its own
 * preference instead of making it the active one.
 */
public class ViewManager {
    private boolean defineMode;

    private final Sandbox sandbox;

    public ViewManager(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /** Reloads the list of the sandbox's views (after a custom command may have changed them). */
    public void refresh() {
        sandbox.getViews().refresh();
    }

    public boolean isDefineMode() {
        return defineMode;
    }
}
