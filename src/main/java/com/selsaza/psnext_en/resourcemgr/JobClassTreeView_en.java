/*
 * English names for a job-classification tree view's sort and spreadsheet actions and its
 * preference list.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.JobClassTreeView.
 */
public class JobClassTreeView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Callers look up the left-hand key, so rewording a value leaves lookups intact.
     */
    static final Object[][] contents = {
        { "Sort", "Sort" },
        { "Spreadsheet", "Spreadsheet" },
        { "JobClassTreePrefListName", "Job Classification Tree" },
    };
}
