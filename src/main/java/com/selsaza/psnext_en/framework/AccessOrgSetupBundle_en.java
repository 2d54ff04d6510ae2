/*
 * Provides English names for the rights to write the access lists of cost items, documents,
 * issues, resources and users, each with a matching _desc key.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessOrgSetupBundle.
 */
public class AccessOrgSetupBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The ampersand sits before a different letter in each name, as in Write &Cost Item ACL and
     * Write &Doc ACL, and it is kept in the returned text.
     */
    static final Object[][] contents = {
        { "Write_Cost_Item_ACL", "Write &Cost Item ACL" },
        { "Write_Doc_ACL", "Write &Doc ACL" },
        { "Write_Issue_ACL", "Write &Issue ACL" },
        { "Write_Resource_ACL", "Write &Resource ACL" },
        { "Write_User_ACL", "Write &User ACL" },
        { "Cost_desc", "Cost desc" },
        { "Doc_desc", "Doc desc" },
        { "Issue_desc", "Issue desc" },
        { "Resource_desc", "Resource desc" },
        { "User_desc", "User desc" },
    };
}
