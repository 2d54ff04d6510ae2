/*
 * Supplies English labels for the type definition dialog: buttons, tab or field captions, a title
 * and a blank-name validation message.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.TypeDefDlg.
 */
public class TypeDefDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Both Close and Cancel exist so the dialog can label its dismiss button either way. The
     * bACLDots and bFilterDots keys resolve to their split names. Type_name_cannot_be_blank is the
     * validation message.
     */
    static final Object[][] contents = {
        { "Access_Manager_title", "Access Manager title" },
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Data", "Data" },
        { "Filter", "Filter" },
        { "Help", "Help" },
        { "Name", "Name" },
        { "OK", "OK" },
        { "PSNext", "The program" },
        { "Permissions", "Permissions" },
        { "Target", "Target" },
        { "Type_Definition", "Type Definition" },
        { "Type_name_cannot_be_blank", "Type name cannot be blank" },
        { "bACLDots", "B ACLDots" },
        { "bFilterDots", "B Filter Dots" },
    };
}
