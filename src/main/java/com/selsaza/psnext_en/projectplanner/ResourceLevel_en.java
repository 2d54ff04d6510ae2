/*
 * Supplies English prompts and status texts shown while resources are leveled, several of them
 * sentence fragments rather than whole messages.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ResourceLevel.
 */
public class ResourceLevel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * tasks_due_to_n starts with a space and ends with a newline: after the count 12 it gives "12
     * tasks due to" and moves any following text to the next line.
     */
    static final Object[][] contents = {
        { "In_most_cases_setting_the", "In most cases setting the" },
        { "Removing_delays_and_gaps_", "Removing delays and gaps" },
        { "Resolve_resource_contention", "Resolve resource contention" },
        { "Some_project_s_have_the_Honor", "Some projects have the Honor Constraints option set. It is turned off while the resources are leveled and set again afterwards. Continue?" },
        { "Tasks_marked_ALAP", "Tasks marked ALAP" },
        { "Tasks_marked_ASAP_exist_in", "Tasks marked ASAP exist in" },
        { "conflicts_with_completed_portions_", "Conflicts with completed portions" },
        { "should_allow_this_function", "Should allow this function" },
        { "tasks_due_to_n", " tasks due to\n" },
    };
}
