/*
 * Provides English field names, status words and validation messages for cost items, looked up by
 * key through ListResourceBundle. The messages cover cases such as a blank name, a non-unique ID,
 * an invalid category or unit, and a concurrent change.
 */
package com.selsaza.psnext_en.costmgr;

import java.util.ListResourceBundle;

/**
 * English strings of costmgr.Cost.
 */
public class Cost_en extends ListResourceBundle
{
    /**
     * This is the only method ListResourceBundle needs, and its result is read once, on the first
     * lookup or key listing, and turned into a key map.
     */
    @Override
    protected Object[][] getContents()
    {
        // Each call returns the same static array rather than a copy.
        return contents;
    }

    /**
     * The status words "ACTIVE", "INACTIVE" and "PLANNED" have their own capitalized keys, apart
     * from the mixed-case labels. Values with {0} are MessageFormat patterns: "ID {0} is not
     * unique" with "C-12" gives "ID C-12 is not unique". The long concurrent-change text puts its
     * argument where {0} stands. A single quote would start a quoted section under MessageFormat,
     * but none of these values has one. Keys such as "Cost_Item" and "Cost_Item1" are separate
     * lookups even though their text is equal, so removing one breaks lookups of that key alone.
     */
    static final Object[][] contents = {
        { "ACTIVE", "ACTIVE" },
        { "Actual_Cost", "Actual Cost" },
        { "Actual_Units", "Actual Units" },
        { "Availability", "Availability" },
        { "Available_Units", "Available Units" },
        { "Category_Code", "Category Code" },
        { "Category_Name", "Category Name" },
        { "Checking_for_unique_ID", "Checking for unique ID" },
        { "CostCategory", "Cost Category" },
        { "CostItemAssignment", "Cost Item Assignment" },
        { "Cost_Item", "Cost Item" },
        { "Cost_Item1", "Cost Item" },
        { "Cost_Item_name_cannot_be_blank_", "Cost Item name cannot be blank" },
        { "Default_Rate", "Default Rate" },
        { "Description", "Description" },
        { "Display_Unit", "Display Unit" },
        { "EnterNonnegativeAvail", "Enter Nonnegative Avail" },
        { "Fixed_Cost", "Fixed Cost" },
        { "ID", "ID" },
        { "ID_0_is_not_unique_", "ID {0} is not unique" },
        { "ID_must_not_be_blank", "ID must not be blank" },
        { "INACTIVE", "INACTIVE" },
        { "Invalid_calendar", "Invalid calendar" },
        { "Invalid_cost_category", "Invalid cost category" },
        { "Invalid_cost_category_code", "Invalid cost category code" },
        { "Invalid_cost_unit_group", "Invalid cost unit group" },
        { "Invalid_display_unit", "Invalid display unit" },
        { "Invalid_round_up_value", "Invalid round up value" },
        { "Invalid_status", "Invalid status" },
        { "Mapped_Pending", "Mapped Pending" },
        { "No", "No" },
        { "No_target_write_permission", "No target write permission" },
        { "OrgHistory", "Org History" },
        { "Organization", "Organization" },
        { "Organization_0_did_not", "Organization {0} did not" },
        { "Organization_0_does_not", "Organization {0} does not" },
        { "PLANNED", "PLANNED" },
        { "PSNext", "The program" },
        { "Pending_Cost_Item", "Pending Cost Item" },
        { "Pending_Organization", "Pending Organization" },
        { "Pending_Organization_0_does", "Pending Organization {0} does" },
        { "Please_enter_a_nonnegative", "Please enter a nonnegative" },
        { "Please_enter_a_nonnegative2", "Please enter a nonnegative" },
        { "Rate_Cost", "Rate Cost" },
        { "Remaining_Cost", "Remaining Cost" },
        { "Remaining_Units", "Remaining Units" },
        { "Round_up_to", "Round up to" },
        { "RptCostItemAssignment", "Rpt Cost Item Assignment" },
        { "Should_Level", "Should Level" },
        { "Status", "Status" },
        { "Suppress_subsequent_error", "Suppress subsequent error" },
        { "The_organization_to", "The organization to" },
        { "The_pending", "The pending" },
        { "Total_Cost", "Total Cost" },
        { "Total_Units", "Total Units" },
        { "Unable_to_lock_cost", "Unable to lock cost" },
        { "Unit_Group", "Unit Group" },
        { "Unpublished_Diff", "Unpublished Diff" },
        { "Work_Schedule", "Work Schedule" },
        { "Writable", "Writable" },
        { "Yes", "Yes" },
        { "You_are_attempting_to", "You are attempting to change {0}, which has been changed by someone else since you loaded it. Refresh and try again." },
        { "_Allocated", "Allocated" },
    };
}
