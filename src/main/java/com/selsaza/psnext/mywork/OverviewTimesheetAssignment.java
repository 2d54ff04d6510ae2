/*
 * Holds one row of timesheet-assignment data for the Overview tree, with task fields read from
 * task table columns and assignment fields from assignment table columns. As a PersistentObject,
 * it passes each public field through the inherited processColumn in processColumns and stores the
 * result back. toString supplies the task name wherever the object is shown as text.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.AssignmentTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;

public class OverviewTimesheetAssignment extends PersistentObject
{
    public static final long serialVersionUID = -414122523787621598L;

    public String taskName;
    /**
     * taskId and wbsCode start with fixed non-null values, so they are never null before
     * processColumns assigns them; every other object field starts null.
     */
    public String taskId = "TASK001";
    public String wbsCode = "A.0.A.1";
    public long sequenceNumber;
    public long assignmentId;
    public long resourceId;
    public long projectId;
    public java.util.Date startDate;
    public java.util.Date finishDate;
    public int taskPriority;
    public String taskType;
    public java.util.Date deadline;

    public String toString()
    {
        // Returns null while taskName has not been set.
        return taskName;
    }
    /**
     * Task table columns come first, then assignment columns. The last argument is true for the
     * five task columns and the three id columns, and false for the four remaining assignment
     * columns.
     */
    public void processColumns(ProcessColControl control) throws DBInterfaceException {
        taskName = processColumn(control, TaskTableDef.nameCol, taskName, true);
        taskId = processColumn(control, TaskTableDef.idCol, taskId, true);
        wbsCode = processColumn(control, TaskTableDef.wbsCol, wbsCode, true);
        taskType = processColumn(control, TaskTableDef.outlineCodeCol, taskType, true);
        taskPriority = processColumn(control, TaskTableDef.outlineIndexCol, taskPriority, true);

        assignmentId = processColumn(control, AssignmentTableDef.projectId, assignmentId, true);
        resourceId = processColumn(control, AssignmentTableDef.taskId, resourceId, true);
        projectId = processColumn(control, AssignmentTableDef.resourceId, projectId, true);
        sequenceNumber = processColumn(control, AssignmentTableDef.workPackageId, sequenceNumber, false);
        startDate = processColumn(control, AssignmentTableDef.start, startDate, false);
        finishDate = processColumn(control, AssignmentTableDef.finish, finishDate, false);
        deadline = processColumn(control, AssignmentTableDef.completedDate, deadline, false);
    }
}
