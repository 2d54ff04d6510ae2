/*
 * Provides English text for an expression edit and inspect dialog, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ExpressionEditDialog.
 */
public class ExpressionEditDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * UniqueNameMsg holds a {0} argument slot in java.text.MessageFormat syntax and reads
     * correctly only once formatted with the name. Its double quotes are escaped only for Java.
     */
    static final Object[][] contents = {
        { "BlankFldNameMsg", "Blank Name" },
        { "CancelBtn", "Cancel" },
        { "CloseBtn", "Close" },
        { "CommentBtn", "Comment" },
        { "CommentDlgTitle", "Comment" },
        { "EditExpDlg", "Edit Exp" },
        { "ExpressionNameLabel", "Name:" },
        { "HelpBtn", "Help" },
        { "InspectExpDlg", "Inspect Exp" },
        { "OKBtn", "OK" },
        { "UniqueNameMsg", "The name \"{0}\" is already used. Please enter a unique name." },
    };
}
