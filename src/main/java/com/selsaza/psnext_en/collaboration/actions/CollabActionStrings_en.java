/*
 * Holds English menu names and tooltips for collaboration actions such as check-in, check-out,
 * document history, filters, linking to tasks and moving documents, looked up by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.collaboration.actions;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.actions.CollabActionStrings.
 */
public class CollabActionStrings_en extends ListResourceBundle
{
    /**
     * Overrides the one abstract method of ListResourceBundle, whose returned rows become the
     * bundle's lookup map on first use.
     */
    @Override
    protected Object[][] getContents()
    {
        // The static array itself is returned, so every bundle instance of this class reads the
        // same rows.
        return contents;
    }

    /**
     * Many keys have a twin ending in "_Tip" with the same text, as with "Delete" and
     * "Delete_Tip". Others have a twin with a trailing underscore, as with "Check_In" and
     * "Check_In_". Changing one text leaves its twin as it was. A key that is absent is never
     * derived from a similar one, so "DocFilter_Tip" and "DocFilter_Off_Tip" each need their own
     * row.
     */
    static final Object[][] contents = {
        { "Check_In", "Check In" },
        { "Check_In_", "Check In" },
        { "Check_In_Cur_Doc_Tip", "Check In Cur Doc" },
        { "Check_Out", "Check Out" },
        { "Check_Out_", "Check Out" },
        { "Check_Out_Check_In", "Check Out Check In" },
        { "Check_Out_Check_In_Tip", "Check Out Check In" },
        { "Check_Out_Cur_Doc_Tip", "Check Out Cur Doc" },
        { "Check_Out_No_Cur_Doc_Tip", "Check Out No Cur Doc" },
        { "Check_Out_No_Permissions_Tip", "Check Out No Permissions" },
        { "Checked_Out_By_Another_User_Tip", "Checked Out By Another User" },
        { "Create_a_new_Document", "Create a new Document" },
        { "Create_a_new_Issue", "Create a new Issue" },
        { "Delete", "Delete" },
        { "Delete_Tip", "Delete" },
        { "Document_History", "Document History" },
        { "Document_History_Tip", "Document History" },
        { "Document_Open", "Document Open" },
        { "Document_Open_Tip", "Document Open" },
        { "Document_Save_As", "Document Save As" },
        { "Document_Save_As_Tip", "Document Save As" },
        { "Filter", "Filter" },
        { "Filter_Off", "Filter Off" },
        { "Move_Collaboration_", "Move Collaboration" },
        { "Move_Collaboration_Tip", "Move Collaboration" },
        { "Move_Documents_", "Move Documents" },
        { "Move_Documents_Tip", "Move Documents" },
        { "New_", "New" },
        { "New_Document", "New Document" },
        { "New_Post", "New Post" },
        { "New_Post_Tip", "New Post" },
        { "Organization_Permissions_", "Organization Permissions" },
        { "Organization_Permissions_Tip", "Organization Permissions" },
        { "_Link_To_Task", "Link To Task" },
        { "_Link_To_Task_Tip", "Link To Task" },
        { "_Search_", "Search" },
        { "_Search_Tip", "Search" },
        { "_Unlink_From_Task", "Unlink From Task" },
        { "_Unlink_From_Task_Tip", "Unlink From Task" },
        { "DocFilter_Off_Tip", "Doc Filter Off" },
        { "DocFilter_Tip", "Doc Filter" },
        { "IssueFilter_Off_Tip", "Issue Filter Off" },
        { "IssueFilter_Tip", "Issue Filter" },
    };
}
