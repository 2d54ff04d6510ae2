/*
 * Carries the My Work overview between client and server. getOverviewData sends the request
 * header, the logged-in person, the session time zone and a timesheet range time scale over a
 * ServletConnection and reads back one OverviewContents. handleOverviewRequest reads those four
 * objects in the same order, builds the contents through loadOverviewContents and writes a status
 * string followed by the contents. loadOverviewContents opens its own Database from the header and
 * closes its connection, and queryObjects turns a where clause into a list of freshly loaded
 * PersistentObject instances.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBConnParam;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class OverviewRequestProcessor
{
    private static Log log = Log.getLoggerFor(OverviewRequestProcessor.class);


    
    public static OverviewContents getOverviewData(Person p) throws ExtException
    {
        ServletConnection conn = null;
        try
        {
            conn = new ServletConnection(Client.getSession(), "loadOverviewContents");

            conn.getRequestStream().writeObject(Client.getRequestHeader());
            // The person sent is the logged-in user from Client, not the method's argument.
            conn.getRequestStream().writeObject(Client.getLogin().getPerson());
            
            TimeZone tz = Util.getSession().getTimeZone();
            
            conn.getRequestStream().writeObject(tz);

            // compute the timesheet range start
            	
        	TimeScale ts = Util.getSession().getSettings().getTimesheetRangeTimeScale(2);
        	
        	// Fiscal time scales are sent as they are; any other scale is sent in its dummy form,
        	// and the server maps a scale back by ordinal when its internal id is not positive.
        	if (ts instanceof FiscalTimeScale)
        		conn.getRequestStream().writeObject(ts);
        	else
        		conn.getRequestStream().writeObject(ts.toDummy());
        	
        	
            conn.closeRequest();

            conn.getResponseReader();

            OverviewContents contents = null;
            try
            {
                // A response with no object ends in EOFException, which is swallowed, so the
                // method returns null instead of failing.
                contents = (OverviewContents) conn.getResponseStream().readObject();
            }
            catch (EOFException e)
            {
            }

            conn.closeResponse();

            return contents;
        }
        catch (Throwable e)
        {
            // On failure both directions are closed, ignoring their own errors, so the original
            // cause is the one wrapped and thrown.
            if (conn != null)
            {
                try { conn.closeRequest(); } catch (Throwable t) { }
                try { conn.closeResponse(); } catch (Throwable t) { }
            }
            throw ExtException.wrap(e, "Failed while requesting overview data (OverviewRequestProcessor.getOverviewData()).");
        }
    }

    public static void handleOverviewRequest(ObjectInputStream ois, ObjectOutputStream oos, SessionData session) throws ExtException
    {
        String statusMessage = null;
         
        OverviewContents contents = null;
        
        try
        {
            // read the header of the request
            DBReqHeader reqHeader = (DBReqHeader)ois.readObject();
            Person person = (Person)ois.readObject();
            TimeZone clientTimeZone = (TimeZone)ois.readObject();
            
            TimeScale tsRangeStart = (TimeScale)ois.readObject();
            
            // The input is closed once all four objects are read; this read order must match the
            // writes in getOverviewData exactly.
            ois.close();

            // A scale whose internal id is 0 or less is replaced by the server's scale for the
            // same ordinal, or the none scale, before loading.
            if (tsRangeStart.getInternalId() <= 0)
            	tsRangeStart = TimeScale.forOrdinalOrNone(tsRangeStart.getOrdinal());
            
            contents = OverviewRequestProcessor.loadOverviewContents(reqHeader, session, person, clientTimeZone, tsRangeStart);
        }
        catch (Throwable e)
        {
            // Read and load failures propagate wrapped, before anything is written back.
            throw ExtException.wrap(e, "Failed while getting overview data (OverviewRequestProcessor.doGetOverviewReq()).");
        }

        try
        {
            // The status string precedes the contents; a failure while writing is only logged, not
            // rethrown.
            oos.writeObject("basicSuccess");

            oos.writeObject(contents);

            oos.flush();
        }
        catch (Throwable e)
        {
            ExtException ex = ExtException.wrap(e, "Failed while writing identifier response (OverviewRequestProcessor.doGetOverviewReq()).");
            log.error(ex.buildReport());
        }
    }

    public static OverviewContents loadOverviewContents(DBReqHeader reqHeader, SessionData session,
    		Person user, TimeZone clientTimeZone, TimeScale timesheetRangeTs) throws ExtException
    {
        Database database = null;
        OverviewContents contents = null;
        
        String statusMessage = null;

        try
        {
            // open a DB connection
            database = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout());
            
            contents = new OverviewContents();
            
            // loadFromDatabase reports problems through its returned message; a non-empty message
            // becomes an ExtException after the connection has been closed.
            statusMessage = contents.loadFromDatabase(database, user, clientTimeZone, timesheetRangeTs, reqHeader, session);

            if (database != null)
            {
                database.getConnection().close();
            }

            if (statusMessage.length() > 0)
            {
                throw new ExtException(statusMessage);
            }

            return contents;
        }
        catch (Throwable e)
        {
            throw ExtException.wrap(e, "Failed while getting overview data (OverviewRequestProcessor.doGetOverviewData()).");
        }
        finally
        {
            try
            {
                if (database != null)
                {
                    // Runs on both success and failure; on success the connection was already
                    // closed above, and any SQLException from closing is ignored.
                    database.getConnection().close();
                }
            }
            catch (SQLException e) { }
        }
    }

    /**
     * Delegates with sandboxing off, so the column list stays null.
     */
    public static ArrayList queryObjects(Database db, String className, String whereClause) throws ExtException {
        return queryObjectsWithSandbox(db, className, whereClause, false);
    }
    
    public static ArrayList queryObjectsWithSandbox(Database db, String className, String whereClause, boolean sandboxed) throws ExtException {
        ArrayList result = new ArrayList();
        PersistentObject po = null;
        ResultSet rs = null;
        List columns = null;

        try {
            
            // create a PersistentObject subclass instance to do the query
            Object o = (PersistentObject) Class.forName(className).newInstance();
            
            po = (PersistentObject) o;
            
            DomainConfig domainCfg = PSServlet.getConfigData(db.getConnParam().getDomainPath());
            // When the domain has a configuration, the database must use that domain's connection
            // parameters, otherwise the query is refused.
            if (domainCfg != null && !domainCfg.getDBReqHeader().getConnParam().equals(db.getConnParam()))
                    throw new DBConnParam.ConnectionParameterException();

            if (sandboxed) {
                // Sandboxed queries limit both the select and each row load to the fields the safe
                // sandbox exposes.
                columns = FieldSandboxUtilities.getExposedFields(po.getSafeSandbox(null, domainCfg), 2);
            }
            
            // query the database for those objects
            rs = po.select(db, whereClause, columns);

            // while we have a result, make an object and load it
            while (rs.next())
            {
                // Each row gets a new instance so the list holds separate objects; an empty result
                // yields an empty list.
                po = (PersistentObject) Class.forName(className).newInstance();

                po.loadFromResultSet(rs, db.getMetaData(), columns);

                // add the object to the array list
                result.add(po);
            }
        }
        catch (Throwable e)
        {
            throw ExtException.wrap(e, "Failed to gather data in OverviewRequestProcessor.");
        }
        finally
        {
            // The result set is closed whether loading succeeds or fails.
            PersistentObject.close(rs);
        }

        return result;
    }
}
