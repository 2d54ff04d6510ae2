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

    static final Object[][] contents = {
        { "", "" },
        { "Blank_name_not_allowed_", "Blank name not allowed" },
        { "Cancel", "Cancel" },
        { "CatCol", "Cat Col" },
        { "Close", "Close" },
        { "Delete_Tip", "Delete" },
        { "Help", "Help" },
        { "InsertBefore_Tip", "Insert Before" },
        { "Name_", "Name" },
        { "OK", "OK" },
        { "PubCol", "Pub Col" },
        { "ReqBeforeSavPub", "Req Before Sav Pub" },
        { "ReqFilterCol", "Req Filter Col" },
        { "SavCol", "Sav Col" },
        { "There_is_already", "There is already" },
        { "Work_Flow", "Work Flow" },
    };
}
