package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.Requestee;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.SqlListBuilder;

import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/*
  a utility class for checking if tasks have been made published
*/
public class TaskIdPublishedRequestee extends Requestee
{
    // a partial representation of a Task for this class's purposes
    public static class PublishedTask extends PersistentObject
    {
        public long taskId;

        @Override
        public void processColumns(ProcessColControl proc) throws DBInterfaceException
        {
            taskId = processColumn(proc, TaskTableDef.internalIdCol, taskId, true);
        }
    }

    // send a set of Task IDs
    private static void writeTaskIds(ExtIterator iter, boolean idSet, ObjectOutput out) throws Exception
    {
        // write request header
        out.writeObject(Client.getRequestHeader());
        // write if ID set is needed back
        out.writeBoolean(idSet);
        long lastProjId = Long.MIN_VALUE;
        iter.rewind();
        while (iter.hasNext()) {
            FieldDataProvider elt = (FieldDataProvider) iter.next();
            if (elt instanceof Task) {
                Task task = (Task) elt;
                if (task.getInternalId() >= 0L) {
                    long projId = task.getProject().getInternalId();
                    if (projId != lastProjId) {
                        if (lastProjId != Long.MIN_VALUE)
                            out.writeLong(-1L);
                        // send new Project ID
                        out.writeLong(projId);
                        lastProjId = projId;
                    }
                    // send the Task ID
                    out.writeLong(task.getInternalId());
                }
            }
        }
        // end of this part
        if (lastProjId != Long.MIN_VALUE)
            out.writeLong(-1L);
        // end entire stream
        out.writeLong(-1L);
    }

    // query published and return result (boolean or hash set)
    private static Object queryPublished(ExtIterator iter, boolean idSet)
    {
        Object ret = null;
        ServletConnection conn = null;
        try {
            String reqName = "reqeeclass:" + TaskIdPublishedRequestee.class.getName();
            conn = new ServletConnection(Client.getServerUrl(), reqName);
            // send stream of IDs to Servlet
            ObjectOutput out = conn.getOutput();
            writeTaskIds(iter, idSet, out);
            // send request and read the result
            conn.sendRequest();
            conn.readResponse();
            ret = conn.getInput().readObject();
            if (ret == null) {
                // indicate the actual result
                if (idSet)
                    ret = new HashSet();
                else
                    ret = new Boolean(false);
            }
        }
        catch (Throwable th) {
            ErrorProcessing.report(th);
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Throwable th) {
                    ErrorProcessing.report(th);
                }
            }
        }
        return ret;
    }

    // check whether given set of Tasks contains unshared published versions
    public static boolean isPublished(ExtIterator iter)
    {
        Boolean ret = (Boolean) queryPublished(iter, false);
        return ret != null && ret.booleanValue();
    }

    public static HashSet getPublishedIds(ExtIterator iter)
    {
        return (HashSet) queryPublished(iter, true);
    }

    // recieve a set of Task IDs and return result
    @Override
    public void handleRequest(ObjectInputStream in, ObjectOutputStream out, SessionData session) throws Exception
    {
        Object result = null;
        Database db = null;
        try {
            // establish DB connection
            DBReqHeader header = (DBReqHeader) in.readObject();
            db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());

            // table metadata
            DBMetaData meta = db.getMetaData();
            // does the result need ID set instead of boolean flag
            boolean idSet = in.readBoolean();
            // read in the data from the request
            while (true) {
                long projId = in.readLong();
                if (projId < 0L)
                    break;
                ArrayList taskIds = new ArrayList();
                while (true) {
                    long taskId = in.readLong();
                    if (taskId < 0L)
                        break;
                    taskIds.add(new Long(taskId));
                }
                // now we have a set of Tasks for one Project to test
                if (!taskIds.isEmpty()) {
                    // build the query
                    final PublishedTask single = new PublishedTask();
                    for (Iterator ids = taskIds.iterator(); ids.hasNext(); ) {
                        String query = "WHERE " + TaskTableDef.projectIdCol.getFullName(meta) + " = " +
                            Long.toString(projId);
                        query = query + " AND ";
                        query = query + TaskTableDef.projectVersionCol.getFullName(meta) + " = 0";
                        String ids2str = SqlListBuilder.joinSql(ids);
                        if (ids2str != null) {
                            query = query + " AND " + TaskTableDef.internalIdCol.getFullName(meta) + " IN " +
                                "(" + ids2str + ")";
                            // make the select operation
                            ResultSet rs = single.select(db, query, null);
                            // read the results in if non-zero
                            while (rs.next()) {
                                if (!idSet) {
                                    result = new Boolean(true);
                                    break;
                                }
                                if (result == null)
                                    result = new HashSet();
                                single.loadFromResultSet(rs, meta, null);
                                ((HashSet)result).add(new Long(single.taskId));
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable th) {
            throw ExtException.wrap(th, "Failed during TaskIdPublishedRequestee.handleRequest");
        }
        finally {
            // be sure DB connection is closed
            if (db != null)
                db.getConnection().close();
        }
        
        // Now, return the result
        try {
            // send to requestor
            out.writeObject("basicSuccess");
            out.writeObject(result);
            out.flush();
        }
        catch (Throwable th) {
            ErrorProcessing.logError(th, "Error when sending response to client in TaskIdPublishedRequestee.handleRequest");
        }
    }
}
