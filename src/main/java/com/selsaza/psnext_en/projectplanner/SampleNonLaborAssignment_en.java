package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SampleNonLaborAssignment.
 */
public class SampleNonLaborAssignment_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BaseCostFld", "Base Cost" },
        { "BaseFinishFld", "Base Finish" },
        { "BaseNCostFld", "Base NCost" },
        { "BaseNFinishFld", "Base NFinish" },
        { "BaseNStartFld", "Base NStart" },
        { "BaseNUnitsFld", "Base NUnits" },
        { "BaseStartFld", "Base Start" },
        { "BaseUnitsFld", "Base Units" },
        { "CostItemID", "Cost Item ID" },
        { "NonLaborAsgnName", "Non Labor Assignment Name" },
        { "ProjectID", "Project ID" },
        { "TaskID", "Task ID" },
    };
}
