/*
 * Supplies English labels and a date validation message for the update progress dialog: scope,
 * update method, progress date and buttons. ListResourceBundle reads the pairs from getContents on
 * first lookup.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.UpdateProgressDialog.
 */
public class UpdateProgressDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Only Value_0_is_not_a_valid_date_ takes an argument: MessageFormat.format with "abc" gives
     * "Value abc is not a valid date".
     */
    static final Object[][] contents = {
        { "All_tasks", "All tasks" },
        { "Cancel", "Cancel" },
        { "Complete_up_through_progress", "Complete up through progress" },
        { "Delay_remaining_to_start_on", "Delay remaining to start on" },
        { "Help", "Help" },
        { "OK", "OK" },
        { "Progress_date_", "Progress date" },
        { "Scope", "Scope" },
        { "Selected_tasks", "Selected tasks" },
        { "Set_project_As_Of_Date_", "Set project As Of Date" },
        { "Update_Method", "Update Method" },
        { "Update_progress", "Update progress" },
        { "Value_0_is_not_a_valid_date_", "Value {0} is not a valid date" },
        { "bProgressDateCal", "B Progress Date Cal" },
    };
}
