/*
 * Holds the inter link dialog's labels, buttons and three guidance messages about the link source
 * and mapped fields; getContents returns the static pairs the bundle looks up by key.
 */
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

    /**
     * IDPrefix keeps a trailing space so text appended after it stays apart. FieldEntryMsg
     * contains an apostrophe, which java.text.MessageFormat treats as a quote character if this
     * text is ever formatted with it.
     */
    static final Object[][] contents = {
        { "CancelBtn", "Cancel" },
        { "Data_source", "Data source" },
        { "FieldEntryMsg", "The mapped fields do not fit the link's source and target." },
        { "IDPrefix", "ID " },
        { "InterLinkDlg", "Inter Link" },
        { "OKBtn", "OK" },
        { "ProjLabel", "Project:" },
        { "ProjOpenDlg", "Open Project" },
        { "SavePrjMsg", "Save the project of that task first: a task not yet saved cannot be a link source." },
        { "SysMapBox", "System Map" },
        { "SysMapLabel", "System map:" },
        { "TaskLabel", "Task:" },
        { "UserMapBox", "User Map" },
        { "ValidSrcMsg", "Choose the source project of the link, or clear Project." },
        { "_Help", "Help" },
        { "bSrcContainer", "B Src Container" },
        { "bSrcTask", "B Src Task" },
        { "tfSrcContainer", "Tf Src Container" },
        { "tfSrcTask", "Tf Src Task" },
    };
}
