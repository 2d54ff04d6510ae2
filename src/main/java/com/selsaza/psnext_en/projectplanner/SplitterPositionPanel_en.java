/*
 * Maps the splitter button key and column field key to English text for ResourceBundle lookups by
 * the splitter panel.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SplitterPositionPanel.
 */
public class SplitterPositionPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are compared exactly, so tfSplitterCol must match the caller's key character for
     * character.
     */
    static final Object[][] contents = {
        { "SplitterPosBtn", "Splitter Pos" },
        { "tfSplitterCol", "Splitter column" },
    };
}
