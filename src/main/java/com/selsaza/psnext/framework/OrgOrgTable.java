/*
 * Keeps the OrgOrg table, in which each row links an object to one of its ancestor organizations
 * with a level, in step with the organization tree. Clients call resetOrgOrg or updateOrgOrg,
 * which send the IDs over a servlet connection. The server reads them in handleUpdateRequest and
 * runs updateOrgOrgRecords in one transaction. rebuildOrgOrg either rebuilds the whole table, when
 * orgId is -1, or replaces the rows of a single organization. All SQL is assembled as text by
 * insertRows and deleteRows and run through executeStatement2.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Table that stores the transitive closure of the organization hierarchy
 * (organization, ancestor, level).
 */
public class OrgOrgTable extends TableDef {

	/** Serial version. */
	public static final long serialVersionUID = 4561807715413834952L;

	/** Logger for the class. */
	private static Log LOG = Log.getLoggerFor(OrgOrgTable.class);

	public static String getTableName15() {
		return "OrgOrg";
	}

	public static String tableName() {
		return getTableName15();
	}

	/**
	 * Assigns the shared static column definitions, in the order org, parent, level that every
	 * insert in rebuildOrgOrg relies on.
	 */
	public OrgOrgTable() {
		super(getTableName15(), false);
		orgIdColumn         = addKeyColumn("OrgID", 3, 19);
		parentOrgIdColumn   = addKeyColumn("ParentOrgID", 3, 19);
		orgLevelColumn      = addColumn("OrgLevel", 4, 0);
	}

	/**
	 * Create the initial records for this table in the server database.
	 *
	 * @param db  Connection to server database
	 * @param sd  Information about the session
	 * @throws    DBInterfaceException for a database error to be thrown to client
	 */
	public void createRecords (Database db, SessionData sd) throws DBInterfaceException
	{
      // Builds a request header from this connection's parameters and metadata so the full rebuild
      // (-1, -1) can open its own Database.
      DBReqHeader dbRequest = new DBReqHeader(db.getConnParam(), db.getMetaData(), 60);
		try {
			updateOrgOrgRecords(-1, -1, dbRequest);
		}
		catch (Throwable t) {
		   throw DBInterfaceException.wrap(t, null, "Exception occurred while calling createRecords method for the "+getTableName15()+" table.");
		}
      return;
	}

	/**
	 * OrgID is the column the single-organization path deletes by and reads the parent's rows by.
	 */
	public void makeTableIndexes()
	{
		// Index on the org id column
		addIndex("OrgOrgIDNdx", false).addCol(orgIdColumn);
	}

	/**
	 * Resets the orgOrg table for all possible orgs/people.
	 *
	 * @throws ExtException
	 */
	public static void resetOrgOrg() throws ExtException
	{
		// Passing -1 as orgId makes rebuildOrgOrg on the server rebuild the whole table.
		sendUpdateRequest ( Client.getSessionData (), Client.getDBRequestHeader (), -1, -1);
	}

	/**
	 * Updates the orgOrg table for a given Org.
	 *
	 * @param orgId       the orgid to be added to the table.
	 * @param parentOrgId the parent orgid to be added to the table.
	 * @throws ExtException
	 */
	public static void updateOrgOrg(long orgId, long parentOrgId) throws ExtException
	{
		sendUpdateRequest ( Client.getSessionData (), Client.getDBRequestHeader (), orgId, parentOrgId);
	}

	/**
	 * Creates a servlet connection and sends a new OrgOrg update request.
	 *
	 * @param sessionData Database/network connection info
	 * @param dbRes       OrgOrg update request
	 * @param orgId       the orgid to be added to the table.
	 * @param parentOrgId the parent orgid to be added to the table.
	 * @throws ExtException Thrown for internal errors
	 */
	private static void sendUpdateRequest(SessionData sessionData, DBReqHeader dbRes, long orgId, long parentOrgId)throws ExtException
	{
		ServletConnection sc = null;
		try
		{
			sc = new ServletConnection(sessionData, "updateOrgOrg");
         // The header and the two longs must be written in the same order handleUpdateRequest
         // reads them.
         sc.getOutputStream().writeObject(dbRes);	// write the request header
         sc.getOutputStream().writeLong(orgId);
         sc.getOutputStream().writeLong(parentOrgId);
			sc.send();

			sc.readResponse();	// need to read back an object from the updateServlet
			sc.close();

		}
		catch (Throwable t)
		{
			// On any failure the connection is closed quietly and the original error is wrapped
			// and thrown.
			if (sc != null)
			{
				try
				{
					sc.close();
				}
				catch (Throwable ignored)
				{
				}
			}
			throw ExtException.wrap(t, "Failed orgorg update for res = " + Long.toString(orgId));
		}
	}

