/*
 * English labels of the grid sort model's two sorting choices: re-sort on the last column sort, or
 * sort on this column.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/**
 * English strings of spreadsheet.GridSortModel.
 */
public class GridSortModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Re_sort_on_last_column_sort", "Re-sort on last column sort" },
        { "Sort_on_this_column", "Sort on this column" },
    };
}
