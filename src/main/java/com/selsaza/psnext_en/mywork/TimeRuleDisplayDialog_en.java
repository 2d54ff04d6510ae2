/*
 * Supplies English text for a dialog that shows time entry rules and their violations, and much of
 * that text is HTML fragments. The fragments are pieces to be joined. Several open a tag that
 * another entry closes, and the leading or trailing spaces in values keep the joined words apart.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimeRuleDisplayDialog.
 */
public class TimeRuleDisplayDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "Min_Max_violation_s" uses its placeholders out of reading order. With {0} as "Mon", {1} as
     * "Max" and {2} as "Work", the result is "<I>Work</I> (Max rule on Mon):". In the same way,
     * "8" + " hours on " + "Mon" gives "8 hours on Mon". "_BR_B_Rule_Violations" leaves a <B> tag
     * open, and the "</B><BR>" text of "_B_BR_" closes it.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "Min_Max_violation_s", "<I>{2}</I> ({1} rule on {0}):" },
        { "No", "No" },
        { "No_Default_Time_Rule", "No Default Time Rule" },
        { "No_Time_Rule_Set", "No Time Rule Set" },
        { "OK", "OK" },
        { "Resource_", "Resource:" },
        { "Rules_Display", "Rules Display" },
        { "Time_Entry_Rule_Display", "Time Entry Rule Display" },
        { "Time_Entry_Rules_not", "Time Entry Rules are not in use." },
        { "Violations_only", "Violations only" },
        { "Yes", "Yes" },
        { "_Actual_Effort_", ", actual effort: " },
        { "_BR_B_Rule_Violations", "<BR><B>Rule violations for the week of " },
        { "_BR_B_Rule_evaluation", "<BR><B>Rule evaluation for the week of " },
        { "_B_BR_", "</B><BR>" },
        { "_B_No_Time_Rule", "<B>No Time Rule violations.</B>" },
        { "_B_Time_Rule", "<B>Time Rule evaluation</B><BR>" },
        { "_B_Time_Rule1", "<B>Time Rule violations</B><BR>" },
        { "_B_font_color_FF0000", "<B><font color=\"#FF0000\">Time Rule violations that must be corrected</font></B><BR>" },
        { "_nbsp_nbsp_nbsp_Max", "&nbsp;&nbsp;&nbsp;Max " },
        { "_nbsp_nbsp_nbsp_Min", "&nbsp;&nbsp;&nbsp;Min " },
        { "days_for_the_week_of", " days for the week of " },
        { "days_from", " days from " },
        { "hours_for_the_week_of", " hours for the week of " },
        { "hours_from", " hours from " },
        { "hours_on", " hours on " },
        { "to", " to " },
    };
}
