package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.PublishAction.
 */
public class PublishAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "PSNextDlgTitle", "The program Dlg Title" },
        { "PublishDlg", "Publish Dlg" },
        { "Publish_F9", "Publish F9" },
        { "Publish_working_projects", "Publish working projects" },
        { "SimpleName", "Simple Name" },
        { "You_have_selected_to_publish", "You have selected to publish" },
        { "defaultRefFieldName", "Default Ref Field Name" },
    };
}
