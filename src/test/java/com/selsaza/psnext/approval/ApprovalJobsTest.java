/*
 * Logs a new domain's administrator in once for the whole class through LoggedInClient, then
 * checks approval and document behaviour against that session's sandbox and time tracking setup.
 * Every test shares the static admin, so state one test changes stays visible to the next unless
 * restored. release switches client mode off and clears the exclusive static container that the
 * log-in created.
 */
package com.selsaza.psnext.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.DummyTimeScale;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.util.DualTrackingDateComp;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;

import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the Approval and Documents workspaces rest on after log-in: the time tracking setup's time scale
 * bound to the client's scales (Approval's date range resets on it), and the Entire Organization's
 * document list read back from its stored record (New Document's rights check).
 */
public class ApprovalJobsTest {

    /**
     * Set once in logIn and shared by every test in the class.
     */
    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("approvaljobs");
    }

    @AfterClass
    public static void release() {
        Util.setClientMode(false);
        StaticContainer.clearExclusiveContainer();
    }

    @Test
    public void approvalDateRangeResetsToToday() throws Exception {
        // The range built below resets on this scale, so a dummy scale here would leave the reset
        // without a real time scale to use.
        assertFalse(Util.getApp().getTimeTrackingObject().getTimesheetRangeTimeScale(0) instanceof DummyTimeScale);
        DualTrackingDateComp range = new DualTrackingDateComp(null, 0);
        range.resetToToday();
        assertNotNull(range.getStartDate());
        // Start must not fall after end; a range whose start and end are equal still passes.
        assertTrue(!range.getStartDate().after(range.getEndDate()));
    }

    @Test
    public void needingActionLineCountsApprovedCalendars() throws Exception {
        ApprovalSharedData shared = new ApprovalSharedData(admin.sandbox);
        // Statuses 0, 2, 3 and 3 are expected to give a count of 2, so only the two persons with
        // status 3 are counted as approved.
        int[] calendarStatuses = { 0, 2, 3, 3 };
        for (int i = 0; i < calendarStatuses.length; i++) {
            ApprovalPerson person = new ApprovalPerson();
            person.setStatus(calendarStatuses[i]);
            shared.getPersons().add(person);
        }
        shared.recountApproved();
        assertEquals(2, shared.getApprovedCount());
    }

    @Test
    public void approvingAPeriodLockedToItsEndSavesNoSlot() throws Exception {
        DualTrackingDateComp range = new DualTrackingDateComp(null, 0);
        range.resetToToday();
        ApprovalPerson person = new ApprovalPerson();
        person.setStartDate2(range.getStartDate());
        person.setEndDate2(range.getEndDate());
        TimeTrackingObject tracking = admin.sandbox.getTimeTrackingObject();
        PlainDate oldLock = tracking.getTimesheetLockDate();
        // timesheets locked up to the period's last day
        tracking.setTimesheetLockDate(range.getEndDate());
        try {
            long start = range.getStartDate().getMillis(), end = range.getEndDate().getMillis();
            assertNull(person.buildSlot(admin.sandbox, start, end));
            person.saveSlots(start, end, 3, false);
        } finally {
            // The tracking object is the sandbox's shared one, so the old lock date is put back
            // even when an assertion fails.
            tracking.setTimesheetLockDate(oldLock);
        }
    }

    @Test
    public void copiedSummaryItemKeepsItsOwnReviewPeriod() throws Exception {
        // Options > Timesheet Summary > Copy, then a new review period on the copy
        ApprovalSummaryPrefItem item = new ApprovalSummaryPrefItem(admin.sandbox, "Item");
        // Setting the copy's index to 4 must leave the original at its default of 1, so the two
        // items must not share the review period.
        ApprovalSummaryPrefItem copy = (ApprovalSummaryPrefItem) item.clone();
        copy.setReviewPeriodNdx(4);
        assertEquals(1, item.getReviewPeriodNdx());
        assertEquals(4, copy.getReviewPeriodNdx());
    }

    @Test
    public void entireOrganizationKeepsItsDocumentList() throws Exception {
        Organization entire = admin.sandbox.findOrganization(1L);
        assertNotNull(entire);
        AccessItem admins = null;
        // If several entries carry access id 2, the last one found is the one checked.
        for (Iterator it = entire.getDocumentAcl().iterator(); it.hasNext();) {
            AccessItem item = (AccessItem) it.next();
            if (item.getAccessId() == 2L)
                admins = item;
        }
        assertNotNull(admins);
        assertEquals(131071L, admins.getRights());
    }
}
