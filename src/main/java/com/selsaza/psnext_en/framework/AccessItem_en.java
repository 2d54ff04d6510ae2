/*
 * Supplies English names for access list entries, with fallback texts for unknown types and two
 * patterns in which the {0} and {1} slots come before a fixed Generic Org or Generic User suffix.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessItem.
 */
public class AccessItem_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "0_1_Generic_Org", "{0} {1} Generic Org" },
        { "0_1_Generic_User", "{0} {1} Generic User" },
        { "All_Users", "All Users" },
        { "Unknown_generic_type", "Unknown generic type" },
        { "Unknown_type", "Unknown type" },
    };
}
