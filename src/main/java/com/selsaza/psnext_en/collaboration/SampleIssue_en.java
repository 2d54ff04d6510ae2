/*
 * Supplies the single English heading text for issues, as a one-entry ListResourceBundle table.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.SampleIssue.
 */
public class SampleIssue_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Issues", "Issues" },
    };
}
