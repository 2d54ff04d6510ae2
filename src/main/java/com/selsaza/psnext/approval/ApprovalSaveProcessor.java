package com.selsaza.psnext.approval;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBConcurrencyException;
import com.selsaza.psnext.dbinterface.DBError;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBLockError;
import com.selsaza.psnext.dbinterface.DBLockException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.framework.HCProcessor;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.StatusChangePerson;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.customize.APIServerEvent;
import com.selsaza.psnext.mywork.CalendarInputTable;
import com.selsaza.psnext.mywork.CalendarInputs;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.mywork.TimesheetSlotList;
import com.selsaza.psnext.mywork.TimesheetStatusProcessor;
import com.selsaza.psnext.mywork.TimesheetTableDef;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.resourcemgr.PersonalResData;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MergeWorkSchedule;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import unnamed.DataProviderEvent;
import unnamed.ProviderListEvent;
import unnamed.SandboxEvent;
import unnamed.TriggerRegistry;

/**
 * Saves the calendar and timesheet data of the Approval Center.  The client side
 * methods send a servlet request to the server, and the servlet then calls the
 * save data methods, which do the actual work.
 */
public class ApprovalSaveProcessor
{

	///////////////////////////////////////////
	///    Variables
	///////////////////////////////////////////

	//  i18Nized messages
	static public ResourceBundle messages =
		ExtResourceBundle.forBaseName("approval.ApprovalSaveProcessor");

	private static Log log = Log.getLoggerFor(ApprovalSaveProcessor.class);


	/**
	 * Simple class which represents an error that occured on the server
	 * side while trying to save a persons timesheet or calendar data.  This 
	 * is used to build up the list that is returned to the client.
	 */
	public static class SaveError implements java.io.Serializable
	{
		public static final long serialVersionUID = -5148897054063795226L;
		//The person that the error occured for
		public long personId;
		//message describing the error
		public String message;
		//Any DBError that was generated
		public DBError dbError;
		
		public SaveError(long personId, String message)
		{
			this.personId = personId;
			this.message = message;
		}


		/**
		 * Get the person id
		 * @return personId
		 */
		public long getPersonId()
		{
			return personId;
		}


		/**
		 * Get the message
		 * @return message
		 */
		public String getMessage()
		{
			return message;
		}


		/**
		 * Get the dbError
		 * @return dbError 
		 */
		public DBError getDbError()
		{
			return dbError;
		}


		/**
		 * Set the dbError
		 * @param dbError dbError to set
		 */
		public void setDbError(DBError dbError)
		{
			this.dbError = dbError;
		}
	}
	
	/**
	 * @param    approvalList    the persons who's data is to be saved.
	 * @param    status    The status to move the calendar data to
	 * @param    statusReason    The reason for the status change
	 * @exception    ExtException
	 */
	public static List saveCalendarDataForPersons(ApprovalPersonList approvalList, int status, String statusReason)
		throws ExtException
	{
		List list = new ArrayList(approvalList.size());
		Iterator iter = approvalList.iterator();
		while (iter.hasNext())
		{
			ApprovalPerson appPerson = (ApprovalPerson) iter.next();
			SaveCalData caldata = new SaveCalData(appPerson.getPersonId(), appPerson.getExternalId(),
				appPerson.getRegularHours(),	appPerson.getOvertimeHours(), null);
			
			list.add(caldata);
		}
		return requestCalendarDataSave(list, true, status, statusReason );
	}
						  
