/*
 * Provides English names for fields of a hierarchical category, such as parent, children and
 * resource lists, plus cost messages and email name templates.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.HierarchicalCategory.
 */
public class HierarchicalCategory_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The two email name values take one argument for {0}, so Design gives Design org email name;
     * BlankNotAllowed is the only value that is a full sentence.
     */
    static final Object[][] contents = {
        { "0_org_email_name", "{0} org email name" },
        { "0_root_org_email_name", "{0} root org email name" },
        { "AllChildren", "All Children" },
        { "AllResourceRefFld", "All Resources" },
        { "BlankNotAllowed", "A blank value is not allowed." },
        { "Cost", "Cost" },
        { "Cost_cannot_be", "Cost cannot be" },
        { "Description", "Description" },
        { "DirectChildren", "Direct Children" },
        { "DirectResourceRefFld", "Direct Resources" },
        { "Name", "Name" },
        { "Parent", "Parent" },
        { "ParentList", "Parent List" },
        { "Unit_based_cost_can", "Unit based cost can" },
        { "_not_specified_", "not specified" },
    };
}
