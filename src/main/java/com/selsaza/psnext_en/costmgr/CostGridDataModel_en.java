/*
 * Holds English prompts, progress texts and publish results for the cost item grid's data
 * handling, kept as a ListResourceBundle key table.
 */
package com.selsaza.psnext_en.costmgr;

import java.util.ListResourceBundle;

/**
 * English strings of costmgr.CostGridDataModel.
 */
public class CostGridDataModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Publish counts use two keys: "1_Cost_Item_successfully_published_" is fixed text for a
     * single item, and "_0_Cost_Items_successfully" is a MessageFormat pattern, so formatting it
     * with 3 gives "3 Cost Items successfully published". Values that begin with "\n" or "<br>"
     * start a new line when appended to earlier text, but the "<br>" form does so only where the
     * whole message is rendered as HTML.
     */
    static final Object[][] contents = {
        { "1_Cost_Item_successfully_published_", "1 Cost Item successfully published" },
        { "Cancel_Cost_Item_Edit", "Cancel Cost Item Edit" },
        { "Cancel_creation_of", "Cancel the creation of the current cost item?" },
        { "Cancel_edit_of", "Cancel the edit of the current cost item?" },
        { "Deleting_cost_item_", "Deleting cost item" },
        { "Errors_were_encountered_during", "Errors were encountered during" },
        { "Locking_selected_cost_items_", "Locking selected cost items" },
        { "Publish_Errors", "Publish Errors" },
        { "Save_changes_to_cost", "Save changes to cost" },
        { "The_following_errors_were", "The following errors were" },
        { "You_do_not_have_permission", "You do not have permission" },
        { "You_do_not_have_write", "You do not have write" },
        { "_0_Cost_Items_successfully", "{0} Cost Items successfully published" },
        { "_br_A_general_error_occurred", "<br>A general error occurred" },
        { "_br_The_publish_operation", "<br>The publish operation" },
        { "_nPlease_refresh_PSNext_and", "\nPlease refresh the program and" },
        { "_n_A_newer_version_of_Cost", "\nA newer version of Cost" },
        { "_n_Cost_Item_0_ID_1_", "\nCost Item {0} ID {1}" },
        { "_n_Cost_Item_0_ID_1_1", "\nCost Item {0} ID {1} 1" },
    };
}
