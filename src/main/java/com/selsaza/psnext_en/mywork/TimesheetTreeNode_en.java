/*
 * Gives English labels for timesheet tree nodes. "_B_new_B_HTML_" starts with a space and ends
 * with </HTML> but opens no <HTML> tag, so it only fits when appended after text that does.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetTreeNode.
 */
public class TimesheetTreeNode_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Totals", "Totals" },
        { "_Actual_", "Actual:" },
        { "_B_new_B_HTML_", " <B>(new)</B></HTML>" },
        { "_Corrections_", "Corrections:" },
    };
}
