/*
 * Supplies the English caption of the options tree.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.UserOptionsTreeModel.
 */
public class UserOptionsTreeModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Options is the only key here.
     */
    static final Object[][] contents = {
        { "Options", "Options" },
    };
}
