/*
 * Gives English labels for a report button's properties: its text, font, color, icon choice and
 * text position values.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportButtonObject.
 */
public class ReportButtonObject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Several keys end in a colon, such as Button_Text:, which a Java table allows. Callers must
     * include the colon in the key they look up.
     */
    static final Object[][] contents = {
        { "Bottom", "Bottom" },
        { "Button", "Button" },
        { "Button_Color", "Button Color" },
        { "Button_Text:", "Button Text:" },
        { "Color:", "Color:" },
        { "Icon", "Icon" },
        { "Label", "Label" },
        { "Leading", "Leading" },
        { "None", "None" },
        { "Text_Font:", "Text Font:" },
        { "Text_Position:", "Text Position:" },
        { "Top", "Top" },
        { "Trailing", "Trailing" },
        { "Use_Icon:", "Use Icon:" },
        { "bChooseIcon", "B Choose Icon" },
    };
}
