/*
 * Gives English names for the fields, categories and headings of a forum document record, kept as
 * a key-value table for ListResourceBundle.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.SampleForumFile.
 */
public class SampleForumFile_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this the first time a key is looked up or the keys are listed, and
     * it caches the result in a map.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values that contain {0} or {1} are MessageFormat patterns: formatting "Work package: {0}
     * ({1})" with "Design" and "WP-7" gives "Work package: Design (WP-7)", and unformatted text
     * keeps the braces. Keys must be unique, because a repeated key replaces the earlier row in
     * the lookup map. A null key or value fails with NullPointerException when the table is
     * loaded.
     */
    static final Object[][] contents = {
        { "CheckedOutToFld", "Checked Out To" },
        { "CheckoutDateFld", "Checkout Date" },
        { "CheckoutReasonFld", "Checkout Reason" },
        { "DescriptionFld", "Description" },
        { "DocumentLocationFld", "Document Location" },
        { "DocumentTypeFld", "Document Type" },
        { "Documents", "Documents" },
        { "FileFld", "File" },
        { "FileNameFld", "File Name" },
        { "FilenameHistoryFld", "Filename History" },
        { "IDFld", "ID" },
        { "IsResponsibleFld", "Is Responsible" },
        { "LastModDateDateFld", "Last Mod Date Date" },
        { "Link", "Link" },
        { "NotesFld", "Notes" },
        { "OrgDocumentFld", "Org Document" },
        { "Organization", "Organization" },
        { "OrganizationRefFld", "Organization Ref" },
        { "Organization_0_", "Organization: {0}" },
        { "OwnerFld", "Owner" },
        { "PostedByFld", "Posted By" },
        { "PosterFld", "Poster" },
        { "Project", "Project" },
        { "ProjectDocumentFld", "Project Document" },
        { "ProjectRefFld", "Project Ref" },
        { "Project_0_", "Project: {0}" },
        { "ResponsibleFld", "Responsible" },
        { "Task", "Task" },
        { "TaskDocumentFld", "Task Document" },
        { "Unknown", "Unknown" },
        { "VersionFld", "Version" },
        { "WorkFlowFld", "Work Flow" },
        { "WorkFlowPrevStateFld", "Work Flow Prev State" },
        { "WorkFlowStateFld", "Work Flow State" },
        { "WorkFlowStateVoteFld", "Work Flow State Vote" },
        { "WorkPackageRefFld", "Work Package Ref" },
        { "Workpackage_0_1_", "Work package: {0} ({1})" },
        { "_All_Documents_", " All Documents:" },
        { "_Direct_Documents_", " Direct Documents:" },
    };
}
