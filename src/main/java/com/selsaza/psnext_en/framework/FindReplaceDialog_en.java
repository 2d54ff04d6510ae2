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

    static final Object[][] contents = {
        { "BadFindValueMsg", "BadFindValueMsg" },
        { "CategoryLbl", "CategoryLbl" },
        { "CloseBtn", "CloseBtn" },
        { "FieldNotEditableMsg", "FieldNotEditableMsg" },
        { "FindBtn", "FindBtn" },
        { "FindLbl", "FindLbl" },
        { "FindReplaceTitle", "FindReplaceTitle" },
        { "FindTab", "FindTab" },
        { "FindTextLabel", "FindTextLabel" },
        { "FldLbl", "FldLbl" },
        { "HelpBtn", "HelpBtn" },
        { "IgnoreCaseBtn", "IgnoreCaseBtn" },
        { "ItemNotFoundMsg", "ItemNotFoundMsg" },
        { "LimitToFindCriteria", "LimitToFindCriteria" },
        { "MatchWholeBtn", "MatchWholeBtn" },
        { "NoMatchMsg", "NoMatchMsg" },
        { "NotValidTestOperationMsg", "NotValidTestOperationMsg" },
        { "ReplaceAllBtn", "ReplaceAllBtn" },
        { "ReplaceBtn", "ReplaceBtn" },
        { "ReplaceTab", "ReplaceTab" },
        { "ReplaceWithLabel", "ReplaceWithLabel" },
        { "ReplacementCountMsg", "ReplacementCountMsg" },
        { "TestLbl", "TestLbl" },
    };
}
