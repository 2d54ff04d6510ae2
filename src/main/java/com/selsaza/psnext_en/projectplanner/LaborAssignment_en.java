/*
 * Supplies field names, column headings and validation messages for labor assignments, from effort
 * and rate fields to resource and calendar errors; ListResourceBundle loads the pairs through
 * getContents and answers each key lookup from them.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.LaborAssignment.
 */
public class LaborAssignment_en extends ListResourceBundle
{
    /**
     * ListResourceBundle reads this table when it builds its lookup; every row must be a
     * two-element array with the key first.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Rows need not be sorted: the last five entries break the alphabetical run, and lookup is
     * unaffected because the bundle reads every pair into a map keyed by string. Pairs such as
     * Job_Classification and Job_Classification1, or Skills and Skills1, are distinct keys with
     * the same text. The_value_0 holds no brace slot, so its 0 is literal text and is not replaced
     * by MessageFormat.
     */
    static final Object[][] contents = {
        { "ActAdjFld", "Act Adj" },
        { "Actual_Effort", "Actual Effort" },
        { "AddedAssignmentNameFormat", "Added Assignment Name Format" },
        { "Allocated", "Allocated" },
        { "Available_Effort", "Available Effort" },
        { "CannotExceedBaseEffortMsg", "Cannot Exceed Base Effort" },
        { "ClosedFld", "Closed" },
        { "CommitmentRefFld", "Commitment Ref" },
        { "CostRateFld", "Cost Rate" },
        { "CreateDateFld", "Create Date" },
        { "Dummy_Assignment_has_no_cal", "Dummy Assignment has no cal" },
        { "Effective_Skills", "Effective Skills" },
        { "Effort_cannot_be_negative", "Effort cannot be negative" },
        { "ID", "ID" },
        { "JobClassRef", "Job Class Ref" },
        { "JobClass_Name", "Job Class Name" },
        { "Job_Classification", "Job Classification" },
        { "Job_Classification1", "Job Classification" },
        { "Job_classification_does", "Job classification does" },
        { "LabAsgnName", "Lab Assignment Name" },
        { "MyAssignment", "My Assignment" },
        { "Name", "Name" },
        { "Num", "Num" },
        { "OrgRef", "Org Ref" },
        { "ProjectFld", "Project" },
        { "RBS", "RBS" },
        { "Rate", "Rate" },
        { "RecordUniqueID", "Record Unique ID" },
        { "Remaining_Effort", "Remaining Effort" },
        { "ResNotActiveMsg", "Resource Not Active" },
        { "Resource", "Resource" },
        { "Resource_does_not", "Resource does not" },
        { "ScheduleChangedFld", "Schedule Changed" },
        { "SkillRef", "Skill Ref" },
        { "Skills", "Skills" },
        { "Skills1", "Skills" },
        { "Specified_resource_is", "Specified resource is" },
        { "Specified_resource_is_not", "Specified resource is not" },
        { "The_value_0", "The value 0" },
        { "Timesheet", "Timesheet" },
        { "TotalEffortChangedFld", "Total Effort Changed" },
        { "Total_Effort", "Total Effort" },
        { "WorkPerformedFld", "Work Performed" },
        { "XMLCalendar_Not_Found", "XMLCalendar Not Found" },
        { "CostSourceFld", "Cost Source" },
        { "ProjectID", "Project ID" },
        { "ResourceID", "Resource ID" },
        { "TaskID", "Task ID" },
        { "fldLaborAssignment.ResourceCostSource", "Resource Cost Source" },
    };
}
