/*
 * Timesheet record for an approval summary that keeps the given sandbox and reads its columns
 * exactly as TimesheetObject does.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.mywork.TimesheetObject;

/**
 * Actual (timesheet) information of an approval summary.
 */
public class SummaryActualInfo extends TimesheetObject
{	
	public SummaryActualInfo( Sandbox safeSandbox )
	{
		super();
		// Stores the sandbox in the inherited safeSandbox field after the superclass constructor
		// has run.
		this.safeSandbox = safeSandbox;
	}

    @Override
    public void processColumns(ProcessColControl colProcessor) throws DBInterfaceException
	{
		super.processColumns(colProcessor);
	}

    public static final long serialVersionUID = 6394534284189528469L;

}
