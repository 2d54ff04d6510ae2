/*
 * Maps the keys used by the ReportWorkflow code to English text as a ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportWorkflow.
 */
public class ReportWorkflow_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "_Custom_" resolves here on its own, apart from the same key in other bundles.
     */
    static final Object[][] contents = {
        { "Workflow", "Workflow" },
        { "_Custom_", "Custom" },
    };
}
