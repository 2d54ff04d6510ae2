/*
 * Supplies English column headings, a new-category prompt and dialog titles for a report category
 * grid; values differ from keys, as Category_SortColHeader gives Sort Order.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.CategoryMaintGrid.
 */
public class CategoryMaintGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Category_NameColHeader", "Category" },
        { "Category_SortColHeader", "Sort Order" },
        { "NewNamePrompt", "Category name:" },
        { "New_Report_Category", "New Report Category" },
        { "PermissionDlgTitle", "Permission" },
    };
}
