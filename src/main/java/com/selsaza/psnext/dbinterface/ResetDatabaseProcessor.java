package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;

public class ResetDatabaseProcessor {

	private static Log log = Log.getLoggerFor(ResetDatabaseProcessor.class);

	public static void resetDatabase(SessionData sessionData, DBReqHeader dbReqHeader, String lang_code) throws ExtException {
		try {
			ServletConnection conn =
				new ServletConnection(sessionData, "resetDatabase");
	
			// send the reset database request to the middle tier servlet
			ObjectOutputStream rs = conn.getRequestStream();

			// send the header of the request
			rs.writeObject(dbReqHeader);
			
			String uniqueString = Util.makeUniqueString();
			rs.writeObject(uniqueString);
	
	        // Send the language selection if any.
	        rs.writeObject(lang_code);
	        
			conn.closeRequest();
			// read the response from the servlet
			conn.getResponseReader();
			ObjectInputStream re = conn.getResponseStream();
	
			Date lastDeploymentDate = (Date)re.readObject();

			DBConnParam connParam = dbReqHeader.getConnParam();
			connParam.setNextAvailIDCreationTime(lastDeploymentDate);

			conn.closeResponse();
	
		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed while resetting the database "
				+ "(ResetDatabaseProcessor.resetDatabase()).");
		}
	}
	
	public static void doResetDatabaseReq(ObjectInputStream is, ObjectOutputStream os, SessionData sessionData, String baseResourcePath, String importDir)
		throws ExtException {

		Date lastDeploymentDate = null;
		try {
			// read the header of the request
			DBReqHeader reqHdr = (DBReqHeader)is.readObject();

			// get the unique string sent by the client
			String uniqueString = (String)is.readObject();
			
			// get the language selection
			String lang_code = (String)is.readObject();
			
			// we don't need to read inputs any longer
			is.close();

			// reset the database to its defaults
			lastDeploymentDate = doResetDatabase(reqHdr, sessionData, baseResourcePath, importDir, uniqueString, lang_code);
		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed while resetting the database "
				+ " (ResetDatabaseProcessor.doResetDatabaseReq()).");
		}

		try {
			// write response back to the servlet with the new lastDeploymentDate
			os.writeObject("basicSuccess");
			os.writeObject(lastDeploymentDate);
			// flush the buffered output to the servlet
			os.flush();
		} catch (Throwable t) {
			// must log the exception since there's nowhere to push it
			ExtException ext = ExtException.wrap(t,
				"Failed while writing reset database response "
				+ "(ResetDatabaseProcessor.doResetDatabaseReq()).");
			log.error(ext.buildReport());
		}
	}

	public static Date doResetDatabase(DBReqHeader daoDbHeader, final SessionData sessionData, final String baseResourcePath, final String importDir, final String uniqueString, final String lang_code) throws ExtException
	{
		Database db = null;
		try {
			db = new Database(daoDbHeader.getConnParam(), daoDbHeader.getMetaData(), daoDbHeader.getTimeout());

			// reset the database to its defaults.

			log.debug("About to delete records from "+
				Integer.toString(DBSchema.getTableDefs().size())+" tables.");
			for (int i = 0; i < DBSchema.getTableDefs().size(); ++i) {
				try {
				String deleteRecords = "DELETE FROM "+ db.qualifyName(((TableDef)DBSchema.getTableDefs().get(i)).getQuotedName(db.getMetaData()));
				PreparedStatement deleteStmt = db.getConnection().prepareStatement(deleteRecords);
				try {
					deleteStmt.execute();
				} finally {
					deleteStmt.close();
				}
				} catch (Throwable t)
				{
					throw ExtException.wrap(t, MessageFormat.format("Can not delete default records for {0}",new Object[] {((TableDef)DBSchema.getTableDefs().get(i)).getTableName()}));					
				}
				try {
					final TableDef tableDef = (TableDef)DBSchema.getTableDefs().get(i);
					final DomainConfig domainConfig = PSServlet.getConfigData(daoDbHeader.getConnParam().getDomainPath());
					tableDef.createRecords(db, sessionData);
					// next populate the records based on the configuration.
					tableDef.populateRecordsForConfig(db, sessionData, domainConfig);
					// next populate the records from the given resources.
					tableDef.populateRecords(db, sessionData, baseResourcePath, importDir, uniqueString, lang_code);
				} catch (Throwable t)
				{
					throw ExtException.wrap(t, MessageFormat.format("Can not create default records for {0}",new Object[] {((TableDef)DBSchema.getTableDefs().get(i)).getTableName()}));				
				}
			}

			if (db != null) {
				db.getConnection().close();
			}
		} 
		catch (Throwable t)
		{
			throw ExtException.wrap(t, 
				"Failed while resetting the database "
				+ " (ResetDatabaseProcessor.doResetDatabase()).");
		} finally {
			try {
				if (db != null) {
					db.getConnection().close();
				}
			} catch (SQLException sqle) {
			}
		}

		return db.getConnParam().getNextAvailIDCreationTime();
	}
}
