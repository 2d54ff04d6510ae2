package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.Sandbox.
 */
public class Sandbox_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Default_DocWF_ACL", "Default DocWF ACL" },
        { "Default_Field_ACL", "Default Field ACL" },
        { "Default_FormTab_ACL", "Default FormTab ACL" },
        { "Default_IssueWF_ACL", "Default IssueWF ACL" },
        { "Default_OrgCost_ACL", "Default OrgCost ACL" },
        { "Default_OrgDoc_ACL", "Default OrgDoc ACL" },
        { "Default_OrgIssue_ACL", "Default OrgIssue ACL" },
        { "Default_OrgRes_ACL", "Default OrgRes ACL" },
        { "Default_OrgSetup_ACL", "Default OrgSetup ACL" },
        { "Default_OrgUser_ACL", "Default OrgUser ACL" },
        { "Default_PooWp_ACL", "Default PooWp ACL" },
        { "Default_Poo_ACL", "Default Poo ACL" },
        { "Default_Portfolio_Folder_ACL", "Default Portfolio Folder ACL" },
        { "Default_ProjectWp_ACL", "Default ProjectWp ACL" },
        { "Default_Project_ACL", "Default Project ACL" },
        { "Default_Report_ACL", "Default Report ACL" },
        { "Default_StaticReport_ACL", "Default StaticReport ACL" },
        { "Default_ViewDef_ACL", "Default ViewDef ACL" },
        { "Server_properties", "Server properties" },
    };
}
