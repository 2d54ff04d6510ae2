/*
 * Provides English text for a bubble chart editor with Data, Layout, and Grouping and Filtering
 * tabs. The text covers the X, Y and bubble value fields, grouping captions, titles for the label,
 * legend, title and tooltip property dialogs, time scale and calendar settings, and the OK, Apply,
 * Cancel and Help captions. ResourceBundle calls getContents to fill its map and then resolves
 * each key against it.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditBubbleDlg.
 */
public class ReportEditBubbleDlg_en extends ListResourceBundle
{
    /**
     * A key looked up here that is absent falls through to a parent bundle when one exists.
     * Otherwise getObject and getString throw MissingResourceException.
     */
    @Override
    protected Object[][] getContents()
    {
        // The table is a package-visible static field, so the same array is handed out for every
        // instance of this bundle.
        return contents;
    }

    /**
     * Grouped_By_0_ and _Grouped_By_0_ are distinct keys with the same pattern; formatted with
     * MessageFormat and the argument Phase, each gives Grouped By Phase. Keys compare exactly,
     * including case and underscores, so each must be looked up as spelled here.
     */
    static final Object[][] contents = {
        { "BadInputMessage", "Bad Input Message" },
        { "Brief", "Brief" },
        { "Bubble_Value", "Bubble Value" },
        { "DataTabName", "Data" },
        { "Disabled", "Disabled" },
        { "Enabled", "Enabled" },
        { "FieldColHeader", "Field" },
        { "Format", "Format" },
        { "Full", "Full" },
        { "Generate_a_bubble_for_each_", "Generate a bubble for each" },
        { "GraphableDataName", "Graphable Data" },
        { "Grouped_By_0_", "Grouped By {0}" },
        { "GroupingFilteringTabName", "Grouping and Filtering" },
        { "Label", "Label" },
        { "Label_Content_Properties_Dialog", "Label Content Properties Dialog" },
        { "Label_Contents_", "Label Contents" },
        { "Label_Properties_Dlg_Title", "Label Properties" },
        { "Launch_Link", "Launch Link" },
        { "LayoutTabName", "Layout" },
        { "Legend_Properties_Dlg_Title", "Legend Properties" },
        { "NoCalendarOverride", "No Calendar Override" },
        { "None", "None" },
        { "Override_time_distribution", "Override time distribution" },
        { "Plot", "Plot" },
        { "Precision", "Precision" },
        { "Style", "Style" },
        { "Style_filters_have_been_set", "Style filters have been set" },
        { "SummaryColHeader", "Summary" },
        { "TableColHeader", "Table" },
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
        { "calendarLabel_Text", "Calendar:" },
        { "cancelButton_Text", "Cancel" },
        { "defaultLabelField", "Default Label Field" },
        { "editFormulaButton_Text", "Edit Formula" },
        { "endFormulaName", "End Formula Name" },
        { "endLevelLabel_Text", "End level:" },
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
        { "labelFieldLabel", "Label field:" },
        { "legendLabel_Text", "Legend:" },
        { "okButton_Text", "Ok" },
        { "pieTooltipLabel_Text", "Tooltip:" },
        { "startDateDefault", "Start Date Default" },
        { "startFormulaName", "Start Formula Name" },
        { "startLabel_Text", "Start:" },
        { "timeFormatLabel_Text", "Time format:" },
        { "titleLabel_Text", "Title:" },
        { "transparencyLabel", "Transparency:" },
    };
}
