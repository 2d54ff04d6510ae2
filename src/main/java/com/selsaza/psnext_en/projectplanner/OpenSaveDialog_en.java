/*
 * Provides the open and save dialog's buttons, column headings, filters, history prompts and a
 * description template; ListResourceBundle reads the pairs from getContents and serves each by
 * key.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.OpenSaveDialog.
 */
public class OpenSaveDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Description_for_0_on_1_ holds two MessageFormat slots, {0} then {1}, filled by the first and
     * second arguments when formatted. The fldOther.dlgPublishProjects.tabHistory keys are flat
     * strings whose texts repeat those of DateCol, DescriptCol, NameCol and StatusCol.
     */
    static final Object[][] contents = {
        { "AllNonTemplate", "All (no templates)" },
        { "AllVerTxt", "All versions" },
        { "BackgroundOperation", "Background Operation" },
        { "CancelBtn", "Cancel" },
        { "ClearBtn", "Clear" },
        { "ClearQueryMsg", "Clear the history?" },
        { "DateCol", "Date" },
        { "DescriptCol", "Description" },
        { "Description_for_0_on_1_", "Description for {0} on {1}" },
        { "HelpBtn", "Help" },
        { "History", "History" },
        { "NameCol", "Name" },
        { "NameLabel", "Name" },
        { "OKBtn", "OK" },
        { "OpenBtn", "Open" },
        { "Projects", "Projects" },
        { "ReadOnlyChk", "Read only" },
        { "SaveBtn", "Save" },
        { "ShowWritePermissionItems", "Show Write Permission Items" },
        { "SortMnu", "Sort" },
        { "StatusCol", "Status" },
        { "VersionLabedl", "Version" },
        { "fldOther.dlgPublishProjects.tabHistory.Date", "Date" },
        { "fldOther.dlgPublishProjects.tabHistory.Description", "Description" },
        { "fldOther.dlgPublishProjects.tabHistory.Name", "Name" },
        { "fldOther.dlgPublishProjects.tabHistory.Status", "Status" },
    };
}
