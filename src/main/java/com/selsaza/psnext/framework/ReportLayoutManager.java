package com.selsaza.psnext.framework;

import com.selsaza.psnext.framework.layout.LayoutPreferenceList;
import com.selsaza.psnext.util.PreferenceList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The report layouts of a sandbox: the layout items of the report workspaces (tab 128), which the
 * workspace settings offer for a report workspace. They are collected from the layout preferences
 * (map 14) on first use and kept until they are loaded again.
 */
public class ReportLayoutManager
{
    public static final long REPORT_TAB_ID = 128L;
    /** Preference map of the workspace layouts. */
    public static final int LAYOUT_MAP = 14;

    private final List layouts = new ArrayList();

    /** The report layouts loaded so far (empty until loadLayouts). */
    public List getLayouts()
    {
        return layouts;
    }

    /** Collects the report layouts again from the sandbox's layout preferences for tab 128. */
    public void loadLayouts(Sandbox sandbox)
    {
        layouts.clear();
        ViewPreferences preferences = sandbox.getViewPreferences();
        if (preferences == null)
            return;
        PreferenceList list = preferences.getPreferenceList(LAYOUT_MAP, REPORT_TAB_ID);
        if (list == null)
            return;
        if (list instanceof LayoutPreferenceList)
            ((LayoutPreferenceList) list).isValid(sandbox);
        for (Iterator it = list.iterator(); it.hasNext(); )
            layouts.add(it.next());
    }
}
