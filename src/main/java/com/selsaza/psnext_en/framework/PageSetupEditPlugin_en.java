/*
 * Maps the page setup editor's labels for paper, orientation, margins, header and footer, scaling,
 * frozen rows and columns, date range and spreadsheet column limits to English, along with keys
 * for buttons and text fields.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.PageSetupEditPlugin.
 */
public class PageSetupEditPlugin_en extends ListResourceBundle
{
    /**
     * Called once by ListResourceBundle on the first lookup; the returned pairs are hashed by key,
     * so their order carries no meaning.
     */
    @Override
    protected Object[][] getContents()
    {
        // Returns the static array itself; edits made to it after the first lookup are not seen by
        // an already loaded bundle.
        return contents;
    }

    /**
     * Many labels come in two keys, such as "Header_" and "H_eader", with different values:
     * "Header" and "H eader". Each key returns only its own value, so changing one leaves the
     * other unchanged. "_none_" yields "(none)" with parentheses, and "unitsLabel_Text" yields
     * "unitsLabel". No value holds a MessageFormat slot, so all are shown exactly as stored.
     */
    static final Object[][] contents = {
        { "All_Pages", "All Pages" },
        { "Bo_dy", "Bo dy" },
        { "Borders", "Borders" },
        { "Bottom_", "Bottom" },
        { "Column_Headers_", "Column Headers" },
        { "Do_not_scale_header_or_footer", "Do not scale header or footer" },
        { "Entire_project", "Entire project" },
        { "Every_Page", "Every Page" },
        { "Extend_range_to_fill_the_last", "Extend range to fill the last" },
        { "Extras", "Extras" },
        { "First_Page_Only", "First Page Only" },
        { "Foote_r", "Foote r" },
        { "Footer_", "Footer" },
        { "Frozen_Columns_", "Frozen Columns" },
        { "Frozen_Rows_", "Frozen Rows" },
        { "H_eader", "H eader" },
        { "Header_", "Header" },
        { "Header_Footer", "Header Footer" },
        { "Landscape", "Landscape" },
        { "Left_", "Left" },
        { "Left_Page_Only", "Left Page Only" },
        { "Margins", "Margins" },
        { "None", "None" },
        { "Orientation_", "Orientation" },
        { "Page", "Page" },
        { "Paper", "Paper" },
        { "Paper_size", "Paper size" },
        { "Portrait", "Portrait" },
        { "Print_All", "Print All" },
        { "Print_first", "Print first" },
        { "Print_those_that_are_visible", "Print those that are visible" },
        { "Right_", "Right" },
        { "Row_Headers_", "Row Headers" },
        { "Scaling", "Scaling" },
        { "ShowLegend", "Show legend" },
        { "Specify", "Specify" },
        { "Spreadsheet_Column_limits", "Spreadsheet Column limits" },
        { "Spreadsheets", "Spreadsheets" },
        { "Stop_output_at_the_finish", "Stop output at the finish" },
        { "Top_", "Top" },
        { "Top_Page_Only", "Top Page Only" },
        { "Use_planner_preference", "Use planner preference" },
        { "_Date_range_", "Date range" },
        { "_Finish_", "Finish" },
        { "_Last_Page_", "Last Page" },
        { "_Start_", "Start" },
        { "_Stretch_date_columns_by_up", "Stretch date columns by up" },
        { "_none_", "(none)" },
        { "_of_normal_size", "of normal size" },
        { "_to_fill_the_last_page", "to fill the last page" },
        { "adjust_to", "adjust to" },
        { "bFinishCal", "B Finish Cal" },
        { "bStartCal", "B Start Cal" },
        { "cbDateRange", "Cb Date Range" },
        { "cbLastPage", "Cb Last Page" },
        { "fit_to", "fit to" },
        { "page_s_tall", "page s tall" },
        { "page_s_wide_by", "page s wide by" },
        { "tfColPrintN", "Tf Col Print N" },
        { "tfLastPageMaxScaling", "Tf Last Page Max Scaling" },
        { "tfPagesTall", "Tf Pages Tall" },
        { "tfPagesWide", "Tf Pages Wide" },
        { "tfScale", "Tf Scale" },
        { "unitsLabel_Text", "unitsLabel" },
        { "unitsPerHundredInchesFactor", "Units Per Hundred Inches Factor" },
    };
}
