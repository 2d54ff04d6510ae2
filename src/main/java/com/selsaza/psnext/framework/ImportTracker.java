package com.selsaza.psnext.framework;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The kinds of objects that a configuration import replaces: setup.ConfigItems tracks each kind as it
 * locks it, and when the import is done the sandbox drops what it holds of every tracked kind.
 */
public class ImportTracker {

    private final Set<Class> tracked = new LinkedHashSet<Class>();

    public void track(Sandbox sandbox, Class[] classes) {
        for (Class c : classes) {
            tracked.add(c);
        }
    }

    public void finish(Sandbox sandbox) {
        for (Class c : tracked) {
            sandbox.invalidate(c);
        }
        tracked.clear();
    }
}
