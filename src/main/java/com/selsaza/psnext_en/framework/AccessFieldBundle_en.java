/*
 * Maps the read and write field rights to ampersand-marked short names and to plain descriptive
 * labels, four entries in all.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessFieldBundle.
 */
public class AccessFieldBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "_Read", "&Read" },
        { "_Write", "&Write" },
        { "Read_Field", "Read Field" },
        { "Write_Field", "Write Field" },
    };
}
