/*
 * Gives the English display name of one filter-list entry, Resource_Request, from the table
 * ListResourceBundle reads through getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ResourceRequestViewPrefFilterListProvider.
 */
public class ResourceRequestViewPrefFilterListProvider_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Resource_Request", "Resource Request" },
    };
}
