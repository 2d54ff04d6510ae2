package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SampleLaborAssignment.
 */
public class SampleLaborAssignment_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "DescriptionFld", "Description" },
        { "NotesFld", "Notes" },
        { "StateFld", "State" },
        { "ConstraintDateFld", "Constraint Date" },
        { "CustomNumberFld", "Custom Number" },
        { "BaseCostFld", "Base Cost" },
        { "BaseEffortFld", "Base Effort" },
        { "BaseFinishFld", "Base Finish" },
        { "BaseNCostFld", "Base NCost" },
        { "BaseNEffortFld", "Base NEffort" },
        { "BaseNFinishFld", "Base NFinish" },
        { "BaseNStartFld", "Base NStart" },
        { "BaseStartFld", "Base Start" },
        { "CostSourceFld", "Cost Source" },
        { "JobClass_Desc", "Job Class Description" },
        { "JobClass_Rate", "Job Class Rate" },
        { "LaborAsgnName", "Labor Assignment Name" },
        { "LockedFld", "Locked" },
        { "ProjectID", "Project ID" },
        { "ResourceID", "Resource ID" },
        { "TaskID", "Task ID" },
        { "fldLaborAssignment.ResourceCostSource", "Resource Cost Source" },
    };
}
