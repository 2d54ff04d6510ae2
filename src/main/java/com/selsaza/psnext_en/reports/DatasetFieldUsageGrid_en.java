/*
 * Supplies English messages, prompts and column headings for a dataset field usage grid through
 * ListResourceBundle.
 */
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

    /**
     * DuplicateNameMsg is a MessageFormat pattern with escaped double quotes; formatting it with
     * Costs yields A dataset named "Costs" already exists.
     */
    static final Object[][] contents = {
        { "BlankNameMsg", "The name cannot be blank." },
        { "Built_in_data_sets_cannot", "Built in data sets cannot" },
        { "DatasetNameCol", "Dataset" },
        { "DuplicateNameMsg", "A dataset named \"{0}\" already exists." },
        { "FieldsUsageCol", "Fields Used" },
        { "NewDatasetDlgPrompt", "Name of the new data set:" },
        { "NewDatasetDlgTitle", "New Dataset" },
        { "RemoveFieldConfirmer", "Remove Field Confirmer" },
        { "ReportUsageCol", "Used by Reports" },
    };
}
