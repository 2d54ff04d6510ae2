/*
 * Supplies English column headings for a distribution view edit panel, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.DistrViewEditPanel.
 */
public class DistrViewEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Rows map field, width and wrap settings to their heading text, and keys are case-sensitive.
     */
    static final Object[][] contents = {
        { "Category", "Category" },
        { "Column_Name_Type", "Column Name Type" },
        { "Columns_Types", "Columns Types" },
        { "Dated", "Dated" },
        { "Field", "Field" },
        { "Width", "Width" },
        { "Wrap_Title", "Wrap Title" },
    };
}
