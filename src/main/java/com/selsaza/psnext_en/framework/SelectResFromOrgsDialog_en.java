/*
 * Provides English labels for choosing resources from organizations.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.SelectResFromOrgsDialog.
 */
public class SelectResFromOrgsDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * All_Resources and Resources are separate keys, so the two labels can be translated
     * independently.
     */
    static final Object[][] contents = {
        { "All_Resources", "All Resources" },
        { "Resources", "Resources" },
    };
}
