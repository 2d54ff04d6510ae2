/*
 * English text for a job classification table, with a single label for employees.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.JobClassificationTable.
 */
public class JobClassificationTable_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * With only one entry, any other key falls through to a parent bundle or raises
     * MissingResourceException.
     */
    static final Object[][] contents = {
        { "Employee", "Employee" },
    };
}
