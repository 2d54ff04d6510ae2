package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.projectplanner.RateSlot;
import com.selsaza.psnext.projectplanner.RateSlotList;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class TimesheetAssignment extends TimesheetObject implements SampleTimesheet.TimesheetMiniblobProvider, DelayedSaveProvider {

    /** Serial version UID */
    public static final long serialVersionUID = 3653920207779365973L;

    /** Message handler */
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("mywork.TimesheetAssignment");

    /** Logger */
    private static Log log = Log.getLoggerFor(TimesheetAssignment.class);

    /* Instance Variables (used during a session only) */

    private transient boolean needsRestore = false;
    private transient boolean modified = false;
    private transient boolean rateChanged = false;
    private transient boolean notesChanged = false;
    private transient BasicAssignment assignment = null;
    public transient Double cachedHours = null;
    private transient MyWorkProject project = null;
    private transient TheDelayedSaver delayedSaver;
    /** Status of the saved range before this save (set by TimesheetPlugin's save, read when reporting status changes). */
    public transient int previousStatus = 0;

    @Override
    public DelayedSave getDelayedSave()
    {
        // Created lazily on first request and then reused for later calls.
        if (delayedSaver == null)
        {
            delayedSaver = new TheDelayedSaver(super.sandbox, this);
        }
        return delayedSaver;
    }

    /**
     * Whether the delayed saver holds a non-empty undo list.
     */
    public boolean hasDelayedSave()
    {
        // True only when a delayed saver exists and its undo list is non-null and not empty.
        return (this.delayedSaver != null && this.delayedSaver.getUndoList() != null && !this.delayedSaver.getUndoList().isEmpty());
    }


    /**
     * Sets whether the assignment has been modified.
     *
     * @param modified <code>true</code> if modified
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Is this assignment modified
     */

    public boolean isModified2() {
        return modified;
    }

    /**
     * Sets whether the notes of the assignment have been edited.
     *
     * @param notesChanged <code>true</code> if the notes were edited
     */
    public void setNotesChanged(boolean notesChanged) {
        this.notesChanged = notesChanged;
    }

    /**
     * Marks the timesheet to be written by the next save: an update, unless it is still to be
     * created or deleted (see setDBstate), with its cached period dates taken from its hours (the
     * approval summary selects timesheets by them).
     */
    public void markSaved() {
        recalculateDates();
        setDBstate(3);
    }

    /**
     * Sets whether the assignment rate has been updated.
     *
     * @param rateChanged <code>true</code> if rate changed
     */
    public void setRateChanged(boolean rateChanged) {
        this.rateChanged = rateChanged;
    }

    /**
     * Returns the User Data Block for either the corresponding Task or Project
     *
     * @param slotUid the UID for the Slot
     * @return the corresponding User Data Block
     */
    @Override
    public UserDataBlock getUserDataBlock2(int slotUid) {
        // Slot UID 1 selects the project's block. Any other UID is looked up on the assignment.
        // When the needed object is missing, null is returned.
        if (slotUid == 1) {
            if (project != null)
                return project.getUserDataBlock();
        } else {
            if (assignment != null)
                return assignment.getUserDataBlock2(slotUid);
        }
        return null;
    }

    /**
     * Is rate changed
     *
     * @return true if rate has changed, false otherwise
     */
    public boolean isRateChanged() {
        return rateChanged;
    }

    /**
     * Set the objects we're attached to.
     *
     * @param project    the MyWorkProject we're attached to
     * @param assignment the BasicAssignment we're attached to
     */
    public void setProjectAndAssignment(MyWorkProject project, BasicAssignment assignment) {
        this.project = project;
        this.assignment = assignment;
    }

    /**
     * Default constructor.
     */
    public TimesheetAssignment() {
        setSandbox(Util.getSandbox());
        setDBstate(1);
    }

    /**
     * Deep-copy initializing constructor.
     */
    public TimesheetAssignment(BasicAssignment basicAssignment) {
        this();
        this.assignment = basicAssignment;

        projectId = basicAssignment.getTaskUid();
        defaultTaskId = basicAssignment.getResourceUid();
        taskId = basicAssignment.getProjectUid();
        resourceId = basicAssignment.getAssignmentUid();

        // Existing slots are copied in only when the basic assignment already carries a timesheet
        // assignment.
        if (basicAssignment.getTimesheetAssignment() != null)
            setSlotList(basicAssignment.getSlots(false)); // copy the existing slots in

        // -1.0 marks the hours as not yet known; see the check in recordDayEffort.
        hours = -1.0;
        periodStart = null;

        this.project = basicAssignment.getProject();
        if (project == null) {
            // Reports the missing project, then falls back to looking it up in the client project
            // cache and validating its references.
            Verify.check(false, "Null myWorkProject in TimesheetAssignment constructor!");
            project = Client.getHierarchyManager().getProject(projectId, false);
            project.validateReferences(sandbox);
        }
    }

    @Override
    public ForumThread getThread(Sandbox sandbox, boolean createOnDemand) {
        if (assignment != null) {
            return assignment.getThread(sandbox, createOnDemand);
        } else
            return super.getThread(sandbox, createOnDemand);
    }

    @Override
    public void updateThread(Sandbox sandbox, ForumThread thread) {
        if (assignment != null) {
            assignment.setForumThread(thread);
        } else
            super.updateThread(sandbox, thread);
    }

    /**
     * Creates a copy of the timesheet aassignement.
     *
     * @return the copy
     */
    public TimesheetAssignment copy() {
        TimesheetAssignment copy = new TimesheetAssignment();

        copy.periodEnd = periodEnd;
        copy.submittedDate = submittedDate;
        copy.periodStart = periodStart;
        copy.hours = hours;
        copy.resourceId = resourceId;
        copy.taskId = taskId;
        copy.defaultTaskId = defaultTaskId;
        copy.projectId = projectId;
        // The contents are cloned so the copy and the original do not share binary contents. The
        // attached assignment and project are not carried over.
        copy.contents = (TimesheetBinaryContents) contents.clone();

        return copy;
    }


    /**
     * Copies the contents from another timesheet assignment.
     *
     * @param source     the source timesheet
     * @param rangeStart range start
     * @param rangeEnd   range end
     */
    public void mergeContentsFrom(TimesheetAssignment source, long rangeStart, long rangeEnd) {
        // Ownership links, dates and flags come from the source before the ID checks below. The
        // IDs themselves must already match.
        setDBstate(source.getDBstate());
        assignment = source.assignment;
        project = source.project;

        hours = source.hours;
        periodEnd = source.periodEnd;
        modified = source.modified;
        submittedDate = source.submittedDate;
        needsRestore = source.needsRestore;

        periodStart = source.periodStart;

        // compare related objects //

        Verify.require(projectId == source.projectId, "Project internal ID mismatch during TimesheetAssignment.mergeContentsFrom()");
        hours = source.hours;
        Verify.require(resourceId == source.resourceId, "Resource internal ID mismatch during TimesheetAssignment.mergeContentsFrom()");
        Verify.require(taskId == source.taskId, "Task internal ID mismatch during TimesheetAssignment.mergeContentsFrom()");
        Verify.require(defaultTaskId == source.defaultTaskId, "Work Package internal ID mismatch during TimesheetAssignment.mergeContentsFrom()");

        // clear the range from slots & notes in the original //

        if (getSlotList() != null) {
            // Cuts the merged range out of every slot list before the source's days are added
            // back, so nothing is counted twice.
            getSlotList().restrict(rangeStart, rangeEnd);
        }
        if (getOtherSlotList() != null) {
            getOtherSlotList().restrict(rangeStart, rangeEnd);
        }
        if (getSecondSlotList() != null) {
            getSecondSlotList().restrict(rangeStart, rangeEnd);
        }

        // A notes list is created only when the source has notes to copy. An existing list has
        // just the range cleared, so notes outside the range stay.
        if (getNotes() == null) {
            if (source.getNotes() != null)
                setNotes(new ArrayList());
        } else {
            removeNotesBetween(rangeStart, rangeEnd);
        }

        // add in the slots, notes and user data of the range from the source, day by day

        boolean detectedNaNForRate = false;

        boolean iterating = true;
        long runner = rangeStart;
        while (iterating) {
            // Steps through the range one fixed 24-hour day (86,400,000 ms) at a time. The loop
            // stops when a day ends exactly on rangeEnd, so the range must be a whole number of
            // days. For example, a 7-day week spans 604,800,000 ms and gives seven passes. A range
            // that is not a whole number of days is reported and cut short at the first overrun.
            long runnerEnd = runner + 86400000L;
            if (runnerEnd == rangeEnd)
                iterating = false;
            if (runnerEnd > rangeEnd) {
                Verify.check(false, "Incorrect dates passed into TimesheetAssignment.isDifferent(); must align daily to a week range.");
                iterating = false;
            }

            if (source.getSlotList() != null && source.getSlotList().overlaps2(runner, runnerEnd)) {
                double amount = source.getSlotList().getWorkBetween(runner, runnerEnd);
                int status = source.getSlotList().getRangeStatus(runner, runnerEnd);

                // Turns the day's total work into a per-millisecond rate spread over the one-day
                // slot. For example, work of 8.64E07 over the day gives a rate of 1.0. The
                // source's range status for that day is carried over too.
                TimesheetSlot t = new TimesheetSlot(runner, runnerEnd, amount / 8.64E07, status);
                this.ensureSlotList(true).add2(t);
            }

            if (source.getSecondSlotList() != null && source.getSecondSlotList().overlaps2(runner, runnerEnd)) {
                double amount = source.getSecondSlotList().getWorkBetween(runner, runnerEnd);
                this.ensureSecondSlotList(true).add2(new TimesheetSlot(runner, runnerEnd, amount / 8.64E07));
            }

            if (source.getOtherSlotList() != null && source.getOtherSlotList().overlaps2(runner, runnerEnd)) {
                double amount = source.getOtherSlotList().getWorkBetween(runner, runnerEnd);
                // A NaN rate is still copied in here and only flagged. It is repaired after the
                // loop, once every day is merged.
                if (Double.isNaN(amount))
                    detectedNaNForRate = true;
                this.ensureOtherSlotList(true).add2(new TimesheetSlot(runner, runnerEnd, amount / 8.64E07));
            }

            if (source.getNotes() != null) {
                DatedNote sourceNote = source.findNoteForDate(new PlainDate(Util.getSandbox().getTimeZone(), runner));
                if (sourceNote != null) {
                    this.addNote(sourceNote.date, sourceNote.note);
                }
            }

            // User data for each day is first cleared and then copied from the source, so the
            // source's day fully replaces ours.
            if (source.getUserDataBlock() != null) {
                getUserDataBlock().removeSlotsInRange(runner, runnerEnd);
                getUserDataBlock().copyFromInRange(Util.getSandbox(), source.getUserDataBlock(), runner, runnerEnd);
            }

            runner += 86400000L;
        }

        if (detectedNaNForRate) {
            // Rewrites only the NaN slots of the rate list, from published planned hours, after
            // all days are in place.
            restoreCorruptRates(getOtherSlotList(), false);
        }

        // take over the source's delayed saver, if it has one //
        if (source.delayedSaver != null) {
            // Moves ownership of the delayed saver from source to this object. Nulling it on the
            // source leaves exactly one holder, and a saver already held here is reported.
            Verify.check(this.delayedSaver == null);
            this.delayedSaver = source.delayedSaver;

            source.delayedSaver = null;
        }

    }


    /**
     * Walks the rate list and replaces each NaN rate with published planned hours divided by slot
     * length. The replacement falls back to 0.0 when no published value exists, or when the
     * division itself gives NaN.
     */
    private void restoreCorruptRates(RateSlotList sourceRateList, boolean isSecondary) {

        Iterator iter = sourceRateList.slotIterator();
        while (iter.hasNext()) {
            RateSlot rSlot = (RateSlot) iter.next();

            if (Double.isNaN(rSlot.getRate())) {

                // we've hit a NaN for the rate...have to try and restore it from the published planned hours //
                PlainDate conversion = new PlainDate();
                conversion.setMillis(rSlot.getStart());
                String msg = (isSecondary ? "Detected corrupted (NaN rate) slot in original planned hours [other version]. Details:\n" : "Detected corrupted (NaN rate) slot in original planned hours [original version]. Details:\n");

                msg += "  PID {" + projectId + "} TID {" + taskId + "} RID {" + resourceId + "}\n";

                msg += "  Slot start: " + conversion.formatTimestamp(true);
                conversion.setMillis(rSlot.getEnd());
                msg += "  Slot end  : " + conversion.formatTimestamp(true);

                log.warn(msg);

                double restoredRate = 0.0;

                Field pField = super.sandbox.getAssignmentFields().totalEffortField;
                FieldEffortData fEData = null;
                if (assignment == null) {
                    fEData = (FieldEffortData) pField.fetchData(super.sandbox, this, rSlot);
                } else if (assignment.getUserDataBlock() != null) {
                    fEData = (FieldEffortData) assignment.getUserDataBlock().getFieldData(super.sandbox, pField, rSlot);
                }
                if (fEData == null) {
                    // no published value: put a 0.0 rate into the slot cache //
                    log.error("    No published rate available, setting rate to 0.");
                    addTertiarySlot(new TimesheetSlot(rSlot.getStart(), rSlot.getEnd(), 0.0));
                    continue;
                }

                double plannedHours = fEData.getDoubleValue();
                // Planned hours over slot duration in ms gives a per-millisecond rate. A
                // zero-length slot with zero planned hours gives NaN, which the next check
                // catches.
                restoredRate = plannedHours / rSlot.getDuration();

                if (Double.isNaN(restoredRate)) {
                    log.error("    *** NaN detected in attempting to restore OPH to published planned hours: Planned hours: " + plannedHours + "/Slot length: " + rSlot.getDuration() + "\n   Setting rate to 0.");
                    addTertiarySlot(new TimesheetSlot(rSlot.getStart(), rSlot.getEnd(), 0.0));
                    continue;
                }

                log.warn("    Restored published rate of: " + restoredRate);
                addTertiarySlot(new TimesheetSlot(rSlot.getStart(), rSlot.getEnd(), restoredRate));
            }
        }
    }


    /**
     * Compares this timesheet with another on a day-by-day basis.
     * Whenever this method encounters a slot that is different, null note, etc. it stops and returns <code>TRUE</code>.
     *
     * @param source  the other assignment
     * @param rangeStart the startDate of the range
     * @param rangeEnd the ending date of the range
     * @param presenceOnly If it matching the presence or the full data
     * @return <code>true</code> if the source is different, <code>false</code> otherwise
     */
    public boolean isDifferent(TimesheetAssignment source, long rangeStart, long rangeEnd, boolean presenceOnly) {

        // Cached hours are compared first, so a difference there wins even when presenceOnly is
        // set.
        if (hours != source.hours)
            return true;

        if (!presenceOnly) {
            // A list counts as different when exactly one side is null. When both are null, or
            // both are non-null, checking goes on.
            if (getSlotList() == null || source.getSlotList() == null) {
                if (getSlotList() != source.getSlotList())
                    return true;
            }

            if (getSecondSlotList() == null || source.getSecondSlotList() == null) {
                if (getSecondSlotList() != source.getSecondSlotList())
                    return true;
            }

            if (getOtherSlotList() == null || source.getOtherSlotList() == null) {
                if (getOtherSlotList() != source.getOtherSlotList())
                    return true;
            }
        }

        boolean iterating = true;
        long runner = rangeStart;
        while (iterating) {
            long runnerEnd = runner + 86400000L;
            if (runnerEnd == rangeEnd)
                iterating = false;
            if (runnerEnd > rangeEnd) {
                Verify.check(false, "Incorrect dates passed into TimesheetAssignment.isDifferent(); must align daily to a week range.");
                iterating = false;
            }

            // In presence-only mode, any slot or user data on this object in the day is enough to
            // report a difference. The source's values are not consulted.
            if (presenceOnly) {
                if (getSlotList() != null && getSlotList().overlaps2(runner, runnerEnd)) {
                    return true;
                }
                if (getOtherSlotList() != null && getOtherSlotList().overlaps2(runner, runnerEnd)) {
                    return true;
                }
                if (getSecondSlotList() != null && getSecondSlotList().overlaps2(runner, runnerEnd)) {
                    return true;
                }
                if (getUserDataBlock().hasDataInRange(runner, runnerEnd)) {
                    return true;
                }
            } else {
                if (getSlotList() != null) {
                    // In full-data mode the null checks above have already returned when only one
                    // side was null. So a non-null list here means the source's matching list is
                    // non-null too.
                    if (getSlotList().getWorkBetween(runner, runnerEnd) != source.getSlotList().getWorkBetween(runner, runnerEnd)) {
                        return true;
                    }
                    if (getSlotList().getRangeStatus(runner, runnerEnd) != source.getSlotList().getRangeStatus(runner, runnerEnd)) {
                        return true;
                    }
                }
                if (getSecondSlotList() != null) {
                    if (getSecondSlotList().getWorkBetween(runner, runnerEnd) != source.getSecondSlotList().getWorkBetween(runner, runnerEnd)) {
                        return true;
                    }
                }

                if (getOtherSlotList() != null) {
                    double eSlot = getOtherSlotList().getWorkBetween(runner, runnerEnd);
                    double eVal = source.getOtherSlotList().getWorkBetween(runner, runnerEnd);

                    if (eSlot != eVal) {
                        // In Java NaN never equals NaN, so two NaN rates would otherwise always
                        // count as a difference. They are treated as equal instead.
                        if ( Double.isNaN(eSlot) && Double.isNaN(eVal)) {
                            // two NaN values count as equal here
                        }
                        else
                        {
                            return true;
                        }
                    }

                }
            }
            
            if (getNotes() != null) {
                DatedNote sourceNote = findNoteForDate(new PlainDate(Util.getSandbox().getTimeZone(), runner));
                DatedNote destinationNote = source.findNoteForDate(new PlainDate(Util.getSandbox().getTimeZone(), runner));
                // A note present on only one side for the day counts as a difference. When both
                // are present, the note texts must match exactly.
                if (sourceNote == null && destinationNote != null)
                    return true;
                if (destinationNote == null && sourceNote != null)
                    return true;
                if (sourceNote != null || destinationNote != null) {
                    if (sourceNote.note.compareTo(destinationNote.note) != 0)
                        return true;
                }
            }

            if (getUserDataBlock().differsInRange(Util.getSandbox(), source.getUserDataBlock(), runner, runnerEnd)) {
                return true;
            }

            runner += 86400000L;
        }

        return false;
    }


    /**
     * Marks for this timesheet for deletion.
     */
    public void markForDeletion() {
        super.setDBstate(4);
        // Flags the object so that a later request for state 3 brings it back to state 2 rather
        // than keeping it deleted.
        needsRestore = true;
    }

    /**
     * Updates all the timesheets with the "proper" ActualStart/CompletedDates.
     * <p/>
     * Does not reload all loaded objects--just updates and tossers thems into the DB.
     *
     * @param stream  the stream to write information to
     * @param db      the database to use
     * @param session the session to use
     * @throws ExtException in case of unrecovable problems
     */
    public static void updateActualStartAndCompletedDates(ObjectOutputStream stream, Database db, SessionData session) throws ExtException {
        boolean errorIsPending = false;
        ResultSet resultSet = null;
        try {
            DBMetaData dbMetaData = db.getMetaData();
            // harvest the timesheets //
            TimesheetObject timesheet = new TimesheetAssignment();
            int sheetCount = PersistentObject.getCount(db, timesheet, null);
            stream.writeObject(String.valueOf(sheetCount));
            stream.flush();
            resultSet = timesheet.select(db, null, null);
            int timesheetUpdateCount = 0;
            while (resultSet.next()) {
                timesheetUpdateCount++;
                // Resetting the object stream every 10,000 rows drops its table of already-written
                // objects. This keeps the table from growing with every progress message during a
                // long scan.
                if (timesheetUpdateCount % 10000 == 0)
                    stream.reset();
                stream.writeObject(MessageFormat.format(messages.getString("Updating_timesheet_0_of"),
                        new Integer(timesheetUpdateCount), new Integer(sheetCount)));
                stream.flush();
                TimesheetAssignment sheet = new TimesheetAssignment();
                sheet.loadFromResultSet(resultSet, dbMetaData, null);

                // Only sheets whose recalculated dates differ from the stored ones are written
                // back. All other rows are just read.
                if (TimesheetAssignment.needsDateUpdate(sheet)) {
                    sheet.update(db, session, null, null, false);
                }
            }

        } catch (Throwable t) {
            // Marks that an exception is already being thrown. A failure while closing the result
            // set is then not reported on top of it.
            errorIsPending = true;
            throw ExtException.wrap(t, "Failed during TimesheetAssignment.updateActualStartAndCompletedDates.");
        } finally {
            try {
                PersistentObject.close(resultSet);
            } catch (DBInterfaceException e) {
                if (!errorIsPending)
                    Verify.report(e, "Problems closing Result set for TimesheetAssignment.updateActualStartAndCompletedDates");
            }
        }
    }

    public static String dateToString(Date date) {
        if (date == null)
            return "{nd}";
        else
            return Long.toString(date.getTime());
    }

    private static boolean needsDateUpdate(TimesheetAssignment sheet) {

        String uText = "1";

        if (sheet == null) return false;

        Date iDate = sheet.submittedDate;
        Date iStart = sheet.periodEnd;
        String tracer = "[cd:" + dateToString(sheet.submittedDate) + "][as:" + dateToString(sheet.periodEnd) + "]\n";
        // recalculateDates changes the sheet in place. That is why the old dates were captured
        // just above, so the before and after values can be compared.
        sheet.recalculateDates();

        uText += tracer;
        uText += "[ud:" + dateToString(sheet.submittedDate) + "][ua:" + dateToString(sheet.periodEnd) + "]\n";

        boolean updateUs = false;
        // A date that appears or disappears counts as a change.
        if ((sheet.submittedDate == null && iDate != null) || (sheet.submittedDate != null && iDate == null) || (sheet.periodEnd == null && iStart != null) || (sheet.periodEnd != null && iStart == null)) {
            updateUs = true;
            uText += ".A.";
        }

        // When both sides have both dates, a change in either millisecond value counts.
        if (sheet.submittedDate != null && iDate != null && sheet.periodEnd != null && iStart != null && (sheet.submittedDate.getTime() != iDate.getTime() || sheet.periodEnd.getTime() != iStart.getTime())) {
            updateUs = true;
            uText += ".B.";
        }

        if (updateUs) {
            log.logMessage("Updating Timesheet cached dates to match actuals: R:" + sheet.resourceId + "/T:" + sheet.taskId + "/P:" + sheet.projectId + "\n" + uText + "\nuas:" + debugTrace);
            // Marks the sheet so the following update call writes it.
            sheet.setDBstate(3);
        }

        return updateUs;
    }

    public static String debugTrace = "";

    /**
     * Recalculates the periodEnd and submittedDate
     */
    public void recalculateDates() {
        debugTrace = "";
        long iDate = getSlotStart();
        long iStart = getSlotEnd();

        debugTrace = "{cd:" + iStart + "}{as:" + iDate + "}\n";

        if (getUserDataBlock() != null) {
            Slot newSpan = getUserDataBlock().getSpan(Util.getSandbox());
            if (newSpan != null) {
                // A value of 0 means no slot bound is known yet. In that case the user data span
                // is taken whole; otherwise the span only widens the bounds.
                if (iDate == 0 && iStart == 0) {
                    iDate = newSpan.getStart();
                    iStart = newSpan.getEnd();
                    debugTrace += "!cd:" + iStart + "!!as:" + iDate + "!\n";
                } else {
                    if (newSpan.getStart() < iDate || iDate == 0) {
                        iDate = newSpan.getStart();
                        debugTrace += "@as:" + iDate + "\n";
                    }
                    if (newSpan.getEnd() > iStart) {
                        iStart = newSpan.getEnd();
                        debugTrace += "@cd:" + iStart + "\n";
                    }
                }
            }
        }

        SlotList s = ensureSecondSlotList(false);
        if (s != null) {
            long ds = s.getStart();
            long ee = s.getEnd();

            debugTrace += "+cd:" + iStart + "++as:" + iDate + "+\n";

            // The same widening as above, using the second slot list's bounds. A non-positive
            // bound from that list never replaces a known value.
            if (iDate == 0 && iStart == 0) {
                iDate = ds;
                iStart = ee;
                debugTrace += ".a.";
            } else {
                if (ds < iDate || iDate == 0) {
                    if (ds > 0) {
                        iDate = ds;
                        debugTrace += ".b.";

                    }
                }
                if (ee > iStart) {
                    if (ee > 0) {
                        iStart = ee;
                        debugTrace += ".c.";
                    }
                }
            }
        }

        // The dates are set only when a start was found. With no data, the stored dates are left
        // untouched.
        if (iDate > 0) {
            debugTrace += ".d.";
            periodEnd = new Date(iDate);
            submittedDate = new Date(iStart);
        } else
            debugTrace += ".e.";
    }


    /**
     * Sets the PSN DB State of the object.
     */
    @Override
    public void setDBstate(int state) {
        // Asking for state 3 while the current state is 2 or 4 does not set 3. If needsRestore is
        // set (for example after markForDeletion), the state goes back to 2 once and the flag is
        // cleared. Otherwise the state is left as is. Every other request is passed straight
        // through.
        int current = getDBstate();
        if (state == 3) {
            if (current == 2 || current == 4) {
                if (needsRestore) {
                    needsRestore = false;
                    super.setDBstate(2);
                }
            } else
                super.setDBstate(state);
        } else
            super.setDBstate(state);
    }

    /**
     * Sets the cached hours for an assignment.
     *
     * @param hours the # of hours to set
     */
    public void setCachedHours(double hours) {
        this.hours = hours;
        setModified(true);
        setDBstate(3);
    }

    /**
     * Adds a dated note (needs normalization)
     *
     * @param date the date
     * @param note the note to add
     */
    public void addNote(PlainDate date, String note) {
        Iterator li = ensureNotes(true).iterator();
        int pos = 0;
        while (li.hasNext()) {
            DatedNote dn = (DatedNote) li.next();
            // stick in before the first datenote which is later than us
            if (dn.date.after(date))
                break;
            pos++;
        }

        getNotes().add(pos, new DatedNote(date, note));
    }


    /**
     * Removes all notes in a given range (needs normalization)
     *
     * @param start the start, inclusive
     * @param end   the end, exclusive, to remove
     */
    public void removeNotesBetween(long start, long end) {

        ArrayList foundNotes = new ArrayList();
        Iterator iter = getNotes().iterator();
        PlainDate startMarker = new PlainDate(Util.getSandbox().getTimeZone());
        startMarker.setMillis(start);
        startMarker.truncateToDay();

        // inclusive start//
        startMarker.subtractSeconds(1);

        PlainDate endMarker = new PlainDate(Util.getSandbox().getTimeZone());
        endMarker.setMillis(end);

        while (iter.hasNext()) {
            DatedNote dn = (DatedNote) iter.next();
            if (dn.date.after(startMarker) && dn.date.before(endMarker)) {
                foundNotes.add(dn);
            }
        }

        // Matches are gathered first and removed afterwards. Removing while still iterating the
        // notes list would break the iterator.
        Iterator fIter = foundNotes.iterator();
        while (fIter.hasNext()) {
            DatedNote dn = (DatedNote) fIter.next();
            getNotes().remove(dn);
        }
    }


    /**
     * Removes a dated note (needs normalization)
     *
     * @param date the date
     */
    public void removeNote(PlainDate date) {
        DatedNote dn = findNoteForDate(date);
        if (dn != null)
            getNotes().remove(dn);
    }

    /**
     * Clears a timesheet range of actual slots (slot cache)
     *
     * @param start state point, inclusive
     * @param end   end point, exclusive
     */
    public void clearPrimaryRange(long start, long end) {
        getSlotList().restrict(start, end);
        this.setDBstate(3);
    }

    /**
     * Adds an actual slot
     *
     * @param ts the slot to add
     */
    public void addPrimarySlot(TimesheetSlot ts) {
        getSlotList().add2(ts);
        this.setDBstate(3);
    }

    /**
     * Clears a timesheet range of secondary slots
     *
     * @param start state point, inclusive
     * @param end   end point, exclusive
     */
    public void clearSecondaryRange(long start, long end) {
        getSecondSlotList().restrict(start, end);
        this.setDBstate(3);
    }

    /**
     * Adds a secondary slot
     *
     * @param ts the slot to add
     */
    public void addSecondarySlot(TimesheetSlot ts) {
        getSecondSlotList().add2(ts);
        this.setDBstate(3);
    }

    /**
     * Adds a tertiary "rate" slot (published planned hours rate)
     *
     * @param ts the slot to add
     */
    public void addTertiarySlot(TimesheetSlot ts) {
        // The rate list is created on demand. The primary and secondary adders expect their lists
        // to exist already.
        if (getOtherSlotList() == null)
            setOtherSlotList(new TimesheetSlotList());
        getOtherSlotList().add2(ts);
        this.setDBstate(3);
    }

    /**
     * Applies the status to a slot range; non-atomic (call mergeContentsFrom with the TimesheetWeek to be actually stored)
     *
     * @param start  state point, inclusive
     * @param end    end point, exclusive
     * @param status the slot status
     */
    public void applySlotRange(long start, long end, int status) {
        if (getSlotList().assignStatus(start, end, status)) {
            this.setDBstate(3);
        }
    }

    /**
     * Applies the status to a slot range, if it conforms to the given flags; non-atomic (call mergeContentsFrom with the TimesheetWeek to be actually stored)
     *
     * @param start       state point, inclusive
     * @param end         end point, exclusive
     * @param status      the slot status
     * @param mustBeFlags the flags to test status
     */
    public boolean applySlotRangeWithFlag(long start, long end, int status, int mustBeFlags) {
        boolean succ = getSlotList().replaceStatus(start, end, status, mustBeFlags);
        if (succ)
            this.setDBstate(3);
        return succ;
    }

    /**
     * Whether recorded effort adjusts the cached hours: follows the project's tracking
     * option unless tracking is disabled for the assignment.
     */
    public boolean isTrackingActive() {

        boolean never = false;
        boolean disallowed = false;

        // Holds the project's update-planned-hours tracking option. This is the result unless
        // tracking is disabled for the assignment or its owner.
        never = project.trackingOptions.isUpdatePlannedHours();

        boolean isDisabled = false;
        if (assignment == null) {
            // With no attached assignment, the disabled flag is read from the owner of the cache
            // block instead, when one is cached.
            BasicAssignment owner = getCacheBlock().getOwner();
            isDisabled = owner != null && owner.isTrackingDisabled();
        } else
            isDisabled = assignment.isTrackingDisabled();


        if (isDisabled) {
            disallowed = true;
        }


        if (disallowed) return false;

        return never;
    }

    /**
     * Records an actual effort amount.
     * Writes the effort and stores normalized data (and actual efforts if applicable).
     *
     * @param ts     the slot to use
     * @param effort the actual effort, in hours
     */
    public void recordDayEffort(Slot ts, double effort) {
        if (getSecondSlotList() == null)
            setSecondSlotList(new TimesheetSlotList());

        if (isTrackingActive()) {
            // the amount in the slot of actual hours is ts.getDuration() * slotList[i].getRate();
            double currentEffort = 0.0;
            TimesheetSlotList sList = ensureSecondSlotList(false);
            if (sList != null && sList.overlapLength(ts.getStart(), ts.getEnd()) > 0) {
                // Converts the raw work in the overlapping part of the slot to hours, so it can be
                // compared with the effort, which is given in hours.
                FieldEffortData fED = new FieldEffortData(this.sandbox, sList.getWorkBetween(ts.getStart(), ts.getEnd()), TimeScale.hour);
                currentEffort = fED.getHours();
            }

            // Subtracts the newly entered effort from the previously recorded effort. For example,
            // with 3 h recorded before and 5 h entered now, the difference is -2; a cached total
            // of 10 then becomes 8.
            double difference = (currentEffort - effort);
            double ph = getHours();
            // The constructor sets -1.0 to mean the hours are not known. In that case no running
            // total is kept.
            if (ph != -1.0) {
                if (cachedHours == null)
                    cachedHours = new Double(ph);
                double newTotal = cachedHours.doubleValue() + difference;
                cachedHours = new Double(newTotal);
                // Only the stored value is clamped at zero. cachedHours keeps the unclamped
                // running total, so later edits add onto the true sum.
                if (newTotal < 0.0)
                    newTotal = 0.0; // clamp at zero
                setCachedHours(newTotal);
            }
        }

        setRateChanged(true);
        this.periodStart = new Date();
        // Stores the effort as a per-millisecond rate over the slot. For example, 8 h over an
        // 8-hour slot gives rate 1/3,600,000 per ms when expressed in hours.
        addSecondarySlot(new TimesheetSlot(ts.getStart(), ts.getEnd(), effort / (double) ts.getDuration()));
    }

    /**
     * Records an actual effort amount and a coresponding OPH
     * Writes the effort and stores normalized data (and actual efforts if applicable).
     * Sets the actual effort on the calendar, properly
     *
     * @param myWorkSlot  the PSN application slot to use
     * @param effort      the actual effort, in hours
     * @param calendarUID the entry screen (TimeTrackingObject source screen) whose week or period aligns the slot
     */
    public void recordDayEffort(Slot myWorkSlot, double effort, int calendarUID) {

        if (getOtherSlotList() == null)
            setOtherSlotList(new TimesheetSlotList());
        ensureSlotList(true);

        if (isTrackingActive()) {
            // the amount in the slot of actual hours is ts.getDuration() * slotList[i].getRate();
            double currentEffort = 0.0;
            TimesheetSlotList sList = ensureSlotList(false);
            if (sList != null && sList.overlapLength(myWorkSlot.getStart(), myWorkSlot.getEnd()) > 0) {
                FieldEffortData fED = new FieldEffortData(this.sandbox, sList.getWorkBetween(myWorkSlot.getStart(), myWorkSlot.getEnd()), TimeScale.hour);
                currentEffort = fED.getHours();
            }

            double difference = (currentEffort - effort);
            double ph = getHours();
            if (ph != -1.0) {
                if (cachedHours == null)
                    cachedHours = new Double(ph);
                double newTotal = cachedHours.doubleValue() + difference;
                cachedHours = new Double(newTotal);
                if (newTotal < 0.0)
                    newTotal = 0.0; // clamp at zero
                setCachedHours(newTotal);
            }
        }

        setRateChanged(true);
        this.periodStart = new Date();
        addPrimarySlot(new TimesheetSlot(myWorkSlot.getStart(), myWorkSlot.getEnd(), effort / (double) myWorkSlot.getDuration()));

        // use the sandbox timezone to pick up the calendar day here.
        PlainDate startDate = new PlainDate();

        startDate.setMillis(myWorkSlot.getStart());
        // The sandbox time zone decides which calendar day, and so which week or period, the slot
        // falls in.
        startDate.setTimeZone(sandbox.getTimeZone());

        PlainDate endDate = new PlainDate();
        endDate.setMillis(myWorkSlot.getEnd());
        endDate.setTimeZone(sandbox.getTimeZone());

        // offset to start of week
        startDate.addDays(sandbox.getTimeTrackingObject().getDeltaDaysToStartDateOfWeekOrPeriod(startDate, calendarUID));
        // move the end date to the start of its week or period, plus the day adjustment
        endDate.addDays(sandbox.getTimeTrackingObject().getDeltaDaysToStartDateOfWeekOrPeriod(endDate, calendarUID) + (sandbox.getTimeTrackingObject().calculateDayAdjustment(endDate, 1, calendarUID)));

        // Across the whole week or period containing the slot, this changes status to 2 only where
        // a slot's status matches flag 1.
        ensureSlotList(false).replaceStatus(startDate.getMillis(), endDate.getMillis(), 2, 1);

        double rate = 0.0;

        // do the rate cache from the published planned hours //
        FieldEffortData fEData = null;

        Field pField = super.sandbox.getAssignmentFields().totalEffortField;
        if (assignment == null) {
            fEData = (FieldEffortData) pField.fetchData(super.sandbox, this, myWorkSlot);
        } else if (assignment.getUserDataBlock() != null) {
            fEData = (FieldEffortData) assignment.getUserDataBlock().getFieldData(super.sandbox, pField, myWorkSlot);
        }
        // The rate slot is added only when a published planned-hours value exists. Otherwise the
        // rate list is left as is.
        if (fEData != null) {
            double dHours = fEData.getDoubleValue();
            rate = dHours / (double) myWorkSlot.getDuration();

            this.addTertiarySlot(new TimesheetSlot(myWorkSlot.getStart(), myWorkSlot.getEnd(), rate));
        }

    }


    public BasicAssignment getAssignment2() {
        return assignment;
    }

    /** The entry of the sandbox's cache that a timesheet row's ids point at. */
    public static class CacheBlock {
        private final BasicAssignment owner;

        public CacheBlock(BasicAssignment owner) {
            this.owner = owner;
        }

        /** @return the cached assignment the row belongs to (null when none is cached) */
        public BasicAssignment getOwner() {
            return owner;
        }
    }

    /**
     * The cache entry of this row: the assignment its project was loaded with (in the project, or
     * in one of its work packages) whose ids are this row's, matched the way the BasicAssignment
     * constructor copies them.
     */
    public CacheBlock getCacheBlock() {
        if (project != null) {
            List assignments = new ArrayList(project.getAssignments());
            for (Iterator w = project.getWorkPackages().iterator(); w.hasNext();)
                assignments.addAll(((BasicWorkPackage) w.next()).getChildSet());
            for (Iterator it = assignments.iterator(); it.hasNext();) {
                Object next = it.next();
                if (!(next instanceof BasicAssignment))
                    continue;
                BasicAssignment a = (BasicAssignment) next;
                if (a.getTimesheetAssignment() == this
                        || (a.getTaskUid() == projectId && a.getProjectUid() == taskId && a.getAssignmentUid() == resourceId)) {
                    return new CacheBlock(a);
                }
            }
        }
        return new CacheBlock(null);
    }

    public MyWorkProject getProject2() {
        return project;
    }

    /**
     * Project assignments are locked when the assignment's completed field is set, when the locked
     * field on the assignment's data block is set, or when the project is closed. Non-project work
     * is never locked.
     */
    public boolean isLocked() {

        // only project assignments can be locked //
        if (!getProject2().isNonProject()) {

            FieldBooleanData tti = null;

            // Check the Assignment level!

            if (getAssignment2().getUserDataBlock() != null) {
                tti = (FieldBooleanData) getAssignment2().getUserDataBlock().getFieldData(Util.getSandbox(), Util.getSandbox().getAssignmentFields().closedField, null);
                if (tti != null && tti.getValue())
                    return true;
            }

            // check the Project level //

            if (getAssignment2().getUserDataBlock() != null) {
                // The project-level locked field is read from the assignment's own user data
                // block.
                tti = (FieldBooleanData) getAssignment2().getUserDataBlock().getFieldData(Util.getSandbox(), Util.getSandbox().getProjectFields().closedField, null);
                if (tti != null && tti.getValue())
                    return true;
            }

            // now, is the project closed? //
            return getProject2().closed;

        }
        return false;
    }
}
