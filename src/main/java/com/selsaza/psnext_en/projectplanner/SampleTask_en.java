package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SampleTask.
 */
public class SampleTask_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "FlaggedFld", "Flagged" },
        { "CustomStartFld", "Custom Start" },
        { "CustomFinishFld", "Custom Finish" },
        { "ReadOnlyFld", "Read Only" },
        { "%LabEffortComplete", "%Lab Effort Complete" },
        { "ACWP", "ACWP" },
        { "ACWPFld", "ACWPFld" },
        { "ActCICost", "Act CICost" },
        { "ActCost", "Act Cost" },
        { "ActCostCostFld", "Act Cost Cost" },
        { "ActCostFld", "Act Cost" },
        { "ActLaborCost", "Act Labor Cost" },
        { "ActLaborCostFld", "Act Labor Cost" },
        { "ActLaborEffort", "Act Labor Effort" },
        { "ActLaborEffortFld", "Act Labor Effort" },
        { "BCWP", "BCWP" },
        { "BCWPFld", "BCWPFld" },
        { "BCWS", "BCWS" },
        { "BCWSFld", "BCWSFld" },
        { "Base", "Base" },
        { "BaseCICost", "Base CICost" },
        { "BaseCost", "Base Cost" },
        { "BaseCostCostFld", "Base Cost Cost" },
        { "BaseCostFld", "Base Cost" },
        { "BaseDur", "Base Dur" },
        { "BaseDuraFld", "Base Dura" },
        { "BaseFinishFld", "Base Finish" },
        { "BaseLaborCost", "Base Labor Cost" },
        { "BaseLaborCostFld", "Base Labor Cost" },
        { "BaseLaborEffort", "Base Labor Effort" },
        { "BaseLaborEffortFld", "Base Labor Effort" },
        { "BaseStartFld", "Base Start" },
        { "CIACWP", "CIACWP" },
        { "CIBCWP", "CIBCWP" },
        { "CIBCWS", "CIBCWS" },
        { "CostACWPFld", "Cost ACWPFld" },
        { "CostBCWPFld", "Cost BCWPFld" },
        { "CostBCWSFld", "Cost BCWSFld" },
        { "LaborACWP", "Labor ACWP" },
        { "LaborACWPFld", "Labor ACWPFld" },
        { "LaborBCWP", "Labor BCWP" },
        { "LaborBCWPFld", "Labor BCWPFld" },
        { "LaborBCWS", "Labor BCWS" },
        { "LaborBCWSFld", "Labor BCWSFld" },
        { "PctLaborEffComp", "Pct Labor Eff Comp" },
        { "RemCICost", "Rem CICost" },
        { "RemCost", "Rem Cost" },
        { "RemCostCostFld", "Rem Cost Cost" },
        { "RemCostFld", "Rem Cost" },
        { "RemLaborCost", "Rem Labor Cost" },
        { "RemLaborCostFld", "Rem Labor Cost" },
        { "RemLaborEffort", "Rem Labor Effort" },
        { "RemLaborEffortFld", "Rem Labor Effort" },
        { "TaskName", "Task Name" },
        { "TotCICost", "Tot CICost" },
        { "TotCostCostFld", "Tot Cost Cost" },
        { "TotCostFld", "Tot Cost" },
        { "TotLaborCost", "Tot Labor Cost" },
        { "TotLaborCostFld", "Tot Labor Cost" },
        { "TotLaborEffort", "Tot Labor Effort" },
        { "TotLaborEffortFld", "Tot Labor Effort" },
    };
}
