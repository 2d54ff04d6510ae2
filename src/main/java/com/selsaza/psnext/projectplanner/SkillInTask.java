/*
 * Database row for the skills-in-task table, reading and writing the object id, project id,
 * project version and task list through a table definition named "SkillsInTask". The single static
 * table definition is shared by every instance and returned by getTableDef.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class SkillInTask extends UsedInTask {

	@Override
	public void processColumns(ProcessColControl control)
		throws DBInterfaceException {
	    // The three id columns pass true and the task list passes false as the last argument; the
	    // task list comes back as a two-dimensional long array.
	    super.objectId = processColumn(control, tableDef.objectId, 
	            super.objectId, true);
	    projectId = processColumn(control, tableDef.projectId, 
	            projectId, true);
	    projectVersion = processColumn(control, tableDef.projectVersion, 
	            projectVersion, true);
	    taskList = (long[][]) processColumn(
            	control, 
            	tableDef.taskList, 
            	taskList, 
            	false);
	}

	@Override
	public UsedInTask.TableDef getTableDef() {
	    // Every instance returns the same static definition.
	    return tableDef; 
	}
	
	/**
	 * The table definition for used in tasks
	 */
	public static class TableDef extends UsedInTask.TableDef {
	    public TableDef() {
	        // The name comes from a static method so it can be passed to the superclass
	        // constructor.
	        super(getTableName40());
	    }

		public static String getTableName40() {
			return "SkillsInTask";
		}
	}

    /**
     * Used in task table definition
     */
    public static final TableDef tableDef = new TableDef();

}
