package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.GridPropDlg.
 */
public class GridPropDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Choose_Gradient_ColorPrompt", "Choose Gradient Color Prompt" },
        { "Choose_Grid_FillPrompt", "Choose Grid Fill Prompt" },
        { "Diagonal", "Diagonal" },
        { "Horizontal", "Horizontal" },
        { "None", "None" },
        { "Vertical", "Vertical" },
        { "bBGColor", "B BGColor" },
        { "bGradient", "B Gradient" },
        { "backgroundColorLabel_Text", "Background Color Label" },
        { "gradientColorLabel_Text", "Gradient Color Label" },
        { "gradientLabel_Text", "Gradient Label" },
    };
}
