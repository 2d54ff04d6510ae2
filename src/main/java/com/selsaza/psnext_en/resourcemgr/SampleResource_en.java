/*
 * English table with the single key Resource, mapped to identical text, so a lookup returns the
 * key's own spelling.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.SampleResource.
 */
public class SampleResource_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Resource", "Resource" },
    };
}
