package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.FulfillSoftAssignmentsDialog.
 */
public class FulfillSoftAssignmentsDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BadFormatMsg", "Bad Format" },
        { "CancelBtn", "Cancel" },
        { "CantFindResMsg", "Cant Find Resource" },
        { "FulfillDlg", "Fulfill" },
        { "HelpBtn", "Help" },
        { "OKBtn", "OK" },
        { "ProposeBtn", "Propose" },
        { "ProposeIfEnoughAvail", "Propose If Enough Avail" },
        { "ResAlreadyAssignedMsg", "Resource Already Assigned" },
        { "ResNotExistMsg", "Resource Not Exist" },
        { "ResNotInOrgsMsg", "Resource Not In Orgs" },
        { "SameResOnEqualAsgns", "Same Resource On Equal Asgns" },
        { "SelectedTasksLabel", "Selected tasks:" },
        { "UseCol", "Use" },
    };
}
