package com.selsaza.psnext.setup;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.PortfolioList;
import com.selsaza.psnext.util.NamedItemList;

import java.util.HashSet;

/**
 * The setup record the portfolio definitions are versioned with (setup record "Portfolios"); an internal
 * version of -1 marks them changed, so they are loaded again.
 */
public class PersistentPortfolioList extends Sandbox.SandboxSetupList {
    private static final long serialVersionUID = 1L;

    public PersistentPortfolioList() {
        super("Portfolios", 0x8000L);
    }

    @Override
    public NamedItemList createItemList() {
        return new PortfolioList();
    }

    /** The portfolios read find their filters' fields in the sandbox (PortfolioList.removeInvalid). */
    @Override
    public void markLoaded(Sandbox sandbox) {
        super.markLoaded(sandbox);
        ((PortfolioList) getItemList()).removeInvalid(sandbox, new HashSet());
    }
}
