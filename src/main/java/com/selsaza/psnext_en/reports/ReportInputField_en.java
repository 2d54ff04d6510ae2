/*
 * Maps the keys used by the ReportInputField code to English text as a ListResourceBundle, chosen
 * for an English locale.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportInputField.
 */
public class ReportInputField_en extends ListResourceBundle
{
    /**
     * Returns the static rows that ListResourceBundle loads into its lookup.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * For each side, the plain key holds just the word. The "_1" key uses argument index 1 and the
     * "_2" key uses index 2. With MessageFormat and the arguments ("a", "b", "c"), "Top_1" gives
     * "Top b" and "Top_2" gives "Top c".
     */
    static final Object[][] contents = {
        { "Bottom_", "Bottom" },
        { "Bottom_1", "Bottom {1}" },
        { "Bottom_2", "Bottom {2}" },
        { "Left_", "Left" },
        { "Left_1", "Left {1}" },
        { "Left_2", "Left {2}" },
        { "None", "None" },
        { "Problem_creating_component", "Problem creating component" },
        { "Right_", "Right" },
        { "Right_1", "Right {1}" },
        { "Right_2", "Right {2}" },
        { "Text", "Text" },
        { "Top_", "Top" },
        { "Top_1", "Top {1}" },
        { "Top_2", "Top {2}" },
    };
}
