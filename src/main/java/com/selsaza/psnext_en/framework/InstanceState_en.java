/*
 * Maps the key MultiFilter to the English text Multiple Filters, the one label this bundle
 * defines.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.InstanceState.
 */
public class InstanceState_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "MultiFilter", "Multiple Filters" },
    };
}
