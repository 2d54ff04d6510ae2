/*
 * Holds two English strings for a find window: its title and a Find Next button label.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.FindTextDialog.
 */
public class FindTextDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "FindTitle", "Find" },
        { "NextBtn", "Find Next" },
    };
}
