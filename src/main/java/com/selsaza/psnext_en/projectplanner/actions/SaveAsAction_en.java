package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.SaveAsAction.
 */
public class SaveAsAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "NoPermissionToWriteErr", "No Permission To Write Err" },
        { "NoSaveVersionLoadedMsg", "No Save Version Loaded" },
        { "OverwriteProjMsg", "Overwrite Project" },
        { "Project_Save_As", "Project Save As" },
        { "Project_is_readonly_you", "Project is readonly you" },
        { "SaveOrSaveAsMsg", "Save Or Save As" },
        { "Save_As", "Save As" },
        { "Save_the_current_project", "Save the current project" },
        { "SimpleName", "Simple Name" },
        { "defaultRefFieldName", "Default Ref Field Name" },
        { "dlgNoWritePermission", "Dlg No Write Permission" },
        { "dlgProjNameModified", "Dlg Project Name Modified" },
        { "dlgProjVersExists", "Dlg Project Vers Exists" },
    };
}
