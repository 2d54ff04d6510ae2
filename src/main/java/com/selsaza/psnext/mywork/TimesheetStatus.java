/*
 * Stores one row per resource and day holding an aggregate timesheet status, and rewrites those
 * rows for a date range. Both static writers, updateStatuses and saveStatuses, first load the
 * resource's existing rows for the days from startDate up to but not including endDate into a map
 * keyed by resource id plus the day's formatted timestamp. They then walk that range one day at a
 * time, updating the row when its key is in the map and inserting one otherwise. updateStatuses
 * derives each day's value from the slot lists of the assignments that loadTimesheetAssignments
 * returns, while saveStatuses writes one given status to every day. processColumns maps the three
 * fields to the columns of TimesheetStatusTableDef, and setDBstate filters requests for state 3.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PlainDate;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * TimesheetStatus contains rows from the TimesheetStatus table in the database. Each row records a date, a resource, and an aggregate status between the status of all
 * timesheet slots for that date, at the time the status was saved.
 *
 */
public class TimesheetStatus extends PersistentObject
{
    /**
     * Perform versioning for serial I/O.
     */
    public static final long serialVersionUID = -994423659950364063L;

    /**
     * The message bundle from which server messages may be retrieved for display to the user.
     */
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("mywork.TimesheetStatus");

    /**
     * The day this row stands for; with resourceId it forms the table key, and toString also uses
     * it as the Calendar of its date formatter.
     */
    private PlainDate statusDate; // part of key
    private long resourceId; // part of key
    /**
     * The aggregate status of the day; TimesheetSlot.getStatusName turns it into display text.
     */
    private int status;
    /**
     * Read and cleared only in setDBstate. While it is true, the first request for state 3 made in
     * state 2 or 4 turns into state 2. Being transient, it is skipped by Java serialization.
     */
    private transient boolean pendingUpdate = false;
    /**
     * Constructor for the TimesheetStatus object.
     */
    public TimesheetStatus()
    {
        // Goes through the overridden setDBstate; a request for state 1 passes straight to the
        // superclass.
        this.setDBstate(1);
    }


    /**
     * Convenience constructor - requires date, resource, and status
     */
    public TimesheetStatus(PlainDate ts, long resid, int status)
    {
        // The PlainDate is kept by reference, so later changes to the caller's object show here
        // too; updateStatuses and saveStatuses save each node before they advance their day cursor
        // with addDays.
        this.statusDate = ts;
        this.resourceId = resid;
        this.status = status;
        this.setDBstate(1);
    }


    /**
     * Gets the date assigned to this TimeSheetStatus
     *
     * @return statusDate
     */
    public PlainDate getStatusDate()
    {
        return statusDate;
    }


    /**
     * Gets the status assigned to this TimeSheetStatus
     *
     * @return status
     */
    public int getStatus()
    {
        return status;
    }


    /**
     * converts the status into a localized string
     */
    @Override
    public String toString()
    {
        // Gives an abbreviated month, a two-digit day and a two-digit year in the default locale.
        SimpleDateFormat fmt = new SimpleDateFormat("MMM dd yy");
        // Formats with the PlainDate's own calendar, so its time zone and calendar rules apply
        // instead of the formatter's defaults.
        fmt.setCalendar(statusDate);
        String nodeName = fmt.format(statusDate.getTime());
        // Joins localized labels with the resource id, the date and the status name; a key missing
        // from the bundle throws MissingResourceException.
        nodeName = messages.getString("ResId_") + resourceId + messages.getString("_Date_") + nodeName + messages.getString("_Status_") + TimesheetSlot.getStatusName(status);

        return nodeName;
    }


    /**
     * Process the columns associated with this persistent object.
     */
    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException
    {
        // The result is assigned back to each field, which lets the control supply the value, as
        // when a row is loaded. The true flag marks resourceId and statusDate as the key columns,
        // matching TimesheetStatusTableDef.
        resourceId = processColumn(control, TimesheetStatusTableDef.resourceIdCol, resourceId, true);
        statusDate = processPlainDateColumn(control, TimesheetStatusTableDef.statusDateCol, statusDate, true);
        status = processColumn(control, TimesheetStatusTableDef.statusCol, status, false);
    }

