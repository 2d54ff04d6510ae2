package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataModel;

/**
 * Finds the task and assignment behind the cell being edited, taking them from the container or,
 * failing that, from the grid.
 */
public class LaborAssignment$LaborAssignmentIndirectField$1_1ParentInfo {
	/**
	 * The task of the assignment
	 */
	public Task task = null;
	/**
	 * The assignment
	 */
	public Assignment assignment = null;

	public FieldGridDataModel gridDataModel = null;
	public final LaborAssignment.LaborAssignmentIndirectField field;
	
	/**
	 * The ParentInfo constructor extracts information about the parent data provider of the LaborAssignmentIndirectField.  This parent data provider may be the
	 * assignment of the container or, if the container has no provider, ParentInfo uses the grid's data model
	 * to get the assignment of the current cell and its task.
	 */
	public LaborAssignment$LaborAssignmentIndirectField$1_1ParentInfo(LaborAssignment.LaborAssignmentIndirectField arg0, FieldCellEditorContainer container) {
field=arg0;
		FieldDataProvider provider = container.getDataProvider();
		Grid grid;
		GridDataModel temp;
	
		if (provider == null) {
			// Only a FieldGridDataModel can hand back the provider of a cell, so other models
			// leave task and assignment null.
			if ((grid = container.getGrid())!=null && ((temp = grid.getDataModel()) instanceof FieldGridDataModel)) {
				FieldDataProvider assignmentProvider;
	
				gridDataModel = (FieldGridDataModel)temp;
	
				// A provider is looked up only when the cell has none directly, and the fallback
				// asked with true must exist.
				if ((gridDataModel.getDataProvider(grid.getEditingRow(), grid.getEditingColumn(), false) == null) && ((assignmentProvider = gridDataModel.getDataProvider(grid.getEditingRow(), grid.getEditingColumn(), true)) != null)) {
					if (assignmentProvider instanceof Assignment) {
						task = ((Assignment)assignmentProvider).getTask();
					}
					// The provider that was found is stored on the cell so later lookups get it
					// directly.
					gridDataModel.setDataProvider(grid.getEditingRow(), grid.getEditingColumn(), assignmentProvider);
				}
			}
		} else if (provider instanceof Assignment) {
			assignment = (Assignment)provider;
			task = assignment.getTask();
		}
	}
}
