package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.LaborResourceGrid.
 */
public class LaborResourceGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Delete_Resource", "Delete Resource" },
        { "Inactive_res_selected", "Inactive res selected" },
        { "Only_published_resources_can", "Only published resources can" },
        { "You_are_about_to_permanently", "You are about to permanently" },
        { "You_cannot_delete_Resources", "You cannot delete Resources" },
        { "You_cannot_delete_Resources1", "You cannot delete Resources1" },
    };
}
