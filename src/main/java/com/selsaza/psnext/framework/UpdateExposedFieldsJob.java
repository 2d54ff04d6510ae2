/*
 * Sends a field-list ID from the client to the server, where the exposed fields of every record
 * stored for that list are re-evaluated and written back. The client method writes a request
 * header and then the ID, and waits for the reply. The server method reads them in the same order
 * and builds a sandbox over a connection with autocommit off. For each selected record it
 * validates, processes requirements, refreshes, and copies each mappable field into one reused
 * dynamic object before updating. It commits when no error was raised and rolls back otherwise.
 * The request-parameter callbacks only return null, false or zero.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.projectplanner.GenerateProjectDataJob;
import com.selsaza.psnext.servlet.ServletJob;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.servlet.ServletJobResults;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ServletConnection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class UpdateExposedFieldsJob 
implements ServletJobDefinition.RequestParameterProcessor
{

	@Override
	public Object copyParams (Object params) 
	{
		return null;
	}

	@Override
	public String displayParams (Object params) 
	{
		return null;
	}

	@Override
	public Object editParams (Sandbox sb, Object params, boolean editMode) 
	{
		return null;
	}

	@Override
	public String getRequestName () 
	{
		return null;
	}

	@Override
	public int getTypeId () 
	{
		return 0;
	}

	@Override
	public String getTypeName () 
	{
		return null;
	}

	@Override
	public boolean hasTrigger (int triggerId, Object params) 
	{
		return false;
	}

	@Override
	public boolean hasTriggers (Object params) 
	{
		return false;
	}

	@Override
	public void interpretResults (ObjectInputStream ois, Object params, ServletJobResults resultsInfo) 
	{		
	}

	@Override
	public void trigger (
            Sandbox sb,
            int i,
            Object params,
            Object nd,
            DBReqHeader dbReq,
            SessionData sd) 
	{
	}

	@Override
	public Object updateParams (Object params, Object nd) 
	{		
		return null;
	}

	@Override
	public boolean validate (Sandbox sb, Object params) 
	{	
		return false;
	}

	@Override
	public void writeParams (ObjectOutputStream write, Object params) throws IOException 
	{
	}

	/**
	 * Send a request to the server to do the UpdateExposedFields job which updates the exposed fields of the given field list.
	 *
	 * @throws ExtException thrown if a problem is encountered during processing.
	 */
	public static void requestUpdateExposedFields (int fieldListID) throws ExtException
	{	// Update exposed fields on server.
		ServletConnection servConn = null;
		try
		{
			// The header is written before the ID, and the server handler reads them in that
			// order, so both sides must change together.
			servConn = new ServletConnection(Client.getServerUrl(), "updateExposedFields");
			servConn.getRequestStream ().writeObject (Client.getRequestHeader ());
			servConn.getRequestStream().writeInt( fieldListID );
			servConn.closeRequest ();
			// Fetching the reader blocks until the server has answered; the reply itself is not
			// inspected.
			servConn.getResponseReader ();	// waits for results.
			servConn.closeResponse ();
		}
		catch (Throwable t)
		{
			ErrorProcessing.report(t);
			// Any failure, network or server side, is reported and then rethrown wrapped, so
			// callers only see ExtException.
			throw ExtException.wrap (t, "Failed during generate Datasets.");
		}

		return;
	}

	/**
	 * Server side handler which updates the exposed fields of the requested field list.
	 */
	public static void processUpdateExposedFieldsReq (ObjectInputStream ois, ObjectOutputStream oos, SessionData currentSession, ServletJob job) throws Exception
	{
		DBReqHeader dbReq = null;
		Database db = null;
		PersistentObject.POSelect rdr = null;
		Sandbox sb = null;
		int processed = 0;
		GenerateProjectDataJob.SimpleProject prj = null;
		boolean error = false;
		int fieldListID = 0;
		try
		{	// construct the sandbox
			//
			dbReq = (DBReqHeader)ois.readObject ();
			// Reads in the same order the client wrote: the header object first, then the int
			// field-list ID.
			fieldListID = ois.readInt();
			
			ois.close ();
			db = new Database (dbReq.getConnParam (), dbReq.getMetaData (), dbReq.getTimeout ());
			sb = DomainConfig.getServerSandboxCopy (db, dbReq, currentSession);
			if (sb.getDatabase () == null)
				sb.setDatabase (db);
			// With autocommit off, all record updates form one transaction that the finally block
			// commits or rolls back as a whole.
			db.getConnection ().setAutoCommit (false);	// commits at very end.
			
	        // find out the field list that we are working on
            DefaultFieldListProvider provider =  sb.getFieldListProvider(fieldListID);

            // A single requirements object is created here and reused for every record in the loop
            // below.
            ValidateRequirements requirements = new ValidateRequirements ();
            
			// get the mappable fields of the field list
            List exposedFields = provider.getMappableFields();            
            // When the list has no mappable fields, or the list is null, nothing is selected and
            // the empty transaction is committed.
            if (exposedFields != null && exposedFields.size() > 0)
            {
    			// create data structure to use and provide slot information to evaluate fields.
    			DynamicPersistentObject poj = new DynamicPersistentObject (sb);

				// retrieve relevant data already in the table
				String fields = provider.getDescription();
				String anchor = provider.getMetaDescription(db.getMetaData ());    			
    			if (fields != null)
    			{
    				// The cursor stays open across the loop and is ended in the finally block.
    				rdr = PersistentObject.beginSelect( db, fields, anchor, null);
    				PersistentObject record;
    				while( (record = rdr.nextRecord()) != null)
    				{
    					// A record of another type throws ClassCastException here, which sets the
    					// error flag and rolls back every update made so far.
    					ExposedFieldsUpdater provide = (ExposedFieldsUpdater) record;
    					
                        // re-evaluate fields
    					provide.validateFields (sb, requirements);
    					sb.processRequirements (db, requirements, true);
    					
                        //Re-update all the fields in the object.
                        provide.refreshFields(sb);
                        
                        // generate filter and update fields
                        poj.setProvider(provide);
                        // The shared object gets its provider and thread key reset for each record
                        // before the fields are loaded into it.
                        provide.writeThreadKey(poj);
                        Iterator it = exposedFields.iterator();
                        while(it.hasNext())
                        {
                            DefaultField field = (DefaultField)it.next();
                            poj.loadField(sb, provide, field);
                       	}
                        
                        // Passing false means the call only updates existing rows and never
                        // inserts.
                        poj.update (db, currentSession, null, false);// we won't insert, only update.
    				}
				}
            }
		}
		catch (Throwable t)
		{	error = true;
			throw ExtException.wrap (t, "Failed during doGenerateProjectDatasetsReq."
					+ " Processed: " + Integer.toString (processed)
                    + (prj == null ? "" : "\nWorking on: " 
                            + "PID = " + Long.toString (prj.internalId) 
                    		+ " Ver = " + Integer.toString (prj.version)));
		}
		finally
		{
			if( rdr != null)
			{	PersistentObject.POSelect reader = rdr;
				// The field is cleared before ending the select, so the cursor is not ended a
				// second time.
				rdr = null;
				PersistentObject.reportWarningsIfNecessary (reader.endSelect (), "Updating exposed fields.");
				}// end if reader.

			if( db != null)
			{	try
				{
					// roll back on error, otherwise commit.
					if( error)
						db.getConnection ().rollback ();
					else
						db.getConnection ().commit ();
				}
				catch (Throwable t)
				{
					// A commit failure is rethrown only when no earlier error is pending. A
					// rollback failure is swallowed so that the original exception propagates.
					if( !error)
						throw ExtException.wrap (t, "Failed to commit updated exposed fields.");
				}
				finally
				{
					try
					{
						// Close failures are ignored so they cannot mask the commit outcome.
						db.getConnection ().close ();
					}
					catch (SQLException sqlE)
					{}
				}
			}
		}// end finally
		
		// This point is reached only when nothing above threw. A failure while writing the reply
		// is logged rather than thrown, because the updates are already committed.
		try 
		{
			// send back result
			oos.writeObject ("basicSuccess");
			oos.flush ();
		}
		catch (Throwable t)
		{
			ErrorProcessing.reportWithContext (t, "Error when writing response in doGenerateProjectDatasetsReq");			
		}
		
		return;
	}
}
