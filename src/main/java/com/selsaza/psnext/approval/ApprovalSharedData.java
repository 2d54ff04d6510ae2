/*
 * Holds the state of one approval view: the full person list from the summary request, the
 * per-period filtered list, the chosen status value and its match count, the date range and
 * counters. rebuildSummary loads persons on a worker thread for a range padded by three months on
 * each side, then loads each person's timesheet and links it back here. buildFilteredList then
 * splits every person into periods across fromDate to toDate and clones those that pass the
 * filters into filteredPersons. The summary key and from and to dates must be set before
 * rebuildSummary, and rebuildSummary must run before buildFilteredList. matchCount is recomputed
 * whenever the status value or the person list changes.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class ApprovalSharedData {
    private static Log log = Log.getLoggerFor(ApprovalSharedData.class);

    private ApprovalPersonList persons = new ApprovalPersonList();
    private ApprovalPersonList filteredPersons = new ApprovalPersonList();
    private long summaryKey = 0;
    private ApprovalPerson currentPerson = null;
    private int viewMode = 0;
    private int statusValue = 0;
    private PlainDate fromDate = null;
    private PlainDate toDate = null;
    private boolean dailySummary = true;
    private int matchCount = 0;
    /**
     * Set by rebuildSummary and read by buildFilteredList to choose how periods are stepped.
     */
    public boolean useCalendarDays = true;
    private int filteredCount = 0;
    private int approvedCount = 0;
    private Sandbox sandbox;
    private boolean busy = false;

    /**
     * The padded range last used for the summary request, with maxDate; null until the first
     * rebuild without loadAll.
     */
    private PlainDate minDate;
    private PlainDate maxDate;
    private boolean dateRangeLocked = false;

    public ApprovalSharedData(Sandbox sbx) {
        sandbox = sbx;
    }

    public void setCurrentPerson(ApprovalPerson person) {
        currentPerson = person;
    }

    public ApprovalPerson getCurrentPerson() {
        return currentPerson;
    }

    /**
     * Static readers that let the anonymous worker in rebuildSummary read this instance's fields.
     */
    public static long getSummaryKeyOf(ApprovalSharedData approvalSharedData) {
        return approvalSharedData.summaryKey;
    }

    public static PlainDate getMinDateOf(ApprovalSharedData approvalSharedData) {
        return approvalSharedData.minDate;
    }

    public static PlainDate getMaxDateOf(ApprovalSharedData approvalSharedData) {
        return approvalSharedData.maxDate;
    }

    public void setViewMode(int mode) {
        viewMode = mode;
    }

    public int getViewMode() {
        return viewMode;
    }

    public int getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(int value) {
        statusValue = value;
        // Recounted here so the match count always follows the current status choice.
        matchCount = countMatching(ApprovalPerson.createCalendarStatusFilter());
    }

    public Sandbox getSandbox() {
        return sandbox;
    }

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

    /**
     * Build the summary info starting with three months before the from date
     * and running through three months after the to date. Unless loadAll is set,
     * the summary is only rebuilt when the dates leave that range.
     */
    public void rebuildSummary(final ApprovalSummaryPrefItem summPref, boolean loadAll, boolean useCalendarDays_) {
        useCalendarDays = useCalendarDays_;
        if (!loadAll) {
            boolean rebuild = false;

            // Example: with from date F and to date T, the first call caches F minus three months
            // to T plus three months. A later range inside that window returns without reloading.
            // A from date before the cached minDate resets minDate and reloads. With loadAll the
            // cached range is used as it stands.
            if (minDate == null || fromDate.before(minDate)) {
                minDate = (PlainDate)fromDate.clone();
                minDate.subtractMonths(3);
                rebuild = true;
            }

            if (maxDate == null || toDate.after(maxDate)) {
                maxDate = (PlainDate)toDate.clone();
                maxDate.addMonths(3);
                rebuild = true;
            }

            if (!rebuild)
                return;
        }

        if (log.isDebugEnabled()) {
            log.debug("BUILDING NEW SUMMARY");
        }
        // Cleared before the request so counts start from zero. persons is replaced again below in
        // every outcome.
        persons.clear();
        approvedCount = 0;

        /*
         * Do the summary operation in a worker thread.
         */
        WorkerThreadManager worker = new WorkerThreadManager(10000, null, null, null){

        @SuppressWarnings("synthetic-access")
        @Override
        public Object doWork(WorkerThreadManager caller) {
            ApprovalPersonList data = null;
            DBWorkerStatus status = new DBWorkerStatus();
            try {
                // Both the request and the sort are inside the try, so a failure in either leaves
                // data null.
                data = (ApprovalPersonList) ApprovalSummaryProcessor.requestApprovalSummaryData(getSummaryKeyOf(ApprovalSharedData.this), getMinDateOf(ApprovalSharedData.this), getMaxDateOf(ApprovalSharedData.this), summPref.isHoursColumnShown());
                Collections.sort(data, Util.PERSON_COMPARATOR);
            } catch (Throwable t) {
                status.failure = t;
            } finally {
                // The result is always in status, so a failure keeps data null. After the failure
                // is reported, the persons field is then an empty list.
                status.data = data; // always put results into status.
            }
            return status;
        }};

       worker.executeDefault();
       DBWorkerStatus ws = new DBWorkerStatus();
       // The result is read after executeDefault returns. A cancel or a failure both end with an
       // empty list, and a failure is reported first.
       if (worker.isCancelled()) {
           // cancelled: start with an empty list
           persons = new ApprovalPersonList();
       } else {
           ws = (DBWorkerStatus)worker.getResult();
           if (ws.failure != null)
               ErrorProcessing.report(ws.failure);
           persons = ws.data != null ? (ApprovalPersonList)ws.data : new ApprovalPersonList();
       }

       // Load the timesheet data for each person.
       final Iterator iter = persons.iterator();
       // One time stamp is shared by every person in this load.
       final long timeStamp = Util.currentTimeStamp();
       while (iter.hasNext()) {
           ApprovalPerson ap = (ApprovalPerson)iter.next();
           ap.loadTimesheet(sandbox, timeStamp);
           ap.setSharedData(this);

           // approvedCount counts persons with status 3, the same test as recountApproved.
           if (ap.getStatus() == 3)
               approvedCount++;
       }

       matchCount = countMatching(ApprovalPerson.createCalendarStatusFilter());
    }

    public ApprovalPersonList getPersons() {
        return persons;
    }

    public void setSummaryKey(long l) {
        summaryKey = l;
    }

    public long getSummaryKey() {
        return summaryKey;
    }

    public void setFromDate(PlainDate pd) {
        fromDate = (PlainDate)pd.clone();
    }

    public PlainDate getFromDate() {
        return fromDate;
    }

    public void setToDate(PlainDate pd) {
        toDate = (PlainDate)pd.clone();
    }

    public PlainDate getToDate() {
        return toDate;
    }

    /** Whether the date range of the summary is locked (kept when the period steps). */
    public void setDateRangeLocked(boolean locked) {
        dateRangeLocked = locked;
    }

    public TimeTrackingObject getTimeTrackingObject() {
        return sandbox.getTimeTrackingObject();
    }

    public void setFilteredCount(int cnt_) {
        filteredCount = cnt_;
    }

    public int getFilteredCount() {
        return filteredCount;
    }

    public void setApprovedCount(int cnt_) {
        approvedCount = cnt_;
    }

    public int getApprovedCount() {
        return approvedCount;
    }

    public ApprovalPersonList getFilteredPersons() {
        return filteredPersons;
    }

    public int countMatching(ApprovalPerson.StatusFilter filter) {
        // Status value 1 accepts every person, so the filter is not consulted.
        if (statusValue == 1) // all statuses match
            return persons.size();

        int matchedCount = 0;
        for (Object each : persons) {
            ApprovalPerson person = (ApprovalPerson) each;
            if (filter.matches(person, statusValue)) {
                matchedCount++;
            }
        }
        return matchedCount;
    }

    public int getMatchCount() {
        return matchCount;
    }

    public void setMatchCount(int matchCount) {
        this.matchCount = matchCount;
    }

    /**
     * Recomputes both counters from the current statuses, for use after statuses change.
     */
    public void recountApproved() {
        int approved = 0;
        for (Object each : getPersons()) {
            ApprovalPerson person = (ApprovalPerson) each;
            if (person.getStatus() == 3) {
                approved++;
            }
        }
        setApprovedCount(approved);
        setMatchCount(countMatching(ApprovalPerson.createCalendarStatusFilter()));
    }

    public boolean isDailySummary() {
        return dailySummary;
    }

    public void setDailySummary(boolean daily) {
        dailySummary = daily;
    }

    public void buildFilteredList(ApprovalSummaryPrefItem prefs, DockableComponent dc) {
        ApprovalPerson currPerson = getCurrentPerson();

        // Since the current person will be removed, temporarily unset it.
        setCurrentPerson((ApprovalPerson) null);

        // Without the unset, the previous person would stay current even though filteredPersons is
        // rebuilt.
        ActiveFilterManager afm = dc.getInstanceState().getActiveFilterManager(23);
        filteredPersons.clear();
        Iterator iter = getPersons().iterator();
        int filtSize = 0;
        TimeTrackingObject tto = getSandbox().getTimeTrackingObject();

        // time stamp for the current date and time
        long timeStamp = Util.currentTimeStamp();

        while (iter.hasNext()){
            ApprovalPerson person = (ApprovalPerson)iter.next();

            // Get the span for the period and filter and cull the original list into the smaller one
            PlainDate start = (PlainDate)getFromDate().clone();
            // Each person is split into consecutive periods from fromDate until toDate is reached.
            // The person's own window is overwritten for every period, so it ends on the last
            // period's dates.
            while (start.before(getToDate())) {
                int dayIncrement = 0;
                if (useCalendarDays) {
                    // Find the number of days to add if the from date is not on the first day of a week or month.
                    if (tto.getAllowEndOfMonth() && start.get(Calendar.DAY_OF_WEEK) != tto.getTimeSheetStartDay()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Summary start date not on timesheet start day: " + start.get(Calendar.DAY_OF_WEEK) + " " + tto.getTimeSheetStartDay());
                        }
                        dayIncrement = (Math.abs(tto.getDeltaDaysToEndOfWeekOrPeriod(start, 1)) + 1);
                    } else {
                        // When start is already on the timesheet start day, or end of month is not
                        // allowed, calculateDayAdjustment decides the step.
                        dayIncrement = tto.calculateDayAdjustment(start, 1, 1);
                    }
                } else {
                    // Without calendar days the whole range is one period. A range shorter than
                    // one day still advances by one day.
                    int diff  = (int)((getToDate().getMillis() - getFromDate().getMillis()) / 86400000L);
                    // Integer division truncates: a 36 hour range gives 1 day and 14 days gives
                    // 14, one period covering the whole range.
                    dayIncrement = Math.max(diff, 1);
                }

                // The period end is clipped to toDate. Example: start day 0, step 7, to date day
                // 10 gives periods 0 to 7 and 7 to 10.
                long endDate = Math.min(start.getMillis() + (dayIncrement * 86400000L), getToDate().getMillis());
                PlainDate end = new PlainDate(start.getTimeZone(), endDate);

                person.setStartDate2((PlainDate)start.clone());
                person.setEndDate2(end);
                // Counted for every period before any filter, so filteredCount can include periods
                // that are not added.
                if (person.getMaxSlotValue(person.getStartDate2().getMillis(), person.getEndDate2().getMillis()) == 3) {
                    filtSize++;
                }


                if (afm.isAccepted(16L, getSandbox(), person, new Slot(person.getStartDate2().getMillis(),person.getEndDate2().getMillis()))) {
                    // Preferences must accept the person, and then either the active dates overlap
                    // the period or hasTimesheetHours finds work in the window just set.
                    if (prefs.accepts(person) &&
                        ((person.getActiveFrom() == null || person.getActiveFrom().before(end)) &&
                         (person.getActiveUntil() == null || person.getActiveUntil().after(start))
                         || person.hasTimesheetHours())) {
                        // The clone keeps this period's window dates and shares the timesheet
                        // list, and loadTimesheet attaches the sandbox it lacks.
                        ApprovalPerson person2 = (ApprovalPerson)person.clone();
                        person2.loadTimesheet(getSandbox(), timeStamp);
                        filteredPersons.add(person2);
                        // The previous current person is restored only to the clone with the same
                        // person and the same period dates.
                        if (person2.compareTo(currPerson) == 0){
                             if (currPerson.getEndDate2().compareTo(person2.getEndDate2()) == 0 &&
                                     currPerson.getStartDate2().compareTo(person2.getStartDate2()) == 0) {
                                 setCurrentPerson(person2);
                             }
                        }
                    }
                }
                start.addDays(dayIncrement);
            }
        }

        setFilteredCount(filtSize);

        // If the person was lost as a current person make the first one current.
        if (getCurrentPerson() == null) {
            // Falls back to the first filtered person; with an empty list the current person stays
            // null.
            if (!filteredPersons.isEmpty()) {
                setCurrentPerson((ApprovalPerson)filteredPersons.first());
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Filtered List = " + filteredPersons);
        }
    }
}
