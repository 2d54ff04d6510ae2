/*
 * English description and menu label for updating inter-project links, served by key from this
 * ListResourceBundle table.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.InterLinkUpdateAction.
 */
public class InterLinkUpdateAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "InterLinkUpdateDesc", "Update the inter-project links" },
        { "InterLinkUpdateMnu", "Inter Link Update" },
    };
}
