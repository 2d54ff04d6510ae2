package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ColorDrawerEditor.
 */
public class ColorDrawerEditor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BarBtn", "BarBtn" },
        { "BorderLabel", "BorderLabel" },
        { "CancelBtn", "CancelBtn" },
        { "ChooseColorDlg", "ChooseColorDlg" },
        { "HelpBtn", "HelpBtn" },
        { "LineBtn", "LineBtn" },
        { "OKBtn", "OKBtn" },
        { "RoundedCornersBox", "RoundedCornersBox" },
        { "S_elect_", "S elect" },
        { "SampleBox", "SampleBox" },
        { "SelectBtn", "SelectBtn" },
        { "cbBarPattern", "Cb Bar Pattern" },
        { "cbLineStyle", "Cb Line Style" },
        { "panelBorderColor", "Panel Border Color" },
        { "panelFillColor", "Panel Fill Color" },
        { "ColorLabel", "Color Label" },
        { "FillLabel", "Fill Label" },
    };
}