    /**
     * A change to state 3 is ignored while the object is in state 2 or 4, except that a pending update switches it once to state 2.
     */
    @Override
    public void setDBstate(int toState)
    {
        // Only requests for state 3 are filtered; every other target state is passed on unchanged.
        int currentState = getDBstate();
        if (toState == 3)
        {
            // From any state other than 2 or 4, state 3 is applied as asked.
            if ((currentState != 2) && (currentState != 4))
            {
                super.setDBstate(toState);
            }
            else if (pendingUpdate)
            {
                // The flag is cleared first, so the switch happens once. For example, in state 4
                // with the flag set, setDBstate(3) gives state 2; a second setDBstate(3) then
                // leaves state 2 unchanged.
                pendingUpdate = false;
                super.setDBstate(2);
            }
        }
        else
        {
            super.setDBstate(toState);
        }
    }


    /**
     * Recomputes and saves the daily status of a resource between two dates from its timesheet assignments.
     */
    public static void updateStatuses(Database con, SessionData data, long resourceId, PlainDate startDate, PlainDate endDate) throws ExtException
    {
        // Existing rows for the range, keyed like searchkey below; for resource 42 a key is "42::"
        // followed by the day's formatted timestamp.
        HashMap statusMap = new HashMap();
        ResultSet tsStatusResults = null;
        boolean createIt = true;
        String searchkey = "";
        String masterKey = Long.toString(resourceId) + "::";
        try
        {
            // Load the existing status rows for this resource.
            DBMetaData meta = con.getMetaData();

            // Selects this resource's rows whose date is on or after startDate and before endDate,
            // the same half-open range the day loop below walks.
            StringBuffer searchBuf = new StringBuffer();
            searchBuf.append("WHERE ");
            searchBuf.append(TimesheetStatusTableDef.resourceIdCol.getFullName(meta));
            searchBuf.append(" = ");
            searchBuf.append(Long.toString(resourceId));
            searchBuf.append(" AND ");
            searchBuf.append(TimesheetStatusTableDef.statusDateCol.getFullName(meta));
            searchBuf.append(" >= ");
            searchBuf.append(startDate.formatTimestampNoMillis());
            searchBuf.append(" AND ");
            searchBuf.append(TimesheetStatusTableDef.statusDateCol.getFullName(meta));
            searchBuf.append(" < ");
            searchBuf.append(endDate.formatTimestampNoMillis());

            TimesheetStatus tStatus = new TimesheetStatus();
            // The first TimesheetStatus only supplies the table for the query; each row is then
            // loaded into its own object.
            tsStatusResults = tStatus.select(con, searchBuf.toString(), null);

            while (tsStatusResults.next())
            {
                tStatus = new TimesheetStatus();
                tStatus.loadFromResultSet(tsStatusResults, con.getMetaData(), null);
                // Built the same way as the key in the day loop, so a match there means a row
                // already exists for that day.
                searchkey = masterKey + tStatus.statusDate.formatTimestampNoMillis();
                statusMap.put(searchkey, tStatus);
            }
        }
        catch (Throwable e)
        {
            // Any failure while loading, SQL errors included, is rethrown as an ExtException, and
            // the finally block still closes the result set.
            throw ExtException.wrap(e, "Failed while getting timesheet data (TimesheetStatus.serverUpdateTimesheetStatus()).");
        }
        finally
        {
            close(tsStatusResults);
        }

        // The assignments whose dates overlap the range; their slot lists give the per-day status.
        ArrayList timesheetEntries = loadTimesheetAssignments(con, resourceId, startDate, endDate);

        try
        {
            // Day cursor, advanced by addDays(1) at the end of each pass until it reaches endDate.
            PlainDate slotCalendar = new PlainDate(startDate); // need a calendar to
            // iterate through
            // each day.
            ArrayList allTslotIterators = new ArrayList();
            // Two iterators per assignment, in lists that run in parallel with timesheetEntries.
            // One goes to hasStatusInRange and one to computeRangeStatus. Both are created once
            // and reused for every day. computeRangeStatus does not reset its iterator and steps
            // it back two positions after each search, so the next day's search starts near the
            // point where the previous one stopped.
            ArrayList allTslotSearchIterators = new ArrayList();
            for (Iterator iter = timesheetEntries.iterator(); iter.hasNext();)
            {
                TimesheetAssignment ta = (TimesheetAssignment) iter.next();
                TimesheetSlotList tslots = ta.ensureSlotList(false);
                allTslotIterators.add(tslots.iterator());
                allTslotSearchIterators.add(tslots.iterator());
            }
            // For each day, store the lowest non-zero status found over all assignments.
            while (slotCalendar.getMillis() < endDate.getMillis())
            {
                boolean foundInMap = false;
                // A start value that any non-zero status below 6 replaces. For example, if two
                // assignments give 3 and 0 for a day, 0 is skipped and 3 replaces 6. If nothing
                // replaces it, foundInMap stays false and the day is stored as 0.
                int minStatus = 6;
                Iterator slotsIter = timesheetEntries.iterator();
                Iterator allTslotIterator = allTslotIterators.iterator();
                Iterator allTslotSearchIterator = allTslotSearchIterators.iterator();

                while (slotsIter.hasNext())
                {
                    TimesheetAssignment ta = (TimesheetAssignment) slotsIter.next();
                    ExtIterator tslotIter = (ExtIterator) allTslotIterator.next();
                    ExtIterator tslotSearchIter = (ExtIterator) allTslotSearchIterator.next();

                    TimesheetSlotList tslots = ta.ensureSlotList(false);
                    // The day window is 86400000 ms, that is 24 × 60 × 60 × 1000, measured from
                    // the cursor's time.
                    if (tslots.hasStatusInRange(slotCalendar.getMillis(), slotCalendar.getMillis() + 86400000L, tslotIter))
                    {
                        // Gives 2 as soon as a status-2 slot overlaps the day, 1 if any status-1
                        // slot does, and otherwise the lowest status when the slots cover the
                        // window without a gap, or 0 when they don't.
                        int status = tslots.computeRangeStatus(slotCalendar.getMillis(), slotCalendar.getMillis() + 86400000L, tslotSearchIter);
                        if (status < minStatus && status != 0)
                        {
                            minStatus = status;
                            foundInMap = true;
                        }
                    }
                }
                if (foundInMap == false)
                    minStatus = 0;
                // The node holds slotCalendar itself, so it is saved here before the cursor moves
                // on.
                TimesheetStatus tStatusNode = new TimesheetStatus(slotCalendar, resourceId, minStatus);
                searchkey = masterKey + slotCalendar.formatTimestampNoMillis();
                // An existing row for the day is updated and a missing one is inserted, so
                // repeated runs over the same range don't add duplicate rows.
                if ((TimesheetStatus) statusMap.get(searchkey) != null)
                {
                    tStatusNode.update(con, data, null, false);
                }
                else
                {
                    // this is a (new) status node
                    tStatusNode.insert(con, data, null);
                }
                slotCalendar.addDays(1);
            }

        }
        catch (Throwable e)
        {
            // A failure here can leave the days before it already saved.
            throw ExtException.wrap(e, "Failed while saving timesheet status data (TimesheetStatus.serverUpdateTimesheetStatus()).");
        }

    }


