/*
 * Holds the English texts for Gantt tooltips and actions such as cut, delay, extend, link and
 * percent complete; getContents returns the static table from which ListResourceBundle resolves
 * each key.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.Gantt.
 */
public class Gantt_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "CompleteToTip", "Complete To" },
        { "CutTip", "Cut" },
        { "DelayToTip", "Delay To" },
        { "FinishAtTip", "Finish At" },
        { "Pin_Date_at_", "Pin Date at" },
        { "Start_Constraint_to_", "Start Constraint to" },
        { "cuttask", "Cut task" },
        { "delay", "Delay" },
        { "extend", "Extend" },
        { "link", "Link" },
        { "percent", "Percent complete" },
    };
}