	/**
	 * Performs an orgorg update requested over a servlet connection.
	 *
	 * @param in  the request input stream
	 * @param out the response output stream
	 * @throws ExtException
	 */
	public static void handleUpdateRequest(ObjectInputStream in, ObjectOutputStream out) throws ExtException
	{
      long orgId, parentOrgId;
      DBReqHeader dbRequest;

		// First read the input request.
		try {
			dbRequest   = (DBReqHeader) in.readObject();
         orgId       = in.readLong();
         parentOrgId = in.readLong();

			// Input is closed before the update runs, since nothing more is read.
			in.close();

			// Perform the appropriate update.
			updateOrgOrgRecords( orgId, parentOrgId, dbRequest );

		} catch (ExtException ex) {
			// ExtException passes through unchanged; anything else is wrapped.
			throw ex;
		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed while updating OrgOrgTable");
		}

		// Now send the basic success identifier back to the client.
		try {
			out.writeObject("basicSuccess");
			out.flush();
		} catch (Throwable t) {
			// A failure to send the success reply is only logged, since the update has already
			// been committed by then.
			ExtException ex = ExtException.wrap(t, "Failed while writing identifier response (OrgOrgUpdate).");
			LOG.error(ex.buildReport());
		}

	}


   /**  Updates orgOrg table.
    *
    * @param orgId - org id
    * @param parentOrgId - parent org id
    */
   public static void updateOrgOrgRecords(long orgId, long parentOrgId, DBReqHeader dbRequest) throws ExtException, SQLException
   {
      DBMetaData dbmd = dbRequest.getDBMetaData();

      // Opens a separate Database from the header with autocommit off, so all deletes and inserts
      // of one call commit or roll back together; the connection is always closed afterwards.
      Database db = new Database(dbRequest.getConnParam(), dbmd, dbRequest.getTimeout());
      boolean success = true;
      db.getConnection().setAutoCommit(false);
      try
      {
         rebuildOrgOrg(orgId, parentOrgId, db, dbmd);
      } catch (Throwable t) {
         success = false;
		   ExtException ex = ExtException.wrap(t, "Failed while updating OrgOrgTable");
		   throw ex;
      }
      finally
      {
         if (db != null)
         {
            try
            {
               if (!success)
                  db.getConnection().rollback();
               else
                  db.getConnection().commit();
            }
            finally
            {
               db.close2();
            }
         }
      }
   }


