/*
 * Declares an English bundle with no rows, so each lookup falls to a parent bundle or throws
 * MissingResourceException.
 */
package com.selsaza.psnext_en.costmgr;

import java.util.ListResourceBundle;

/**
 * English strings of costmgr.CostCategoryGrid.
 */
public class CostCategoryGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
    };
}
