/*
 * Binds cost-in-task records to the "CostsInTask" table: processColumns passes each column of the
 * single shared TableDef through processColumn and writes the returned value back into the
 * inherited field, and getTableDef hands that same definition to the superclass.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class CostInTask extends UsedInTask {
  public static final TableDef tableDef = new TableDef();

  @Override
  public void processColumns(ProcessColControl control)
    throws DBInterfaceException {
    super.objectId = processColumn(control,
				   tableDef.objectId,
				   super.objectId,
				   true);
    projectId = processColumn(control,
			      tableDef.projectId,
			      projectId,
			      true);
    projectVersion = processColumn(control,
				   tableDef.projectVersion,
				   projectVersion,
				   true);
    // Only the task list column is processed with the flag false, and its value is cast to a
    // two-dimensional long array.
    taskList = (long[][]) processColumn(control,
					tableDef.taskList,
					taskList,
					false);
  }

  @Override
  public UsedInTask.TableDef getTableDef() {
    return tableDef;
  }

  public static class TableDef extends UsedInTask.TableDef {
    private TableDef() {
      super(tableName());
    }

    public static String tableName() {
      return "CostsInTask";
    }
  }
}
