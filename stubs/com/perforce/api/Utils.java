/*
 * Stand-in for the Perforce Java API class com.perforce.api.Utils (not served by any registry):
 * cleanUp ends the p4 processes still running.
 */
package com.perforce.api;

import java.util.ArrayList;
import java.util.List;

public class Utils
{
    private static final List<Process> running = new ArrayList<Process>();

    static synchronized void register(Process p)
    {
        running.add(p);
    }

    static synchronized void unregister(Process p)
    {
        running.remove(p);
    }

    /** Ends the p4 processes still running. */
    public static synchronized void cleanUp()
    {
        for (Process p : running)
            p.destroy();
        running.clear();
    }
}
