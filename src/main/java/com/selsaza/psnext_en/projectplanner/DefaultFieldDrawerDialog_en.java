/*
 * Provides English button, tab and title text for a field drawer dialog, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.DefaultFieldDrawerDialog.
 */
public class DefaultFieldDrawerDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Button keys end in Btn and tab keys in Tab. The key is the stable identifier, so only the
     * right-hand text should be reworded.
     */
    static final Object[][] contents = {
        { "CancelBtn", "Cancel" },
        { "FieldBtn", "Field" },
        { "FieldTitle", "Field" },
        { "FontBorder", "Font Border" },
        { "GraphBtn", "Graph" },
        { "GraphDataTab", "Graph Data" },
        { "Help", "Help" },
        { "OKBtn", "OK" },
        { "OptionsTab", "Options" },
        { "cbField", "Cb Field" },
    };
}
