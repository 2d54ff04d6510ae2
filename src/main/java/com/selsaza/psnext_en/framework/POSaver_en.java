/*
 * Holds the single English progress word "Saving" for the key "Saving_".
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.POSaver.
 */
public class POSaver_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Saving_", "Saving" },
    };
}
