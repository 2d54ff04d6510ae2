/*
 * English labels for a job-classification tree options panel: its sorting group, ascending choice
 * and job class checkbox.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.JobClassTreeOptionsPanel.
 */
public class JobClassTreeOptionsPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The cb prefix marks a checkbox caption. Leading underscores are part of the keys and must
     * match callers exactly.
     */
    static final Object[][] contents = {
        { "Sorting", "Sorting" },
        { "_Ascending", "Ascending" },
        { "_Job_Classification_", "Job Classification" },
        { "cbJobClass", "Job Class" },
    };
}
