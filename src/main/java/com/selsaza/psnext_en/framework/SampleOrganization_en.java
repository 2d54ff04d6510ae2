/*
 * Gives English names to the sample organization and its permission groups through a list-based
 * resource bundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.SampleOrganization.
 */
public class SampleOrganization_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each Perm key resolves to a full "... Permissions" phrase, for example DocPermissions to
     * "Document Permissions".
     */
    static final Object[][] contents = {
        { "CostPermissions", "Cost Permissions" },
        { "DocPermissions", "Document Permissions" },
        { "IssuePermissions", "Issue Permissions" },
        { "OrgPermissions", "Organization Permissions" },
        { "Organization", "Organization" },
        { "ResPermissions", "Resource Permissions" },
    };
}
