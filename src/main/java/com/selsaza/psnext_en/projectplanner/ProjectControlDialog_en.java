/*
 * Gives the English title and the OK, Cancel and Help button labels of a project information
 * dialog; each key resolves by exact, case-sensitive match through getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ProjectControlDialog.
 */
public class ProjectControlDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "CancelBtn", "Cancel" },
        { "HelpBtn", "Help" },
        { "OKBtn", "OK" },
        { "ProjInfoDlg", "Project Info" },
    };
}
