/*
 * Holds English texts for issue records: display names for the record's fields, many keyed with a
 * Fld suffix, along with the open and closed state words, location labels and not-accessible
 * notices.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.IssueObject.
 */
public class IssueObject_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this lazily and keeps the map it builds, so the array is read once
     * per bundle instance.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Open and OpenFld share the text Open but are separate keys, as are Unknown and Unknown1, so
     * editing one leaves the other unchanged. The not-accessible values begin with a space and end
     * with a colon but no space, so text placed after them needs its own separating space.
     */
    static final Object[][] contents = {
        { "Closed", "Closed" },
        { "CreateDateFld", "Create Date" },
        { "CreatorFld", "Creator" },
        { "CreatorRefFld", "Creator Ref" },
        { "DescriptionFld", "Description" },
        { "DueDateFld", "Due Date" },
        { "IDFld", "ID" },
        { "IsResponsibleFld", "Is Responsible" },
        { "IssueTypeFld", "Issue Type" },
        { "IssuesRef", "Issues Ref" },
        { "LastPostingFld", "Last Posting" },
        { "LastWorkFlowStateUpdateDate", "Last Work Flow State Update Date" },
        { "Link", "Link" },
        { "MissingResponsiblePermissionsFieldFld", "Missing Responsible Permissions Field" },
        { "Open", "Open" },
        { "OpenFld", "Open" },
        { "Organization", "Organization" },
        { "OrganizationRefFld", "Organization Ref" },
        { "OrganizationThreadFld", "Organization Thread" },
        { "PostingsFld", "Postings" },
        { "PriorityFld", "Priority" },
        { "Project", "Project" },
        { "ProjectRefFld", "Project Ref" },
        { "ProjectThreadFld", "Project Thread" },
        { "ResponsibleFld", "Responsible" },
        { "ResponsibleRefFld", "Responsible Ref" },
        { "Saving_issue_", "Saving issue..." },
        { "StatusFld", "Status" },
        { "ThreadLocationFld", "Thread Location" },
        { "ThreadParentFld", "Thread Parent" },
        { "TitleFld", "Title" },
        { "Unknown", "Unknown" },
        { "Unknown1", "Unknown" },
        { "WorkFlowFld", "Work Flow" },
        { "WorkFlowPrevStateFld", "Work Flow Prev State" },
        { "WorkFlowStateFld", "Work Flow State" },
        { "WorkFlowStateVoteFld", "Work Flow State Vote" },
        { "WorkPackageRefFld", "Work Package Ref" },
        { "Workpackage", "Workpackage" },
        { "WorkpackageThreadFld", "Workpackage Thread" },
        { "_All_Issues_", " All Issues:" },
        { "_Organization_Not_accessible_", " Organization Not accessible:" },
        { "_Project_Not_accessible_", " Project Not accessible:" },
        { "_Workpackage_Not_accessible_", " Workpackage Not accessible:" },
    };
}
