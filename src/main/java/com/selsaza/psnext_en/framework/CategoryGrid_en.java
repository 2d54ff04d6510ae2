/*
 * Supplies one English message whose {0} takes an item name, so filling it with Budget yields
 * Budget cannot be deleted.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.CategoryGrid.
 */
public class CategoryGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "_0_cannot_be_deleted_", "{0} cannot be deleted" },
    };
}
