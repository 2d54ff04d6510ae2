/*
 * Holds English labels, titles and validation messages for a dialog that synchronizes projects,
 * with lists of drum resources and calculation options, served by ListResourceBundle.
 */
package com.selsaza.psnext_en.criticalchain;

import java.util.ListResourceBundle;

/**
 * English strings of criticalchain.SynchronizeProjectsDialog.
 */
public class SynchronizeProjectsDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are arbitrary strings, so "<<Remove" and "Add>>" are valid keys with their angle
     * brackets and must be matched exactly. "Invalid {0} value" is a MessageFormat pattern, so
     * "Leveling" gives "Invalid Leveling value". The other values have no placeholders.
     */
    static final Object[][] contents = {
        { "<<Remove", "<<Remove" },
        { "Add>>", "Add>>" },
        { "Available_Resources", "Available Resources" },
        { "Capacity_Calc_Title", "Capacity Calculation" },
        { "Drum_Resources", "Drum Resources" },
        { "Interleav_drum_resources_between", "Interleave drum resources between projects" },
        { "Invalid_0_value", "Invalid {0} value" },
        { "Leveling", "Leveling" },
        { "Percent_of_normal", "Percent of normal" },
        { "Select_at_least_one_drumres", "Select at least one drum resource." },
        { "Sort_resources", "Sort resources" },
        { "Synchronize_Projects", "Synchronize Projects" },
        { "Use_scaled_availabilities", "Use scaled availabilities" },
        { "Additive_constant", "Additive constant" },
        { "Percent_of_duration", "Percent of duration" },
        { "Percent_of_safety", "Percent of safety" },
        { "Round_up_to_nearest", "Round up to nearest" },
        { "Sum_of_squares", "Sum of squares" },
        { "tfPctOfDuration", "Pct Of Duration" },
        { "tfPctOfSaftety", "Pct Of Safety" },
    };
}
