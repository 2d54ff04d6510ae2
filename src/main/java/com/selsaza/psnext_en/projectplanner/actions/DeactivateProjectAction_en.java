/*
 * English texts for deactivating projects: the menu entry, dialog title, description and the
 * notice shown when projects locked by a user cannot be deactivated.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.DeactivateProjectAction.
 */
public class DeactivateProjectAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The locked-projects notice here is keyed Some_of_the_selected_projects, without the trailing
     * 1 of the activate bundle's key, so the two notices never collide.
     */
    static final Object[][] contents = {
        { "DeactPrjDlg", "Deactivate Projects" },
        { "DeactPrjTxt", "Deactivate the chosen projects" },
        { "DeactProj", "Deactivate Projects..." },
        { "SimpleName", "Deactivate Projects" },
        { "Some_of_the_selected_projects", "Some of the selected projects could not be deactivated: they are open (locked) by a user." },
        { "defaultRefFieldName", "Project" },
        { "dlgSomeProjsCantBeDeactivated", "Dlg Some Projs Cant Be Deactivated" },
    };
}
