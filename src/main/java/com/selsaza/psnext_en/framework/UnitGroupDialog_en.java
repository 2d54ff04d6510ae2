/*
 * Supplies English labels, buttons and validation messages for the dialog that edits or inspects a
 * unit group.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.UnitGroupDialog.
 */
public class UnitGroupDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Only Base_Unit_Label_ keeps a trailing colon and lowercase wording in its value. Both
     * Edit_Unit_Group and Inspect_Unit_Group titles exist, one for each dialog mode, and _Help is
     * the help button caption.
     */
    static final Object[][] contents = {
        { "Base_Unit_Description_", "Base Unit Description" },
        { "Base_Unit_Label_", "Base unit label:" },
        { "Can_not_have_blank_unit_group", "Can not have blank unit group" },
        { "Can_not_have_duplicated_unit", "Can not have duplicated unit" },
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Edit_Unit_Group", "Edit Unit Group" },
        { "Inspect_Unit_Group", "Inspect Unit Group" },
        { "Name_", "Name" },
        { "OK", "OK" },
        { "_Help", "Help" },
    };
}
