/*
 * Supplies English labels for a collaboration window: menus and, for each of the details, issues,
 * org tree, posts and tree views, a name, a tooltip and a title.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.CollaborationComponent.
 */
public class CollaborationComponent_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each view has three keys, with no suffix, _Tip and _Title; only the tree titles differ from
     * the name, reading Organization Tree and Project Tree.
     */
    static final Object[][] contents = {
        { "Details", "Details" },
        { "Details_Tip", "Details" },
        { "Details_Title", "Details" },
        { "Issues", "Issues" },
        { "Issues_Tip", "Issues" },
        { "Issues_Title", "Issues" },
        { "Org_Tree", "Org Tree" },
        { "Org_Tree_Tip", "Org Tree" },
        { "Org_Tree_Title", "Organization Tree" },
        { "Posts", "Posts" },
        { "Posts_Tip", "Posts" },
        { "Posts_Title", "Posts" },
        { "Tree", "Tree" },
        { "Tree_Tip", "Tree" },
        { "Tree_Title", "Project Tree" },
        { "_File", "File" },
        { "_Help", "Help" },
        { "_Tools", "Tools" },
        { "_View", "View" },
    };
}
