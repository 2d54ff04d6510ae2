/*
 * Supplies the English strings for an axis definition panel: position names, label font and layout
 * options, declutter choices, validation message fragments and control names. ListResourceBundle
 * turns the static pairs into a lookup map, and callers fetch each value by its exact key.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.AxisDefinitionPanel.
 */
public class AxisDefinitionPanel_en extends ListResourceBundle
{
    /**
     * Returns the contents array itself, not a copy; ListResourceBundle reads it when it first
     * builds its lookup.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values are plain Strings, including unitsPerHundredInchesFactor, so a caller wanting a
     * number must parse it, as Integer.parseInt on that value gives 100. Message entries such as
     * Rotation_angle_must_be_between hold no placeholder, so any bounds would have to be appended
     * outside this bundle.
     */
    static final Object[][] contents = {
        { "", "" },
        { "Axis_Position_", "Axis Position" },
        { "Bold_Tip", "Bold" },
        { "Bottom", "Bottom" },
        { "Choose_best_rotation_for_fit_", "Choose best rotation for fit" },
        { "Choose_label_foreground_color", "Choose label foreground color" },
        { "Declutter_Strategy_", "Declutter Strategy" },
        { "Do_nothing", "Donothing" },
        { "Enforce_Maximum_Label_Size_", "Enforce Maximum Label Size" },
        { "Fit_largest_label", "Fit largest label" },
        { "Fit_to_display", "Fit to display" },
        { "Fixed_column_size_must_be", "Fixed column size must be" },
        { "FontColor_Tip", "Font Color" },
        { "Font_size_must_be_greater", "Font size must be greater" },
        { "Initial_Scale_", "Initial Scale" },
        { "Italic_Tip", "Italic" },
        { "Label_Font_", "Label Font" },
        { "Label_Layout_", "Label Layout" },
        { "Left", "Left" },
        { "Max_Rows_", "Max Rows" },
        { "Maximum_rows_cannot_be_less", "Maximum rows cannot be less" },
        { "Min_Rows_", "Min Rows" },
        { "Multi_row_custom_time_axis_", "Multi row custom time axis" },
        { "Multiple_Rows_", "Multiple Rows" },
        { "Remove_overlapping_labels", "Remove overlapping labels" },
        { "Right", "Right" },
        { "Rotate_", "Rotate" },
        { "Rotated_simple_date_", "Rotated simple date" },
        { "Rotation_angle_must_be_between", "Rotation angle must be between" },
        { "Sample", "Sample" },
        { "There_must_be_at_least_one", "There must be at least one" },
        { "Top", "Top" },
        { "Truncate_labels", "Truncate labels" },
        { "Use_dots_to_show_truncation", "Use dots to show truncation" },
        { "Use_ladder_display", "Use ladder display" },
        { "_The_text_string_is_rotated_", "The text string is rotated" },
        { "cbFontFace", "Cb Font Face" },
        { "cbFontSize", "Cb Font Size" },
        { "cbRotation", "Cb Rotation" },
        { "tfColWidth", "Tf Col Width" },
        { "unitsLabel_Text", "Units:" },
        { "unitsPerHundredInchesFactor", "100" },
    };
}
