/*
 * Maps the paste special dialog's title and its two data labels to English text.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.PasteSpecialDialog.
 */
public class PasteSpecialDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values drop the keys' trailing underscores, e.g. "Paste_Data_" yields "Paste Data".
     */
    static final Object[][] contents = {
        { "Paste_Data_", "Paste Data" },
        { "Paste_Special", "Paste Special" },
        { "Text_data", "Text data" },
    };
}
