/*
 * Implements a request/response round trip that sets the lock holder of one project version and
 * its work packages on the server. requestSystemLock, on the client, writes the request header,
 * project id, version and a flag, and reads back one boolean. handleRequest, on the server, reads
 * them in that order and checks the current personId values. If none block, it sets personId to 0
 * on the project row and on each matching work-package row, then reports success or failure.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.Requestee;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;

public class ProjectSystemLockProcessor extends Requestee
{
   public ProjectSystemLockProcessor()
   {
   }

   /**
    * Returns false whenever anything throws, after reporting the error, so callers cannot tell a
    * refused lock from a failed call.
    */
   public static boolean requestSystemLock(ClientSession session, long projectId, int version, boolean ignoreSelf)
   {
      boolean success = false;
      try
      {
         ServletConnection con = new ServletConnection(session.getSessionData(), "reqeeclass:com.selsaza.psnext.projectplanner.ProjectSystemLockProcessor"); //$NON-NLS-1$
         ObjectOutput out = con.getRequestStream();

         // Write order must match the reads in handleRequest: header, project id, version, then
         // the flag.
         out.writeObject((Object) session.getDBReqHeader());
         out.writeLong(projectId);
         out.writeInt(version);
         out.writeBoolean(ignoreSelf);

         con.closeRequest();
         con.getResponseReader();

         ObjectInputStream inStream = con.getResponseStream();

         success = inStream.readBoolean();

         con.closeResponse();
      }
      catch (Throwable t)
      {
         ErrorProcessing.report(t);
      }
      return success;
   }

   public void handleRequest(ObjectInputStream inStream, ObjectOutputStream outStream, SessionData sessionData) throws Exception
   {
      boolean failed = true;
      Database db = null;
      try
      {
         DBReqHeader header = (DBReqHeader) inStream.readObject();
         db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
         DBMetaData metaData = db.getMetaData();

         // Auto-commit is off so the checks and updates run in one transaction, which
         // closeDatabase finishes with the failed flag.
         db.getConnection().setAutoCommit(false);

         long projectId = inStream.readLong();

         int version = inStream.readInt();

         boolean ignoreSystem = inStream.readBoolean();

         // Both WHERE clauses select rows by internal id and version, with the numbers
         // concatenated into the SQL text.
         String projectClause = "WHERE " + ProjectTableDef.internalIdCol.getFullName(metaData) + " = " + Long.toString(projectId) + " AND " + ProjectTableDef.versionCol.getFullName(metaData) + " = " + Long.toString(version);
         ProjectLockReqProcessor.LockProject lockProject = new ProjectLockReqProcessor.LockProject();

         String wpClause = "WHERE " + WorkPackageTableDef.projectIdColumn.getFullName(metaData) + " = " + Long.toString(projectId) + " AND " + WorkPackageTableDef.versionColumn.getFullName(metaData) + " = " + Long.toString(version);
         ProjectLockReqProcessor.LockWorkPackage lockWorkPackage = new ProjectLockReqProcessor.LockWorkPackage();

         ResultSet resultSet1 = lockProject.select(db, projectClause, null);
         if (resultSet1.next())
         {
            lockProject.loadFromResultSet(resultSet1, metaData, null);

            // The project row passes only if its personId is 0 or Long.MAX_VALUE; a missing row or
            // any other holder leaves failed true.
            if (lockProject.personId == 0 || lockProject.personId == Long.MAX_VALUE)
            {
               failed = false;

               ResultSet resultSet2 = lockWorkPackage.select(db, wpClause, null);
               while (resultSet2.next())
               {
                  lockWorkPackage.loadFromResultSet(resultSet2, metaData, null);

                  // A work package at Long.MAX_VALUE never blocks, any other nonzero holder always
                  // blocks, and 0 blocks only when ignoreSystem is true. Example: with
                  // ignoreSystem false, holders {0, MAX_VALUE} pass; with it true, the 0 fails the
                  // request.
                  if (lockWorkPackage.personId != Long.MAX_VALUE && (ignoreSystem || lockWorkPackage.personId != 0))
                  {
                     failed = true;
                     break;
                  }
               }

               PersistentObject.close(resultSet2);
            }
         }

         PersistentObject.close(resultSet1);

         if (!failed)
         {
            // The project row is read again before the update, and personId is set to 0 on it
            // first and then on each work package.
            ResultSet resultSet3 = lockProject.select(db, projectClause, null);
            if (resultSet3.next())
            {
               lockProject.loadFromResultSet(resultSet3, metaData, null);
               lockProject.personId = 0;
               // Each update must touch exactly one row; any other count marks the request failed
               // and stops the loop.
               if (lockProject.update(db, sessionData, null, false) == 1)
               {
                  ResultSet resultSet4 = lockWorkPackage.select(db, wpClause, null);
                  while (resultSet4.next())
                  {
                     lockWorkPackage.loadFromResultSet(resultSet4, metaData, null);
                     lockWorkPackage.personId = 0;
                     if (lockWorkPackage.update(db, sessionData, null, false) != 1)
                     {
                        failed = true;
                        break;
                     }
                  }

                  PersistentObject.close(resultSet4);
               }
               else
               {
                  failed = true;
               }
            }

            PersistentObject.close(resultSet3);
         }
      }
      catch (Throwable t)
      {
         failed = true;
         ErrorProcessing.reportWithContext(t, "Error in ProjectSystemLockProcessor.handleRequest"); //$NON-NLS-1$
      }
      finally
      {
         // Runs in finally so the database is closed on every path, with the failed flag passed
         // along.
         if (db != null)
            ProjectProcessor.closeDatabase(db, failed, "Failed in ProjectSystemLockProcessor.handleRequest.", true); //$NON-NLS-1$
      }
      try
      {
         // The response is written even after a failure: the string marker first, then true only
         // if every step succeeded.
         outStream.writeObject("basicSuccess");
         outStream.writeBoolean(!failed);
         outStream.flush();
      }
      catch (Throwable t)
      {
         ErrorProcessing.reportWithContext(t, "Error in ProjectSystemLockProcessor.handleRequest"); //$NON-NLS-1$
      }
   }
}
