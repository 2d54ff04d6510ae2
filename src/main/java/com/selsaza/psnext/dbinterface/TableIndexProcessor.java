package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableIndexProcessor {

	private static Log log = Log.getLoggerFor(TableIndexProcessor.class);

	public static void createTableIndexes(SessionData sessionData, DBReqHeader hdr, List newIndexes, List oldIndexes) throws ExtException {

		ServletConnection conn = null;
		boolean closed = false;
		try {
			conn =
				new ServletConnection(sessionData, "createTableIndexes");
	
			// send the create index request to the middle tier servlet
			ObjectOutputStream rs = conn.getRequestStream();

			// send the header of the request
			rs.writeObject(hdr);

			// send the list of indexes to create
			rs.writeObject(newIndexes);

			// send the list of indexes to drop
			rs.writeObject(oldIndexes);

			conn.closeRequest();
			// read the response from the servlet
			conn.getResponseReader();
			conn.closeResponse();
			closed = true;

		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed while requesting new table index "
				+ "(TableIndexProcessor.createIndex()).");
		} finally {
			if (!closed && conn != null) {
				try {
					conn.closeRequest();
				} catch (Throwable t1) {
					// ignore anything that occurred on the cleanup
				}
				try {
					conn.closeResponse();
				} catch (Throwable t1) {
					// ignore anything that occurred on the cleanup
				}
			}
		}

	}

	public static void doCreateIndexReq(ObjectInputStream is, ObjectOutputStream os, SessionData sessionData)
		throws ExtException {

		Database tempDatabase = null;

		try 
		{
			// read the header of the request
			DBReqHeader reqHdr = (DBReqHeader)is.readObject();

			// read the list of indexes to create
			List newIndexes = (List)is.readObject();

			// read the list of indexes to drop
			List oldIndexes = (List)is.readObject();
			
			// we don't need to read inputs any longer
			is.close();

			tempDatabase = new Database(reqHdr.getConnParam(), reqHdr.getMetaData(), reqHdr.getTimeout());

			Sandbox.PersistentViewDefinitionList viewDefsList = null;

			// add (create) the requested indexes
			if (newIndexes != null && newIndexes.size() > 0)
			{
				viewDefsList = createIndexes(tempDatabase, newIndexes, viewDefsList);
			}

			// drop the requested indexes
			if (oldIndexes != null && oldIndexes.size() > 0)
			{
				dropIndexes(tempDatabase, oldIndexes, viewDefsList);
			}

		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed while creating/removing index.");
		} finally {
			try {
				if (tempDatabase != null) {
					tempDatabase.close2();
				}
			}
			catch (Throwable t1)
			{
				// ignore anything that occurred on the cleanup
			}
		}

		try {
			// write response back to the servlet
			os.writeObject("basicSuccess");

			// flush the buffered output to the servlet
			os.flush();
		} catch (Throwable t) {
			// must log the exception since there's nowhere to push it
			ExtException ext =
				ExtException.wrap(t, "Failed while writing response.");
			log.error(ext.buildReport());
		}
	}

	public static Sandbox.PersistentViewDefinitionList createIndexes(Database db, List requestedIndexes, Sandbox.PersistentViewDefinitionList viewDefsList) throws ExtException
	{
		try {
			String errMsg = null;
			Iterator it = requestedIndexes.listIterator();
			while (it.hasNext()) 
			{
				ColDef tc = (ColDef)it.next();
				String tableName = tc.getUnquotedTableName();
				
				// each tc has table name, column name and the index name
				TableDef tdef = null;
				if (DBSchema.isBuiltInTableName(tableName))
					tdef = DBSchema.findTableDef(tc.getUnquotedTableName());
				else {
					if (viewDefsList == null)
						viewDefsList = getViewDefinitionList(db);
					ViewDefinition vdef = findByTableName(viewDefsList, tableName);
					if (vdef == null) {
						throw new ExtException("No ViewDef found for table: " + tableName);
					}
					tdef = new ViewTableDef(vdef);
				}

				TableIndex ti = new TableIndex(tc.getRawIndexName(), false);
				ti.addCol(tc);
				ArrayList indexes1 = new ArrayList(1);
				indexes1.add(ti);
				tdef.createIndexes(db, indexes1, errMsg);
			}

			if ( (errMsg != null) && (errMsg.length() > 0) ) {
				throw new ExtException(errMsg);
			}

			return viewDefsList;
		} catch (Throwable t) {
			throw ExtException.wrap(t, "There was a problem creating an index.");
		}
	}

	public static void doDropIndexReq(ObjectInputStream is, ObjectOutputStream os, SessionData sessionData)
		throws ExtException {

		Database tempDatabase = null;

		try 
		{
			// read the header of the request
			DBReqHeader reqHdr = (DBReqHeader)is.readObject();

			// read the list of indexes to drop
			List oldIndexes = (List)is.readObject();
			
			// we don't need to read inputs any longer
			is.close();

			tempDatabase = new Database(reqHdr.getConnParam(), reqHdr.getMetaData(), reqHdr.getTimeout());

			// drop the requested indexes
			dropIndexes(tempDatabase, oldIndexes, null);

		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed while dropping index.");
		} finally {
			try {
				if (tempDatabase != null) {
					tempDatabase.close2();
				}
			}
			catch (Throwable t1)
			{
				// ignore anything that occurred on the cleanup
			}
		}

		try {
			// write response back to the servlet
			os.writeObject("basicSuccess");

			// flush the buffered output to the servlet
			os.flush();
		} catch (Throwable t) {
			// must log the exception since there's nowhere to push it
			ExtException ext =
				ExtException.wrap(t, "Failed while writing response.");
			log.error(ext.buildReport());
		}
	}

	public static Sandbox.PersistentViewDefinitionList dropIndexes(Database db, List requestedIndexes, Sandbox.PersistentViewDefinitionList viewDefsList) throws ExtException
	{
		try {
			Statement statement = null;
			try
			{
				// set the database to work on
				if ( ! db.hasDbType(12)) {
					String databaseName = db.getMetaData().getCatalog();
					if ( databaseName != null && databaseName.length() > 0 ) {
						statement = db.getConnection().createStatement();
						statement.execute("Use "+ db.getMetaData().enquote(databaseName));
					}
				}
			}
			catch (Throwable e)
			{
				log.debug("Exception while executing Use Database\n"+e.toString());
			}
			finally
			{
				if (statement != null) statement.close();
			}

			Iterator it = requestedIndexes.listIterator();
			while (it.hasNext()) 
			{
				ColDef tc = (ColDef)it.next();
				String tableName = tc.getUnquotedTableName();
				
				TableDef tdef = null;
				if (DBSchema.isBuiltInTableName(tableName))
					tdef = DBSchema.findTableDef(tableName);
				else {
					if (viewDefsList == null)
						viewDefsList = getViewDefinitionList(db);
					ViewDefinition vdef = findByTableName(viewDefsList, tableName);
					if (vdef == null) {
						throw new ExtException("No ViewDef found for table: " + tableName);
					}
					tdef = new ViewTableDef(vdef);
				}
				
				// each tc has table name, column name and the index name
				TableIndex ti = new TableIndex(tc.getRawIndexName(), false);
				ti.addCol(tc);
				ArrayList indexes1 = new ArrayList(1);
				indexes1.add(ti);
				tdef.dropIndexes(db, indexes1);
			}

			return viewDefsList;
		} catch (Throwable t) {
			throw ExtException.wrap(t, "There was a problem dropping an index.");
		}
	}

  /** Returns a new PersistentViewDefinitionList loaded from the given database */
  /** @return the view definition of the list whose table is the given one (names compare without case), or null */
  private static ViewDefinition findByTableName(Sandbox.PersistentViewDefinitionList list, String tableName) {
  	for (Iterator it = list.getDefinitions().iterator(); it.hasNext();) {
  		Object item = it.next();
  		if (item instanceof ViewDefinition && tableName.equalsIgnoreCase(((ViewDefinition) item).getTableName()))
  			return (ViewDefinition) item;
  	}
  	return null;
  }

  private static Sandbox.PersistentViewDefinitionList getViewDefinitionList(Database db) throws ExtException {
  	Sandbox.PersistentViewDefinitionList def = new Sandbox.PersistentViewDefinitionList();
  	def.load(db);
  	return def;
  }
}
