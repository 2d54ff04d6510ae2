package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.NamedItemList;

/**
 * The setup record of the solution bundles (setup record "Solutions", config item 139): a new database
 * gets the bundles its sandbox holds.
 */
public class PersistentSolutionList extends Sandbox.SandboxSetupList {
    private static final long serialVersionUID = 1L;

    public PersistentSolutionList() {
        super("Solutions", 0x40000000000000L);
    }

    @Override
    public NamedItemList createItemList() {
        return new NamedItemList();
    }

    @Override
    protected NamedItemList sandboxItems(Sandbox sandbox) {
        return sandbox.getSolutionBundles();
    }
}
