/*
 * Supplies field names and validation messages for cost item assignments, such as unit counts,
 * fixed cost and rate, and errors for missing, inactive or already assigned cost items;
 * getContents returns the pairs the bundle looks up.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.NonLaborAssignment.
 */
public class NonLaborAssignment_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The first key begins with a percent sign, which is part of the key string and needs no
     * escaping in a bundle lookup; the last three rows sit outside the alphabetical run without
     * affecting lookup.
     */
    static final Object[][] contents = {
        { "%AllocatedFld", "%Allocated" },
        { "ActUnitsFld", "Act Units" },
        { "AvailUnitsFld", "Avail Units" },
        { "CannotExceedBaseUnitsMsg", "Cannot Exceed Base Units" },
        { "CostAlreadyAssignedMsg", "Cost Already Assigned" },
        { "CostItemFld", "Cost Item" },
        { "CostItemName", "Cost Item" },
        { "CostNoActiveMsg", "Cost No Active" },
        { "CostNoExistsMsg", "Cost No Exists" },
        { "CostNotInOrgsMsg", "Cost Not In Orgs" },
        { "FixedCostFld", "Fixed Cost" },
        { "IdFld", "Id" },
        { "NameFld", "Name" },
        { "OrgRef", "Org Ref" },
        { "ProjectFld", "Project" },
        { "RateFld", "Rate" },
        { "RemUnitsFld", "Remaining Units" },
        { "TotUnitsFld", "Tot Units" },
        { "Units_cannot_be_negative", "Units cannot be negative" },
        { "WorkPerformedFld", "Work Performed" },
        { "XMLCalendar_Not_Found", "XMLCalendar Not Found" },
        { "CostItemID", "Cost Item ID" },
        { "ProjectID", "Project ID" },
        { "TaskID", "Task ID" },
    };
}
