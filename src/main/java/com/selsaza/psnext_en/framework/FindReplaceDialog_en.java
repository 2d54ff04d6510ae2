/*
 * Gives English labels, tab names and messages for finding and replacing values in item fields.
 * They cover search options, such as ignoring case and matching whole values, and results, such as
 * no match found or a count of replacements.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.FindReplaceDialog.
 */
public class FindReplaceDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * ReplacementCountMsg fills {0} with a count, so 3 gives 3 replacements were made; FindBtn,
     * FindLbl and FindTab share the value Find under separate keys.
     */
    static final Object[][] contents = {
        { "BadFindValueMsg", "The value to find is not valid for this field." },
        { "CategoryLbl", "Category" },
        { "CloseBtn", "Close" },
        { "FieldNotEditableMsg", "The field cannot be edited." },
        { "FindBtn", "Find" },
        { "FindLbl", "Find" },
        { "FindReplaceTitle", "Find and Replace" },
        { "FindTab", "Find" },
        { "FindTextLabel", "Find what" },
        { "FldLbl", "Field" },
        { "HelpBtn", "Help" },
        { "IgnoreCaseBtn", "Ignore case" },
        { "ItemNotFoundMsg", "No matching item was found." },
        { "LimitToFindCriteria", "Only in items that match the find criteria" },
        { "MatchWholeBtn", "Match whole value" },
        { "NoMatchMsg", "The text to replace was not found." },
        { "NotValidTestOperationMsg", "This test cannot be used with this field and value." },
        { "ReplaceAllBtn", "Replace All" },
        { "ReplaceBtn", "Replace" },
        { "ReplaceTab", "Replace" },
        { "ReplaceWithLabel", "Replace with" },
        { "ReplacementCountMsg", "{0} replacements were made." },
        { "TestLbl", "Test" },
    };
}
