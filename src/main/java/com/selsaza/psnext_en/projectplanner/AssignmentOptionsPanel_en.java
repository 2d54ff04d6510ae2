/*
 * Provides English labels for an assignment-options panel, returned by key through
 * ListResourceBundle, which reads this table once per bundle instance when the first key is
 * requested.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.AssignmentOptionsPanel.
 */
public class AssignmentOptionsPanel_en extends ListResourceBundle
{
    /**
     * Returns the static table as is. ListResourceBundle copies its pairs into its own map, so
     * later lookups do not read this array again.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Several keys carry identical text, such as the two Adjust_remaining_units_to entries, and
     * Default_distribution with cbDefaultDistr. They are distinct keys, so editing one value
     * leaves the other unchanged. Keys are case-sensitive.
     */
    static final Object[][] contents = {
        { "AdjustActualStartBtn", "Adjust Actual Start" },
        { "Adjust_remaining_units_to", "Adjust remaining units to" },
        { "Adjust_remaining_units_to1", "Adjust remaining units to" },
        { "ApplyWithinBoundsBtn", "Apply Within Bounds" },
        { "AutoAccrueCostItemActuals", "Auto Accrue Cost Item Actuals" },
        { "AutoAccrueLaborActuals", "Auto Accrue Labor Actuals" },
        { "ClearRemDuraOnDistr", "Clear remaining duration on distribution" },
        { "ClearRemDuraOnLump", "Clear remaining duration on lump sum" },
        { "ClearReqLaborBtn", "Clear Req Labor" },
        { "Default_distribution", "Default distribution" },
        { "Distributed_actual_entry", "Distributed actual entry" },
        { "DuringApprovalTitle", "During Approval" },
        { "FixedDura", "Fixed Duration" },
        { "FixedDuraEff", "Fixed Duration and Effort" },
        { "FixedEffRate", "Fixed Eff Rate" },
        { "FixedEffort", "Fixed Effort" },
        { "FixedRate", "Fixed Rate" },
        { "FixedRateEff", "Fixed Rate Eff" },
        { "Lump_sum_actual_entry", "Lump sum actual entry" },
        { "On_Complete_change", "On Complete change" },
        { "Recalculate_task_s_percent", "Recalculate task s percent" },
        { "Spread_actuals_over_completed", "Spread actuals over completed" },
        { "cbDefaultDistr", "Default distribution" },
    };
}
