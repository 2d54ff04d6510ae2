/*
 * Supplies the English abbreviations for three link types, FF, FS and SS, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.FieldLinkLogicData.
 */
public class FieldLinkLogicData_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "FFTxt", "FF" },
        { "FSTxt", "FS" },
        { "SSTxt", "SS" },
    };
}
