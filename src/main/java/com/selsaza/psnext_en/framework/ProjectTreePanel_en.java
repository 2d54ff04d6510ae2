/*
 * Maps the project tree panel's filter, status, sort and version labels to English.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ProjectTreePanel.
 */
public class ProjectTreePanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Active", "Active" },
        { "All", "All" },
        { "Filtering", "Filtering" },
        { "Inactive", "Inactive" },
        { "Project_Tree", "Project Tree" },
        { "ShowWritePermissionItems", "Show only items I can change" },
        { "Sorting", "Sorting" },
        { "Spreadsheet_Contents", "Spreadsheet Contents" },
        { "Status", "Status" },
        { "Version", "Version" },
    };
}