    /**
     * Returns the resource's assignments whose actual start is on or before endDate and whose
     * completed date is on or after startDate, in result-set order, or an empty list. Because SQL
     * comparisons with NULL are not true, rows with either date null are not returned.
     */
    public static ArrayList loadTimesheetAssignments(Database con, long resourceId, PlainDate startDate, PlainDate endDate) throws ExtException
    {
        ArrayList timesheets = new ArrayList();
        ResultSet tsResults = null;

        try
        {
            DBMetaData meta = con.getMetaData();

            // Load the timesheet assignments of this resource within the date range.
            StringBuffer searchBuf = new StringBuffer();
            searchBuf.append("WHERE ");
            searchBuf.append(TimesheetTableDef.resourceIdCol.getFullName(meta));
            searchBuf.append(" = ");
            searchBuf.append(Long.toString(resourceId));
            searchBuf.append(" AND ");
            searchBuf.append(TimesheetTableDef.actualStartCol.getFullName(meta));
            searchBuf.append(" <= ");
            searchBuf.append(endDate.formatTimestampNoMillis());
            searchBuf.append(" AND ");
            searchBuf.append(TimesheetTableDef.completedDateCol.getFullName(meta));
            searchBuf.append(" >= ");
            searchBuf.append(startDate.formatTimestampNoMillis());

            TimesheetAssignment ta = new TimesheetAssignment();
            tsResults = ta.select(con, searchBuf.toString(), null);
            while (tsResults.next())
            {
                ta = new TimesheetAssignment();
                ta.loadFromResultSet(tsResults, con.getMetaData(), null);
                timesheets.add(ta);
            }
        }
        catch (Throwable e)
        {
            throw ExtException.wrap(e, "Failed while getting timesheet data (TimesheetStatusProcessor.loadTimesheetData()).");
        }
        finally
        {
            close(tsResults);
        }

        return timesheets;
    }


