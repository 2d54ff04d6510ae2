/*
 * Persistent record for the ResourcesInTask table that holds an object id, a project id and
 * version, and a two-dimensional array of task ids. processColumns moves each field through the
 * column definitions of one shared static table definition. getTableDef returns that same
 * definition to UsedInTask code.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class ResInTask extends UsedInTask
{
	//-------------------------------------------------------------------------
	//  EMPTY CONSTRUCTOR
	//-------------------------------------------------------------------------

	public ResInTask()
	{
	}

	//-------------------------------------------------------------------------
	//  METHODS DECLARED IN PersistentObject
	//-------------------------------------------------------------------------   

	@Override
	public void processColumns(ProcessColControl ctrl) throws DBInterfaceException
	{
		// Process main record identifier.
		super.objectId = processColumn(ctrl, tableDef.objectId, super.objectId, true);

		// Process project identifier and version.
		projectId = processColumn(ctrl, tableDef.projectId, projectId, true);
		// The key columns are passed true and taskList false, so a change to this flag on one
		// column changes how that column is processed against the others.
		projectVersion = processColumn(ctrl, tableDef.projectVersion, projectVersion, true);

		// Process list of global task ID's.
		taskList = (long[][])processColumn(ctrl, tableDef.taskList, taskList, false);
	}

	//-------------------------------------------------------------------------
	//  METHODS DECLARED IN UsedInTask
	//-------------------------------------------------------------------------

	@Override
	public UsedInTask.TableDef getTableDef() { return tableDef; }

	//-------------------------------------------------------------------------------
	//   TABLE DEFINITION
	//-------------------------------------------------------------------------------

	public static class TableDef extends UsedInTask.TableDef
	{
		public static String tableName() 
		{
			// This name reaches UsedInTask.TableDef through the constructor below, so both the
			// table this class reads and the one it writes follow it.
			return "ResourcesInTask";
		}

		public TableDef()
		{
			super(tableName());
		}
	}

	/**
	 * One instance shared by every ResInTask; processColumns reads its columns and getTableDef
	 * returns it, so the two always agree.
	 */
	public static final TableDef tableDef = new TableDef();
}
