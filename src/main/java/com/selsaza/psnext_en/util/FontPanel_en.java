/*
 * Supplies English texts for a font picker: face and size labels ending in a colon and a space,
 * bold and italic tips, and two names keyed cbFontFace and cbFontSize.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.FontPanel.
 */
public class FontPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Bold_Tip", "Bold" },
        { "Font_", "Font: " },
        { "Italic_Tip", "Italic" },
        { "Size_", "Size: " },
        { "cbFontFace", "Font Face" },
        { "cbFontSize", "Font Size" },
    };
}
