/*
 * English texts for a workspace editing panel: tab and field labels, buttons, preview choices, and
 * the prompts shown when a workspace is deleted or given a name already in use. The pairs sit in
 * one static table that ListResourceBundle copies into a map on first lookup.
 */
package com.selsaza.psnext_en.framework.layout;

import java.util.ListResourceBundle;

/**
 * English strings of framework.layout.WorkspaceBasicsPanel.
 */
public class WorkspaceBasicsPanel_en extends ListResourceBundle
{
    /**
     * Returns the shared array itself, which the library reads only once.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The entries are not sorted by key, and because lookup goes through a map, their order makes
     * no difference. DelWorkspaceUsedByMsg takes two arguments and contains \n line breaks.
     * Formatting it with {0} set to Plan and {1} set to a list of role names shows the workspace
     * name, then the roles on their own line, then the question on the next line.
     * DeleteWorkspacePrompt and There_is_already each take one {0}.
     */
    static final Object[][] contents = {
        { "Basics", "Basics" },
        { "FieldSets", "Field Sets" },
        { "WorkFlows", "Work Flows" },
        { "Types", "Types" },
        { "CommandList", "Commands" },
        { "Copy_ctrlC", "Copy" },
        { "CorpPrefEditMsg", "Workspaces cannot be edited while another dialog is open." },
        { "CustomizeBtn", "Customize..." },
        { "DefaultWorkspaceName", "New Workspace" },
        { "DelWorkspaceUsedByMsg", "The workspace {0} is used by these user roles:\n{1}\nDelete it anyway?" },
        { "DelWorkspaceUsedByTitle", "Delete Workspace" },
        { "Delete", "Delete" },
        { "DeleteWorkspacePrompt", "Delete the workspace {0}?" },
        { "Description", "Description" },
        { "Icon", "Icon" },
        { "Insert", "Insert" },
        { "LayoutLabel", "Layout" },
        { "Name", "Name" },
        { "NoLayout", "(none)" },
        { "NoPreviewImage", "No preview" },
        { "Permitted", "Permitted" },
        { "Preview", "Preview" },
        { "ReportLayoutLabel", "Report layout" },
        { "Reports", "Reports" },
        { "SelectBtn", "Select..." },
        { "Show_reflection_effect_for", "Show reflection effect for the icon" },
        { "StandardViews", "Standard Views" },
        { "Tag", "Tag" },
        { "There_is_already", "There is already a workspace named {0}." },
        { "Use_custom_preview_image", "Use custom preview image" },
        { "Use_default_preview_image", "Use default preview image" },
        { "Views", "Views" },
        { "ViewsPreferences", "Views" },
        { "Workspace", "Workspace" },
        { "Workspaces", "Workspaces" },
        { "_Delete", "Delete" },
        { "_New", "New" },
        { "allBtnTxt", "All" },
        { "bCollapseAll", "B Collapse All" },
        { "bExpandAll", "B Expand All" },
        { "clearAll", "Clear All" },
        { "labelIconImage", "" },
        { "labelIconImage_Tip", "The icon shown with the workspace" },
        { "limitBtnTxt", "Limit to" },
        { "selectAll", "Select All" },
        { "Add_Current_Format", "Add Current Format" },
        { "Copy_an_Existing_Job", "Copy an Existing Job" },
        { "Copy_an_Existing_Workspace", "Copy an Existing Workspace" },
        { "Create_a_new_workspace", "Create a new workspace" },
        { "Delete_Currency_Format", "Delete Currency Format" },
        { "Delete_an_existing_workspace", "Delete an existing workspace" },
    };
}
