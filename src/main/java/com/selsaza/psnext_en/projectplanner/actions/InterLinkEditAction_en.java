/*
 * English description and caption for creating links between projects, looked up by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.InterLinkEditAction.
 */
public class InterLinkEditAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Create_inter_project_links", "Create inter project links" },
        { "InterLinkEdit", "Inter Link Edit" },
    };
}
