/*
 * English captions for labor resource fields, such as names, email addresses, dates, effort, cost
 * and rates, schedules, time rules and reference fields. It also holds validation messages for an
 * unknown work schedule, a missing organization, a missing write right and a value that is not a
 * skill. Callers get each caption by its key through the inherited ResourceBundle lookup.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.LaborResource.
 */
public class LaborResource_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this the first time any key is requested, and the returned array
     * becomes the bundle's lookup map. It must therefore hold only key-value pairs with no nulls.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys ending in RefFld label references to other object types. Some share a caption with a
     * plain key, such as Skills and SkillsRefFld, yet each must stay a distinct key. Three
     * messages take one argument: an organization name for the permission and missing-organization
     * messages, and a value for the skill check, so Welding gives The value Welding is not a
     * skill. Invalid_calendar maps to wording about work schedules, so users see the value, not
     * the key. The three email addresses use three numbered keys.
     */
    static final Object[][] contents = {
        { "Allocated_Percent", "Allocated Percent" },
        { "Act_Adj_Effort", "Act Adj Effort" },
        { "Actual_Cost", "Actual Cost" },
        { "Actual_Effort", "Actual Effort" },
        { "Avail_Effort", "Avail Effort" },
        { "Avail_Rate", "Avail Rate" },
        { "Base_Work_Schedule", "Base Work Schedule" },
        { "Calendar_Status", "Calendar Status" },
        { "Commitment_Effort", "Commitment Effort" },
        { "Commitment_Rate", "Commitment Rate" },
        { "Cost_Rate", "Cost Rate" },
        { "Default_Rate", "Default Rate" },
        { "Email_Address_1", "Email Address 1" },
        { "Email_Address_2", "Email Address 2" },
        { "Email_Address_3", "Email Address 3" },
        { "End_Date", "End Date" },
        { "First_Name", "First Name" },
        { "Full_Name", "Full Name" },
        { "Id", "Id" },
        { "Initials", "Initials" },
        { "Invalid_calendar", "There is no work schedule of that name." },
        { "JobClassRefFld", "Job Class" },
        { "Job_Classification", "Job Classification" },
        { "LaborAssignmentRefFld", "Labor Assignment" },
        { "Last_Name", "Last Name" },
        { "Mapped_ReOrganization", "Mapped Re Organization" },
        { "Middle_Name", "Middle Name" },
        { "Name", "Name" },
        { "No_target_write_permission", "You have no right to write resources in the organization {0}." },
        { "Num", "Num" },
        { "Organization", "Organization" },
        { "Organization_0_does_not", "The organization {0} does not exist." },
        { "Organization_History", "Organization History" },
        { "Pending_Avail_Effort", "Pending Avail Effort" },
        { "Pending_Work_Schedule", "Pending Work Schedule" },
        { "ProjectRefFld", "Project" },
        { "RBS", "RBS" },
        { "ReOrganization", "Re Organization" },
        { "Remaining_Cost", "Remaining Cost" },
        { "Remaining_Effort", "Remaining Effort" },
        { "ReportLaborAssignmentRefFld", "Report Labor Assignment" },
        { "ReportProjectRefFld", "Report Project" },
        { "ReportTaskRefFld", "Report Task" },
        { "ResourceCommitmentRefFld", "Resource Commitment" },
        { "Role", "Role" },
        { "Should_Level", "Should Level" },
        { "Skills", "Skills" },
        { "SkillsRefFld", "Skills" },
        { "Start_Date", "Start Date" },
        { "Status", "Status" },
        { "Submitted_Commit_Effort", "Submitted Commit Effort" },
        { "Submitted_Commit_Rate", "Submitted Commit Rate" },
        { "TaskRefFld", "Task" },
        { "The_value_0", "The value {0} is not a skill." },
        { "Time_Rule", "Time Rule" },
        { "Time_Rule_Override", "Time Rule Override" },
        { "Time_Rule_Override_Start", "Time Rule Override Start" },
        { "Time_Rule_Override_Stop", "Time Rule Override Stop" },
        { "TimesheetRefFld", "Timesheet" },
        { "Total_Cost", "Total Cost" },
        { "Total_Effort", "Total Effort" },
        { "Unpublished_Diffs", "Unpublished Diffs" },
        { "UserRefFld", "User" },
        { "Work_Schedule", "Work Schedule" },
        { "Writable", "Writable" },
    };
}
