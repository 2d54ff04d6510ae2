/*
 * English messages for saving the current project: the menu entry, the read-only and lock
 * refusals, the write-permission prompt and the partial-save question for work packages loaded
 * read-only.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.SaveAction.
 */
public class SaveAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Save_ctrlS keeps its # character in the returned text, and any handling of it is up to the
     * caller. Messages with {0} need the project name substituted.
     */
    static final Object[][] contents = {
        { "Project_is_readonly", "The project {0} is read-only; it cannot be saved." },
        { "SaveProj_", "Save {0}" },
        { "Save_ctrlS", "Save#ctrl S" },
        { "Save_the_current", "Save the current project" },
        { "SimpleName", "Save" },
        { "SomeROWPNoSaveMsg", "Some work packages are loaded read-only; their changes will not be saved. Save the others?" },
        { "WPNoSaveAllROMsg", "All the work packages are loaded read-only; nothing can be saved." },
        { "WPNoSaveNotLockedByYouMsg", "Some work packages are not locked by you; the project cannot be saved." },
        { "You_do_not_have_write_permission2", "You do not have write permission for {0}. Save anyway?" },
        { "defaultRefFieldName", "Project" },
        { "dlgWPsSomeLoadedReadOnly", "Dlg WPs Some Loaded Read Only" },
    };
}