   public static void rebuildOrgOrg(long orgId, long parentOrgId, Database db, DBMetaData dbmd) throws ExtException
   {
      int count = 0;
      try
      {
         // Constructing the table definition initializes the static columns
         if (orgIdColumn == null)
            new OrgOrgTable();
         // Qualified name used in the delete and in the self-join; insertRows instead takes the
         // table name from the first column's definition.
         String tnTable = getQualifiedTableName(dbmd, getTableName15());
         List cols = new ArrayList(3);
         cols.add(orgIdColumn);
         cols.add(parentOrgIdColumn);
         cols.add(orgLevelColumn);
         // orgId -1 empties the table and rebuilds it from scratch.
         if (orgId == -1) {
            OrgOrgTable.deleteRows(db, tnTable, null);

            // Level-0 rows hold the direct parent: organizations with parentOrgId of zero or more,
            // every person with its orgId, cost entries of version 0 with internal ID of zero or
            // more, and every resource request with its orgId.
            String sqlQuery =
               "Select "
               + OrganizationTable.internalId.getFullName(dbmd) + " , "
               + OrganizationTable.parentOrgId.getFullName(dbmd) + ", 0"
               + " from "
               + OrganizationTable.getQualifiedTableName(dbmd, OrganizationTable.tableName())
               + " WHERE "
               + OrganizationTable.parentOrgId.getFullName(dbmd) + " >= 0";
            count = OrgOrgTable.insertRows(db, cols, sqlQuery);

            sqlQuery =
               "Select "
               + PersonTable.internalId.getFullName(dbmd) + " , "
               + PersonTable.orgId.getFullName(dbmd) + ", 0"
               + " from "
               + PersonTable.getQualifiedTableName(dbmd, PersonTable.getTableName18());
            count += OrgOrgTable.insertRows(db, cols, sqlQuery);

            sqlQuery =
               "Select "
               + CostTable.colInternalId.getFullName(dbmd) + " , "
               + CostTable.colOrgId.getFullName(dbmd) + ", 0"
               + " from "
               + CostTable.getQualifiedTableName(dbmd, CostTable.tableName())
               + " WHERE "
               + CostTable.colVersion.getFullName(dbmd) + " = 0 AND "
               + CostTable.colInternalId.getFullName(dbmd) + " >= 0";
            count += OrgOrgTable.insertRows(db, cols, sqlQuery);

            sqlQuery =
               "Select "
               + ResourceRequest.Table.internalIdColumn.getFullName(dbmd) + " , "
               + ResourceRequest.Table.orgIdColumn.getFullName(dbmd) + ", 0"
               + " from "
               + ResourceRequest.Table.getQualifiedTableName(dbmd,
               ResourceRequest.Table.tableName());
            count += OrgOrgTable.insertRows(db, cols, sqlQuery);

            // Join the table with itself until no new rows are added
            int level = 0;
            // Each pass joins rows of the current level with any row starting at their parent,
            // giving level o1+o2+1, and stops once a pass inserts nothing; if the base inserts add
            // nothing it never runs. Example for a chain A, B, C, D, E with level-0 rows
            // (A,B),(B,C),(C,D),(D,E): level 0 adds (A,C,1),(B,D,1),(C,E,1); level 1 adds
            // (A,D,2),(A,E,3),(B,E,2); level 3 finds nothing to join from (A,E,3) and ends the
            // loop.
            while (count != 0) {
               sqlQuery =
                  "Select o1."
                  + orgIdColumn.getName(dbmd) + " , o2."
                  + parentOrgIdColumn.getName(dbmd) + " , o1."
                  + orgLevelColumn.getName(dbmd) + " + o2."
                  + orgLevelColumn.getName(dbmd) + " + 1 from "
                  + tnTable + " o1, " + tnTable + " o2 WHERE o1."
                  + parentOrgIdColumn.getName(dbmd) + " = o2."
                  + orgIdColumn.getName(dbmd) + " AND o1."
                  + orgLevelColumn.getName(dbmd) + " = " + Integer.toString(level);
               count = OrgOrgTable.insertRows(db, cols, sqlQuery);
               // The next level is 2*level+1, the largest level the pass just run can yield when
               // both joined rows are at the current level: 0, 1, 3, 7, and so on.
               level = 2*level + 1;
            }
            // Person and cost-entry rows then get a row pointing at themselves with level -1,
            // added after the loop so they take no part in the joins; each user's person ID gets
            // parent -99 with level 999999.
            count += OrgOrgTable.insertRows(db, cols,
               "Select "
               + PersonTable.internalId.getFullName(dbmd) + " , "
               + PersonTable.internalId.getFullName(dbmd) + ", -1"
               + " from "
               + PersonTable.getQualifiedTableName(dbmd, PersonTable.getTableName18()));

            count += OrgOrgTable.insertRows(db, cols,
               "Select "
               + CostTable.colInternalId.getFullName(dbmd) + " , "
               + CostTable.colInternalId.getFullName(dbmd) + ", -1"
               + " from "
               + CostTable.getQualifiedTableName(dbmd, CostTable.tableName())
               + " WHERE "
               + CostTable.colVersion.getFullName(dbmd) + " = 0");

            count += OrgOrgTable.insertRows(db, cols,
               "Select "
               + UserTable.personIdColumn.getFullName(dbmd) + " , "
               + Long.toString(-99L) + ", 999999"
               + " from "
               + UserTable.getQualifiedTableName(dbmd, UserTable.getTableName24()));

         } else {
            // first delete the record
            OrgOrgTable.deleteRows(db, tnTable, "WHERE "
                        + orgIdColumn.getFullName(dbmd) + " = " + Long.toString(orgId));
            // then add several sets of records.
            String valuesClause =
               " Values("
               + Long.toString(orgId) + ","
               + Long.toString(parentOrgId) + ", 0)";

            // The single-organization path stores its direct parent at level 0 and, below, a self
            // row at level -1 and a -99 row at level 999999, the same kinds of rows the full
            // rebuild writes.
            insertRows(db, cols, valuesClause);

            valuesClause =
               " Values("
               + Long.toString(orgId) + ","
               + Long.toString(orgId) + ", -1)";

            insertRows(db, cols, valuesClause);

            // Add in the generic orgid.
            valuesClause =
               " Values("
               + Long.toString(orgId) + ","
               + Long.toString(-99L) + ", 999999)";
            count += insertRows(db, cols, valuesClause);

            // Copies every row stored for parentOrgId with orgId as the object and the level
            // raised by one, so the parent's ancestors become the organization's ancestors.
            valuesClause =
               "Select "
               + Long.toString(orgId) + " , "
               + parentOrgIdColumn.getFullName(dbmd) + ", "
               + orgLevelColumn.getFullName(dbmd) + "+ 1"
               + " From "
               + tnTable
               + " WHERE "
               + orgIdColumn.getFullName(dbmd) + " = " + Long.toString(parentOrgId);

            count += insertRows(db, cols, valuesClause);
         }
      } catch (Throwable e) {

			// Every failure is logged with its report before being rethrown wrapped.
			ExtException ex = ExtException.wrap(e, "Exception occurred in doUpdateOrgOrg" );
			LOG.error(ex.buildReport());
			// now throw the resultant exception.
			throw ex;
      }

   }

