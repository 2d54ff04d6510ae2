package com.selsaza.psnext.framework;

import java.util.Collection;
import java.util.HashSet;

/**
 * Applies what is picked in a browse grid to a view of the sandbox: the grid's rows become the
 * view's collection, in the instance state (when there is one) and in the global view collections
 * of the sandbox's context, where the view's reference field reads them.
 */
public class ViewController {

    private final Sandbox sandbox;

    public ViewController(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /** Stores the rows of the grid as the collection of the view. */
    public void applySelection(FieldDataProviderTreeGrid grid, int viewId) {
        Collection rows = grid.getRows(new HashSet(), false);
        InstanceState state = sandbox.getInstanceState();
        if (state != null) {
            state.setCollection(viewId, rows);
        }
        sandbox.getGlobal().putViewCollection(sandbox.contextId, viewId, rows);
    }
}
