/*
 * Supplies the English labels, button captions and tooltips for a dialog with date range, time
 * scale, slide, span, zoom and cost format controls. ListResourceBundle calls getContents, indexes
 * the pairs by key and answers getString lookups from that index.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.UserDistrDataEditDialog.
 */
public class UserDistrDataEditDialog_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this on the first lookup, not on every getString, and turns its
     * rows into the bundle's key-to-value map.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is {key, value}; a null in either slot makes that first lookup throw
     * NullPointerException.
     */
    static final Object[][] contents = {
        { "", "" },
        { "BadDateMsg", "Bad Date" },
        { "CancelBtn", "Cancel" },
        { "CloseBtn", "Close" },
        { "CurrentStartLbl", "Current Start" },
        { "DateRangeBox", "Date Range Box" },
        { "DistrFldDlg", "Distribution" },
        { "FinishLbl", "Finish" },
        { "FormatLbl", "Format" },
        { "HelpBtn", "Help" },
        { "IntervalLbl", "Interval" },
        { "NewStartLbl", "New Start" },
        { "OKBtn", "OK" },
        { "OptionsBtn", "Options" },
        { "OptionsBtn_Tip", "Options" },
        { "OptionsDlg", "Options" },
        { "SlideBtn", "Slide" },
        { "SlideBtn_Tip", "Slide" },
        { "SlideDlg", "Slide" },
        { "SpanBtn", "Span" },
        { "StartLbl", "Start" },
        { "TimeScaleBox", "Time Scale Box" },
        { "ZoomIn_Tip", "Zoom In" },
        { "ZoomOut_Tip", "Zoom Out" },
        { "bNewStartDots", "B New Start Dots" },
        { "bRangeFinishDots", "B Range Finish Dots" },
        { "bRangeStartDots", "B Range Start Dots" },
        { "costBoxTitle", "Cost Box" },
        { "costFormatLbl", "Cost Format" },
    };
}
