/*
 * English text for a version choice dialog: its three buttons and a message about needing at least
 * one version.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.VersionChoiceDlg.
 */
public class VersionChoiceDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The version message reads as the start of a sentence, so whatever follows it at the call
     * site completes the wording.
     */
    static final Object[][] contents = {
        { "At_least_one_version_must", "Atleast one version must" },
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "OK", "OK" },
    };
}
