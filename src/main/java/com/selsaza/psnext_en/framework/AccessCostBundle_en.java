/*
 * Maps the read and write cost item rights to short names marked with an ampersand and to longer
 * descriptions.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessCostBundle.
 */
public class AccessCostBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "_Read", "&Read" },
        { "_Write", "&Write" },
        { "Read_Cost_Items", "Read Cost Items" },
        { "Write_Cost_Items", "Write Cost Items" },
    };
}
