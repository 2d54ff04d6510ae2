package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.UsedInTask;

/**
 * Database persistent object representing a task's direct dependencies which reference an Organization.
 */
public class OrgInTask extends UsedInTask {

	/** Serial version for object serialization. */
	public static final long serialVersionUID = -1097925241019432629L;

	/** Singleton TableDef object. */
	public static final TableDef TABLE = new TableDef();

	public static class TableDef extends UsedInTask.TableDef {

		/** Serial version for object serialization. */
		public static final long serialVersionUID = 5508926478005401156L;

		public static String getTableName13()
		{
			return "OrgInTask";
		}

		public TableDef()
		{
			super(getTableName13());
		}
	}

	public void processColumns(ProcessColControl pc) throws DBInterfaceException
	{
		super.objectId = processColumn(pc, TABLE.objectId, super.objectId, true);
		this.projectId = processColumn(pc, TABLE.projectId, this.projectId, true);
		this.projectVersion = processColumn(pc, TABLE.projectVersion, this.projectVersion, true);
		this.taskList = (long[][]) processColumn(pc, TABLE.taskList, this.taskList, false);
	}

	/**
	 * Gets the table definition for this table.
	 *
	 * @return The table definition
	 */
	@Override
	public UsedInTask.TableDef getTableDef()
	{
		return TABLE;
	}

}
