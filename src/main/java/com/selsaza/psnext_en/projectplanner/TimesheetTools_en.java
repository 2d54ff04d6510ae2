/*
 * Supplies English messages and a progress text for timesheet actions, as pairs that
 * ListResourceBundle reads from getContents on first lookup.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TimesheetTools.
 */
public class TimesheetTools_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each plain key has a matching dlg-prefixed key with its own value; both must stay unique,
     * since lookups go by exact key.
     */
    static final Object[][] contents = {
        { "CannotApplyNeedReview", "Cannot Apply Need Review" },
        { "CannotApproveNeedReview", "Cannot Approve Need Review" },
        { "CannotCreateAsgn", "Cannot Create Assignment" },
        { "Loading_timesheet_contents_", "Loading timesheet contents" },
        { "PerfOrgViolation", "Perf Org Violation" },
        { "dlgCannotApplyNeedReview", "Dlg Cannot Apply Need Review" },
        { "dlgCannotApproveNeedReview", "Dlg Cannot Approve Need Review" },
        { "dlgCannotCreateAsgn", "Dlg Cannot Create Assignment" },
    };
}
