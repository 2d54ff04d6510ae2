package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.FilterControl.
 */
public class FilterControl_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "0_Filter_Control", "{0} Filter Control" },
        { "Additional_0_filters", "Additional {0} filters" },
        { "Filter", "Filter" },
        { "System_Filters", "System Filters" },
        { "User_Filters", "User Filters" },
        { "_Multiple_", "Multiple" },
        { "bFilterControl", "B Filter Control" },
        { "cbFilterControl", "Cb Filter Control" },
    };
}
