/*
 * Supplies English labels and validation messages for defining settable types, as a list-based
 * resource bundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.SettableType.
 */
public class SettableType_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The_name_0_has_already takes one argument: with Phase it reads "The name Phase has already".
     * Type_name_can_not_be_empty is the message for a blank type name.
     */
    static final Object[][] contents = {
        { "Initial_Prj_Version_Field", "Initial Project Version" },
        { "The_name_0_has_already", "The name {0} has already" },
        { "Trying_to_set_Type_Permissions", "Trying to set Type Permissions" },
        { "Trying_to_set_a_Type_Filter", "Trying to set a Type Filter" },
        { "Type_Filter", "Type Filter" },
        { "Type_Name", "Type Name" },
        { "Type_Permission", "Type Permission" },
        { "Type_name_can_not_be_empty", "Type name can not be empty" },
        { "Types_Permission_Lists", "Types Permission Lists" },
    };
}
