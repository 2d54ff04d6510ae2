/*
 * English navigation-bar label, menu label and description for showing the outline view, looked up
 * by exact key through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.OutlineViewAction.
 */
public class OutlineViewAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "OutlineNavbar", "Outline" },
        { "OutlineViewMnu", "Outline View" },
        { "Show_the_outline_view", "Show the outline view" },
    };
}
