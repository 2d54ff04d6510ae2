/*
 * Holds English texts for a prompt about a cost item save or lock error, with retry and cancel
 * choices.
 */
package com.selsaza.psnext_en.costmgr;

import java.util.ListResourceBundle;

/**
 * English strings of costmgr.CostProcessor.
 */
public class CostProcessor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * None of these values holds a placeholder, so each is shown exactly as written.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Cost_Item_Save_Error", "Cost Item Save Error" },
        { "Error_occurred_while_locking", "Error occurred while locking" },
        { "Retry", "Retry" },
        { "Save_changes_to_cost", "Save changes to cost" },
        { "Would_you_like_to_try_saving", "Would you like to try saving" },
    };
}
