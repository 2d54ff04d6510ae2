package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.CollaborationSearchHandler.
 */
public class CollaborationSearchHandler_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "No_issues_could_be_found_for", "No issues could be found for" },
        { "No_issues_found", "No issues found" },
        { "Organization_Not", "Organization Not" },
        { "Project_Not_Found", "Project Not Found" },
        { "Task_not_found", "Task not found" },
        { "The_Project", "The Project" },
        { "The_Project1", "The Project" },
        { "The_Project2", "The Project" },
        { "The_Project3", "The Project" },
        { "The_Task_containing", "The Task containing" },
        { "The_Task_containing1", "The Task containing" },
        { "The_Work_Package", "The Work Package" },
        { "The_Work_Package1", "The Work Package" },
        { "The_Work_Package2", "The Work Package" },
        { "The_Work_Package3", "The Work Package" },
        { "The_document_containing", "The document containing" },
        { "The_file_could_not_be", "The file could not be" },
        { "The_file_you_selected", "The file you selected" },
        { "The_organization", "The organization" },
        { "The_organization1", "The organization" },
        { "The_organization2", "The organization" },
        { "The_organization3", "The organization" },
        { "The_task_containing_the_issue", "The task containing the issue" },
        { "The_thread_containing", "The thread containing" },
        { "The_thread_could_not", "The thread could not" },
        { "The_thread_you", "The thread you" },
        { "Thread_Not_Found", "Thread Not Found" },
        { "Work_Package_Not", "Work Package Not" },
    };
}
