/*
 * Holds one English message whose {0} slot names who is using report maintenance; formatted with
 * MessageFormat and the argument X, it reads Report Maintenance is currently in use by X.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportCategoryObject.
 */
public class ReportCategoryObject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Report_Maintenance_is_currently", "Report Maintenance is currently in use by {0}." },
    };
}
