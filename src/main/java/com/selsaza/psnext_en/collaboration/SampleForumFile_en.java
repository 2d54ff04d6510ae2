package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.SampleForumFile.
 */
public class SampleForumFile_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "CheckedOutToFld", "Checked Out To Fld" },
        { "CheckoutDateFld", "Checkout Date Fld" },
        { "CheckoutReasonFld", "Checkout Reason Fld" },
        { "DescriptionFld", "Description Fld" },
        { "DocumentLocationFld", "Document Location Fld" },
        { "DocumentTypeFld", "Document Type Fld" },
        { "Documents", "Documents" },
        { "FileFld", "File Fld" },
        { "FileNameFld", "File Name Fld" },
        { "FilenameHistoryFld", "Filename History Fld" },
        { "IDFld", "ID" },
        { "IsResponsibleFld", "Is Responsible Fld" },
        { "LastModDateDateFld", "Last Mod Date Date Fld" },
        { "Link", "Link" },
        { "NotesFld", "Notes Fld" },
        { "OrgDocumentFld", "Org Document Fld" },
        { "Organization", "Organization" },
        { "OrganizationRefFld", "Organization Ref Fld" },
        { "Organization_0_", "Organization {0}:" },
        { "OwnerFld", "Owner Fld" },
        { "PostedByFld", "Posted By Fld" },
        { "PosterFld", "Poster Fld" },
        { "Project", "Project" },
        { "ProjectDocumentFld", "Project Document Fld" },
        { "ProjectRefFld", "Project Ref Fld" },
        { "Project_0_", "Project {0}:" },
        { "ResponsibleFld", "Responsible Fld" },
        { "Task", "Task" },
        { "TaskDocumentFld", "Task Document Fld" },
        { "Unknown", "Unknown" },
        { "VersionFld", "Version Fld" },
        { "WorkFlowFld", "Work Flow Fld" },
        { "WorkFlowPrevStateFld", "Work Flow Prev State Fld" },
        { "WorkFlowStateFld", "Work Flow State Fld" },
        { "WorkFlowStateVoteFld", "Work Flow State Vote Fld" },
        { "WorkPackageRefFld", "Work Package Ref Fld" },
        { "Workpackage_0_1_", "Workpackage {0} 1:" },
        { "_All_Documents_", " All Documents:" },
        { "_Direct_Documents_", " Direct Documents:" },
    };
}
