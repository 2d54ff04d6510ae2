/*
 * Provides English labels, tooltips and error messages for a toolbar that builds, submits,
 * approves, reworks, recalls, revises and truncates resource requests, along with options for
 * matching skills and job classes. ListResourceBundle loads the whole table from getContents once
 * and answers each key from it.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ResourceRequestToolBar.
 */
public class ResourceRequestToolBar_en extends ListResourceBundle
{
    /**
     * Returns the shared static array; ListResourceBundle rejects any row whose key or value is
     * null with NullPointerException while building its map.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Some actions have two or three keys with the same text, such as Cancel and CancelBtn, OK and
     * OKBtn, or BuildReqBtn and BuildReqDlg, and each lookup needs the exact key. The
     * PM*_SimpleName keys give short action names, PMTrunc_SimpleName reading Truncate. Keys
     * ending in ToolTip hold full phrases while the Btn keys hold single words. Only
     * Value_0_is_not_a_valid_date has a slot: formatted with "31/02", it reads "Value 31/02 is not
     * a valid date".
     */
    static final Object[][] contents = {
        { "AllowRevisingDesc", "Allow revising the request" },
        { "ApproveBtn", "Approve" },
        { "ApproveToolTip", "Approve the selected requests" },
        { "BadDateMsg", "Bad Date" },
        { "BreakIntoSpans", "Break Into Spans" },
        { "BuildReqBtn", "Build Req" },
        { "BuildReqDlg", "Build Req" },
        { "BuildReqToolTip", "Build resource requests" },
        { "Cancel", "Cancel" },
        { "CancelBtn", "Cancel" },
        { "CollectUsageData", "Collect Usage Data" },
        { "CommitNotInPerfOrgErr", "Some commitments are not in the performing organizations of their task." },
        { "Date_range", "Date range" },
        { "ExactJobClass", "Exact Job Class" },
        { "ExactSkills", "Exact Skills" },
        { "FinishLbl", "Finish" },
        { "Help", "Help" },
        { "HelpBtn", "Help" },
        { "JobClassMatch", "Job Class Match" },
        { "Job_Classification", "Job Classification" },
        { "LockRequestsErr", "Some of the requests could not be locked." },
        { "MatchSkills", "Match Skills" },
        { "NoRacPermErr", "You do not have permission to change some of the requests." },
        { "NullResErr", "Some requests have no resource." },
        { "OK", "OK" },
        { "OKBtn", "OK" },
        { "OneLevelJobClass", "One Level Job Class" },
        { "PMApprove_SimpleName", "Approve" },
        { "PMRecall_SimpleName", "Recall" },
        { "PMRevise_SimpleName", "Revise" },
        { "PMRework_SimpleName", "Rework" },
        { "PMSubmit_SimpleName", "Submit" },
        { "PMTrunc_SimpleName", "Truncate" },
        { "PrevRequestsExistWarn", "Requests already exist for the selected tasks. Build new requests anyway?" },
        { "Recall", "Recall" },
        { "Recall_submitted_requests", "Recall submitted requests" },
        { "RecurringRequests", "Recurring Requests" },
        { "RequestWithNoEffortErr", "Some requests have no effort." },
        { "RequestWithNoOrgErr", "Some requests have no organization." },
        { "ResourceReq_defaultRefFieldName", "Resource Request" },
        { "Revise", "Revise" },
        { "ReworkBtn", "Rework" },
        { "ReworkToolTip", "Send the selected requests back for rework" },
        { "Skills", "Skills" },
        { "SkillsIntersect", "Skills Intersect" },
        { "StartLbl", "Start" },
        { "SubmitBtn", "Submit" },
        { "SubmitToolTip", "Submit the selected requests" },
        { "TruncateBtn", "Truncate" },
        { "TruncateLockErr", "The requests could not be locked for truncation." },
        { "TruncateToolTip", "Truncate the selected requests" },
        { "Truncate_Selected_Requests", "Truncate Selected Requests" },
        { "Truncate_requests_at_", "Truncate requests at" },
        { "Value_0_is_not_a_valid_date", "Value {0} is not a valid date" },
    };
}
