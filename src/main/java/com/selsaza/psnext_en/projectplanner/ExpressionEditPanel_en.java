/*
 * Supplies English labels, operator symbols and status text for an expression edit panel, served
 * by key through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ExpressionEditPanel.
 */
public class ExpressionEditPanel_en extends ListResourceBundle
{
    /**
     * Returns the table that ListResourceBundle turns into its key map on first lookup.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Operator keys such as plus, div and notEqBtn map to bare symbol text. NoErrorDataTypeMsg
     * ends with a space after the colon, so a sample value appended to it stays separated. Keys
     * that differ only in suffix, such as SumBtn and SumTxt, are separate entries.
     */
    static final Object[][] contents = {
        { "", "" },
        { "BadTypeMsg", "Bad Type" },
        { "Field_description", "Field description" },
        { "FieldsTitle1", "Fields" },
        { "Filtering_by", "Filtering by" },
        { "FuncArgs", "Func Args" },
        { "FunctionsBtn", "Functions" },
        { "IfBtn", "If" },
        { "InsertBox", "Insert Box" },
        { "ListBtn", "List" },
        { "MaxBtn", "Max" },
        { "MinBtn", "Min" },
        { "NoErrorDataTypeMsg", "No error. Sample value: " },
        { "Set_filter_for_the_field_list", "Set filter for the field list" },
        { "SumBtn", "Sum" },
        { "SumTxt", "Sum" },
        { "UseBtn", "Use" },
        { "containsTxt", "contains" },
        { "div", "/" },
        { "eqBtn", "=" },
        { "inTxt", "in" },
        { "minus", "-" },
        { "mult", "*" },
        { "notEqBtn", "!=" },
        { "plus", "+" },
        { "testBtn", "Test" },
    };
}
