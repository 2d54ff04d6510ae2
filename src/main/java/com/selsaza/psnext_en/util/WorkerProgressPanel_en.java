/*
 * Supplies the progress panel's button captions and two status fragments.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.WorkerProgressPanel.
 */
public class WorkerProgressPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Processing_ ends in a space and the other fragment stops mid-sentence, so getString returns
     * both as partial text.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "PSNext_is_currently_in_the", "The program is currently in the" },
        { "Processing_", "Processing: " },
    };
}
