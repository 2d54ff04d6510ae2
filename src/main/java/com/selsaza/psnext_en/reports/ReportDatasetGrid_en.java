/*
 * Gives English labels for a grid that lists reports with the dataset each one uses, along with
 * the dataset choices.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportDatasetGrid.
 */
public class ReportDatasetGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * DatasetHdrXML takes three arguments in order; formatted with MessageFormat and the arguments
     * Main, 4 and 12, it yields Main: 4 reports, 12 fields.
     */
    static final Object[][] contents = {
        { "DatasetHdrXML", "{0}: {1} reports, {2} fields" },
        { "ReportColName", "Report" },
        { "UseBestDataset", "Use Best Dataset" },
        { "UseExposedDataset", "Use Exposed Dataset" },
        { "UseFullDataset", "Use Full Dataset" },
        { "UseMyWorkDataset", "Use My Work Dataset" },
        { "UseNoneDataset", "Use None Dataset" },
        { "UsedDatasetColName", "Used Dataset" },
        { "UserDefinedDataset", "User Defined Dataset" },
    };
}
