/*
 * Holds a single full-sentence English notice for ResourceBundle lookup, read from a static table
 * shared by all instances.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.NotAResourcePlugin.
 */
public class NotAResourcePlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "This_view_only_displays_data", "This view only displays data for users who are resources." },
    };
}
