/*
 * Two English strings for adding links; the keys Add_Links and Add_links differ only in case and
 * stay separate entries, since bundle keys are case-sensitive.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.AddLinksAction.
 */
public class AddLinksAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Add_Links", "Add Links" },
        { "Add_links", "Add links" },
    };
}
