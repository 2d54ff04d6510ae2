/*
 * Holds one key, Job_Classification, whose English text getString returns; any other key goes on
 * to the parent bundle, if there is one.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.SampleJobClassification.
 */
public class SampleJobClassification_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Job_Classification", "Job Classification" },
    };
}
