/*
 * English name of the preference list for a resource organization tree view.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.ResourceOrgTreeView.
 */
public class ResourceOrgTreeView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Only this one key resolves here; any other key falls through to a parent bundle.
     */
    static final Object[][] contents = {
        { "OrgTreePrefListName", "Organization Tree" },
    };
}
