/*
 * English confirmations and refusals for deleting labor resources and for acting on inactive or
 * unpublished ones.
 */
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

    /**
     * The permanent-delete question takes the resource in {0}. Formatted with R1, it reads You are
     * about to permanently delete the resource R1. Do you want to go on? The two cannot-delete
     * keys differ only by a trailing 1 and give separate reasons.
     */
    static final Object[][] contents = {
        { "Delete_Resource", "Delete Resource" },
        { "Inactive_res_selected", "Inactive res selected" },
        { "Only_published_resources_can", "Only published resources can" },
        { "You_are_about_to_permanently", "You are about to permanently delete the resource {0}. Do you want to go on?" },
        { "You_cannot_delete_Resources", "You cannot delete resources that are published." },
        { "You_cannot_delete_Resources1", "You cannot delete resources of an organization you have no permission to write resources for." },
    };
}
