/*
 * Saves the signed-in user's options record, keyed by person id, through the remote-save sequence
 * of its persistent base class. saveOptions fills both fields from the session user. It then calls
 * beginRemoteSave, remoteUpdate and endRemoteSave in that order, and turns any returned errors
 * into one exception. The nested thread runs the same save away from the calling thread; when the
 * email options are dirty it also saves them and copies the user's group id into the sandbox's
 * person.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.mail.EmailUserOptions;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.ServletException;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Persists the current user options.
 *
 */
public class UserOptionsObject
	extends PersistentObject
{
	public static final long serialVersionUID = -6737672099776633588L;

	public long personId;
	public UserOptions userOptions;

    /**
     * getting strings from ResourceBundle
     *
     */
    static public ResourceBundle messages = ExtResourceBundle.loadBundle("framework.UserOptionsObject");

	private static Log log = Log.getLog(UserOptionsObject.class);

/**
 * process column.
 *
 * @param  "pProcessColControl" a ProcessColControl object.
 * @exception   "DBInterfaceException" an exception of DBInterface.
 */
	public void processColumns( ProcessColControl pProcessColControl )
	throws DBInterfaceException
	{
		// Each call reassigns its field from processColumn's result, so the same method serves
		// both loading and storing columns. Only the person id column passes true as the last
		// argument.
		personId = processColumn( pProcessColControl, UserTable.personIdColumn , personId, true);
		userOptions = (UserOptions)processColumn( pProcessColControl, UserTable.optionsColumn, userOptions, false);
	}

	public void saveOptions( ClientSession session ) throws Exception
	{
		// Both fields are refreshed from the session user first, so a reused instance always saves
		// the current values rather than earlier ones.
		personId = session.getUser().getPersonID();
		userOptions = session.getUser().getUserOptions();
		SessionData sessionData = session.getSessionData();
		DBReqHeader ri = session.getDBReqHeader();

		boolean useCache = false;
		boolean fetchForcedValues = false;
		List primaryColumnNumbers = null;

		RemoteSaveSession remoteSaveSession =
			this.beginRemoteSave(sessionData, ri, useCache, fetchForcedValues, primaryColumnNumbers);

		this.remoteUpdate(remoteSaveSession, primaryColumnNumbers);

		// Every error's formatted message is joined, one per line; two errors with messages A and
		// B give "A\nB\n". A non-empty result throws with the first error as the cause, so
		// markSaved below runs only after a save that reported no errors.
		ArrayList frameworkErrors = this.endRemoteSave(remoteSaveSession);
		String fs = "";

		for (int i = 0; i < frameworkErrors.size(); i++)
		{
			ServletError fe = (ServletError)frameworkErrors.get(i);
			fs = fs + fe.formatMessage() + "\n";
		}
		if (fs.length() > 0)
			throw new ServletException((ServletError)frameworkErrors.get(0),
				messages.getString("Saving_user_options_failed_") + fs);

		if (userOptions != null)
			userOptions.markSaved();

	}

    /**
     * Updates the user options.
     *
     * @param  "pDatabase" a Database object.
	 * @param  "pSessionData" a SessionData object.
	 * @param  "pRequestInfo" a DBReqHeader object.
     * @exception   "ExtException" an exception of ExtException.
     */
	public void updateFromDatabase( Database pDatabase, SessionData pSessionData, DBReqHeader pRequestInfo)
	throws Throwable
	{
		// Loads the record through the base update with a null third argument and false. An
		// ExtException is rethrown unchanged, and other throwables pass through the throws clause.
		try
		{
			super.update(pDatabase, pSessionData, null, false);
		}
		catch (ExtException e1)
		{
			throw e1;
		}
	}



	/**
	 * Saves the user options to the server on a separate thread.
	 */
	static class UserOptionSaveThread extends Thread
	{
		public UserOptionSaveThread( )
		{
		}
		/**
		 * Uses whatever session is current when the thread runs. Any failure, including a failed
		 * save, goes to ErrorProcessing.report instead of escaping the thread.
		 */
		public void run()
		{
			try
			{
				ClientSession clientSession = Util.getSessionManager().getCurrentSession();
				UserOptionsObject userOptionsObject = new UserOptionsObject();
				userOptionsObject.saveOptions( clientSession );
				// Reached only if the general options save did not throw. Email options are then
				// saved only when dirty, and afterwards the sandbox copy of the current person, if
				// it exists, takes the user's group id.
				boolean edited = clientSession.getUser().getUserOptions().getGlobalOptions().getEmailOptions().isDirty();
				if ( edited )
				{
					EmailUserOptions n = new EmailUserOptions();
					n.saveUserOptions( clientSession );
					Person localPerson = Util.getSandbox().findPerson(Client.getCurrentUser().getPersonID());
					if (localPerson != null)
						localPerson.setGroupId( Client.getCurrentUser().getPerson().getGroupId() );
				}
			}
			catch (Throwable ex)
			{
				ErrorProcessing.report( ex );
			}
		}
	}
}
