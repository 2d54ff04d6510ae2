/*
 * Gives English labels for the ordinals first to fourth, for quarters in long, short and
 * single-character forms, and for a week abbreviation.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.PSTimeAxisMapper.
 */
public class PSTimeAxisMapper_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Ordinal keys such as 1st are ordinary string keys, not numbers.
     */
    static final Object[][] contents = {
        { "1st", "1st" },
        { "2nd", "2nd" },
        { "3rd", "3rd" },
        { "4th", "4th" },
        { "LongQuarter", "Long Quarter" },
        { "shortQuarter", "Short Quarter" },
        { "single_char_Quarter", "Single char Quarter" },
        { "weekAbbrev", "Week Abbrev" },
    };
}
