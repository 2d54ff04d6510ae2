/*
 * Supplies English text for a cell format panel: alignment and style tooltips, color prompts,
 * padding and repeat-count errors, and labels for text, background, border and side check boxes.
 * ListResourceBundle loads the static pairs into a map and callers fetch them by exact key.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.FormatInfoPanel.
 */
public class FormatInfoPanel_en extends ListResourceBundle
{
    /**
     * Returns the same static array on each call; ListResourceBundle needs no fresh array because
     * it puts the pairs into its own lookup map.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Numbered pairs such as BgColor1_Tip and BgColor2_Tip, or fgLabel1_Text and fgLabel2_Text,
     * carry the same text under separate keys, so each must be updated separately; Bad_Pad_Error
     * and Repeat_count_Error are complete sentences with no placeholder.
     */
    static final Object[][] contents = {
        { "", "" },
        { "AlignCenter_Tip", "Align Center" },
        { "AlignLeft_Tip", "Align Left" },
        { "AlignRight_Tip", "Align Right" },
        { "Alignment", "Alignment" },
        { "Bad_Pad_Error", "The padding must be a whole number." },
        { "BgColor1_Tip", "Bg Color" },
        { "BgColor2_Tip", "Bg Color" },
        { "Bold_Tip", "Bold" },
        { "BorderColor_Tip", "Border Color" },
        { "Choose_BorderColorPrompt", "Choose Border Color" },
        { "Choose_Text1_Prompt", "Choose Background Color" },
        { "Choose_Text_Prompt", "Choose Text Color" },
        { "Color_", "Color" },
        { "FontColor1_Tip", "Font Color" },
        { "FontColor2_Tip", "Font Color" },
        { "Italic_Tip", "Italic" },
        { "Numbers_", "Numbers" },
        { "Pad_", "Pad" },
        { "Repeat_count_Error", "The repeat count must be a whole number." },
        { "Sample_Text", "Sample" },
        { "Text_", "Text" },
        { "Thickness_", "Thickness" },
        { "Transparent", "Transparent" },
        { "Underline_Tip", "Underline" },
        { "altRowsLabel_Text", "Alternate rows:" },
        { "bgLabel1_Text", "Background:" },
        { "bgLabel2_Text", "Background:" },
        { "borderCheckBox_Text", "Border Check Box" },
        { "bottomCheckBox_Text", "Bottom Check Box" },
        { "cbFontFace", "Cb Font Face" },
        { "cbFontSize", "Cb Font Size" },
        { "colorCheckBox_Text", "Color Check Box" },
        { "fgLabel1_Text", "Text:" },
        { "fgLabel2_Text", "Text:" },
        { "fontCheckBox_Text", "Font Check Box" },
        { "leftCheckBox_Text", "Left Check Box" },
        { "repeatLabel1_Text", "Repeat:" },
        { "repeatLabel2_Text", "Repeat:" },
        { "rightCheckBox_Text", "Right Check Box" },
        { "sampleLabel_Text", "Sample:" },
        { "topCheckBox_Text", "Top Check Box" },
    };
}
