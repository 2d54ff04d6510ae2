/*
 * Maps three upper-case status keys to the same English words, so a lookup of PENDING, SYSTEM or
 * UNKNOWN through this bundle returns the key text unchanged.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ProjectOpenSave.
 */
public class ProjectOpenSave_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "PENDING", "PENDING" },
        { "SYSTEM", "SYSTEM" },
        { "UNKNOWN", "UNKNOWN" },
    };
}
