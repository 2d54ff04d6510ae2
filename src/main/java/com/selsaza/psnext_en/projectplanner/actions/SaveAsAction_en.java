/*
 * English messages for saving a project under another name or version: the menu entry, dialog
 * title, overwrite and already-open prompts, the permission error, and the read-only and
 * unsaved-changes notices.
 */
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

    /**
     * Only Project_is_readonly_you has a placeholder; the other texts are returned as they stand.
     * Keys starting with dlg give a spaced-out form of the key name rather than a sentence.
     */
    static final Object[][] contents = {
        { "NoPermissionToWriteErr", "You do not have permission to write that version of the project." },
        { "NoSaveVersionLoadedMsg", "That version of the project is open; close it before saving over it." },
        { "OverwriteProjMsg", "That version of the project exists. Overwrite it?" },
        { "Project_Save_As", "Project Save As" },
        { "Project_is_readonly_you", "The project {0} is read-only; save it under another name or version." },
        { "SaveOrSaveAsMsg", "The project has unsaved changes. Save them as a new project?" },
        { "Save_As", "Save As" },
        { "Save_the_current_project", "Save the current project under another name or version" },
        { "SimpleName", "Save As" },
        { "defaultRefFieldName", "Project" },
        { "dlgNoWritePermission", "Dlg No Write Permission" },
        { "dlgProjNameModified", "Dlg Project Name Modified" },
        { "dlgProjVersExists", "Dlg Project Vers Exists" },
    };
}
