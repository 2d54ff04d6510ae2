package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditBubbleDlg.
 */
public class ReportEditBubbleDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BadInputMessage", "Bad Input Message" },
        { "Brief", "Brief" },
        { "Bubble_Value", "Bubble Value" },
        { "DataTabName", "Data Tab Name" },
        { "Disabled", "Disabled" },
        { "Enabled", "Enabled" },
        { "FieldColHeader", "Field Col Header" },
        { "Format", "Format" },
        { "Full", "Full" },
        { "Generate_a_bubble_for_each_", "Generate a bubble for each" },
        { "GraphableDataName", "Graphable Data Name" },
        { "Grouped_By_0_", "Grouped By {0}" },
        { "GroupingFilteringTabName", "Grouping Filtering Tab Name" },
        { "Label", "Label" },
        { "Label_Content_Properties_Dialog", "Label Content Properties Dialog" },
        { "Label_Contents_", "Label Contents" },
        { "Label_Properties_Dlg_Title", "Label Properties" },
        { "Launch_Link", "Launch Link" },
        { "LayoutTabName", "Layout Tab Name" },
        { "Legend_Properties_Dlg_Title", "Legend Properties" },
        { "NoCalendarOverride", "No Calendar Override" },
        { "None", "None" },
        { "Override_time_distribution", "Override time distribution" },
        { "Plot", "Plot" },
        { "Precision", "Precision" },
        { "Style", "Style" },
        { "Style_filters_have_been_set", "Style filters have been set" },
        { "SummaryColHeader", "Summary Col Header" },
        { "TableColHeader", "Table Col Header" },
        { "Time_scale", "Time scale" },
        { "Title", "Title" },
        { "Tooltip_Properties_Dlg_Title", "Tooltip Properties" },
        { "UnusedStyles", "Unused Styles" },
        { "X_Axis_definition", "X Axis definition" },
        { "X_Value", "X Value" },
        { "Y_Axis_definition", "Y Axis definition" },
        { "Y_Value", "Y Value" },
        { "_Grouped_By_0_", "Grouped By {0}" },
        { "applyButton_Text", "Apply" },
        { "bGridProps", "B Grid Props" },
        { "bLabelContentProps", "B Label Content Props" },
        { "bLegandProps", "B Legand Props" },
        { "bTitleProps", "B Title Props" },
        { "bTooltipProps", "B Tooltip Props" },
        { "calendarLabel_Text", "Calendar Label" },
        { "cancelButton_Text", "Cancel" },
        { "defaultLabelField", "Default Label Field" },
        { "editFormulaButton_Text", "Edit Formula" },
        { "endFormulaName", "End Formula Name" },
        { "endLevelLabel_Text", "End Level Label" },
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
        { "labelFieldLabel", "Label Field Label" },
        { "legendLabel_Text", "Legend Label" },
        { "okButton_Text", "Ok" },
        { "pieTooltipLabel_Text", "Pie Tooltip Label" },
        { "startDateDefault", "Start Date Default" },
        { "startFormulaName", "Start Formula Name" },
        { "startLabel_Text", "Start Label" },
        { "timeFormatLabel_Text", "Time Format Label" },
        { "titleLabel_Text", "Title Label" },
        { "transparencyLabel", "Transparency Label" },
    };
}
