/*
 * Maps two lookup keys to English labels; ResourceBundle.getBundle picks this class for English
 * locales and reads the pairs through getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.RowFieldObjectGrid.
 */
public class RowFieldObjectGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "CategoryCol", "Category" },
        { "Row_Object", "Row Object" },
    };
}
