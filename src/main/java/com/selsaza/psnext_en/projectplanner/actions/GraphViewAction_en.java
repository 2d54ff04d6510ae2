/*
 * English description, icon title and menu label for showing the graph view; the icon title and
 * the menu label share the text Graph View.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.GraphViewAction.
 */
public class GraphViewAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "GraphViewDesc", "Show the graph view" },
        { "GraphViewIconTitle", "Graph View" },
        { "GraphViewMnu", "Graph View" },
    };
}
