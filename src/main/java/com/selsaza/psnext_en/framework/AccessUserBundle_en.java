/*
 * Holds the short name &Write and the description Write Users for the right to write users.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessUserBundle.
 */
public class AccessUserBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "_Write", "&Write" },
        { "Write_Users", "Write Users" },
    };
}
