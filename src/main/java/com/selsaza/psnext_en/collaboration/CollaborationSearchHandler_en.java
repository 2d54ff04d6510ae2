/*
 * Supplies English titles and messages for a search handler that opens collaboration items,
 * reporting when the project, organization, work package, task, thread, document or file behind a
 * selected item cannot be found.
 */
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

    /**
     * Numeric suffixes select the kind of selected item rather than repeat text: for The_Project,
     * The_organization and The_Work_Package, no suffix means a document, 1 an issue, 2 a post and
     * 3 a document post, while The_Task_containing uses only the first two. None of the entries
     * has a placeholder, so each can be shown as written. Short keys such as Organization_Not cut
     * the text off, so the full text must be read here.
     */
    static final Object[][] contents = {
        { "No_issues_could_be_found_for", "No issues could be found for the selected task." },
        { "No_issues_found", "No issues found" },
        { "Organization_Not", "Organization Not Found" },
        { "Project_Not_Found", "Project Not Found" },
        { "Task_not_found", "Task not found" },
        { "The_Project", "The project containing the selected document could not be found." },
        { "The_Project1", "The project containing the selected issue could not be found." },
        { "The_Project2", "The project containing the selected post could not be found." },
        { "The_Project3", "The project containing the selected document post could not be found." },
        { "The_Task_containing", "The task containing the selected document could not be found." },
        { "The_Task_containing1", "The task containing the selected issue could not be found." },
        { "The_Work_Package", "The work package containing the selected document could not be found." },
        { "The_Work_Package1", "The work package containing the selected issue could not be found." },
        { "The_Work_Package2", "The work package containing the selected post could not be found." },
        { "The_Work_Package3", "The work package containing the selected document post could not be found." },
        { "The_document_containing", "The document containing the selected post could not be found." },
        { "The_file_could_not_be", "The file could not be found." },
        { "The_file_you_selected", "The file you selected could not be found. It may have been moved or deleted." },
        { "The_organization", "The organization containing the selected document could not be found." },
        { "The_organization1", "The organization containing the selected issue could not be found." },
        { "The_organization2", "The organization containing the selected post could not be found." },
        { "The_organization3", "The organization containing the selected document post could not be found." },
        { "The_task_containing_the_issue", "The task containing the issue could not be found." },
        { "The_thread_containing", "The thread containing the selected post could not be found." },
        { "The_thread_could_not", "The thread could not be found." },
        { "The_thread_you", "The thread you selected could not be found. It may have been moved or deleted." },
        { "Thread_Not_Found", "Thread Not Found" },
        { "Work_Package_Not", "Work Package Not Found" },
    };
}
