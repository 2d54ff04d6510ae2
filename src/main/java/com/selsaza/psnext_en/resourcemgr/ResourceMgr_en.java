/*
 * English menu names, toolbar tooltips, progress texts and log messages for a resource manager
 * window. The window has resource, contract, skills and job classification views, XML import and
 * export, publishing and permissions. Many commands have two entries, a menu label and a tooltip
 * text, the second often keyed with a Tip suffix or a trailing digit.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.ResourceMgr.
 */
public class ResourceMgr_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this lazily and builds its lookup map from the result, so the
     * static array is read when the first string is requested.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Menu keys carry a leading underscore and sometimes a shortcut name, such as _Delete_DEL or
     * _Publish_F9, and the values drop those parts. The three HTML values use <br> to split a
     * caption over two lines, which Swing honours only because the text starts with an html tag.
     * The log messages pair a count pattern, where 4 gives 4 Resources logged, with fixed text for
     * one resource.
     */
    static final Object[][] contents = {
        { "Add_Resources_from_Users_complete_", "Add Resources from Users complete" },
        { "Cancel_ESC", "Cancel" },
        { "Create_Resources_From", "Create Resources From" },
        { "Insert_After", "Insert After" },
        { "Job_Classifications", "Job Classifications" },
        { "Log_Capture_", "Log Capture" },
        { "Log_Capture_Selected_Resources", "Log Capture Selected Resources" },
        { "Permissions_", "Permissions" },
        { "PubResName", "Published Resources" },
        { "Re_sort_all_CtrlR", "Re-sort all Ctrl R" },
        { "Resource", "Resource" },
        { "Resource_Contract", "Resource Contract" },
        { "Resource_Spreadsheet", "Resource Spreadsheet" },
        { "Save_As_XML_", "Save As XML" },
        { "Saving_new_resources_to_database_", "Saving new resources to database" },
        { "Searching_for_existing_calendar", "Searching for existing calendar" },
        { "Select_Users", "Select Users" },
        { "Skills", "Skills" },
        { "Some_of_the_selected_users", "Some of the selected users" },
        { "Tree", "Tree" },
        { "Tree_Forms", "Tree Forms" },
        { "You_do_not_have1", "You do not have" },
        { "_0_Resources_logged_", "{0} Resources logged" },
        { "_1_Resource_logged_", "1 Resource logged" },
        { "_Delete_DEL", "Delete" },
        { "_Edit", "Edit" },
        { "_File", "File" },
        { "_Help", "Help" },
        { "_Open_XML_", "Open XML" },
        { "_Publish_F9", "Publish..." },
        { "_Tools", "Tools" },
        { "_View", "View" },
        { "defaultPubResRefFieldName", "Resource" },
        { "Cancel_edit_of_this_resource", "Cancel edit of this resource" },
        { "Create_Resources_From1", "Create Resources From" },
        { "Delete", "Delete" },
        { "Insert_After_Tip", "Insert After" },
        { "Log_Capture_Tip", "Log Capture" },
        { "Open_an_XML_file", "Open an XML file" },
        { "Publish_the_selected", "Publish the selected" },
        { "Re_sort_all1", "Re-sort all" },
        { "Save_as_an_XML_file", "Save as an XML file" },
        { "Set_permissions_on", "Set permissions on" },
        { "Show_the_Job_Classification", "Show the Job Classification" },
        { "Show_the_Resource_Contract", "Show the Resource Contract" },
        { "Show_the_Resource_view", "Show the Resource view" },
        { "Show_the_Skill_Tree", "Show the Skill Tree" },
        { "Tree_Forms_Tip", "Tree Forms" },
        { "_HTML_Job_br_Classifications_HTML_", "<HTML>Job<br>Classifications</HTML>" },
        { "_HTML_Resource_br_Contract_HTML_", "<HTML>Resource<br>Contract</HTML>" },
        { "_HTML_Skills_HTML_", "<HTML>Skills</HTML>" },
    };
}
