/*
 * Supplies one English title under Timesheet_Summary; the same key in other bundles is separate,
 * so an edit here changes only this bundle.
 */
package com.selsaza.psnext_en.approval;

import java.util.ListResourceBundle;

/**
 * English strings of approval.ApprovalTsSummaryGridPrefs.
 */
public class ApprovalTsSummaryGridPrefs_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Timesheet_Summary", "Timesheet Summary" },
    };
}
