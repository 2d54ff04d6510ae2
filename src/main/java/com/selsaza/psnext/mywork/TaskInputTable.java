/*
 * Declares the TaskInput table schema. The constructor registers a composite key of three
 * DECIMAL(19) ID columns, then nine data columns of timestamps, doubles, an integer status and a
 * blob. Each column handle it returns goes into a static field.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

import java.sql.Types;

public class TaskInputTable extends TableDef {

    public static final long serialVersionUID = 7672234943759009859L;

	public static String tableName() {
		return "TaskInput";
	}


	public TaskInputTable() {
		super(tableName());
		
		// Every construction reassigns these static handles, so they are null until the first
		// TaskInputTable is built and are shared by all instances after that.
		personId = addKeyColumn("PersonID", Types.DECIMAL, 19);
		projectId = addKeyColumn("ProjectID", Types.DECIMAL, 19);
		taskId = addKeyColumn("TaskID", Types.DECIMAL, 19);
		actualStart = addColumn("ActualStart",Types.TIMESTAMP,0);
		completedDate = addColumn("CompletedDate",Types.TIMESTAMP,0);
		actualEffort = addColumn("ActualEffort",Types.DOUBLE,0);
		remainingEstimate = addColumn("RemainingEstimate", Types.DOUBLE,0);
		estimatedFinish = addColumn("EstimatedFinish", Types.TIMESTAMP,0);
		estimatedStart = addColumn("EstimatedStart", Types.TIMESTAMP,0);
		lastUpdateDate = addColumn("LastUpdateDate", Types.TIMESTAMP,0);
		status = addColumn("Status", Types.INTEGER, 0);
		// Only column given an explicit length through addColumnWithLength; the other columns pass
		// 0.
		userDefinedData = addColumnWithLength("UserDefinedData", Types.BLOB, 133000000, 0);
	}

	@Override
	public void makeTableIndexes() {
	}

	public static ColDef personId;
	public static ColDef projectId;
	public static ColDef taskId;
	public static ColDef actualStart;
	public static ColDef completedDate;
	public static ColDef actualEffort;
	public static ColDef remainingEstimate;
	public static ColDef estimatedFinish;
	public static ColDef lastUpdateDate;
	public static ColDef status;
	public static ColDef userDefinedData;
	public static ColDef estimatedStart;

}
