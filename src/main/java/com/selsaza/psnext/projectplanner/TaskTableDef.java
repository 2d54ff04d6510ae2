/*
 * Describes the Task database table: the constructor registers each column and stores its
 * definition in a static field, and makeTableIndexes builds indexes from those fields. Because the
 * fields are static and assigned only in the constructor, a TaskTableDef must be constructed
 * before makeTableIndexes or any other code reads them, and each new instance overwrites them.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.dbinterface.TableIndex;

/**
 * This class defines the information about the "Task" table.
 * 
 */
public class TaskTableDef extends TableDef {
	/**
	 * Null until a TaskTableDef is constructed; every column field below follows the same rule.
	 */
	public static ColDef internalIdCol;

	public static ColDef projectIdCol;

	public static ColDef projectVersionCol;

	public static ColDef idVersionCol;

	public static ColDef workPackageIdCol;

	public static ColDef numberCol;

	public static ColDef idCol;

	public static ColDef wbsCol;

	public static ColDef nameCol;

	public static ColDef durationCol;

	public static ColDef startCol;

	public static ColDef finishCol;

	public static ColDef actualStartCol;

	public static ColDef actualFinishCol;

	public static ColDef actualEffortCol;

	public static ColDef percentCompleteCol;

	public static ColDef completedDateCol;

	public static ColDef remainingEstimateCol;

	public static ColDef requiredDateCol;

	public static ColDef criticalCol;

	public static ColDef trackActParentCol;

	public static ColDef outlineIndexCol;

	public static ColDef outlineCodeCol;

	public static ColDef manager1IdCol;

	public static ColDef manager2IdCol;

	public static ColDef manager3IdCol;

	public static ColDef descriptionCol;

	public static ColDef isParentCol;

	public static ColDef timesheetAddCol;

	public static ColDef taskObjCol;

	public static ColDef closedCol;

	public static ColDef remainingDurationCol;

	public static ColDef workPackageExtIdCol;

	public static String tableName() {
		return "Task";
	}

	/**
	 * Create an object that defines the Task table.
	 */
	public TaskTableDef() {
		// Columns are registered in declaration order, which gives the table's column order.
		super(tableName());

		// column types are java.sql.Types codes
		projectIdCol = addKeyColumn("ProjectID", 3, 19);
		projectVersionCol = addKeyColumn("ProjectVersion", 4, 0);

		internalIdCol = addKeyColumn("InternalID", 3, 19);
		idVersionCol = addColumnWithLength("IDVersion", 3, 19, 0);
		workPackageIdCol = addColumnWithLength("WorkPackageID", 3, 19, 0);
		numberCol = addColumn("Number", 4, 0);

		// Type 12 is VARCHAR, 8 is DOUBLE, 93 is TIMESTAMP and 1 is CHAR in java.sql.Types; ID is
		// the only text column here whose final argument is not 0.
		idCol = addColumnWithLength("ID", 12, 100, 256);
		wbsCol = addColumnWithLength("WBS", 12, 100, 0);
		nameCol = addColumnWithLength("Name", 12, 100, 0);
		durationCol = addColumn("Duration", 8, 0);
		startCol = addColumn("Start", 93, 0);
		finishCol = addColumn("Finish", 93, 0);
		actualStartCol = addColumn("ActualStart", 93, 0);
		actualFinishCol = addColumn("ActualFinish", 93, 0);
		actualEffortCol = addColumn("ActualEffort", 8, 0);
		percentCompleteCol = addColumn("PercentComplete", 8, 0);
		completedDateCol = addColumn("CompletedDate", 93, 0);
		remainingEstimateCol = addColumn("RemainingEstimate", 8, 0);
		requiredDateCol = addColumn("RequiredDate", 93, 0);
		criticalCol = addColumnWithLength("Critical", 1, 1, 0);
		trackActParentCol = addColumnWithLength("TrackActParent", 1, 1, 0);
		outlineIndexCol = addColumn("OutlineIndex", 4, 0);
		outlineCodeCol = addColumnWithLength("OutlineCode", 12, 100, 0);
		manager1IdCol = addColumnWithLength("Manager1ID", 3, 19, 0);
		manager2IdCol = addColumnWithLength("Manager2ID", 3, 19, 0);
		manager3IdCol = addColumnWithLength("Manager3ID", 3, 19, 0);
		// Type 2004 is BLOB; Description and TaskObj are the two large binary columns.
		descriptionCol = addColumnWithLength("Description", 2004, 65000, 0);
		isParentCol = addColumnWithLength("IsParent", 1, 1, 0);
		timesheetAddCol = addColumnWithLength("TimesheetAdd", 1, 1, 0);
		taskObjCol = addColumnWithLength("TaskObj", 2004, 524000, 8);
		closedCol = addColumnWithLength("Closed", 1, 1, 0);
		remainingDurationCol = addColumn("RemainingDuration", 8, 0);
		workPackageExtIdCol = addColumnWithLength("WorkPackageExtID", 12, 100, 0);

	}

	/**
	 * The Task table is a legacy table.
	 * 
	 * @return true
	 */
	@Override
	public boolean isLegacyTable() {
		return true;
	}

	/**
	 * This is used to create the index for the table.
	 */
	@Override
	public void makeTableIndexes() {
		// Reads the static column fields, so the constructor must already have assigned them.
		addIndex("TaskIDVerNdx", true).addCol(idVersionCol);
		// Composite index over InternalID then ProjectVersion; the column order set by the addCol
		// calls is the index's column order.
		TableIndex timesheetIndex = addIndex("TimesheetTaskVNdx", true);
		timesheetIndex.addCol(internalIdCol);
		timesheetIndex.addCol(projectVersionCol);

		addIndex("TaskManagerNdx", false).addCol(manager1IdCol);
		addIndex("TaskManager2Ndx", false).addCol(manager2IdCol);
		addIndex("TaskManager3Ndx", false).addCol(manager3IdCol);

		// Pairs the first manager column with the project version; the second and third manager
		// columns only get single-column indexes.
		TableIndex mgrPVindex = addIndex("TaskMgr1PVerNdx", false);
		mgrPVindex.addCol(manager1IdCol);
		mgrPVindex.addCol(projectVersionCol);

		// Indexes work package ID followed by project version.
		TableIndex wpiIndex = addIndex("TaskWPIIDPVerNdx", false);
		wpiIndex.addCol(workPackageIdCol);
		wpiIndex.addCol(projectVersionCol);
	}
}
