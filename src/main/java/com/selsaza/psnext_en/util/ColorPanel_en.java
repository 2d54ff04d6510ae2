/*
 * Supplies English labels and short tips for choosing the foreground and background colors of
 * text.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ColorPanel.
 */
public class ColorPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The two label values keep a trailing space after the colon, so a caller that appends red
     * gets "Background: red".
     */
    static final Object[][] contents = {
        { "Background_", "Background: " },
        { "Bg_Tip", "Bg" },
        { "Fg_Tip", "Fg" },
        { "Foreground_", "Foreground: " },
        { "Text_Background_Color", "Text Background Color" },
        { "Text_Foreground_Color", "Text Foreground Color" },
    };
}
