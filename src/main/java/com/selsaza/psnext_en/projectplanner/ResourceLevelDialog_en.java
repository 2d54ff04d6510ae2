/*
 * Provides the English labels, options and validation messages of a resource-leveling dialog:
 * scope choices for resources, tasks and projects, a date range, and leveling options, all served
 * from the table getContents returns.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ResourceLevelDialog.
 */
public class ResourceLevelDialog_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this once, on the first lookup, and copies every row into a map; a
     * later duplicate key would replace an earlier one in that map.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys such as All<Resources> include the angle brackets and must be requested exactly so.
     * The_value_0 and The_value_0_is_not_a double each single quote because MessageFormat treats a
     * lone quote as an escape: formatted with "13/45", The_value_0 reads "The value '13/45' is not
     * a valid date.". Projects_with_wrong_sched_dir ends with a colon so project names can follow
     * it.
     */
    static final Object[][] contents = {
        { "All<Resources>", "All resources" },
        { "All<Tasks>", "All tasks" },
        { "All_projects", "All projects" },
        { "Allow_task_splitting", "Allow task splitting" },
        { "Cancel", "Cancel" },
        { "Current_project_only", "Current project only" },
        { "Filter<Resources>", "Filter resources" },
        { "Filter<Tasks>", "Filter tasks" },
        { "Finish_date", "Finish date" },
        { "Help", "Help" },
        { "Honor_cal_endar_gaps", "Honor calendar gaps" },
        { "Level_Resources_Forward", "Level Resources Forward" },
        { "Level_Resources_Reverse", "Level Resources Reverse" },
        { "Level_between_dates", "Level between dates" },
        { "Move_all_assignments", "Move all assignments" },
        { "Move_assignments_separately", "Move assignments separately" },
        { "OK", "OK" },
        { "Options", "Options" },
        { "Percent_of_normal", "Percent of normal" },
        { "Prior_to_Leveling", "Prior to Leveling" },
        { "Projects_Leveled", "Projects Leveled" },
        { "Projects_with_wrong_sched_dir", "These projects are scheduled in the other direction:" },
        { "Remove_pin_dates", "Remove pin dates" },
        { "Remove_remaining_gaps", "Remove remaining gaps" },
        { "Remove_task_delays", "Remove task delays" },
        { "Resources_Leveled", "Resources Leveled" },
        { "Save_baseline", "Save baseline" },
        { "SchedDirErrSummary", "Sched Dir Err Summary" },
        { "Selected<Tasks>", "Selected tasks" },
        { "Start_date", "Start date" },
        { "Start_date_is", "The start date is after the finish date." },
        { "Tasks_Leveled", "Tasks Leveled" },
        { "The_value_0", "The value ''{0}'' is not a valid date." },
        { "The_value_0_is_not_a", "The value ''{0}'' is not a valid percentage." },
        { "Time_scale", "Time scale" },
        { "Use_scaled_availabilities", "Use scaled availabilities" },
        { "bFinishDate", "B Finish Date" },
        { "bStartDate", "B Start Date" },
        { "cbResFilter", "Cb Resource Filter" },
        { "cbTaskFilter", "Cb Task Filter" },
    };
}
