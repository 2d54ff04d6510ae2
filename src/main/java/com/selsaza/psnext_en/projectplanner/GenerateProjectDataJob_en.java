/*
 * Supplies job status messages and short codes whose English text equals the key, so a lookup of
 * CDP or TF yields the same letters.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GenerateProjectDataJob.
 */
public class GenerateProjectDataJob_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The {0} in Job_failed_0_ is a MessageFormat argument slot, replaced by the first argument
     * when the text is formatted.
     */
    static final Object[][] contents = {
        { "CDP", "CDP" },
        { "CDW", "CDW" },
        { "DS", "DS" },
        { "EF", "EF" },
        { "Errors_processing_status_", "Errors processing status" },
        { "Interrupted_when_restarted", "Interrupted when restarted" },
        { "Job_failed_0_", "Job failed {0}" },
        { "Job_was_interrupted_", "Job was interrupted" },
        { "PER", "PER" },
        { "PP", "PP" },
        { "TF", "TF" },
        { "Unknown_Status_regarded_as", "Unknown Status regarded as" },
    };
}
