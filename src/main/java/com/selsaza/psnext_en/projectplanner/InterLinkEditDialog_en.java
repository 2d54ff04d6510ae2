package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.InterLinkEditDialog.
 */
public class InterLinkEditDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "CancelBtn", "Cancel" },
        { "Data_source", "Data source" },
        { "FieldEntryMsg", "Field Entry" },
        { "IDPrefix", "ID " },
        { "InterLinkDlg", "Inter Link" },
        { "OKBtn", "OK" },
        { "ProjLabel", "Project:" },
        { "ProjOpenDlg", "Open Project" },
        { "SavePrjMsg", "Save Prj" },
        { "SysMapBox", "Sys Map Box" },
        { "SysMapLabel", "System map:" },
        { "TaskLabel", "Task:" },
        { "UserMapBox", "User Map Box" },
        { "ValidSrcMsg", "Valid Src" },
        { "_Help", "Help" },
        { "bSrcContainer", "B Src Container" },
        { "bSrcTask", "B Src Task" },
        { "tfSrcContainer", "Tf Src Container" },
        { "tfSrcTask", "Tf Src Task" },
    };
}
