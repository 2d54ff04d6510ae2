/*
 * Maps the keys used by the ReportEditSeriesDlg code to English text as a ListResourceBundle.
 * ResourceBundle.getBundle selects it for an English locale when the base name is this package and
 * class name without _en, then reads every row through getContents.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditSeriesDlg.
 */
public class ReportEditSeriesDlg_en extends ListResourceBundle
{
    /**
     * Returns the static key and text rows. ListResourceBundle keys its lookup by the first
     * element of each row, so each first element must be a non-null String.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each key maps to fixed English text with no placeholders, so what getString returns needs no
     * formatting. The "ChartLibraryError" text is a full sentence, while most other entries are
     * short labels. Keys match exactly, so "Very_Thick" and "Thick" are unrelated lookups.
     */
    static final Object[][] contents = {
        { "AllPoints", "All Points" },
        { "ChartLibraryError", "The chart could not be drawn." },
        { "Choose_Fill_Color", "Choose Fill Color" },
        { "Choose_Gradient_Color", "Choose Gradient Color" },
        { "Choose_Outline_Color", "Choose Outline Color" },
        { "Curved", "Curved" },
        { "Dashed", "Dashed" },
        { "Diamond", "Diamond" },
        { "Dot", "Dot" },
        { "Dotted", "Dotted" },
        { "ExtendPlot_Text", "Extend Plot" },
        { "IntervalPoints", "Interval Points" },
        { "None", "None" },
        { "SOS", "SOS" },
        { "Sample", "Sample" },
        { "Solid", "Solid" },
        { "Square", "Square" },
        { "Stack", "Stack" },
        { "Stepped", "Stepped" },
        { "Straight", "Straight" },
        { "Thick", "Thick" },
        { "Title", "Title" },
        { "Very_Thick", "Very Thick" },
        { "areaCheckBox_Text", "Area Check Box" },
        { "bColorDots", "B Color Dots" },
        { "bGradientColor", "B Gradient Color" },
        { "bOutlineColor", "B Outline Color" },
        { "barRadioButton_Text", "Bar Radio" },
        { "cancelButton_Text", "Cancel" },
        { "colorLabel_Text", "Color:" },
        { "gradientCheckBox_Text", "Gradient Check Box" },
        { "helpButton_Text", "Help" },
        { "imageLabel_Text", "Image:" },
        { "lineRadioButton_Text", "Line Radio" },
        { "markerLabel_Text", "Marker:" },
        { "okButton_Text", "Ok" },
        { "outlineLabel_Text", "Outline:" },
        { "panelGradient", "Panel Gradient" },
        { "panelOutline", "Panel Outline" },
        { "patternLabel_Text", "Pattern:" },
        { "pointPlotLabel", "Point plot:" },
        { "steppedLabel_Text", "Stepped:" },
    };
}
