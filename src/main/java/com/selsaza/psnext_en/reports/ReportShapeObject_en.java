/*
 * Maps the keys used by the ReportShapeObject code to English text as a ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportShapeObject.
 */
public class ReportShapeObject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys with a trailing underscore, such as "Edge_" and "Shadow_", must be requested with it.
     * Without the underscore the lookup misses.
     */
    static final Object[][] contents = {
        { "Diagonal", "Diagonal" },
        { "Edge_", "Edge" },
        { "Figure_", "Figure" },
        { "Gradient_", "Gradient" },
        { "Horizontal", "Horizontal" },
        { "None", "None" },
        { "Shadow_", "Shadow" },
        { "Shape", "Shape" },
        { "Vertical", "Vertical" },
    };
}
