/*
 * Provides English labels for the fields of a forum post record, as a ListResourceBundle key
 * table.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.SampleForumPost.
 */
public class SampleForumPost_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Row order does not matter, because lookup goes through a map built from these pairs, and a
     * key that is absent here falls back to the parent bundle.
     */
    static final Object[][] contents = {
        { "Attachments", "Attachments" },
        { "ForumFileRefFld", "Forum File Ref" },
        { "IssueRefFld", "Issue Ref" },
        { "OrganizationRefFld", "Organization Ref" },
        { "PostDateFld", "Post Date" },
        { "PostFld", "Post" },
        { "PosterUserFld", "Poster User" },
        { "ProjectRefFld", "Project Ref" },
        { "ThreadIDFld", "Thread ID" },
        { "TitleFld", "Title" },
        { "WorkPackageRefFld", "Work Package Ref" },
    };
}
