/*
 * Describes the ServletJobResults table: a composite key of job definition id and internal id,
 * plus run date, status and a results blob. The constructor assigns the static column handles, so
 * they stay null until an instance is built. The results dialog uses jobDefId in its where clause
 * and resultsObj to load the records.
 */
package com.selsaza.psnext.servlet;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

import java.sql.Types;

public class ServletJobResultsTableDef extends TableDef {

	// ----------------------------------------------------------------
	// Column definitions
	// ----------------------------------------------------------------

	public static ColDef internalId;
	public static ColDef jobDefId;
	public static ColDef runDate;
	public static ColDef resultsObj;
	public static ColDef status;

	// -------------------------------------------------------------- ----
	// Table name and constructor
	// -------------------------------------------------------------- ----
	public static String getName() {
		return "ServletJobResults";
	}
	
	public ServletJobResultsTableDef() {
		super(getName());

		// Each new instance reassigns these shared static fields. The key columns are 19-digit
		// decimals, and the results blob is declared with a length of 500000.
		jobDefId = addKeyColumn("JobDefID", Types.DECIMAL, 19);
		internalId = addKeyColumn("InternalID", Types.DECIMAL, 19);
		runDate = addColumn("RunDate", Types.TIMESTAMP, 0);
		status = addColumn("Status", Types.INTEGER, 0);
		resultsObj = addColumnWithLength("Results", Types.BLOB, 500000, 8);
	}

	/**
	 * Adds no indexes of its own.
	 */
	public void makeTableIndexes() {}
}
