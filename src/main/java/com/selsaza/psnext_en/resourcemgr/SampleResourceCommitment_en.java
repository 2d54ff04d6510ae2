/*
 * One-entry English table: getString("Resource_Commitment") returns "Resource Commitment", and any
 * other key is looked up in the parent bundle.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.SampleResourceCommitment.
 */
public class SampleResourceCommitment_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Resource_Commitment", "Resource Commitment" },
    };
}
