/*
 * Carries a timesheet status change from the client to the server and applies it there. On the
 * client, requestStatusUpdate runs a worker that writes a request header, the change list, the
 * status and the recalculate flag to the "saveTimesheetStatus" request, then reads a String back.
 * On the server, handleUpdateRequest reads those four values in the same order, opens a Database
 * from the header and passes them to applyStatusChanges. For each person, applyStatusChanges
 * either recomputes the daily statuses from the slots or saves the given status, then fires one
 * TimesheetStatusChangedEvent for the entries that carry project task ids. The write order in
 * doWork and the read order in handleUpdateRequest must stay in step.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.api.event.TimesheetStatusChangedEvent;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.StatusChangePerson;
import com.selsaza.psnext.framework.customize.APIServerEvent;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Updates the stored timesheet status of resources: on the client by a request to the server, and on the server in the database.
 */
public class TimesheetStatusProcessor
{
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("mywork.TimesheetStatusProcessor");

    private static Log log = Log.getLoggerFor(TimesheetStatusProcessor.class);

    /**
     * The parameters sent to the server for a status update.
     */
    public static class TimesheetStatusParams
    {
        /**
         * The StatusChangePerson entries to process, each with a resource, a start and a stop
         * date.
         */
        public LinkedNodeList nodes = null;
        public int status = 0;
        /**
         * When true, the server recomputes statuses from the slots and the stored values ignore
         * status.
         */
        public boolean recalculate = false;

    }

    /**
     * Returns "" if the worker is cancelled. Otherwise it returns the String the worker read,
     * after passing any failure to ErrorProcessing.report.
     */
    public static String requestStatusUpdate(LinkedNodeList nodes, int status, boolean recalculate) throws ExtException
    {

        String result = "";

        TimesheetStatusParams params = new TimesheetStatusParams();
        params.nodes = nodes;
        params.status = status;
        params.recalculate = recalculate;

        WorkerThreadManager upd = new WorkerThreadManager(10000, params, null, null)
        {
            /**
             * Sends the status update to the server and returns a container holding its result or the failure.
             */
            @Override
            public Object doWork(WorkerThreadManager mgr)
            {
                // Carries either the response String in data or the caught error in failure back
                // to the calling thread.
                DBWorkerStatus data = new DBWorkerStatus();
                TimesheetStatusParams params = (TimesheetStatusParams) mgr.getFirstParam();
                ServletConnection conn = null;
                try
                {
                    mgr.setStatusMessage(TimesheetStatusProcessor.messages.getString("Updating_timesheet_status"));

                    SessionData sessionData = Client.getSessionData();
                    DBReqHeader header = Client.getReqHeader();
                    conn = new ServletConnection(sessionData, "saveTimesheetStatus");
                    // The header, then the nodes, the status int and the flag; handleUpdateRequest
                    // reads them in exactly this order.
                    conn.getRequestStream().writeObject(header);
                    conn.getRequestStream().writeObject(params.nodes);
                    conn.getRequestStream().writeInt(params.status);
                    conn.getRequestStream().writeBoolean(params.recalculate);
                    conn.closeRequest();

                    conn.getResponseReader();
                    data.data = (String) conn.getResponseStream().readObject();
                    conn.closeResponse();
                }
                catch (Throwable e)
                {
                    if (conn != null)
                    {
                        // Each close has its own try, so a failure closing the request neither
                        // skips closing the response nor replaces the error stored below.
                        try
                        {
                            conn.closeRequest();
                        }
                        catch (Throwable ignored)
                        {
                        }
                        try
                        {
                            conn.closeResponse();
                        }
                        catch (Throwable ignored)
                        {
                        }
                    }
                    data.failure = e;
                }

                return data;
            }

        };

        upd.executeDefault();
        DBWorkerStatus status1 = new DBWorkerStatus();
        // A cancelled update returns without reporting anything.
        if (upd.isCancelled())
        {
            return "";
        }
        else
        {
            DBWorkerStatus workerStatus = (DBWorkerStatus) upd.getResult();
            result = (String) workerStatus.data;
            if (workerStatus.failure != null)
                ErrorProcessing.report(workerStatus.failure);
        }
        return result;

    }


