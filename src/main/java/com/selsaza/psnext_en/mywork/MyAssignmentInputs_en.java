/*
 * Holds a single English label, with a trailing colon, for ResourceBundle lookup; other keys fall
 * to the parent bundle.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.MyAssignmentInputs.
 */
public class MyAssignmentInputs_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "_MyAssignment_", "My Assignment:" },
    };
}
