/*
 * English prompts, progress texts and error messages for creating, editing, saving, locking,
 * deleting and publishing resources in a labor resource grid.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.LaborResourceGridDataModel.
 */
public class LaborResourceGridDataModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Patterns use MessageFormat numbering. For example, Number_of_published_res formatted with 12
     * gives Number of published resources: 12, while a single published resource has its own fixed
     * key. Values starting with a newline begin a new line when appended, and those starting with
     * <br> suit HTML text. The Resource ID lines take {0} and {1}. A literal single quote added to
     * any of these patterns would need doubling for MessageFormat.
     */
    static final Object[][] contents = {
        { "Cancel_Resource_Create", "Cancel Resource Create" },
        { "Cancel_Resource_Edit", "Cancel Resource Edit" },
        { "Cancel_creation_of", "Cancel the creation of the current resource?" },
        { "Cancel_edit_of", "Cancel the edit of the current resource?" },
        { "Deleting_resource_", "Deleting resource" },
        { "Errors_were_encountered_during", "Errors were encountered during" },
        { "Locking_selected_resources_", "Locking selected resources" },
        { "Number_of_published_res", "Number of published resources: {0}" },
        { "One_published_res", "One resource was published." },
        { "Person", "Person" },
        { "Publish_Errors", "Publish Errors" },
        { "Save_changes_to", "Save changes to resource {0}?" },
        { "Saving_resources_", "Saving resources" },
        { "The_following_errors_were", "The following errors were" },
        { "You_do_not_have_permission", "You do not have permission to create resources in {0}." },
        { "You_do_not_have_write", "You do not have write" },
        { "_br_A_general_error_occurred", "<br>A general error occurred" },
        { "_br_The_publish_operation", "<br>The publish operation" },
        { "_nPlease_refresh_PSNext_and", "\nPlease refresh the program and" },
        { "_n_A_newer_version_of_Resource", "\nA newer version of Resource" },
        { "_n_Resource_0_ID_1_", "\nResource {0} ID {1}" },
        { "_n_Resource_0_ID_1_1", "\nResource {0} ID {1} 1" },
        { "_n_Resource_0_ID_1_2", "\nResource {0} ID {1} 2" },
        { "_n_The_calendar_of_Resource", "\nThe calendar of Resource" },
    };
}
