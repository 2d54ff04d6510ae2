package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.ServletException;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * A utility to allow for threaded saving of a persistent object. 
 */
public class POSaver
{
	/** The localized strings */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.POSaver"); //$NON-NLS-3$
	
	/** Errors that occured during the save. */
	public ArrayList errors;
	/** The object saved, a reference. */
	public PersistentObject persistentObject;
	/** Whether errors are reported while saving. */
	public boolean reportErrors = true;
	/** Whether the save succeeded. */
	public boolean succeeded;

	
	
	
	/**
	 * Creates a new POSaver for a single persistent object.
	 */
	public POSaver(PersistentObject po)
	{
		setPersistentObject(po);
		setSucceeded(false);
		setErrors(new ArrayList());
	}

	
	/**
	 * Copies all relevant values from another POSaver.
	 */
	private void copyFrom (POSaver poSaver)
	{
		// The error list is taken by reference, not copied, so callers of getErrors see the
		// worker's list.
		setPersistentObject(poSaver.getPersistentObject());
		setSucceeded(poSaver.isSucceeded());
		setErrors(poSaver.getErrors());
	}
	
	/**
	 * Accessor method.
	 */
	private void setErrors(ArrayList a)
	{
		errors = a;
	}
	
	/**
	 * Accessor method.
	 */
	public ArrayList getErrors()
	{
		return errors;
	}
	
	/**
	 * Accessor method.
	 */
	public void setReportErrors(boolean b)
	{
		reportErrors = b;
	}
	
	/**
	 * Accessor method.
	 */
	public boolean isReportErrors()
	{
		return reportErrors;
	}
	
	/**
	 * Accessor method.
	 */
	private void setSucceeded(boolean b)
	{
		succeeded = b;
	}
	
	/**
	 * Accessor method.
	 */
	public boolean isSucceeded()
	{
		return succeeded;
	}

	/**
	 * Accessor method.
	 */
	private void setPersistentObject(PersistentObject po)
	{
		persistentObject = po;
	}
	
	/**
	 * Accessor method.
	 */
	private PersistentObject getPersistentObject()
	{
		return persistentObject;
	}

	/**
	 * Save one resource via WorkerThreadManager.
	 */
	public void save()
	{
		// The save runs on a worker thread with this object as its first parameter; the worker
		// builds a fresh POSaver for the outcome, so fields here are only written back after the
		// worker finishes.
		WorkerThreadManager workerThreadManager = new WorkerThreadManager(5000, this, null, null)
		{
			@Override
			public Object doWork(WorkerThreadManager manager)
			{
				manager.setStatusMessage(bundle.getString("Saving_")); //$NON-NLS-3$

				POSaver me = (POSaver)this.getFirstParam();
				POSaver result = new POSaver(me.getPersistentObject());
				
				try
				{
					PersistentObject.RemoteSaveSession rs;
					rs =  	me.getPersistentObject().beginRemoteSave(Util.getCurrentSession().getDBReqHeader(), Util.getCurrentUser(),
									false, false, null);
					me.getPersistentObject().remoteStateUpdate(rs, null);
					result.setErrors(me.getPersistentObject().endRemoteSave(rs));

					// Success means the end of the remote save returned no errors; an exception
					// below counts as failure too.
					result.setSucceeded(result.getErrors().isEmpty());

					if (me.isReportErrors() && !result.isSucceeded())
					{
						Iterator eIt = result.getErrors().iterator();
						while (eIt.hasNext())
						{
							ErrorProcessing.reportWithContext(
									new ServletException((ServletError)eIt.next()), "An error occurred while saving"); //$NON-NLS-3$
						}
					}
					
					// After a successful save, objects in state 2 or 3 are set back to state 1.
					if (result.isSucceeded())
					{
						int dbState = result.getPersistentObject().getDBstate();
						if (dbState == 2 ||
								dbState == 3)
						{
							result.getPersistentObject().setDBstate(1);
						}
					}
				}
				catch (Throwable t)
				{
					result.setSucceeded(false);
					// The throwable is stored in the same list as the save errors, so the list can
					// mix both kinds.
					result.getErrors().add(t);

					if (me.isReportErrors())
					{
						ErrorProcessing.reportWithContext(t, "An error occurred while saving"); //$NON-NLS-3$
					}
				}

				// An interrupted worker returns null instead of a result, and this also clears the
				// thread's interrupt flag.
				if (Thread.interrupted())
				{
					return null;
				}
				
				return result;
			}
		
		};

		workerThreadManager.executeDefault();

		// On cancel the worker's result is ignored and only succeeded is cleared; errors and the
		// object keep their earlier values.
		if (workerThreadManager.isCancelled())
		{
			ErrorProcessing.reportPendingErrors();

			setSucceeded(false);
		}
		else
		{
			// A non-cancelled run whose worker returned null would make copyFrom throw here.
			POSaver result = (POSaver)workerThreadManager.getResult();
			copyFrom(result);
		} 
	}
}
