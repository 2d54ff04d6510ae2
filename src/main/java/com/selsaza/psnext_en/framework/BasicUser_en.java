/*
 * Holds English texts for user records: a no-address placeholder, an organization description and
 * an email name format label.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.BasicUser.
 */
public class BasicUser_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "No_address", "No address" },
        { "The_organization_to_which", "The organization to which" },
        { "email_name_format", "email name format" },
    };
}
