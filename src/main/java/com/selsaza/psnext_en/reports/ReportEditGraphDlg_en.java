/*
 * Provides English text for a chart editor with Data, Layout, Grouping and Filtering, Time Axis
 * and Commands tabs. The text covers chart type, series, group and filter columns, pie slice
 * labels and tooltips, the axis and legend dialogs, and time range and calendar settings.
 * ResourceBundle.getBundle finds this class by name for an English locale, and ListResourceBundle
 * turns the rows returned by getContents into its lookup map.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditGraphDlg.
 */
public class ReportEditGraphDlg_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this, not report code. Callers use getString or getObject with a
     * key from the table.
     */
    @Override
    protected Object[][] getContents()
    {
        // The same static array serves every instance of this bundle.
        return contents;
    }

    /**
     * GroupByFormulaDefault keeps its double quotes inside the value, so the text returned is
     * "Group By" with the quotes. Values such as the one for chartTypeLabel_Text end in a colon
     * that the key does not carry. Every value is a String, so getString never fails here with
     * ClassCastException. A key absent from this table and from its parents makes it throw
     * MissingResourceException.
     */
    static final Object[][] contents = {
        { "BadInputMessage", "Bad Input Message" },
        { "Clear_the_following_Current_", "Clear the following Current" },
        { "CustomFilterName", "Custom Filter Name" },
        { "DataTabName", "Data" },
        { "ExplodePieCheckboxLabel", "Explode pie slices" },
        { "FieldColHeader", "Field" },
        { "Filter", "Filter" },
        { "GraphableDataName", "Graphable Data" },
        { "GroupByColHeader", "Group By" },
        { "GroupByFormulaDefault", "\"Group By\"" },
        { "GroupingFilteringTabName", "Grouping and Filtering" },
        { "Label_Properties_Dlg_Title", "Label Properties" },
        { "LayoutTabName", "Layout" },
        { "Legend_Properties_Dlg_Title", "Legend Properties" },
        { "NoCalendarOverride", "No Calendar Override" },
        { "Override_time_distribution", "Override time distribution" },
        { "SeriesNameColHeader", "Series" },
        { "Show_data_breakdown_in_each", "Show data breakdown in each" },
        { "StyleColHeader", "Style" },
        { "SummaryColHeader", "Summary" },
        { "TableColHeader", "Table" },
        { "TimeAxisTabName", "Time Axis" },
        { "Title", "Title" },
        { "Tooltip_Properties_Dlg_Title", "Tooltip Properties" },
        { "Unknown", "Unknown" },
        { "X_Axis_definition", "X Axis definition" },
        { "Y_Axis_definition", "Y Axis definition" },
        { "accumSliceCheckBox_Text", "Accum Slice Check Box" },
        { "applyButton_Text", "Apply" },
        { "bFinishCal", "B Finish Cal" },
        { "bFinishCalFormula", "B Finish Cal Formula" },
        { "bGridProps", "B Grid Props" },
        { "bLabelProps", "B Label Props" },
        { "bLegendProps", "B Legend Props" },
        { "bStartCal", "B Start Cal" },
        { "bStartCalFormula", "B Start Cal Formula" },
        { "bTitleProps", "B Title Props" },
        { "bTooltipProps", "B Tooltip Props" },
        { "calendarLabel_Text", "Calendar:" },
        { "cancelButton_Text", "Cancel" },
        { "cbTimePrecision", "Cb Time Precision" },
        { "chartTypeLabel_Text", "Chart type:" },
        { "cmdListTab", "Commands" },
        { "cummulativeCheckBox_Text", "Cummulative Check Box" },
        { "editFormulaButton_Text", "Edit Formula" },
        { "endFormulaName", "End Formula Name" },
        { "endLevelLabel_Text", "End level:" },
        { "fieldFormatLabel_Text", "Field format:" },
        { "filterCheckBox_Text", "Filter Check Box" },
        { "finishDateDefault", "Finish Date Default" },
        { "finishLabel_Text", "Finish:" },
        { "formulaCheckBox_Text", "Formula Check Box" },
        { "gridLabel_Text", "Grid:" },
        { "groupByCheckBox_Text", "Group By Check Box" },
        { "helpButton_Text", "Help" },
        { "hierarchyFilterLabel_Text", "Filter on hierarchy" },
        { "implicitCheckBox_Text", "Implicit Check Box" },
        { "intervalLabel_Text", "Interval:" },
        { "legendLabel_Text", "Legend:" },
        { "loopOnLabel_Text", "Loop on:" },
        { "okButton_Text", "Ok" },
        { "otherLabel_Text", "Other:" },
        { "otherTextField_Text", "Other Text Field" },
        { "pieLabelContentLabel_Text", "Slice label:" },
        { "pieLabelPosLabel_Text", "Label position:" },
        { "pieTooltipLabel_Text", "Tooltip:" },
        { "seriesLabel_Text", "Series:" },
        { "sortAscendingCheckBox_Text", "Sort Ascending Check Box" },
        { "sortByCheckBox_Text", "Sort By Check Box" },
        { "startDateDefault", "Start Date Default" },
        { "startFormulaName", "Start Formula Name" },
        { "startLabel_Text", "Start:" },
        { "timeFormatLabel_Text", "Time format:" },
        { "titleLabel_Text", "Title:" },
        { "transparencyLabel", "Transparency:" },
    };
}
