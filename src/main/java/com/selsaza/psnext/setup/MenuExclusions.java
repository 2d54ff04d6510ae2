package com.selsaza.psnext.setup;

import com.selsaza.psnext.framework.Sandbox;

import java.util.LinkedHashSet;
import java.util.Set;

/** The ids of the commands left out of the menus. */
public class MenuExclusions {

    private final Sandbox sandbox;
    private final Set<Long> excluded = new LinkedHashSet<Long>();

    public MenuExclusions(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    public void exclude(long commandId) {
        excluded.add(commandId);
    }

    public boolean isExcluded(long commandId) {
        return excluded.contains(commandId);
    }

    /** Tells the sandbox's listeners (change type) that the menus must be built again from the exclusions. */
    public void refresh(Object source, int type) {
        sandbox.getNotifier().notifyChange(source, type);
    }
}
