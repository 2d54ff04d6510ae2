/*
 * Supplies English text for ResourceBundle lookup under six keys forming two groups of three,
 * where every key in a group returns identical text.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.MyTaskGridDataModel.
 */
public class MyTaskGridDataModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Static, so every instance returns this same array.
     */
    static final Object[][] contents = {
        { "PSNext", "The program" },
        { "PSNext1", "The program" },
        { "PSNext2", "The program" },
        { "Suppress_violations_text", "Suppress violations text" },
        { "Suppress_violations_text1", "Suppress violations text" },
        { "Suppress_violations_text2", "Suppress violations text" },
    };
}
