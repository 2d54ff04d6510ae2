/*
 * Names the outline view and its content, filter, style, task and page setup tabs, returned as
 * static pairs for key lookup.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.OutlineView.
 */
public class OutlineView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Content", "Content" },
        { "Filters", "Filters" },
        { "Outline", "Outline" },
        { "Page_Setup", "Page Setup" },
        { "Style", "Style" },
        { "Task", "Task" },
    };
}
