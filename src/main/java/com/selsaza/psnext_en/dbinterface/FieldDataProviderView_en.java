/*
 * Supplies English messages for running a view-generation job: failed, interrupted or invalid
 * runs, and invalid filters, preambles or definitions.
 */
package com.selsaza.psnext_en.dbinterface;

import java.util.ListResourceBundle;

/** English texts of dbinterface.FieldDataProviderView. */
public class FieldDataProviderView_en extends ListResourceBundle {
    protected Object[][] getContents() {
        // Only "Errors while trying to process {0}" has a placeholder, so "Sales" gives "Errors
        // while trying to process Sales". "InvalidJobNotRun" holds an apostrophe, which
        // MessageFormat would treat as a quote if the text were formatted, while a plain lookup
        // shows it unchanged.
        return new Object[][] {
            { "Errors_while_trying_to_process", "Errors while trying to process {0}" },
            { "Interrupted_when_restarted", "Interrupted when restarted" },
            { "InvalidDomainNotRun", "The view was not generated: the domain is not valid." },
            { "InvalidJobNotRun", "The view was not generated: the job's settings are not valid." },
            { "Job_Failed_with_status_0_", "Job Failed with status 0 " },
            { "Job_failed_withe_Unknown_status_", "Job failed withe Unknown status " },
            { "Job_was_interrupted_", "Job was interrupted: " },
            { "No_View_Definitions", "No View Definitions" },
            { "The_Filter_is_not_valid_", "The Filter is not valid " },
            { "The_Preamble_does_not_validate_", "The Preamble does not validate " },
            { "The_View_Definition_is_no", "The View Definition is no" },
        };
    }
}
