/*
 * Supplies English menu names, commands and tooltips for the cost manager window, including the
 * file, edit, view, tools and publish menus, as a ListResourceBundle table.
 */
package com.selsaza.psnext_en.costmgr;

import java.util.ListResourceBundle;

/**
 * English strings of costmgr.CostMgr.
 */
public class CostMgr_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        // ListResourceBundle reads this table once per bundle instance, on the first lookup, and
        // keeps a map of it.
        return contents;
    }

    /**
     * The "Cost_Item_Title" value starts with "<html>", which Swing components render as HTML, so
     * "<br>" splits it onto two lines: Cost and Items. "_0_Cost_Items_logged_" is a MessageFormat
     * pattern, so 5 gives "5 Cost Items logged", while "_1_Cost_Item_logged_" is fixed text.
     */
    static final Object[][] contents = {
        { "Cancel_ESC", "Cancel" },
        { "Cost_Item", "Cost Item" },
        { "Cost_Item_Title", "<html>Cost<br>Items</html>" },
        { "Cost_Item_Spreadsheet", "Cost Item Spreadsheet" },
        { "Delete_DEL", "Delete" },
        { "Log_Capture_", "Log Capture" },
        { "Log_Capture_Selected_Cost", "Log Capture Selected Cost" },
        { "Permissions_", "Permissions" },
        { "Re_sort_all", "Re-sort all" },
        { "Save_As_XML_", "Save As XML" },
        { "_0_Cost_Items_logged_", "{0} Cost Items logged" },
        { "_1_Cost_Item_logged_", "1 Cost Item logged" },
        { "_Edit", "Edit" },
        { "_File", "File" },
        { "_Help", "Help" },
        { "_Open_XML_", "Open XML" },
        { "_Publish", "Publish" },
        { "_Tools", "Tools" },
        { "_View", "View" },
        { "Cancel_edit_of_this_cost_item", "Cancel edit of this cost item" },
        { "Delete_the_selected_unpublished", "Delete the selected unpublished" },
        { "Open_an_XML_file", "Open an XML file" },
        { "Publish_the_selected", "Publish the selected" },
        { "Re_sort_all1", "Re-sort all" },
        { "Save_as_an_XML_file", "Save as an XML file" },
        { "Set_permissions_on", "Set permissions on" },
        { "Show_the_Cost_Item_view", "Show the Cost Item view" },
        { "", "" },
    };
}
