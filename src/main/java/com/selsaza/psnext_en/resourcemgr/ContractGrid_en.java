/*
 * English message opening for a contract grid that refers to at least one of the resources.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.ContractGrid.
 */
public class ContractGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The value has no closing punctuation and reads as the start of a longer message.
     */
    static final Object[][] contents = {
        { "At_least_one_of_the_resources", "At least one of the resources" },
    };
}
