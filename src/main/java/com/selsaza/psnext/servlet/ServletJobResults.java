package com.selsaza.psnext.servlet;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/** 
 *  Generic class to handle the results of a job.
 */
public class ServletJobResults extends PersistentObject {
	/**
	 * Fixed so that results serialized with this value can still be read.
	 */
	public static final long serialVersionUID = -8500542010518686434L;

	public long internalId;
	public long jobDefId;
	public int status;
	public Date runDate;
	public Date doneDate;
	public byte[] rawResults;
	public String plainTextResults;

	/** 
	 *  Creates empty results, to be filled in when read.
	 */
	public ServletJobResults() {
	}

	/** 
	 *  Creates results for a run of the given job definition.
	 */
	public ServletJobResults(ServletJobDefinition desc, Date theRunDate) {
		jobDefId = desc.internalId;
		status = 0;
		runDate = theRunDate;
		
	}

	/*
	 *  Maps the fields to the columns of the results table.
	 */
	public void processColumns(ProcessColControl cc) throws DBInterfaceException {
		// Only the job id, id, status, run date and the BLOB are mapped to columns. doneDate and
		// the two result fields go through writeExternal, which presumably fills the BLOB.
		jobDefId = processColumn(cc, ServletJobResultsTableDef.jobDefId, jobDefId, true);
		internalId = processColumn(cc, ServletJobResultsTableDef.internalId, internalId, true);
		status = processColumn(cc, ServletJobResultsTableDef.status, status, false);
		runDate = processColumnWithDST(cc, ServletJobResultsTableDef.runDate, runDate, false);
		processBlobColumn(cc, ServletJobResultsTableDef.resultsObj, false);
	}

	/** 
	 *  Writes a version number followed by the fields.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Leading version int; readExternal reads and ignores it. Field order here has to match
		// readExternal exactly.
		out.writeInt(0);
		out.writeLong(jobDefId);
		out.writeLong(internalId);
		out.writeInt(status);
		out.writeObject(rawResults);
		out.writeObject(plainTextResults);
		// runDate and doneDate must not be null or writing fails; updateDB sets doneDate before
		// inserting.
		out.writeLong(runDate.getTime());
		out.writeLong(doneDate.getTime());
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		in.readInt();
		jobDefId = in.readLong();
		internalId = in.readLong();
		status = in.readInt();
		rawResults = (byte[]) in.readObject();
		plainTextResults = (String) in.readObject();
		runDate = new Date(in.readLong());
		doneDate = new Date(in.readLong());
	}

}
