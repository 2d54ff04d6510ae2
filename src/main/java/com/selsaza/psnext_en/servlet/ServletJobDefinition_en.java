/*
 * English names for servlet job kinds, schedules and run states, together with their failure
 * messages. getContents builds a fresh table on each call, but ListResourceBundle calls it only
 * once per bundle and keeps the resulting map.
 */
package com.selsaza.psnext_en.servlet;

import java.util.ListResourceBundle;

/** English texts of servlet.ServletJobDefinition. */
public class ServletJobDefinition_en extends ListResourceBundle {
    protected Object[][] getContents() {
        // Job_0_failed_with_the_following takes two MessageFormat arguments: with "Nightly" and
        // "timeout" it reads "Job Nightly failed with the following timeout". The text of
        // No_output_status_stream_generated_ keeps its trailing space.
        return new Object[][] {
            { "Batch_Email", "Batch Email" },
            { "Daily", "Daily" },
            { "Failed_during_while_processing", "Failed during while processing" },
            { "Failure", "Failure" },
            { "Generate_Project_Data", "Generate Project Data" },
            { "Generate_Reports", "Generate Reports" },
            { "Generate_View", "Generate View" },
            { "Hourly", "Hourly" },
            { "Interrupted", "Interrupted" },
            { "JID", "JID" },
            { "Job_0_failed_with_the_following", "Job {0} failed with the following {1}" },
            { "Monthly", "Monthly" },
            { "Never", "Never" },
            { "No_Results", "No Results" },
            { "No_output_status_stream_generated_", "No output status stream generated " },
            { "PSNext_Standard_Job", "The program Standard Job" },
            { "Running", "Running" },
            { "Success", "Success" },
            { "Weekly", "Weekly" },
        };
    }
}
