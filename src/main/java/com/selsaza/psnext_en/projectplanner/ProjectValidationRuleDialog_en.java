/*
 * Provides English labels, column headers and validation messages for a dialog that edits project
 * validation rules, through a ListResourceBundle table.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ProjectValidationRuleDialog.
 */
public class ProjectValidationRuleDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The first row maps the empty key to empty text, so a lookup of "" succeeds;
     * Blank_name_not_allowed_ and There_is_already hold plain text with no {n} slots to fill.
     */
    static final Object[][] contents = {
        { "", "" },
        { "Blank_name_not_allowed_", "Blank name not allowed" },
        { "Cancel", "Cancel" },
        { "CatCol", "Category" },
        { "Close", "Close" },
        { "Delete_Tip", "Delete" },
        { "Help", "Help" },
        { "InsertBefore_Tip", "Insert Before" },
        { "Name_", "Name" },
        { "OK", "OK" },
        { "PubCol", "Publish" },
        { "ReqBeforeSavPub", "Req Before Sav Pub" },
        { "ReqFilterCol", "Required Filter" },
        { "SavCol", "Save" },
        { "There_is_already", "There is already" },
        { "Work_Flow", "Work Flow" },
    };
}
