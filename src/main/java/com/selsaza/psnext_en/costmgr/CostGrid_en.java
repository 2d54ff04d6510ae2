/*
 * Supplies English texts for deleting a cost item from the grid: a title, a confirmation and
 * refusal messages.
 */
package com.selsaza.psnext_en.costmgr;

import java.util.ListResourceBundle;

/**
 * English strings of costmgr.CostGrid.
 */
public class CostGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Formatting the confirmation with "Rent" puts that name where {0} stands.
     */
    static final Object[][] contents = {
        { "Delete_Cost_Item", "Delete Cost Item" },
        { "You_are_about_to_permanently", "You are about to permanently delete the cost item {0}. Do you want to go on?" },
        { "You_cannot_delete_Cost_Items", "You cannot delete Cost Items" },
        { "You_cannot_delete_Cost_Items1", "You cannot delete Cost Items" },
    };
}