   private static int insertRows(Database db, List cols, String valuesClause) throws DBInterfaceException
   {
      int count = 0;

      String firstPart = "";

      String insertHeader = null;
      Iterator it = cols.iterator();
      // cols must hold at least one column, since the first element is read without a check; its
      // table gives the insert target and the list order gives the column order the clause must
      // follow.
      ColDef col = (ColDef)it.next();
      insertHeader =
         "insert into " +
         db.getTableNameFor(db.getMetaData(), col) +
         " (" + col.getName(db.getMetaData());
      while (it.hasNext()) {
         col = (ColDef)it.next();
         insertHeader += ", " + col.getName(db.getMetaData());
      }
      insertHeader += ") ";

      // valuesClause is appended as is, so it may be either a VALUES list or a SELECT.
      firstPart = insertHeader + valuesClause;

      count += executeStatement2(db, firstPart);
      return count;
   }

   public static int deleteRows(Database db, String table, String whereClause) throws DBInterfaceException
   {
      int count = 0;

      String firstPart = null;
      firstPart = "delete from ";
      firstPart = firstPart + table;
      // A null whereClause deletes every row of the table.
      if (whereClause != null)
         firstPart = firstPart + " " + whereClause;
      count = executeStatement2(db, firstPart);
      return count;
   }

   private static int executeStatement2(Database db, String stmt) throws DBInterfaceException
   {
      int count = 0;
      PreparedStatement prepStmt = null;
      try {
         prepStmt = db.getConnection().prepareStatement(stmt);
         try
         {
            // The timeout comes from db.getFlags(); a failure to set it is ignored so the
            // statement still runs.
            prepStmt.setQueryTimeout(db.getFlags());
         }
         catch (SQLException ex) { }
            db.addWarning(prepStmt.getWarnings());
         // Returns the driver's update count, which rebuildOrgOrg sums and uses to end its loop.
         count = prepStmt.executeUpdate();

         db.addWarning(prepStmt.getWarnings());
         if (LOG.isDebugEnabled()) LOG.debug("Performed: " + stmt);
         if (LOG.isDebugEnabled()) LOG.debug("Count = " + Integer.toString(count));

      } catch (Throwable t) {
         throw DBInterfaceException.wrap(t, null, "Exception occurred while calling PreparedStatement method for: " + stmt);
      } finally {
         try
         {
            if ( prepStmt != null )
               prepStmt.close();
         }
         catch(Throwable t)
         {
            throw DBInterfaceException.wrap(t, null, "Exception occurred in OrgOrgTable executeStatement() while closing following prepared statement: " + stmt);
         }
      }
      return count;
   }

   /**
    * Shared by all instances and null until the first OrgOrgTable is constructed, which
    * rebuildOrgOrg forces when needed.
    */
   public static ColDef orgIdColumn;
   public static ColDef parentOrgIdColumn;
   public static ColDef orgLevelColumn;
}
