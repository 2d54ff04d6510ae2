package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.IssueObject.
 */
public class IssueObject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Closed", "Closed" },
        { "CreateDateFld", "Create Date Fld" },
        { "CreatorFld", "Creator Fld" },
        { "CreatorRefFld", "Creator Ref Fld" },
        { "DescriptionFld", "Description Fld" },
        { "DueDateFld", "Due Date Fld" },
        { "IDFld", "ID" },
        { "IsResponsibleFld", "Is Responsible Fld" },
        { "IssueTypeFld", "Issue Type Fld" },
        { "IssuesRef", "Issues Ref" },
        { "LastPostingFld", "Last Posting Fld" },
        { "LastWorkFlowStateUpdateDate", "Last Work Flow State Update Date" },
        { "Link", "Link" },
        { "MissingResponsiblePermissionsFieldFld", "Missing Responsible Permissions Field Fld" },
        { "Open", "Open" },
        { "OpenFld", "Open Fld" },
        { "Organization", "Organization" },
        { "OrganizationRefFld", "Organization Ref Fld" },
        { "OrganizationThreadFld", "Organization Thread Fld" },
        { "PostingsFld", "Postings Fld" },
        { "PriorityFld", "Priority Fld" },
        { "Project", "Project" },
        { "ProjectRefFld", "Project Ref Fld" },
        { "ProjectThreadFld", "Project Thread Fld" },
        { "ResponsibleFld", "Responsible Fld" },
        { "ResponsibleRefFld", "Responsible Ref Fld" },
        { "Saving_issue_", "Saving issue..." },
        { "StatusFld", "Status Fld" },
        { "ThreadLocationFld", "Thread Location Fld" },
        { "ThreadParentFld", "Thread Parent Fld" },
        { "TitleFld", "Title Fld" },
        { "Unknown", "Unknown" },
        { "Unknown1", "Unknown" },
        { "WorkFlowFld", "Work Flow Fld" },
        { "WorkFlowPrevStateFld", "Work Flow Prev State Fld" },
        { "WorkFlowStateFld", "Work Flow State Fld" },
        { "WorkFlowStateVoteFld", "Work Flow State Vote Fld" },
        { "WorkPackageRefFld", "Work Package Ref Fld" },
        { "Workpackage", "Workpackage" },
        { "WorkpackageThreadFld", "Workpackage Thread Fld" },
        { "_All_Issues_", " All Issues:" },
        { "_Organization_Not_accessible_", " Organization Not accessible:" },
        { "_Project_Not_accessible_", " Project Not accessible:" },
        { "_Workpackage_Not_accessible_", " Workpackage Not accessible:" },
    };
}
