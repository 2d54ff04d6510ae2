/*
 * Maps the organization ACL dialog's title, buttons and permission prompts to English text.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.OrgACLDialog.
 */
public class OrgACLDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values are fixed phrases without slots, e.g. "Would_you_like_to_propagate" returns "Would
     * you like to propagate" as is.
     */
    static final Object[][] contents = {
        { "Change_Organization_ACL", "Change Organization ACL" },
        { "Close", "Close" },
        { "One_of_the_organizations", "One of the organizations" },
        { "Permissions_", "Permissions" },
        { "Would_you_like_to_propagate", "Would you like to propagate" },
        { "You_do_not_have_permission", "You do not have permission" },
    };
}
