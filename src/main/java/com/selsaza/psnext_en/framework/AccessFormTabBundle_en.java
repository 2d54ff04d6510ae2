/*
 * Holds the short name &Access and its description Allow Access for the form tab access right.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessFormTabBundle.
 */
public class AccessFormTabBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Access", "&Access" },
        { "AllowAccess", "Allow Access" },
    };
}
