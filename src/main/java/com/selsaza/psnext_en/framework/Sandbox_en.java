/*
 * Supplies English titles for the default permission lists of a sandbox, plus one label for server
 * properties, as a list-based resource bundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.Sandbox.
 */
public class Sandbox_en extends ListResourceBundle
{
    /**
     * ListResourceBundle builds its lookup from the pairs returned here. Every key must be a
     * non-null String and every value non-null, or loading the bundle fails.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys ending in _ACL resolve to "Default ... Permissions" titles whose wording does not
     * always follow the key. For example, Default_ProjectWp_ACL becomes "Default Task
     * Permissions", so a search by the visible text will not find the key. Keep every key unique;
     * in a repeated key only one value survives.
     */
    static final Object[][] contents = {
        { "Default_DocWF_ACL", "Default Document Workflow Permissions" },
        { "Default_Field_ACL", "Default Field Permissions" },
        { "Default_FormTab_ACL", "Default Form Tab Permissions" },
        { "Default_IssueWF_ACL", "Default Issue Workflow Permissions" },
        { "Default_OrgCost_ACL", "Default Organization Cost Item Permissions" },
        { "Default_OrgDoc_ACL", "Default Organization Document Permissions" },
        { "Default_OrgIssue_ACL", "Default Organization Issue Permissions" },
        { "Default_OrgRes_ACL", "Default Organization Resource Permissions" },
        { "Default_OrgSetup_ACL", "Default Organization Setup Permissions" },
        { "Default_OrgUser_ACL", "Default Organization User Permissions" },
        { "Default_PooWp_ACL", "Default Special Version Task Permissions" },
        { "Default_Poo_ACL", "Default Special Version Permissions" },
        { "Default_Portfolio_Folder_ACL", "Default Portfolio Folder Permissions" },
        { "Default_ProjectWp_ACL", "Default Task Permissions" },
        { "Default_Project_ACL", "Default Project Permissions" },
        { "Default_Report_ACL", "Default Report Permissions" },
        { "Default_StaticReport_ACL", "Default Static Report Permissions" },
        { "Default_ViewDef_ACL", "Default View Definition Permissions" },
        { "Server_properties", "Server properties" },
    };
}