	/**
	 * Saves the calendar inputs of a single person, using the status and reason
	 * set on the inputs.
	 * @exception    ExtException If the calendar data could not be saved.
	 */
	public static List  saveCalendarDataForInputs(long personId, 
												String personKey, 
										   		int version,
												CalendarInputs inputs)
		throws ExtException
	{
		List inputList = new ArrayList (1);
		inputList.add (new SaveCalData (personId, personKey, version, inputs.getInternalVersion(), inputs));
		int status = inputs.getStatus();
		String reason = inputs.getReason();
		return requestCalendarDataSave (inputList, false, status, reason);
	}
	
	
	/**
	 * Save calendar data for a list of users.  Actually makes the servlet connection
	 * and gets the list of SaveError objects from the server.
	 */
	private static List requestCalendarDataSave (List inputList, 
												 boolean applyToAllPeriods,
												 int status,
												 String reason)
									  	  throws ExtException
	{
		try
		{
			ServletConnection servletConnection = 
				new ServletConnection(Client.getHostName(), "saveCalendarData");
			servletConnection.getRequestStream().writeObject(Client.getUserName());
			servletConnection.getRequestStream().writeObject(inputList);
			servletConnection.getRequestStream().writeBoolean(applyToAllPeriods);
			servletConnection.getRequestStream().writeInt(status);
			servletConnection.getRequestStream().writeObject(reason);
            servletConnection.closeRequest();

			servletConnection.getResponseReader();

			List errorList = (List) servletConnection.getResponseStream().readObject();
			servletConnection.closeResponse();

			Client.reloadData(16448L, 0L, 0L, false);
			
			return errorList;
		}
		catch (Throwable ex)
		{
			throw ExtException.wrap(ex,
			"Failed while requesting calendar data to be saved " + "(ApprovalSaveProcessor.saveCalendarData()).");		
		}	
	} //End requestCalendarDataSave
	
	
	/**
	 * This handles the servlet request to save calendar data.  unmarshalls all inputs
	 * then calls the doSaveCalenarData method on the server to do the actual work.  Returns
	 * info back to the client.
	 */
	public static void doSaveCalendarDataReq(ObjectInputStream oin,
										ObjectOutputStream oout,
										SessionData sessionData)
										throws ExtException
	{
		try
		{
				DBReqHeader reqHeader = (DBReqHeader) oin.readObject();
				List inputList = (List) oin.readObject();
				boolean applyToAllPeriods = oin.readBoolean();
				int statusCode = oin.readInt();
				String statusReason = (String) oin.readObject();
				oin.close();
			List errors = saveCalendarData(reqHeader, sessionData,
									inputList, applyToAllPeriods, statusCode, statusReason);
									
			oout.writeObject("basicSuccess");
			oout.writeObject(errors);
			oout.flush();
		}
		catch (Throwable ex)
		{
			throw ExtException.wrap(ex,
			"Failed while saving calendar data " + "(ApprovalSaveProcessor.doSaveCalendarDataReq()).");		
		}
	} // End method doSaveCalendarDataReq
	
	
	/**
	 * This is called to actually save the data in the CalendarInputTable.
	 * The data is passed as a list of SaveCalData objects.  When the changes apply to all
	 * periods, the stored calendar inputs of each person are loaded and given the new
	 * status and reason.
	 * <p>
	 * The inputs and the work schedule of each person are saved in their own transaction;
	 * the errors are collected and returned, or null if there were none.
	 */
	public static List saveCalendarData(DBReqHeader reqHeader, SessionData sessionData,
										  List inputList,
										  boolean applyToAllPeriods,
										  int statusCode, String reason)
										  	  throws ExtException
	{
		Database db = null;
		List errorList = null;
		long newGenerationLong = -1;

		//Moved outside because, since this is an error we catch, we wanted it 
		//to be accesible in the error-creating block
		CalendarInputs inputs = null;
		
		ResultSet rs = null;
		try
		{
			db = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout());
			db.getConnection().setAutoCommit(false);

			DBMetaData metaData = db.getMetaData();

			PSServlet.getConfigData(reqHeader.getConnParam().getDomainPath());

			//If we want to save out all the calendar info, load each to be deleted as the same time.
			if (applyToAllPeriods)
			{
				//Build a list of all the person ids.
				//Really just a list of what to query against
				StringBuffer personIdsStr = new StringBuffer();
				Iterator iter = inputList.iterator();
				Map personIdToInputData = new HashMap(inputList.size());
				while (iter.hasNext())
				{
					SaveCalData calData = (SaveCalData) iter.next();
					personIdsStr.append(calData.getPersonId());
					if (iter.hasNext())
					{
						personIdsStr.append(",");
					}
					personIdToInputData.put(new Long(calData.getPersonId()), calData);
				}


				CalendarInputs calendarInputs = new CalendarInputs();
				String query = " WHERE " + CalendarInputTable.personIdColumn.getFullName(metaData) +
								" IN ( " + personIdsStr + ")";
				//Set the SaveCalData objects with their Input objects
				rs = calendarInputs.select(db, query, null);
				while (rs.next())
				{
					CalendarInputs workInputs = new CalendarInputs();
					workInputs.loadFromResultSet(rs, reqHeader.getMetaData(), null);

					//update the Calendar object
					workInputs.setDBstate(3);

					//we want to pass the OLD status to the sandbox for the event
					workInputs.setPreviousStatus(workInputs.getStatus());

					workInputs.setStatus(statusCode);
					workInputs.setReason(reason);
					
					//Match the input to the inputData based on the matching personid
					SaveCalData data = (SaveCalData) personIdToInputData.get(
						new Long(workInputs.getUserId()));
					data.setInputs(workInputs);
				}
				//we are done with our query now.
				PersistentObject.close(rs);
			} //End if appliedToAllPeriods

			LinkedNodeList posSucc = new LinkedNodeList(); //status change
			LinkedNodeList negSucc = new LinkedNodeList(); //no status change
			
			//Now we are ready to work on each object
			Iterator iter = inputList.iterator();
			while (iter.hasNext())
			{
				//Put everything into a try-catch block.  If anything goes wrong, we want to
				//catch it (perhaps a locking error?) and continue with the next input data.
				SaveCalData data = (SaveCalData) iter.next();
				try
				{
					inputs = data.getInputs();

					if (inputs.getDBstate() == 2)
					{
						int afterUpdate = inputs.insertIfNew(db, sessionData, false);
						if (afterUpdate == 0)
						{
							throw new DBConcurrencyException(inputs, "");
						}
					}
					else
					{
						//First test for the version number, then lock.  This order is important because 
						//if we lock first, and the other checks fail, we leave objects locked.
						if (inputs.getInternalVersion() != data.getInputVersion())
						{
							throw new DBConcurrencyException(inputs,"");
						}
						
						//By locking this we are guaranteeing that at least this object won't change
						inputs.update(db, sessionData, null, true);
					}
					
					//inputs is updated - now get the people info from the database so we can update it
					MergeWorkSchedule workSchedule = inputs.getSchedule();

					ArrayList outputVal = new ArrayList();
					rs = PersistentObject.blobSelect (db, "WHERE " +
						PersonalResDataTable.personIdCol.getFullName (metaData) +
						" = " + inputs.getUserId (), PersonalResDataTable.personalResDataObjCol, sessionData,
						outputVal);

					PersonalResData persData = null;
					if (rs.next ())
					{
						persData =
							(PersonalResData) PersistentObject.loadFromBlobResultSet(rs,
							PersonalResDataTable.personalResDataObjCol, db.getMetaData ());

						newGenerationLong =
							GenerationNumberProcessor.allocateGenerationNumber (reqHeader, sessionData,
							1000L);
							
						persData.setInternalVersion2 (newGenerationLong);
						persData.setInternalLock(PersistentObject.getLongFromResultSet (rs, 4));

						//Only a status of 3 applies the new work schedule
						if (inputs.getStatus () == 3)
						{
							//Check for concurrency and if locked (concurrency first)
							if (data.getVersion () != 0)
							{
								if (data.getVersion () != persData.getInternalVersion ())
								{
									throw new DBConcurrencyException (persData, "");
								}
							}
							if (!persData.isLockedByCurrentUser(sessionData))
							{
								throw new DBLockException (persData, "", persData.getInternalLock ());
							}
							//Set the data
							persData.setWorkSchedule (workSchedule);
						}
						
						if (((Integer) outputVal.get (0)).intValue () == 1)
						{
							persData.setInternalLock (0);
						}				
						persData.update (db, sessionData, null, false);							
					} //end SelectResults.next()
					else
					{
						persData = new PersonalResData ();
						persData.setPersonId (inputs.getUserId ());

						if (inputs.getStatus () == 3)
						{
							persData.setWorkSchedule (workSchedule);
						}
						
						//This will be the first update for this PersonalResData
						newGenerationLong =
							GenerationNumberProcessor.allocateGenerationNumber (reqHeader, sessionData,
							1000L);
						persData.setInternalVersion2 (newGenerationLong);
						persData.insert (db, sessionData, null);
					}					
					
					PersistentObject.close(rs);							
					class GenerationNumberUpdate extends PersistentObject
					{
						public long generationNumber;

						public GenerationNumberUpdate()
						{
						}

						@Override
						public void processColumns(ProcessColControl col)
							throws DBInterfaceException
						{
							generationNumber =
								processColumn(col, PersonTable.generationNum, generationNumber, false);
						}
					}
					GenerationNumberUpdate genupdTask = new GenerationNumberUpdate();
					genupdTask.generationNumber = newGenerationLong;
					genupdTask.update(db,
						sessionData, 
						PersonTable.internalId.getFullName
							(metaData) + " = " + inputs.getUserId());
					
					//commit the transaction
					db.getConnection().commit();
					
					//posSucc and negSucc are posted as separate events on the sandbox.
					if (inputs.getPreviousStatus() != inputs.getStatus())
					{
						inputs.setOwnerId(data.getPersonKey());
						posSucc.add(inputs);
					}
					else
					{
						negSucc.add(inputs);
					}
				}
				catch (Throwable ex)
				{
					db.getConnection().rollback();
					
					//Delay creating the list until needed
					if (errorList == null)
					{
						errorList = new ArrayList();
					}
					SaveError err = new SaveError(data.getPersonId(), ex.getMessage());
					errorList.add(err); //save the error data back to the client
					
					if (ex instanceof DBLockException)
					{
						DBLockError dbLockError = new DBLockError((DBLockException) ex, db);
						err.setDbError(dbLockError);
					}
					else if (ex instanceof DBConcurrencyException)
					{
						DBError dbError = new DBError((DBConcurrencyException) ex);
						err.setDbError(dbError);
					}
					
					//continue to the next item
				}
				finally
				{
					PersistentObject.close(rs);
				}
			} //end of while (iter.hasNext())
			
			if (db != null)
			{
				Sandbox sb;

				//unchanged status
				sb = TriggerRegistry.createSandbox (db, reqHeader, sessionData, 11);
				if (sb != null && negSucc != null && negSucc.size() > 0)
				{				
					sb.getEventQueue().post(SandboxEvent.create(11, sb, negSucc));
				}

				//changed status
				if (sb == null)
					sb = TriggerRegistry.createSandbox (db, reqHeader, sessionData, 4);
				if (sb != null && posSucc != null && posSucc.size() > 0)
				{				
					sb.getEventQueue().post(SandboxEvent.create(4, sb, posSucc));
				}

				db.close2();
				db = null;				
			}

			return errorList; //null unless there was an error
		} //outer try-catch
		catch (Throwable ex)
		{
			throw ExtException.wrap(ex,
			"Failed while saving calendar data " + "(ApprovalSaveProcessor.doSaveCalendarData()).");
		}
		finally
		{
			PersistentObject.close(rs);
			try
			{
				if (db != null)
				{
					db.getConnection().rollback();
					db.getConnection().close();
				}
			}
			catch (SQLException sqlEx)
			{
			}

			GenerationNumberProcessor.releaseInUseGenerationNumber (newGenerationLong);
		}	
	}  //End CalendarData method


	/**
	 * Just a tiny object to handle data we need to pass to the server.
	 */
	public static class SaveCalData implements Serializable
	{
		public static final long serialVersionUID = 4916295519427354835L;
		private long personId;
		private String personKey;
		private int version;
		private int inputVersion;
		private CalendarInputs inputs;
		
		public SaveCalData(long personId, String personKey, int version, int inputVersion, 
						   CalendarInputs inputs)
		{
			this.personId = personId;
			this.personKey = personKey;
			this.version = version;
			this.inputVersion = inputVersion;
			this.inputs = inputs;
		}


		/**
		 * Get the personId
		 * @return personId
		 */
		public long getPersonId()
		{
			return personId;
		}


		/**
		 * Get the personKey
		 * @return personKey 
		 */
		public String getPersonKey()
		{
			return personKey;
		}


		/**
		 * Get the version
		 * @return version 
		 */
		public int getVersion()
		{
			return version;
		}


		/**
		 * Get the inputVersion
		 * @return inputVersion 
		 */
		public int getInputVersion()
		{
			return inputVersion;
		}


		/**
		 * Get the inputs
		 * @return inputs 
		 */
		public CalendarInputs getInputs()
		{
			return inputs;
		}


		/**
		 * Set the inputs
		 * @param inputs the inputs to set
		 */
		public void setInputs(CalendarInputs inputs)
		{
			this.inputs = inputs;
		}		
	} //End SaveData class
	
	
	
	
	///////////////////////////////////////////////////////////////////////////
	//
	//  SAVE TIMESHEET DATA
	//
	///////////////////////////////////////////////////////////////////////////

	public static String saveTimesheetData (ApprovalPersonList personList,
											PlainDate fetchStart, 
											PlainDate fetchStop,
											int rowCount)
			throws ExtException
	{
		return requestTimesheetDataSave(personList, fetchStart, fetchStop, rowCount, false, false);
	}
	
	
	/**
	 * @param    personList    the persons who's data is to be saved.
	 * @param    start    start of the period being saved
	 * @param    stop    end of the period being saved
	 * @return    null on success, otherwise a message describing the errors
	 * @exception    ExtException
	 */
	public static String requestTimesheetDataSave(ApprovalPersonList personList,
													PlainDate start, 
													PlainDate stop,
													int rowCount,
													boolean totalTimeReporting,
													boolean allowWhatIfEdit)
		throws ExtException
	{
		List errorList;

		ServletConnection servletConnection;
		try
		{
			servletConnection = new ServletConnection(Client.getHostName(), "saveSummaryTimesheetData");
			servletConnection.getRequestStream().writeObject(Client.getUserName());
			servletConnection.getRequestStream().writeObject(personList);
			servletConnection.getRequestStream().writeObject(start);
			servletConnection.getRequestStream().writeObject(stop);
			servletConnection.getRequestStream().writeInt(rowCount);
			servletConnection.getRequestStream().writeBoolean(totalTimeReporting);
			servletConnection.getRequestStream().writeBoolean(allowWhatIfEdit);

            servletConnection.closeRequest();

			servletConnection.getResponseReader();

			errorList = (List) servletConnection.getResponseStream().readObject();
			servletConnection.closeResponse();		
		}
		catch (Throwable ex)
		{
			throw ExtException.wrap(ex,
			"Failed while requesting timesheet data to be saved " + "(ApprovalSaveProcessor.saveTimesheetData()).");		
		}

		//Nothing bad? no worries ma'
		if (errorList == null)
		{
			//The server is locked, so we just return, nothing was saved
			if (Util.isServerLocked())
			{
				return null;
			}
			
			PlainDate topStart = start;
			PlainDate topStop = stop;
			PlainDate lockDate = Util.getSandbox().getTimeTracking().getTimesheetLockDatePlusOneDay(-1L);
			if (lockDate != null)
			{
				//The lock date is later or equal to the end of the period we are saving,
				//so we just return, nothing was saved
				if (lockDate.getMillis() >= stop.getMillis())
				{
					return null;
				}
				else
				{
					if (lockDate.getMillis() >= start.getMillis())
					{
						//The lock date is in the period we are saving, so set the start
						//of the period to just after the lock period.
						topStart = (lockDate);
					}
				}
			}
			
			Iterator iter = personList.iterator();
			while (iter.hasNext())
			{
				ApprovalPerson appPerson = (ApprovalPerson) iter.next();				
				appPerson.setRowIndex(appPerson.getPeriodMaxValue());

				appPerson.saveSlots(topStart.getMillis(), topStop.getMillis(), rowCount,
									allowWhatIfEdit);
				appPerson.setApprovalLevel(rowCount);
			}
			return null;
		} //End if errorList == null

		//Something went bad, tell the user
		//"There was a problem changing the timesheet status."
		String returnString = messages.getString("There_was_a_problem_changing_timesheet");
		Iterator iter = errorList.iterator();

		while (iter.hasNext())
		{
			ApprovalSaveProcessor.SaveError err = 
				(ApprovalSaveProcessor.SaveError) iter.next();				
			String msg;
			if (err.getDbError() != null)
			{
				msg = err.getDbError().formatMessage();
			}
			else
			{
				msg = err.getMessage();
			}
			if (err.getPersonId() == -1)
			{
				returnString += ("\n" + msg);
			}
			else
			{	
				//	"Details for user {0}:\n\n{1}"
				Object[] params = {personList.findPerson(err.getPersonId()).getPersonName().getDisplayName(),
						   	 	  msg};
				String msgStr = MessageFormat.format(messages.getString("Details_for_user_0_1_n_n"), params);
				returnString += msgStr;
			}
		}
		
		return returnString;
	} //end of requestTimesheetDataSave

	
	/**
	 * Handles the actual servlet request.
	 */
	public static void doSaveSummaryTimesheetDataReq(ObjectInputStream oin,
										ObjectOutputStream oout,
										SessionData sessionData)
										throws ExtException
	{
		List errorList;
		try
		{
			DBReqHeader reqHeader = (DBReqHeader) oin.readObject();
			ApprovalPersonList personList = (ApprovalPersonList) oin.readObject();
			PlainDate start = (PlainDate) oin.readObject();
			PlainDate stop = (PlainDate) oin.readObject();
			int rowCount = oin.readInt();
			boolean totalTimeReporting = oin.readBoolean();
			boolean allowWhatIfEdit = oin.readBoolean();
			oin.close();
			
			errorList = saveSummaryTimesheetData(reqHeader, sessionData, personList,
											   start, stop, rowCount, totalTimeReporting, allowWhatIfEdit);

			oout.writeObject("basicSuccess");
			oout.writeObject(errorList);
			oout.flush();
		}
		catch (Throwable ex)
		{
			throw ExtException.wrap(ex,
			"Failed while saving timesheet data " + "(ApprovalSaveProcessor.doSaveSummaryTimesheetDataReq()).");		
		}		
	} //End doSaveSummaryTimesheetDataReq

	/**
	 * This is called to actually make the update in the database.
	 * <p>
	 * For total time reporting, the timesheet objects held by the approval persons are used;
	 * otherwise the timesheet entries of the persons in the period are loaded from the database.
	 * The requested status is then set on each of them and the status changes are applied.
	 * Returns null if nothing was saved because of the timesheet lock date, or if there were
	 * no errors.
	 */
	public static List saveSummaryTimesheetData(DBReqHeader reqHeader, 
												   SessionData sessionData,
												   ApprovalPersonList approvalList,
												   PlainDate start,
												   PlainDate stop,
												   int rowCount,
												   boolean totalTimeReporting,
												   boolean allowWhatIfEdit)
								  throws ExtException
	{
		//This is the struct used to return the list of erorrs back to the client.
		List errorList = new ArrayList();
		
		
		Database db = null;
				
		ResultSet rs = null;
		try
		{
			db = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout());
			db.getConnection().setAutoCommit(false);

			DBMetaData metaData = db.getMetaData();
			DomainConfig domainData = PSServlet.getConfigData(reqHeader.getConnParam().getDomainPath());

			Sandbox sb = domainData.getServerSandboxCopy(db, sessionData);
			// the persons' timesheet lock dates are read from their organizations in the copy's tree
			HCProcessor.loadOrganizations(db, sb);
			List tsTasks = sb.getDataSet().getList();
				
			// Timesheet dates must fall after the timesheet lock date.
			PlainDate lockDate = TimeTrackingObject.load(db).getTimesheetLockDatePlusOneDay(sb, -1L);
			if (lockDate != null)
			{
				//The lock date is later or equal to the end of the period we are saving,
				//so nothing is saved.
				if (lockDate.getMillis() >= stop.getMillis())
				{
					return null;
				}
				else
				{
					if (lockDate.getMillis() >= start.getMillis())
					{
						//The lock date is in the period we are saving, so set the start
						//of the period to just after the lock period.
						start = (lockDate);
					}
				}
			}
			
			boolean triggerExists = APIServerEvent.getListener(db.getConnParam().getDomainName(),
															   3) != null;
			
			ValidateRequirements req = null;
			boolean hasStatusTrigger = TriggerRegistry.hasTrigger(domainData, db, 3);
			if (hasStatusTrigger)
			{
				sb.getPeriod().setStart(start.getTimeInMillis());
				sb.getPeriod().setEnd(stop.getTimeInMillis());
				if (domainData.hasJobTrigger(3, db))
				{
					req = new ValidateRequirements();
				}
			}
			
			StringBuffer where;
			
			StringBuffer taskIdList = null;	
			StringBuffer idList = null;  // comma-separated list of resource ids
			
			
			//Get ALL the info we will need at once - to do anything else will be expensive since we
			//will have to hit the database over and over again
			
			//This is a list of timeObjs we want to work on.
			List allTimeObjs = new ArrayList(approvalList.size());
			
			if (triggerExists)
			{
				taskIdList = new StringBuffer();
			}
			
			if (!totalTimeReporting)
			{
				idList = new StringBuffer();
			}
			
			LinkedNodeList todo = new LinkedNodeList();
					
			Iterator lIt = approvalList.iterator();
						
			while (lIt.hasNext())
			{
				ApprovalPerson appPerson = (ApprovalPerson) lIt.next();
				if (!totalTimeReporting)
				{
					idList.append((new Long(appPerson.getPersonId())).toString());
					if (lIt.hasNext())
						idList.append(',');
				}
				if (req != null)
				{
					req.addIdTwo(appPerson.getPersonId());
				}
				if (hasStatusTrigger)
				{
					todo.add(appPerson);
					//We set the row index to be the max
					appPerson.setRowIndex(appPerson.getPeriodMaxValue());
					
					//Set the approval level
					appPerson.setApprovalLevel(rowCount);
				}
			} // while(lIt.hasNext())
						
			
			if (sb != null && req != null)
			{
				sb.loadRequirements(db, req, true);
			}
			
			//Total time reporting uses the timesheet objects held by the approval persons.
			if (totalTimeReporting)
			{
				Iterator iter = approvalList.iterator();
				while (iter.hasNext())
				{
					ApprovalPerson appPerson = (ApprovalPerson) iter.next();
					Iterator timeObjs = appPerson.getTimesheetObjects().iterator();								
					while (timeObjs.hasNext())
					{
						TimesheetObject timeObj = (TimesheetObject) timeObjs.next();
						allTimeObjs.add(timeObj);
						if (triggerExists)
						{
							if (taskIdList.length() > 0)
								taskIdList.append(',');
							taskIdList.append((new Long(timeObj.getTaskId())).toString());
						}
					}
				}
			}			
			else //detailed time reporting
			{
				// 1 -- get timesheet data for all resources in our set
				where = new StringBuffer(" WHERE ");
				where.append(TimesheetTableDef.resourceIdCol.getFullName(metaData));
				where.append(" IN ( ").append(idList).append(") AND ");
					
				where.append(TimesheetTableDef.actualStartCol.getFullName(metaData));
				where.append(" <= ").append(stop.formatTimestampNoMillis());
				where.append(" AND "); 
				where.append(TimesheetTableDef.completedDateCol.getFullName(metaData)); 
				where.append(" >= ").append(start.formatTimestampNoMillis());
					
				SummaryActualInfo actual = new SummaryActualInfo(sb);
				rs = actual.select(db, where.toString(), null);
				
				//Step 2 - Put the timesheet entry into the list
				while (rs.next())
				{
					TimesheetObject timeObj = new SummaryActualInfo(sb);
					timeObj.loadFromResultSet(rs, reqHeader.getMetaData(), null); 
					allTimeObjs.add(timeObj);
					if (triggerExists)
					{
						if (taskIdList.length() > 0)
							taskIdList.append(',');
						taskIdList.append((new Long(timeObj.getTaskId())).toString());
					}
				}
				PersistentObject.close(rs);
			}


			//The project task statuses, by task id
			Map projTaskStatusMap = null;
			
			if (triggerExists)
			{
				StringBuffer query1 = new StringBuffer(" WHERE ");
				query1.append(ProjectTableDef.internalIdCol.getFullName(metaData));
				query1.append(" = ").append(TaskTableDef.projectIdCol.getFullName(metaData));
				query1.append(" AND ").append(TaskTableDef.internalIdCol.getFullName(metaData));
				query1.append(" IN ( ").append(taskIdList).append(") ");
											
				rs = new StatusChangePerson.ProjTaskStatus().select(db, query1.toString(), null);
			
				projTaskStatusMap = new HashMap();
				while (rs.next())
				{
					StatusChangePerson.ProjTaskStatus ptStatus = new StatusChangePerson.ProjTaskStatus();
					ptStatus.loadFromResultSet(rs, reqHeader.getMetaData(), null);
					projTaskStatusMap.put(new Long(ptStatus.getTaskRowId()), ptStatus);
				}
				
				PersistentObject.close(rs);
			} //End if triggerExists

			
			LinkedNodeList changePersons = new LinkedNodeList();
			Map changePersonMap = new HashMap();
			
			//Now that we have everything loaded here, let's start changing these objects to see what we changed.
			Iterator timeObjs = allTimeObjs.iterator();
			while (timeObjs.hasNext())
			{
				TimesheetObject timeObj = (TimesheetObject) timeObjs.next();
				ApprovalPersonList slotListOwners = approvalList.filterByPeriod(timeObj.resourceId, 
					timeObj.getSlotList().getStart(),
					timeObj.getSlotList().getEnd());
								
				Iterator stkIter = slotListOwners.iterator();
				while (stkIter.hasNext())
				{
					ApprovalPerson appPerson = (ApprovalPerson) stkIter.next();
					
					Slot changeSlot = appPerson.buildSlot(sb, start.getMillis(), stop.getMillis());
					if (changeSlot == null)
						continue; // the whole range is locked
					
					String personKey = appPerson.getExternalId();
					
					StatusChangePerson result = (StatusChangePerson) changePersonMap.get(personKey);
					if (result == null)
					{
						result = new StatusChangePerson(personKey, 
									   new PlainDate(start.getTimeZone(), changeSlot.getStart()),
									   new PlainDate(stop.getTimeZone(), changeSlot.getEnd()),
									   appPerson.getInternalId());						
						changePersons.add(result);	
						changePersonMap.put(personKey, result);
					}
					else
					{
						if (changeSlot.getStart() < result.getStart().getTimeInMillis())
						{
							result.setStart(new PlainDate(start.getTimeZone(), changeSlot.getStart()));
						}
						if (changeSlot.getEnd() > result.getStop().getTimeInMillis())
						{
							result.setStop(new PlainDate(stop.getTimeZone(), changeSlot.getEnd()));
						}
					}					
					
					
					//Do the work
					boolean didSetStatusOnAssign = false;
					
					//If the status in the slot range differs, add the task status to the status
					//change person so that the triggers have the right info.
					if (triggerExists)
					{
						int rangeStatus = timeObj.getSlotList().getRangeStatus(changeSlot.getStart(), changeSlot.getEnd());
						if (rangeStatus != rowCount)
						{
							StatusChangePerson.ProjTaskStatus ptstatus =
								(StatusChangePerson.ProjTaskStatus) projTaskStatusMap.get(new Long(timeObj.getTaskId()));
							ptstatus.setPercentComplete(rangeStatus);
							result.addIDs(ptstatus);
						}
					}
					
					didSetStatusOnAssign = setAssignmentStatus(changeSlot.getStart(), changeSlot.getEnd(), timeObj, rowCount,
							   allowWhatIfEdit);
					
					if (!didSetStatusOnAssign)
					{
						log.debug("Didn't set status on assignment (Project ID: " + timeObj.getProjectID() + 
									" Task ID: " + timeObj.getTaskId() + ") for resource " + 
									appPerson.getPersonName().getDisplayName() + " probably due to some extra " +
									"records returned from the query.  This is a completely normal circumstance.");
					}
				}
								
				if (sb != null)
				{
					timeObj.attachSandbox(sb);
					sb.getEventQueue().post(new DataProviderEvent.FallbackDataEvent
							(3, sb, timeObj));
				}
				timeObj.periodStart = sb.getDefaultTimeId();
				timeObj.update(db, sessionData, tsTasks, false);
			}
					
			if (hasStatusTrigger)
			{
				db.flushPending();
				sb.getEventQueue().post(new ProviderListEvent.SelectedListEvent
						   (3, sb, todo));
			}
			
			//Apply changes!
			String errorString = TimesheetStatusProcessor.applyStatusChanges(db, sessionData,
								changePersons, rowCount, false);	
			if (errorString != null && errorString.length() > 0)
			{
				errorList.add(new ApprovalSaveProcessor.SaveError(-1, errorString));
				throw (new MyException());
			}
			if (db != null)
			{
				db.getConnection().commit();
				db.close2();
				db = null;				
			}
		} 
		catch (MyException myEx)
		{}
		catch (Throwable ex)
		{
			throw ExtException.wrap(ex,
			"Failed while saving timesheet data " + "(ApprovalSaveProcessor.doSaveTimesheetData()).");
		}
		finally
		{
			PersistentObject.close(rs);
			try
			{
				if (db != null)
				{
					db.getConnection().rollback();
					db.close2();
				}
			}
			catch (SQLException sqlEx)
			{
			}
		}
		
		return errorList.isEmpty() ? null : errorList;
	} //end doSaveTimesheetData
	
	
	//This corresponds to setAssignmentStatus in TimesheetSaveProcessor on the client side
	public static boolean setAssignmentStatus(long fromMs, long toMs, 
									   TimesheetObject assignment,
									   int status, boolean allowWhatIfEdit)
	{	
		boolean didsomething = false;
		boolean didsomethingmodal = true;
		if (assignment != null)
		{
			TimesheetSlotList slotList = assignment.ensureSlotList(false);
			if (slotList != null)
			{
				if (slotList.overlapLength(fromMs, toMs) > 0)
				{					
					if (status == 5 && allowWhatIfEdit)
					{
						didsomethingmodal = slotList.getMinStatus(fromMs, toMs) == 4;
					}
					
					if (didsomethingmodal)
					{
						assignment.state = slotList.getRangeStatus(fromMs, toMs);
						
						if (status == 4)
						{
							if(assignment.getProjectID() == -99)
							{
								didsomething = slotList.replaceStatus(fromMs, toMs, 
																	  3, 5) ||
											   didsomething;
							}
							else
							{
								didsomething = slotList.replaceStatus(fromMs, toMs,
											 3, status) ||
											 didsomething;
							}
						}
						else
						{
							didsomething = 	slotList.replaceStatus(fromMs, toMs, 
											 5, status) ||
											 didsomething;
							didsomething = slotList.replaceStatus(fromMs, toMs,
											 2, status) ||
											 didsomething;
							didsomething = slotList.replaceStatus(fromMs, toMs,
											 3, status) ||
											 didsomething;
							didsomething = slotList.replaceStatus(fromMs, toMs,
											 4, status) ||
											 didsomething;
						}
					}
				}
			} 
		}
		return didsomething;
	} 
	
	//////////////////////////////////////////////////////////////////
	///
	///  MYEXCEPTION
	///
	//////////////////////////////////////////////////////////////////

	
	private static class MyException extends Exception
	{
		
		private static final long serialVersionUID = 1L;

		/**
		 * Constructor for MyException
		 */
		public MyException()
		{
			super();
		}

	}
}
