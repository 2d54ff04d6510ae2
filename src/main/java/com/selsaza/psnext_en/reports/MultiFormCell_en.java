/*
 * Maps two keys to English form messages, one for a form that could not be found and one for an
 * empty form.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.MultiFormCell.
 */
public class MultiFormCell_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Could_not_find_form", "Could not find form" },
        { "_Empty_Form_", "Empty Form" },
    };
}
