/*
 * Supplies English names and descriptions for the four organization issue rights: administer,
 * initiate, post and read.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessOrgIssueBundle.
 */
public class AccessOrgIssueBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Short keys return text with an ampersand, while keys ending in _ or _Allows return the plain
     * descriptions.
     */
    static final Object[][] contents = {
        { "Administer_Issues", "&Administer Issues" },
        { "Initiate_Issues", "&Initiate Issues" },
        { "Post_Issues", "&Post Issues" },
        { "Read_Issues", "&Read Issues" },
        { "Administer_Issues_", "Administer Issues" },
        { "Initiate_Issues_Allows", "Initiate Issues Allows" },
        { "Post_Issues_Allows", "Post Issues Allows" },
        { "Read_Issues_Allows", "Read Issues Allows" },
    };
}
