/*
 * Holds one timesheet estimate row for the Overview tree, drawn mostly from timesheet table
 * columns plus the task name from the task table. processColumns sends each public field through
 * the inherited processColumn helpers and stores each result. OverviewTreeNode reads taskName to
 * build the overdue estimate label.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.TaskTableDef;

public class OverviewTimesheetEstimate extends PersistentObject
{
    public static final long serialVersionUID = 3557683889485804737L;

    public long periodId;
    public long assignmentId;
    public long ownerId;
    public long statusId;
    /**
     * Starts at -1.0, so an estimate whose column was never processed can be told apart from a
     * real zero estimate.
     */
    public double estimatedHours = -1.0;
    public java.util.Date dueDate;
    public java.util.Date periodStart;
    public java.util.Date periodEnd;
    public String taskName;

    public void processColumns(ProcessColControl control) throws DBInterfaceException {
        periodId = processColumn(control, TimesheetTableDef.projectIdCol, periodId, true);
        assignmentId = processColumn(control, TimesheetTableDef.workPackageIdCol, assignmentId, true);
        taskName = processColumn(control, TaskTableDef.nameCol, taskName, true);

        ownerId = processColumn(control, TimesheetTableDef.taskIdCol, ownerId, true);
        statusId = processColumn(control, TimesheetTableDef.resourceIdCol, statusId, true);
        estimatedHours = processColumn(control, TimesheetTableDef.remainingEstimateCol, estimatedHours, false);
        periodStart = processColumn(control, TimesheetTableDef.actualStartCol, periodStart, false);
        periodEnd = processColumn(control, TimesheetTableDef.completedDateCol, periodEnd, false);
        // dueDate alone goes through processColumnWithDST, while the other two dates use plain
        // processColumn.
        dueDate = processColumnWithDST(control, TimesheetTableDef.lastUpdateDateCol, dueDate, false);
    }
}
