/*
 * Holds English text for a report line editor: Data, Formatting and Extras tabs, header, footer
 * and collapser options, page break choices, and the summary buttons Sum, Avg, Min, Max and List.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditLineDlg.
 */
public class ReportEditLineDlg_en extends ListResourceBundle
{
    /**
     * Lookups are by exact key, so the order of rows in the table does not matter.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * DefaultFormulaText1 keeps its double quotes in the value, while DefaultTextText maps to
     * plain Default. SpecificLoopName is the pattern {0} alone, so with MessageFormat it returns
     * exactly its first argument.
     */
    static final Object[][] contents = {
        { "Always", "Always" },
        { "Avoid_page_break_on_the_first", "Avoid page break on the first" },
        { "BadInputMessage", "Bad Input Message" },
        { "By_Formula_", "By Formula" },
        { "DataTabName", "Data" },
        { "DefaultFormulaText1", "\"Default Formula Text\"" },
        { "DefaultTextText", "Default" },
        { "Do_a_page_break_before_this", "Doa page break before this" },
        { "ExtrasTabName", "Extras" },
        { "FormattingTabName", "Formatting" },
        { "SpecificLoopName", "{0}" },
        { "Start_with_next_block_collapsed", "Start with next block collapsed" },
        { "Title", "Title" },
        { "applyButton_Text", "Apply" },
        { "avgButton_Text", "Avg" },
        { "bAdd", "B Add" },
        { "bDown", "B Down" },
        { "bRemove", "B Remove" },
        { "bUp", "B Up" },
        { "cancelButton_Text", "Cancel" },
        { "collapserCheckBox_Text", "Collapser Check Box" },
        { "contextLabel_Text", "Context:" },
        { "editButton_Text", "Edit" },
        { "fieldHelpButton_Text", "Field Help" },
        { "footerCheckBox_Text", "Footer Check Box" },
        { "headerCheckBox_Text", "Header Check Box" },
        { "helpButton_Text", "Help" },
        { "listButton_Text", "List" },
        { "maxButton_Text", "Max" },
        { "minButton_Text", "Min" },
        { "okButton_Text", "Ok" },
        { "sourceLabel_Text", "Source:" },
        { "sumButton_Text", "Sum" },
    };
}