    /**
     * Reads one update request, applies it, and answers with "basicSuccess" followed by the
     * result. A failure while reading or applying is rethrown and no answer is written; a failure
     * while writing is only logged.
     */
    public static void handleUpdateRequest(ObjectInputStream requestStream, ObjectOutputStream responseStream, SessionData data) throws ExtException
    {

        Database con = null;

        String result = null;

        try
        {
            DBReqHeader header = (DBReqHeader) requestStream.readObject();
            LinkedNodeList nodes = (LinkedNodeList) requestStream.readObject();
            int status = requestStream.readInt();
            boolean recalculate = requestStream.readBoolean();

            // The request stream is closed once all four values are read, before the database work
            // starts.
            requestStream.close();

            con = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());

            result = applyStatusChanges(con, data, nodes, status, recalculate);
        }
        catch (Throwable e)
        {
            ExtException e1 = ExtException.wrap(e, "Failed while reading in TimesheetStatusProcessor.doUpdateTimesheetStatusReq().");
            throw e1;
        }
        finally
        {
            // The connection is closed whether or not applying succeeded.
            if (con != null)
                con.close2();
        }

        try
        {
            responseStream.writeObject("basicSuccess");
            responseStream.writeObject(result);
            responseStream.flush();
        }
        catch (Throwable e)
        {
            ExtException e1 = ExtException.wrap(e, "Failed while writing in TimesheetStatusProcessor.doUpdateTimesheetStatusReq().");
            log.error(e1.buildReport());
        }
    }


    /**
     * Applies one change per StatusChangePerson, each over its own start and stop dates, in list
     * order; a failure in any person is logged and rethrown, and the people handled before it stay
     * saved.
     */
    public static String applyStatusChanges(Database con, SessionData data, LinkedNodeList changeNodes, int status, boolean recalculate) throws ExtException
    {

        String result = null;
        LinkedNodeList nodes = null;

        try
        {
            Object currentParent = null;
            long resourceId = 0;

            Iterator nodeIter = changeNodes.iterator();
            List statusChangeList = new ArrayList(changeNodes.size());
            while (nodeIter.hasNext())
            {
                StatusChangePerson statusChangePerson = (StatusChangePerson) nodeIter.next();
                PlainDate startDate = statusChangePerson.getStart();
                PlainDate endDate = statusChangePerson.getStop();
                long resourceId1 = statusChangePerson.getInternalResID();

                // With recalculate the status argument is not stored, but the event items below
                // still carry it.
                if (recalculate)
                    TimesheetStatus.updateStatuses(con, data, resourceId1, startDate, endDate);
                else
                    TimesheetStatus.saveStatuses(con, data, resourceId1, startDate, endDate, status);


                // Only people with a non-empty list of project task ids go into the event.
                if (statusChangePerson.getProjTaskIds() != null && !statusChangePerson.getProjTaskIds().isEmpty())
                {
                    TimesheetStatusChangedEvent.TimesheetStatusChangeItem item = new TimesheetStatusChangedEvent.TimesheetStatusChangeItem(statusChangePerson, status);
                    statusChangeList.add(item);
                }
            }
            // One event is fired for all collected items, and none is fired when the list is
            // empty.
            if (statusChangeList != null && !statusChangeList.isEmpty())
            {
                TimesheetStatusChangedEvent timesheetStatusChangedEvent = new TimesheetStatusChangedEvent(con.getConnParam().getDomainPath());
                timesheetStatusChangedEvent.setStatusChangedList(statusChangeList);
                APIServerEvent.fire(timesheetStatusChangedEvent);
            }

        }
        catch (Throwable e)
        {
            ExtException e1 = ExtException.wrap(e, "Failed while writing in TimesheetStatusProcessor.doUpdateTimesheetStatusReq().");
            log.error(e1.buildReport());
            throw e1;
        }

        return result;
    }

}
