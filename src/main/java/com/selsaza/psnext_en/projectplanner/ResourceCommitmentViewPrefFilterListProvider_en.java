/*
 * Gives the English display name of one filter-list entry, Resource_Commitment, through the table
 * ListResourceBundle reads from getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ResourceCommitmentViewPrefFilterListProvider.
 */
public class ResourceCommitmentViewPrefFilterListProvider_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Resource_Commitment", "Resource Commitment" },
    };
}
