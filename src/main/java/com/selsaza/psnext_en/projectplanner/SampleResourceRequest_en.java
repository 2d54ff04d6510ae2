/*
 * Holds a single English label under one key; lookups of any other key go on to the parent bundle,
 * or end in MissingResourceException.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SampleResourceRequest.
 */
public class SampleResourceRequest_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "ResRequestCategoryName", "Resource Request Category Name" },
    };
}
