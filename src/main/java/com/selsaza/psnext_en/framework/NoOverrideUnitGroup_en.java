/*
 * Maps the single key "_No_Override_" to the English label "No Override", without the key's
 * underscores.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.NoOverrideUnitGroup.
 */
public class NoOverrideUnitGroup_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "_No_Override_", "No Override" },
    };
}
