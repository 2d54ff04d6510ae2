/*
 * Maps the keys used by the ReportMaintPanel code to English text as a ListResourceBundle.
 * ResourceBundle.getBundle selects it for an English locale under the matching base name, and
 * getString reads its entries after getContents has filled the lookup.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportMaintPanel.
 */
public class ReportMaintPanel_en extends ListResourceBundle
{
    /**
     * Supplies the static rows for the ListResourceBundle lookup. A null key or value would make
     * that load fail.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Two values take one argument at index 0. Formatting "Report_0_is_locked_and_cannot" with
     * MessageFormat and "Budget" gives "Report Budget is locked and cannot". Read with getString
     * alone, the text keeps the literal "{0}".
     */
    static final Object[][] contents = {
        { "Categories", "Categories" },
        { "Data_Sets_Fields", "Data Sets Fields" },
        { "Default_Reports_cannot_be", "Default Reports cannot be" },
        { "Delete_Reports", "Delete Reports" },
        { "Delete_Reserved_Report_", "Delete Reserved Report" },
        { "Do_you_want_to_delete_report", "Doyou want to delete report" },
        { "Do_you_want_to_delete_the", "Doyou want to delete the" },
        { "Loading_reports_for_maintenance", "Loading reports for maintenance" },
        { "Not_all_reports_could_be_locked_", "Not all reports could be locked" },
        { "Report_0_is_locked_and_cannot", "Report {0} is locked and cannot" },
        { "Report_0_is_reserved_Do", "Report {0} is reserved Do" },
        { "Reports_Categories", "Reports Categories" },
        { "Reports_Data_Sets", "Reports Data Sets" },
        { "Reports_Fields", "Reports Fields" },
        { "Reserved_reports_cannot_be", "Reserved reports cannot be" },
        { "The_report_list_cannot_be", "The report list cannot be" },
    };
}
