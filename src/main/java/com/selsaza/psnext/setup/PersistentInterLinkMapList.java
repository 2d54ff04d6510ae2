package com.selsaza.psnext.setup;

import com.selsaza.psnext.framework.InterLinkMapList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.NamedItemList;

/**
 * The setup record the inter-link maps are versioned with (setup record "InterLinkMaps"); an internal
 * version of -1 marks them changed, so they are loaded again.
 */
public class PersistentInterLinkMapList extends Sandbox.SandboxSetupList {
    private static final long serialVersionUID = 1L;

    public PersistentInterLinkMapList() {
        super("InterLinkMaps", 0x8000000L);
    }

    @Override
    public NamedItemList createItemList() {
        return new InterLinkMapList();
    }

    @Override
    protected NamedItemList sandboxItems(Sandbox sandbox) {
        return sandbox.getInterLinkMaps();
    }

    /** The maps read become the sandbox's InterLink maps (the ones the setup page edits). */
    @Override
    public void markLoaded(Sandbox sandbox) {
        super.markLoaded(sandbox);
        sandbox.getInterLinkMaps().assign(getItems(), false);
    }
}
