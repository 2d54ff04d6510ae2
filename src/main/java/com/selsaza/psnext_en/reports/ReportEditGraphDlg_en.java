package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditGraphDlg.
 */
public class ReportEditGraphDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BadInputMessage", "Bad Input Message" },
        { "Clear_the_following_Current_", "Clear the following Current" },
        { "CustomFilterName", "Custom Filter Name" },
        { "DataTabName", "Data Tab Name" },
        { "ExplodePieCheckboxLabel", "Explode Pie Checkbox Label" },
        { "FieldColHeader", "Field Col Header" },
        { "Filter", "Filter" },
        { "GraphableDataName", "Graphable Data Name" },
        { "GroupByColHeader", "Group By Col Header" },
        { "GroupByFormulaDefault", "Group By Formula Default" },
        { "GroupingFilteringTabName", "Grouping Filtering Tab Name" },
        { "Label_Properties_Dlg_Title", "Label Properties" },
        { "LayoutTabName", "Layout Tab Name" },
        { "Legend_Properties_Dlg_Title", "Legend Properties" },
        { "NoCalendarOverride", "No Calendar Override" },
        { "Override_time_distribution", "Override time distribution" },
        { "SeriesNameColHeader", "Series Name Col Header" },
        { "Show_data_breakdown_in_each", "Show data breakdown in each" },
        { "StyleColHeader", "Style Col Header" },
        { "SummaryColHeader", "Summary Col Header" },
        { "TableColHeader", "Table Col Header" },
        { "TimeAxisTabName", "Time Axis Tab Name" },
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
        { "calendarLabel_Text", "Calendar Label" },
        { "cancelButton_Text", "Cancel" },
        { "cbTimePrecision", "Cb Time Precision" },
        { "chartTypeLabel_Text", "Chart Type Label" },
        { "cmdListTab", "Cmd List Tab" },
        { "cummulativeCheckBox_Text", "Cummulative Check Box" },
        { "editFormulaButton_Text", "Edit Formula" },
        { "endFormulaName", "End Formula Name" },
        { "endLevelLabel_Text", "End Level Label" },
        { "fieldFormatLabel_Text", "Field Format Label" },
        { "filterCheckBox_Text", "Filter Check Box" },
        { "finishDateDefault", "Finish Date Default" },
        { "finishLabel_Text", "Finish Label" },
        { "formulaCheckBox_Text", "Formula Check Box" },
        { "gridLabel_Text", "Grid Label" },
        { "groupByCheckBox_Text", "Group By Check Box" },
        { "helpButton_Text", "Help" },
        { "hierarchyFilterLabel_Text", "Hierarchy Filter Label" },
        { "implicitCheckBox_Text", "Implicit Check Box" },
        { "intervalLabel_Text", "Interval Label" },
        { "legendLabel_Text", "Legend Label" },
        { "loopOnLabel_Text", "Loop On Label" },
        { "okButton_Text", "Ok" },
        { "otherLabel_Text", "Other Label" },
        { "otherTextField_Text", "Other Text Field" },
        { "pieLabelContentLabel_Text", "Pie Label Content Label" },
        { "pieLabelPosLabel_Text", "Pie Label Pos Label" },
        { "pieTooltipLabel_Text", "Pie Tooltip Label" },
        { "seriesLabel_Text", "Series Label" },
        { "sortAscendingCheckBox_Text", "Sort Ascending Check Box" },
        { "sortByCheckBox_Text", "Sort By Check Box" },
        { "startDateDefault", "Start Date Default" },
        { "startFormulaName", "Start Formula Name" },
        { "startLabel_Text", "Start Label" },
        { "timeFormatLabel_Text", "Time Format Label" },
        { "titleLabel_Text", "Title Label" },
        { "transparencyLabel", "Transparency Label" },
    };
}
