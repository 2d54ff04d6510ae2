/*
 * Maps nine keys to English command labels, descriptions and view names for ResourceBundle lookup.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.OverviewPlugin.
 */
public class OverviewPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Overview, Overview_Tip and _Overview are separate keys that all return Overview, so each may
     * be requested independently.
     */
    static final Object[][] contents = {
        { "Collapse_All", "Collapse All" },
        { "Collapse_Overview_completely", "Collapse Overview completely" },
        { "Expand_All", "Expand All" },
        { "Expand_Overview_completely", "Expand Overview completely" },
        { "Overview", "Overview" },
        { "Zoom_To", "Zoom To" },
        { "Zoom_to_selected_object", "Zoom to selected object" },
        { "Overview_Tip", "Overview" },
        { "_Overview", "Overview" },
    };
}
