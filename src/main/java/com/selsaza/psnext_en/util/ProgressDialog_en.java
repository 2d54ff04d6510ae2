/*
 * Holds a single English text, Progress, looked up by its exact key from a shared static array.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ProgressDialog.
 */
public class ProgressDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Progress", "Progress" },
    };
}
