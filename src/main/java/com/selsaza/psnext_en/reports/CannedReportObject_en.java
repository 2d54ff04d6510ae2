/*
 * Holds English status and error strings for generating canned reports, several of them
 * MessageFormat patterns, returned through ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.CannedReportObject.
 */
public class CannedReportObject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Report_0_Error_1_n formatted with Sales and Timeout gives Report Sales Error Timeout
     * followed by a newline, since the value ends in a \n escape;
     * Errors_while_generating_reports_n also ends with a newline.
     */
    static final Object[][] contents = {
        { "1_report_was_successfully", "1 report was successfully" },
        { "Errors_processing_response_", "Errors processing response" },
        { "Errors_while_generating_reports_n", "Errors while generating reports\n" },
        { "Failed_Processing_status_n_0_", "Failed Processing status n {0}" },
        { "Folders_", "Folders" },
        { "Job_was_interrupted_", "Job was interrupted" },
        { "No_reports_were_generated_", "Noreports were generated" },
        { "No_status_response_from_the", "Nostatus response from the" },
        { "Report_0_Error_1_n", "Report {0} Error {1}\n" },
        { "Reports_", "Reports" },
        { "_0_reports_were_successfully", "{0} reports were successfully" },
        { "_n_0_reports_failed_", "N {0} reports failed" },
        { "an_unknown_user", "An unknown user" },
    };
}
