/*
 * Maps the string keys used by the ReportEditMultiFormCell code to English display text through a
 * ListResourceBundle. ResourceBundle.getBundle loads this class for an English locale when the
 * base name is this package and class name without the _en suffix. It calls getContents to build
 * its key lookup, and later getString calls read from that lookup. A key not listed here is looked
 * up in a linked parent bundle, and if there is none getString throws MissingResourceException.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditMultiFormCell.
 */
public class ReportEditMultiFormCell_en extends ListResourceBundle
{
    /**
     * Returns the shared static table instead of building a new array. ListResourceBundle turns
     * each {key, value} row into a lookup entry, and a null key or value makes that load fail with
     * a NullPointerException.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is {key, English text}. Keys match exactly and are case-sensitive, so "Form_" and
     * "Layout_" must keep their trailing underscore. "SpecificLoopName" holds only the placeholder
     * {0}: getString returns the literal "{0}", and a caller that formats it with MessageFormat
     * and the argument "Tasks" gets "Tasks". The double quotes in the "_Sort_Formula" text are
     * part of the stored string.
     */
    static final Object[][] contents = {
        { "BadInputMessage", "Bad Input Message" },
        { "BadRowsColumnsInput", "Bad Rows Columns Input" },
        { "Clear_the_following_Current_", "Clear the following Current" },
        { "Columns", "Columns" },
        { "DataTabName", "Data" },
        { "DlgTitle", "Cell" },
        { "Form_", "Form" },
        { "FormulaErrorWarning", "The formula has errors. Continue anyway?" },
        { "GlobalLoop", "Global Loop" },
        { "Layout_", "Layout" },
        { "Max_Columns_", "Max Columns" },
        { "Max_Records_", "Max Records" },
        { "Max_Rows_", "Max Rows" },
        { "Preamble", "Preamble" },
        { "Proportional_", "Proportional" },
        { "RowColFieldsSeparatorLabel", "x" },
        { "Rows", "Rows" },
        { "SpecificLoopName", "{0}" },
        { "Start_Record_", "Start Record" },
        { "Unlimited", "Unlimited" },
        { "Value_List_formula_", "Value List formula" },
        { "_No_forms_available_", "Noforms available" },
        { "_Rows_Cols_", "Rows Cols" },
        { "_Sort_Formula", "\"Sort Formula\"" },
        { "applyButton_Text", "Apply" },
        { "bFilterDots", "B Filter Dots" },
        { "bSortByDots", "B Sort By Dots" },
        { "cancelButton_Text", "Cancel" },
        { "cbDispalyForms", "Cb Dispaly Forms" },
        { "cbFilter", "Cb Filter" },
        { "cbLayout", "Cb Layout" },
        { "cbSortBy", "Cb Sort By" },
        { "editFormulaButton_Text", "Edit Formula" },
        { "filterCheckBox_Text", "Filter Check Box" },
        { "filterLabel_Text", "Filter:" },
        { "formulaCheckBox_Text", "Formula Check Box" },
        { "helpButton_Text", "Help" },
        { "loopOnLabel_Text", "Loop on:" },
        { "noparentLoopText", "Noparent Loop" },
        { "okButton_Text", "Ok" },
        { "parentLoopLabel_Text", "Parent loop:" },
        { "sortAscendingCheckBox_Text", "Sort Ascending Check Box" },
        { "sortByCheckBox_Text", "Sort By Check Box" },
        { "sortFormulaName", "Sort Formula Name" },
        { "tMaxCols", "T Max Cols" },
        { "tMaxRows", "T Max Rows" },
        { "SetDataLabel", "Set the following fields:" },
        { "Set_following_global_fields", "Set following global fields" },
    };
}
