/*
 * Gives English labels for a color and border editor: buttons, check boxes, a dialog title, and
 * field captions that end in colons.
 */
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

    /**
     * ListResourceBundle throws NullPointerException on loading if any key or value here is null,
     * so each new row needs both strings.
     */
    static final Object[][] contents = {
        { "BarBtn", "Bar" },
        { "BorderLabel", "Border" },
        { "CancelBtn", "Cancel" },
        { "ChooseColorDlg", "Choose a Color" },
        { "HelpBtn", "Help" },
        { "LineBtn", "Line" },
        { "OKBtn", "OK" },
        { "RoundedCornersBox", "Rounded corners" },
        { "S_elect_", "S elect" },
        { "SampleBox", "Sample" },
        { "SelectBtn", "Select..." },
        { "cbBarPattern", "Cb Bar Pattern" },
        { "cbLineStyle", "Cb Line Style" },
        { "panelBorderColor", "Panel Border Color" },
        { "panelFillColor", "Panel Fill Color" },
        { "ColorLabel", "Color:" },
        { "FillLabel", "Fill:" },
    };
}
