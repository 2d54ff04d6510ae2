package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.AssignmentOptionsPanel.
 */
public class AssignmentOptionsPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "AdjustActualStartBtn", "Adjust Actual Start" },
        { "Adjust_remaining_units_to", "Adjust remaining units to" },
        { "Adjust_remaining_units_to1", "Adjust remaining units to" },
        { "ApplyWithinBoundsBtn", "Apply Within Bounds" },
        { "AutoAccrueCostItemActuals", "Auto Accrue Cost Item Actuals" },
        { "AutoAccrueLaborActuals", "Auto Accrue Labor Actuals" },
        { "ClearRemDuraOnDistr", "Clear Rem Dura On Distr" },
        { "ClearRemDuraOnLump", "Clear Rem Dura On Lump" },
        { "ClearReqLaborBtn", "Clear Req Labor" },
        { "Default_distribution", "Default distribution" },
        { "Distributed_actual_entry", "Distributed actual entry" },
        { "DuringApprovalTitle", "During Approval Title" },
        { "FixedDura", "Fixed Dura" },
        { "FixedDuraEff", "Fixed Dura Eff" },
        { "FixedEffRate", "Fixed Eff Rate" },
        { "FixedEffort", "Fixed Effort" },
        { "FixedRate", "Fixed Rate" },
        { "FixedRateEff", "Fixed Rate Eff" },
        { "Lump_sum_actual_entry", "Lump sum actual entry" },
        { "On_Complete_change", "On Complete change" },
        { "Recalculate_task_s_percent", "Recalculate task s percent" },
        { "Spread_actuals_over_completed", "Spread actuals over completed" },
        { "cbDefaultDistr", "Cb Default Distr" },
    };
}
