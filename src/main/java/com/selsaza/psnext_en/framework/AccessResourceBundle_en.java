/*
 * Supplies English names and descriptions for the rights to read and write resources and resource
 * contracts.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessResourceBundle.
 */
public class AccessResourceBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The ampersand sits on the e in R&ead Contracts but on the R in &Read, and it is returned as
     * part of the text.
     */
    static final Object[][] contents = {
        { "R_ead_Contracts", "R&ead Contracts" },
        { "Write_Contracts", "Write &Contracts" },
        { "_Read", "&Read" },
        { "_Write", "&Write" },
        { "Read_Resource_Contracts", "Read Resource Contracts" },
        { "Read_Resources", "Read Resources" },
        { "Write_Resource_Contracts", "Write Resource Contracts" },
        { "Write_Resources", "Write Resources" },
    };
}
