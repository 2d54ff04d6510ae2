/*
 * Gives English labels for four keys, among them Non_working, whose underscore becomes a space in
 * the text shown.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.CalendarLegend.
 */
public class CalendarLegend_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Legend", "Legend" },
        { "Non_working", "Non working" },
        { "Special_Hours", "Special Hours" },
        { "Working", "Working" },
    };
}
