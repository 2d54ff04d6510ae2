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

    static final Object[][] contents = {
        { "AllNonTemplate", "All Non Template" },
        { "AllVerTxt", "All Ver Txt" },
        { "BackgroundOperation", "Background Operation" },
        { "CancelBtn", "Cancel" },
        { "ClearBtn", "Clear" },
        { "ClearQueryMsg", "Clear Query" },
        { "DateCol", "Date Col" },
        { "DescriptCol", "Descript Col" },
        { "Description_for_0_on_1_", "Description for {0} on {1}" },
        { "HelpBtn", "Help" },
        { "History", "History" },
        { "NameCol", "Name Col" },
        { "NameLabel", "Name Label" },
        { "OKBtn", "OK" },
        { "OpenBtn", "Open" },
        { "Projects", "Projects" },
        { "ReadOnlyChk", "Read Only Chk" },
        { "SaveBtn", "Save" },
        { "ShowWritePermissionItems", "Show Write Permission Items" },
        { "SortMnu", "Sort Mnu" },
        { "StatusCol", "Status Col" },
        { "VersionLabedl", "Version Labedl" },
        { "fldOther.dlgPublishProjects.tabHistory.Date", "Date" },
        { "fldOther.dlgPublishProjects.tabHistory.Description", "Description" },
        { "fldOther.dlgPublishProjects.tabHistory.Name", "Name" },
        { "fldOther.dlgPublishProjects.tabHistory.Status", "Status" },
    };
}
