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

    static final Object[][] contents = {
        { "Project_is_readonly", "Project is readonly" },
        { "SaveProj_", "Save Project" },
        { "Save_ctrlS", "Save ctrl S" },
        { "Save_the_current", "Save the current" },
        { "SimpleName", "Simple Name" },
        { "SomeROWPNoSaveMsg", "Some ROWPNo Save" },
        { "WPNoSaveAllROMsg", "WPNo Save All ROMsg" },
        { "WPNoSaveNotLockedByYouMsg", "WPNo Save Not Locked By You" },
        { "You_do_not_have_write_permission2", "You do not have write permission2" },
        { "defaultRefFieldName", "Default Ref Field Name" },
        { "dlgWPsSomeLoadedReadOnly", "Dlg WPs Some Loaded Read Only" },
    };
}
