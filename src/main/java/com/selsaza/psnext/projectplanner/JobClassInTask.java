/*
 * Persistent row type for the JobClassesInTask table that reuses UsedInTask's column set.
 * processColumns maps the object, project, version and task list fields to the columns of the one
 * static tableDef, which getTableDef also returns.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class JobClassInTask extends UsedInTask {
	//the global table def instance
	public static final TableDef tableDef = new TableDef();

	@Override
	public void processColumns( ProcessColControl pc ) throws DBInterfaceException {
		objectId = processColumn( pc, tableDef.objectId, objectId, true );
		projectId = processColumn( pc, tableDef.projectId, projectId, true );
		projectVersion = processColumn( pc, tableDef.projectVersion, projectVersion, true );
		taskList = (long [][]) processColumn( pc, tableDef.taskList, taskList, false );
	}

	public static class TableDef extends UsedInTask.TableDef {

		public TableDef() {
			super( tableName() );
		}

		/**
		 * The name is static so the constructor can pass it to super before the instance exists.
		 */
		public static String tableName() {
			return "JobClassesInTask";
		}
	}

	@Override
	public UsedInTask.TableDef getTableDef() {
		return tableDef;
	}
}
