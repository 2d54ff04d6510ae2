package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.DatasetFieldUsageGrid.
 */
public class DatasetFieldUsageGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BlankNameMsg", "Blank Name" },
        { "Built_in_data_sets_cannot", "Built in data sets cannot" },
        { "DatasetNameCol", "Dataset Name Col" },
        { "DuplicateNameMsg", "Duplicate Name" },
        { "FieldsUsageCol", "Fields Usage Col" },
        { "NewDatasetDlgPrompt", "Name of the new data set:" },
        { "NewDatasetDlgTitle", "New Dataset" },
        { "RemoveFieldConfirmer", "Remove Field Confirmer" },
        { "ReportUsageCol", "Report Usage Col" },
    };
}
