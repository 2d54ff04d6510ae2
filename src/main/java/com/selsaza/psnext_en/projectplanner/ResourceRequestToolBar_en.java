package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ResourceRequestToolBar.
 */
public class ResourceRequestToolBar_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "AllowRevisingDesc", "Allow revising the request" },
        { "ApproveBtn", "Approve" },
        { "ApproveToolTip", "Approve Tool" },
        { "BadDateMsg", "Bad Date" },
        { "BreakIntoSpans", "Break Into Spans" },
        { "BuildReqBtn", "Build Req" },
        { "BuildReqDlg", "Build Req" },
        { "BuildReqToolTip", "Build Req Tool" },
        { "Cancel", "Cancel" },
        { "CancelBtn", "Cancel" },
        { "CollectUsageData", "Collect Usage Data" },
        { "CommitNotInPerfOrgErr", "Commit Not In Perf Org Err" },
        { "Date_range", "Date range" },
        { "ExactJobClass", "Exact Job Class" },
        { "ExactSkills", "Exact Skills" },
        { "FinishLbl", "Finish" },
        { "Help", "Help" },
        { "HelpBtn", "Help" },
        { "JobClassMatch", "Job Class Match" },
        { "Job_Classification", "Job Classification" },
        { "LockRequestsErr", "Lock Requests Err" },
        { "MatchSkills", "Match Skills" },
        { "NoRacPermErr", "No Rac Perm Err" },
        { "NullResErr", "Null Resource Err" },
        { "OK", "OK" },
        { "OKBtn", "OK" },
        { "OneLevelJobClass", "One Level Job Class" },
        { "PMApprove_SimpleName", "PMApprove Simple Name" },
        { "PMRecall_SimpleName", "PMRecall Simple Name" },
        { "PMRevise_SimpleName", "PMRevise Simple Name" },
        { "PMRework_SimpleName", "PMRework Simple Name" },
        { "PMSubmit_SimpleName", "PMSubmit Simple Name" },
        { "PMTrunc_SimpleName", "PMTrunc Simple Name" },
        { "PrevRequestsExistWarn", "Previous Requests Exist Warn" },
        { "Recall", "Recall" },
        { "Recall_submitted_requests", "Recall submitted requests" },
        { "RecurringRequests", "Recurring Requests" },
        { "RequestWithNoEffortErr", "Request With No Effort Err" },
        { "RequestWithNoOrgErr", "Request With No Org Err" },
        { "ResourceReq_defaultRefFieldName", "Resource Req default Ref Field Name" },
        { "Revise", "Revise" },
        { "ReworkBtn", "Rework" },
        { "ReworkToolTip", "Rework Tool" },
        { "Skills", "Skills" },
        { "SkillsIntersect", "Skills Intersect" },
        { "StartLbl", "Start" },
        { "SubmitBtn", "Submit" },
        { "SubmitToolTip", "Submit Tool" },
        { "TruncateBtn", "Truncate" },
        { "TruncateLockErr", "Truncate Lock Err" },
        { "TruncateToolTip", "Truncate Tool" },
        { "Truncate_Selected_Requests", "Truncate Selected Requests" },
        { "Truncate_requests_at_", "Truncate requests at" },
        { "Value_0_is_not_a_valid_date", "Value {0} is not a valid date" },
    };
}
