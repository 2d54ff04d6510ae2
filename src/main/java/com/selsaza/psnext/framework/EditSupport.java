package com.selsaza.psnext.framework;

/**
 * The edit support of a sandbox: after an edit is undone or redone it tells the sandbox's
 * listeners that its data changed, so the views showing that data refresh.
 */
public class EditSupport {
    private final Sandbox sandbox;

    public EditSupport(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /** Announces the sandbox as changed to its listeners. */
    public void refresh() {
        sandbox.fireChange("refresh");
    }
}
