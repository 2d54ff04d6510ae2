/*
 * Sends a project's id and version to the servlet and gets back a map of its locked work packages.
 * On the client, getLockedWorkPackages writes the request header, the project id and the version
 * through a servlet connection that names this class. On the servlet, handleRequest reads those
 * values in the same order, selects the project's work packages with a nonzero internal lock, and
 * writes a success marker followed by the map.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.Requestee;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Fetches the locked work packages of a project from the servlet.
 */
public class GetLockedWPsReqProcessor extends Requestee
{
  /**
   * Get Locked WPs
   * @param p The project
   */
  static public HashMap getLockedWorkPackages (Project p)
  {
    HashMap ret = null;
    try
    {
      ServletConnection sc = new ServletConnection
        (Client.getSessionData (), "reqeeclass:com.selsaza.psnext.projectplanner.GetLockedWPsReqProcessor");
      ObjectOutput clientRequest = sc.getRequestStream ();
      // The write order here (header, long id, int version) must match the read order in
      // handleRequest.
      clientRequest.writeObject (Client.getRequestHeader ());
      clientRequest.writeLong (p.getInternalId ());
      clientRequest.writeInt (p.getVersion ());
      sc.closeRequest ();
      sc.getResponseReader ();
      ObjectInputStream ois = sc.getResponseStream ();
      ret = (HashMap) ois.readObject ();
      sc.closeResponse ();
    }
    catch (Throwable t)
    {
      ErrorProcessing.report (t);
      // On any failure the error is reported and an empty map is returned instead of the exception
      // propagating.
      ret = new HashMap ();
    }
    return ret;
  }

  /**
   * Servlet side: maps each locked work package of the project to its lock value.
   * @param ois Request input stream.
   * @param oos The response output stream.
   * @param sd The user's session data
   */
  public void handleRequest (ObjectInputStream ois, ObjectOutputStream oos, SessionData sd) throws Exception
  {
    HashMap ret = new HashMap ();
    Database userDb = null;
    try
    {
      DBReqHeader rq = (DBReqHeader) ois.readObject ();
      userDb = new Database (rq.getConnParam (), rq.getMetaData (), rq.getTimeout ());
      DBMetaData dbm = userDb.getMetaData ();
      long id = ois.readLong ();
      int ver = ois.readInt ();
      // For example, id 42 and version 0 select rows where project id = 42, version = 0 and
      // internal lock != 0, so only locked work packages are returned.
      String where = "WHERE " +
        WorkPackageTableDef.projectIdColumn.getFullName (dbm) + " = " + Long.toString (id) + " AND " +
        WorkPackageTableDef.versionColumn.getFullName (dbm) + " = " + Long.toString (ver) + " AND " +
        WorkPackageTableDef.internalLockColumn.getFullName (dbm) + " != 0";
      ProjectLockReqProcessor.LockWorkPackage lwp = new ProjectLockReqProcessor.LockWorkPackage ();
      ResultSet rs = lwp.select (userDb, where, null);
      while (rs.next ())
      {
        // One LockWorkPackage is reused for every row, so each row's values are boxed into new
        // Longs before the next load. The key is the work package's internal id and the value is
        // its person id.
        lwp.loadFromResultSet (rs, dbm, null);
        ret.put (new Long (lwp.internalId), new Long (lwp.personId));
      }
      PersistentObject.close (rs);
    }
    catch (Throwable t)
    {
      throw ExtException.wrap (t, "Failed during GetLockedWPsReqProcessor.handleRequest");
    }
    finally
    {
      if (userDb != null)
      {
        // The connection is closed on success and failure alike, and the response is written only
        // if no exception was thrown.
        userDb.getConnection ().close ();
      }
    }
    try
    {
      oos.writeObject ("basicSuccess");
      oos.writeObject (ret);
      oos.flush ();
    }
    catch (Throwable t)
    {
      // A failed write is only reported, because the query has already finished.
      ErrorProcessing.reportWithContext
        (t, "Error when sending response to client in ProjectLockDelegate.handleRequest");
    }
  }
}
