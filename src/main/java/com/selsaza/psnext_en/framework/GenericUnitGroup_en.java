/*
 * Provides three English strings, Each, Generic and ea, each equal to its key.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.GenericUnitGroup.
 */
public class GenericUnitGroup_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Each", "Each" },
        { "Generic", "Generic" },
        { "ea", "ea" },
    };
}
