/*
 * Holds English messages and labels about report data sets: adding and removing fields, loading
 * reports for maintenance, and naming the kinds of dataset.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportDataset.
 */
public class ReportDataset_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Data_set_1_now_has_0_ uses its arguments out of order. Formatted with MessageFormat and the
     * arguments 5 fields and Main, it reads Data set Main now has 5 fields. Several values stop
     * mid-sentence.
     */
    static final Object[][] contents = {
        { "Add_Fields_to_Data_Set_", "Add Fields to Data Set" },
        { "Data_set_1_now_has_0_", "Data set {1} now has {0}" },
        { "Loading_reports_for_maintenance", "Loading reports for maintenance" },
        { "Remove_Unused_Fields_", "Remove Unused Fields" },
        { "Report_Data_Set_0_is", "Report Data Set {0} is" },
        { "The_old_dataset_0_will", "The old dataset {0} will" },
        { "_0_DS", "{0} DS" },
        { "_0_cannot_be_used_for", "{0} cannot be used for" },
        { "_Exposed_Fields_", "Exposed Fields" },
        { "_Extended_Access_Fields_", "Extended Access Fields" },
        { "_Skeleton_Projects_", "Skeleton Projects" },
        { "_Use_Best_", "Use Best" },
        { "_Use_Full_Projects_", "Use Full Projects" },
        { "_nDo_you_want_to_add_the_fields", "N Do you want to add the fields" },
    };
}
