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
        { "InterLinkUpdateDesc", "Inter Link Update Description" },
        { "InterLinkUpdateMnu", "Inter Link Update" },
    };
}
