/*
 * Maps the keys used by the Report code to English text as a ListResourceBundle.
 * ResourceBundle.getBundle loads it for an English locale when the base name is this package and
 * class name without _en, and calls getContents to build the key lookup. Some values are
 * MessageFormat-style patterns with numbered placeholders. A caller that uses them as patterns has
 * to format them with arguments, while getString alone returns the braces literally.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.Report.
 */
public class Report_en extends ListResourceBundle
{
    /**
     * Returns the static rows that ListResourceBundle turns into its lookup. Each row needs a
     * non-null String key and a non-null value.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * With MessageFormat, "ExtraCostFormatInfo" and the arguments ("EUR", "#,##0.00") give
     * "Currency EUR, pattern #,##0.00", and "ReportCopyName" with "Budget" gives "Copy of Budget".
     * Under MessageFormat, a single quote added to any pattern here starts quoted text, so a
     * literal apostrophe must be written as two. "Text", "Text_" and "TextFieldName" are three
     * separate keys that share the text "Text". The \n escapes add line breaks to the strings that
     * contain them. The quotes in "DefaultFormulaText" are part of the stored text.
     */
    static final Object[][] contents = {
        { "AddColumnsMsg", "Add Columns" },
        { "BadFormatResolve", "Bad Format Resolve" },
        { "BadSpecificDataFilter", "Bad Specific Data Filter" },
        { "CellSpanTag", "Cell Span Tag" },
        { "ColSortField", "Col Sort Field" },
        { "Condition_context", "Condition context" },
        { "Condition_is_null", "Condition is null" },
        { "Conditional_Cell", "Conditional Cell" },
        { "CreateViewButtonText", "Create View" },
        { "CreateViewButtonTooltip", "Create View Button Tooltip" },
        { "CreatedViewDefaultName", "{0} View" },
        { "Data", "Data" },
        { "Date_Loop", "Date Loop" },
        { "DefaultFormulaText", "\"Default Formula\"" },
        { "Default_Name", "Report" },
        { "Details", "Details" },
        { "Empty", "Empty" },
        { "End_span_formula", "End span formula" },
        { "ExpandIndicator", "Expand Indicator" },
        { "ExtraCostFormatInfo", "Currency {0}, pattern {1}" },
        { "ExtraCostFormatInfo2", "Currency {0}" },
        { "Extras", "Extras" },
        { "Field", "Field" },
        { "FieldNameHeaderDisplayString", "Field Name Header Display String" },
        { "FieldNameHeaderName", "Field Name Header Name" },
        { "FixedWidthTag", "Fixed Width Tag" },
        { "Footer", "Footer" },
        { "Formula_", "Formula" },
        { "FullTooltipFormat", "Full Tooltip Format" },
        { "GridBlockField", "Grid Block Field" },
        { "Group_Field", "Group Field" },
        { "Header", "Header" },
        { "Line", "Line" },
        { "Loop", "Loop" },
        { "Loop_filter", "Loop filter" },
        { "Loop_filter_formula", "Loop filter formula" },
        { "MaxRecField", "Max Rec Field" },
        { "OuterBlockNoLongerSupports", "Outer Block No Longer Supports" },
        { "PageBreakIndicator", "Page Break Indicator" },
        { "Pagebreak_Filter", "Pagebreak Filter" },
        { "ReportCopyName", "Copy of {0}" },
        { "Report_Text", "Report" },
        { "RowSortField", "Row Sort Field" },
        { "SetData", "Set Data" },
        { "Sort_Field", "Sort Field" },
        { "Specific", "Specific" },
        { "StartRecField", "Start Rec Field" },
        { "Start_span_formula", "Start span formula" },
        { "Summary", "Summary" },
        { "TestField", "Test Field" },
        { "Text", "Text" },
        { "TextFieldName", "Text" },
        { "Text_", "Text" },
        { "TimeDistrIndicator", "Time distribution" },
        { "Time_Distr_Header", "Time Distribution" },
        { "TryConvert", "Try Convert" },
        { "UncovertedFieldsMsg", "Uncoverted Fields" },
        { "UncovertedFormulaTag", "Uncoverted Formula Tag" },
        { "UpdateLinkSourceField", "Update Link Source Field" },
        { "UpdateLinkTargetField", "Update Link Target Field" },
        { "ValueListField", "Value List Field" },
        { "View_Definitions", "View Definitions" },
        { "_Time_Distributed_", "Time Distributed" },
        { "_nData_is_no_longer_compatible_n", "\nData is no longer compatible\n" },
        { "could_not_create", "Could not create" },
        { "grouped_by", "Grouped by" },
        { "no_longer_exists_n", "No longer exists\n" },
        { "not_view_compatible", "Not view compatible" },
        { "view_no_longer_exists_n", "View no longer exists\n" },
    };
}
