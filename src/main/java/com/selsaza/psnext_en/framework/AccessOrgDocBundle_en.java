/*
 * Supplies English names and descriptions for the four organization document rights: administer,
 * initiate, post and read.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessOrgDocBundle.
 */
public class AccessOrgDocBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each right has a short key whose text carries an ampersand, and a key ending in _ or _Allows
     * that holds the plain description.
     */
    static final Object[][] contents = {
        { "Administer_Documents", "&Administer Documents" },
        { "Initiate_Documents", "&Initiate Documents" },
        { "Post_Documents", "&Post Documents" },
        { "Read_Documents", "&Read Documents" },
        { "Administer_Documents_", "Administer Documents" },
        { "Initiate_Documents_Allows", "Initiate Documents Allows" },
        { "Post_Documents_Allows", "Post Documents Allows" },
        { "Read_Documents_Allows", "Read Documents Allows" },
    };
}
