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

    static final Object[][] contents = {
        { "ActPrj", "Act Prj" },
        { "ActPrjDlg", "Act Prj Dlg" },
        { "ActPrjTxt", "Act Prj Txt" },
        { "SimpleName", "Simple Name" },
        { "Some_of_the_selected_projects1", "Some of the selected projects1" },
        { "defaultRefFieldName", "Default Ref Field Name" },
        { "dlgSomeProjsCantBeActivated", "Dlg Some Projs Cant Be Activated" },
    };
}
