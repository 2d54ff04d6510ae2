/*
 * Names the network view's tabs, menu items and page setup entry; getContents returns the static
 * table, and the bundle answers each key such as NewTaskMnu from it.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.NetworkView.
 */
public class NetworkView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Content", "Content" },
        { "Filters", "Filters" },
        { "Links", "Links" },
        { "Network", "Network" },
        { "NewTaskMnu", "New Task" },
        { "Page_Setup", "Page Setup" },
        { "SelectWPMnu", "Select WPMnu" },
        { "Style", "Style" },
        { "Task", "Task" },
    };
}
