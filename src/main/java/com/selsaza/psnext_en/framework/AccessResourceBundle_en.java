package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessResourceBundle.
 */
public class AccessResourceBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "R_ead_Contracts", "R ead Contracts" },
        { "Write_Contracts", "Write Contracts" },
        { "_Read", "Read" },
        { "_Write", "Write" },
    };
}
