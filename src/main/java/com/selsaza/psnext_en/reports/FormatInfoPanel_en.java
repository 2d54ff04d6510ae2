package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.FormatInfoPanel.
 */
public class FormatInfoPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "", "" },
        { "AlignCenter_Tip", "Align Center" },
        { "AlignLeft_Tip", "Align Left" },
        { "AlignRight_Tip", "Align Right" },
        { "Alignment", "Alignment" },
        { "Bad_Pad_Error", "Bad Pad Error" },
        { "BgColor1_Tip", "Bg Color" },
        { "BgColor2_Tip", "Bg Color" },
        { "Bold_Tip", "Bold" },
        { "BorderColor_Tip", "Border Color" },
        { "Choose_BorderColorPrompt", "Choose Border Color Prompt" },
        { "Choose_Text1_Prompt", "Choose Text1 Prompt" },
        { "Choose_Text_Prompt", "Choose Text Prompt" },
        { "Color_", "Color" },
        { "FontColor1_Tip", "Font Color" },
        { "FontColor2_Tip", "Font Color" },
        { "Italic_Tip", "Italic" },
        { "Numbers_", "Numbers" },
        { "Pad_", "Pad" },
        { "Repeat_count_Error", "Repeat count Error" },
        { "Sample_Text", "Sample" },
        { "Text_", "Text" },
        { "Thickness_", "Thickness" },
        { "Transparent", "Transparent" },
        { "Underline_Tip", "Underline" },
        { "altRowsLabel_Text", "Alt Rows Label" },
        { "bgLabel1_Text", "Bg Label" },
        { "bgLabel2_Text", "Bg Label" },
        { "borderCheckBox_Text", "Border Check Box" },
        { "bottomCheckBox_Text", "Bottom Check Box" },
        { "cbFontFace", "Cb Font Face" },
        { "cbFontSize", "Cb Font Size" },
        { "colorCheckBox_Text", "Color Check Box" },
        { "fgLabel1_Text", "Fg Label" },
        { "fgLabel2_Text", "Fg Label" },
        { "fontCheckBox_Text", "Font Check Box" },
        { "leftCheckBox_Text", "Left Check Box" },
        { "repeatLabel1_Text", "Repeat Label" },
        { "repeatLabel2_Text", "Repeat Label" },
        { "rightCheckBox_Text", "Right Check Box" },
        { "sampleLabel_Text", "Sample Label" },
        { "topCheckBox_Text", "Top Check Box" },
    };
}
