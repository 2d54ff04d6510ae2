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

    static final Object[][] contents = {
        { "DeactPrjDlg", "Deact Prj Dlg" },
        { "DeactPrjTxt", "Deact Prj Txt" },
        { "DeactProj", "Deact Project" },
        { "SimpleName", "Simple Name" },
        { "Some_of_the_selected_projects", "Some of the selected projects" },
        { "defaultRefFieldName", "Default Ref Field Name" },
        { "dlgSomeProjsCantBeDeactivated", "Dlg Some Projs Cant Be Deactivated" },
    };
}
