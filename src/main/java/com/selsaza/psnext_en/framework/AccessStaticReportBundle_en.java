/*
 * Maps the static report read right to the short name &Read and the description Allow read.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessStaticReportBundle.
 */
public class AccessStaticReportBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Read", "&Read" },
        { "Allow_read", "Allow read" },
    };
}
