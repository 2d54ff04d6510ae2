/*
 * English texts for the servlet job results log dialog: column names, buttons and the purge
 * prompts. ListResourceBundle reads them at the first lookup.
 */
package com.selsaza.psnext_en.servlet;

import java.util.ListResourceBundle;

/** English texts of servlet.ServletJobResultsDlg. */
public class ServletJobResultsDlg_en extends ListResourceBundle {
    protected Object[][] getContents() {
        // Detail_Results_for_0_1_ fills {0} and {1}, so "Build" and "42" give "Detail Results for
        // Build 42 ", with the trailing space kept.
        return new Object[][] {
            { "Close", "Close" },
            { "Detail_Results_for_0_1_", "Detail Results for {0} {1} " },
            { "Details", "Details" },
            { "Duration", "Duration" },
            { "Help", "Help" },
            { "Please_select_which_rows_should", "Please select which rows should" },
            { "Purge", "Purge" },
            { "Servlet_Job_Results_Log", "Servlet Job Results Log" },
            { "Started", "Started" },
            { "Status", "Status" },
            { "This_will_permanently_remove", "This will permanently remove" },
        };
    }
}