    /**
     * Saves the given status for every day of a resource between two dates.
     */
    public static void saveStatuses(Database con, SessionData data, long resourceId, PlainDate startDate, PlainDate endDate, int status) throws ExtException
    {
        // Loads the existing rows exactly as updateStatuses does, so that each day is updated or
        // inserted.
        HashMap statusMap = new HashMap();
        ResultSet tsStatusResults = null;
        boolean createIt = true;
        String searchkey = "";
        String masterKey = Long.toString(resourceId) + "::";
        try
        {
            // Load the existing status rows for this resource.
            DBMetaData meta = con.getMetaData();

            StringBuffer searchBuf = new StringBuffer();
            searchBuf.append("WHERE ");
            searchBuf.append(TimesheetStatusTableDef.resourceIdCol.getFullName(meta));
            searchBuf.append(" = ");
            searchBuf.append(Long.toString(resourceId));
            searchBuf.append(" AND ");
            searchBuf.append(TimesheetStatusTableDef.statusDateCol.getFullName(meta));
            searchBuf.append(" >= ");
            searchBuf.append(startDate.formatTimestampNoMillis());
            searchBuf.append(" AND ");
            searchBuf.append(TimesheetStatusTableDef.statusDateCol.getFullName(meta));
            searchBuf.append(" < ");
            searchBuf.append(endDate.formatTimestampNoMillis());

            TimesheetStatus tStatus = new TimesheetStatus();
            tsStatusResults = tStatus.select(con, searchBuf.toString(), null);

            while (tsStatusResults.next())
            {
                tStatus = new TimesheetStatus();
                tStatus.loadFromResultSet(tsStatusResults, con.getMetaData(), null);
                searchkey = masterKey + tStatus.statusDate.formatTimestampNoMillis();
                statusMap.put(searchkey, tStatus);
            }
        }
        catch (Throwable e)
        {
            throw ExtException.wrap(e, "Failed while getting timesheet data (TimesheetStatus.loadTimesheetData()).");
        }
        finally
        {
            close(tsStatusResults);
        }

        try
        {
            PlainDate slotCalendar = new PlainDate(startDate); // need a calendar to
            // iterate through
            // each day.

            while (slotCalendar.getMillis() < endDate.getMillis())
            {
                // Every day in the range gets the same status, whatever its slots hold.
                TimesheetStatus tStatusNode = new TimesheetStatus(slotCalendar, resourceId, status);
                searchkey = masterKey + slotCalendar.formatTimestampNoMillis();
                if ((TimesheetStatus) statusMap.get(searchkey) != null)
                {
                    tStatusNode.update(con, data, null, false);
                }
                else
                {
                    // this is a (new) status node
                    tStatusNode.insert(con, data, null);
                }
                slotCalendar.addDays(1);
            }

        }
        catch (Throwable e)
        {
            // Days before a failing one stay saved.
            throw ExtException.wrap(e, "Failed while saving timesheet status data (TimesheetStatus.serverSaveTimesheetStatus()).");
        }

    }

}
