/*
 * English texts for activating projects: the menu entry, dialog title, description and the notice
 * shown when locked projects cannot be activated, served through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.ActivateProjectAction.
 */
public class ActivateProjectAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are matched exactly, so the trailing 1 in Some_of_the_selected_projects1 is part of the
     * name callers must use.
     */
    static final Object[][] contents = {
        { "ActPrj", "Activate Projects..." },
        { "ActPrjDlg", "Activate Projects" },
        { "ActPrjTxt", "Activate the chosen projects" },
        { "SimpleName", "Activate Projects" },
        { "Some_of_the_selected_projects1", "Some of the selected projects could not be activated: they are open (locked) by a user." },
        { "defaultRefFieldName", "Project" },
        { "dlgSomeProjsCantBeActivated", "Dlg Some Projs Cant Be Activated" },
    };
}
