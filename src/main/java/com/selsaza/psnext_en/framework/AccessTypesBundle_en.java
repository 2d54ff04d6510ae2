/*
 * Gives the short name &Enable Type and the description Type is shown for the type access right.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessTypesBundle.
 */
public class AccessTypesBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Enable_Type", "&Enable Type" },
        { "Type_is_shown", "Type is shown" },
    };
}
