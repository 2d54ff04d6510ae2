/*
 * Provides English buttons, labels and error messages for a dialog that fulfills soft assignments,
 * served by key through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.FulfillSoftAssignmentsDialog.
 */
public class FulfillSoftAssignmentsDialog_en extends ListResourceBundle
{
    /**
     * Returns the pair table that ListResourceBundle copies into its lookup map.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Msg keys hold full sentences ending in a period, while button and column keys hold short
     * words. SelectedTasksLabel includes its trailing colon in the value, so callers need not add
     * one.
     */
    static final Object[][] contents = {
        { "BadFormatMsg", "The value is not in a valid format." },
        { "CancelBtn", "Cancel" },
        { "CantFindResMsg", "No resource could be found for some of the assignments." },
        { "FulfillDlg", "Fulfill" },
        { "HelpBtn", "Help" },
        { "OKBtn", "OK" },
        { "ProposeBtn", "Propose" },
        { "ProposeIfEnoughAvail", "Propose If Enough Avail" },
        { "ResAlreadyAssignedMsg", "The resource is already assigned to that task." },
        { "ResNotExistMsg", "There is no resource with that name." },
        { "ResNotInOrgsMsg", "The resource is not in the performing organizations of the task." },
        { "SameResOnEqualAsgns", "Same Resource On Equal Asgns" },
        { "SelectedTasksLabel", "Selected tasks:" },
        { "UseCol", "Use" },
    };
}
