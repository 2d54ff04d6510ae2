/*
 * Supplies eleven English labels for ResourceBundle lookup from one shared static table.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/**
 * English strings of mail.SampleBatchIssueSum.
 */
public class SampleBatchIssueSum_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        // Returns the shared array itself, so changing an entry changes what any later load of
        // this class sees.
        return contents;
    }

    /**
     * Each row is a key then its value; both must be non-null or the first lookup throws
     * NullPointerException.
     */
    static final Object[][] contents = {
        { "Assignee", "Assignee" },
        { "Batch_Issue_Summary", "Batch Issue Summary" },
        { "Days", "Days" },
        { "Description", "Description" },
        { "Due_Date", "Due Date" },
        { "Location", "Location" },
        { "Organization", "Organization" },
        { "Priority", "Priority" },
        { "ProjectRefFld", "Project Ref" },
        { "Title", "Title" },
        { "Type_Name", "Type Name" },
    };
}
