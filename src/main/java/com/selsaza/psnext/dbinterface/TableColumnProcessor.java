package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.List;

public class TableColumnProcessor {
	
	private static Log log = Log.getLoggerFor(TableColumnProcessor.class);

	public static List createTableColumns(SessionData sessionData, DBReqHeader hdr, List colDefsToAdd, List tableColsToDrop) throws ExtException {
		Object rspStream = null;
		try {
			ServletConnection conn =
				new ServletConnection(sessionData, "alterTableColumns");
	
			// send the alter columns request to the middle tier servlet
			ObjectOutputStream rs = conn.getRequestStream();

			// send the header of the request
			rs.writeObject(hdr);

			// the list of cols to add.
			rs.writeObject(colDefsToAdd);
			// the list of cols to drop.
			rs.writeObject(tableColsToDrop);

			conn.closeRequest();
			// read the response from the servlet
			conn.getResponseReader();
			ObjectInputStream re = conn.getResponseStream();
	
			List updatedTableDefs = (List)re.readObject();
			conn.closeResponse();
			return updatedTableDefs;
		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed while requesting new table columns "
				+ "(TableColumnProcessor.createTableColumns()).");
		}
	}

	public static void doCreateTableColumnReq(ObjectInputStream is, ObjectOutputStream os, SessionData sessionData)
		throws ExtException {
		List updatedTableDefs = null;

		try {
			// read the header of the request
			DBReqHeader reqHdr = (DBReqHeader)is.readObject();
			// read the list of table columns to add.
			List colDefsToAdd = (List)is.readObject();
			// read the list of table columns to drop
			List tableColsToDrop = (List)is.readObject();
			// we don't need to read inputs any longer
			is.close();

			// alter the requested columns
			updatedTableDefs = alterTableColumns(reqHdr, sessionData, colDefsToAdd, tableColsToDrop);
		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed while creating table column.");
		}

		try {
			// write response back to the servlet
			os.writeObject("basicSuccess");
			os.writeObject(updatedTableDefs);
			// flush the buffered output to the servlet
			os.flush();
		} catch (Throwable t) {
			// must log the exception since there's nowhere to push it
			ExtException ext =
				ExtException.wrap(t, "Failed while writing response.");
			log.error(ext.buildReport());
		}
	}

	static public List alterTableColumns(final DBReqHeader daoDbHeader, final SessionData sessionData, final List colDefsToAdd, final List tableColsToDrop) throws ExtException
	{		
		List updatedTableDefs = null;
		Database db = null;
		try {
			DomainConfig domainConfig = PSServlet.getConfigData(daoDbHeader.getConnParam().getDomainPath());
			db = 
				new Database(domainConfig.getDBReqHeader().getConnParam(), domainConfig.getDBReqHeader().getMetaData(), domainConfig.getDBReqHeader().getTimeout());

			String errMsg = null;

			if ((tableColsToDrop != null) && (tableColsToDrop.size() > 0))
			{
				// first perform drops
				updatedTableDefs = TableDef.dropColumns(db, tableColsToDrop, errMsg, null);
			}

			if ((colDefsToAdd != null) && (colDefsToAdd.size() > 0))
			{
				// next perform additions
				List addedTableDefs = TableDef.addMissingColumns(db, domainConfig, colDefsToAdd, errMsg);
				
				if ((updatedTableDefs == null) && (addedTableDefs != null))
				{
					updatedTableDefs = addedTableDefs;
				}
				else if ((updatedTableDefs != null) && (addedTableDefs != null))
				{
					updatedTableDefs.addAll(addedTableDefs);
				}
			}
			
			db.close2();
			
			if ( (errMsg != null) && (errMsg.length() > 0) ) {
				throw new ExtException(errMsg);
			}
		} 
		catch (Throwable t)
		{
			throw ExtException.wrap(t, "There was a problem altering a table column.");
		} finally {
			try {
				if (db != null) {
					db.getConnection().close();
				}
			} catch (SQLException sqle) {
			}
		}
		return updatedTableDefs;
	}

	public static void doDropTableColumnReq(ObjectInputStream is, ObjectOutputStream os, SessionData sessionData)
		throws ExtException {

		try 
		{
			// read the header of the request
			DBReqHeader reqHdr = (DBReqHeader)is.readObject();
			// read the list of cols to drop.
			List tableColsToDrop = (List)is.readObject();
			// we don't need to read inputs any longer
			is.close();

			// drop the requested columns
			createTableColumn(reqHdr, sessionData, tableColsToDrop);
		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed while dropping table column.");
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

	static public void createTableColumn(final DBReqHeader daoDbHeader, final SessionData sessionData, final List tableColsToDrop) throws ExtException
	{		
		Database db = null;
		try {
			DomainConfig domainConfig = PSServlet.getConfigData(daoDbHeader.getConnParam().getDomainPath());
			db = 
				new Database(domainConfig.getDBReqHeader().getConnParam(), domainConfig.getDBReqHeader().getMetaData(), domainConfig.getDBReqHeader().getTimeout());

			String errMsg = null;

			// perform drops
			TableDef.dropColumns(db, tableColsToDrop, errMsg, null);

			db.close2();
			
			if ( (errMsg != null) && (errMsg.length() > 0) ) {
				throw new ExtException(errMsg);
			}
		} 
		catch (Throwable t)
		{
			throw ExtException.wrap(t, "There was a problem creating a table column.");
		} finally {
			try {
				if (db != null) {
					db.getConnection().close();
				}
			} catch (SQLException sqle) {
			}
		}
	}
	
}
