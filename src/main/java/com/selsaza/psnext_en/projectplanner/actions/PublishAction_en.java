/*
 * English strings for publishing projects: the menu entry, dialog titles, description and a
 * confirmation asking whether to go on when projects have unsaved changes.
 */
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

    /**
     * Two title keys exist, PSNextDlgTitle and PublishDlg, and they carry different texts.
     */
    static final Object[][] contents = {
        { "PSNextDlgTitle", "Publish" },
        { "PublishDlg", "Publish Projects" },
        { "Publish_F9", "Publish..." },
        { "Publish_working_projects", "Publish working projects" },
        { "SimpleName", "Publish" },
        { "You_have_selected_to_publish", "Projects have unsaved changes; publishing uses the saved projects. Go on?" },
        { "defaultRefFieldName", "Project" },
    };
}
