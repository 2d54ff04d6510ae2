/*
 * Supplies English field names, status names and error messages for resource requests, looked up
 * by key from the table getContents gives ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ResourceRequest.
 */
public class ResourceRequest_en extends ListResourceBundle
{
    /**
     * Called by ListResourceBundle only once per bundle instance, the first time any key is
     * requested; later lookups use its cached map.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys may contain spaces, as Job Classification, Request Effort and Request Rate do, and must
     * be requested with them. LockRequestErr and SkillErr put {0} inside literal double quotes:
     * with "Welding", SkillErr reads "There is no skill named "Welding".". You_are_attempting_to
     * takes the changed item as {0}. The PM_ and RM_ entries name request statuses as separate
     * keys per prefix, so PM_Rejected and RM_Rejected can differ in text.
     */
    static final Object[][] contents = {
        { "CommentsFld", "Comments" },
        { "CommitmentFld", "Commitment" },
        { "Commitment_Names", "Commitment Names" },
        { "FinishFld", "Finish" },
        { "JClassRefFld", "JClass Ref" },
        { "Job Classification", "Job Classification" },
        { "JobClassErr", "There is no job classification with this name." },
        { "LockRequestErr", "The request \"{0}\" could not be locked." },
        { "Name", "Name" },
        { "NegEffortErr", "The effort cannot be negative." },
        { "OrgErr", "There is no organization with this name." },
        { "OrgNotInPerfOrgErr", "The organization is not one of the performing organizations of the task." },
        { "OrgRefFld", "Org Ref" },
        { "Organization", "Organization" },
        { "PM_Accepted", "PM Accepted" },
        { "PM_Rejected", "PM Rejected" },
        { "PM_Revising", "PM Revising" },
        { "PM_Submitted", "PM Submitted" },
        { "PM_Working", "PM Working" },
        { "PSNext", "The program" },
        { "Previous_Status", "Previous Status" },
        { "ProjRefFld", "Project Ref" },
        { "RM_Recall", "RM Recall" },
        { "RM_Rejected", "RM Rejected" },
        { "RM_Submitted", "RM Submitted" },
        { "RM_Working", "RM Working" },
        { "ResNameFld", "Resource Name" },
        { "ResNotActiveMsg", "Resource Not Active" },
        { "ResRefFld", "Resource Ref" },
        { "Resource_does_not", "Resource does not exist." },
        { "SkillErr", "There is no skill named \"{0}\"." },
        { "Skills", "Skills" },
        { "SkillsRefFld", "Skills Ref" },
        { "Specified_resource_is_not", "Specified resource is not in the performing organizations." },
        { "StartFld", "Start" },
        { "Status", "Status" },
        { "Suppress_subsequent_error", "Suppress subsequent error" },
        { "TaskRefFld", "Task Ref" },
        { "You_are_attempting_to", "You are attempting to change {0}, which has been changed by someone else since you loaded it. Refresh and try again." },
        { "Request Effort", "Request Effort" },
        { "Request Rate", "Request Rate" },
    };
}
