/*
 * Holds one assignment row together with task columns for the overview, and maps each public field
 * to a database column in processColumns using the PersistentObject helpers. Every processColumn
 * call receives the ProcessColControl and the field's current value, and its result is written
 * back into that same field, so the field list and the column list must stay in step; toString
 * yields the task name, which is null until a name has been loaded.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.AssignmentTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;

import java.util.Date;

public class OverviewAssignment extends PersistentObject 
{
    public static final long serialVersionUID = 8533970042235624539L;
    public String taskName;
    /**
     * These two literals are what processColumn first receives as the current value for the task
     * id and WBS columns, unlike the other fields, which start as null or zero.
     */
    public String taskUid = "TASK001";
    public String wbsId = "A.0.A.1";
    public long overtimeWork;
    public long resourceId;
    public long assignmentUid;
    public long projectUid;
    public java.util.Date startDate;
    public java.util.Date finishDate;
    public int priority;
    public String statusText;
    public java.util.Date timesheetDate;
    public int rowIndex;
    public Date baselineStart;
    public Date baselineFinish;
    public Date actualStart;
    public long scaleId;
    
    @Override
    public String toString()
    {
        return taskName;
    }
    
    @Override
    public void processColumns(ProcessColControl ctl) throws DBInterfaceException 
    {
        taskName 		= processColumn(ctl, TaskTableDef.nameCol, taskName, true);    
        taskUid 		= processColumn(ctl, TaskTableDef.idCol, taskUid, true);
        wbsId 			= processColumn(ctl, TaskTableDef.wbsCol, wbsId, true);
        statusText 		= processColumn(ctl, TaskTableDef.outlineCodeCol, statusText, true);
        priority 		= processColumn(ctl, TaskTableDef.outlineIndexCol, priority, true);
        // Fields are bound to columns by the code, not by their names: resourceId reads
        // AssignmentTableDef.projectId and projectUid reads AssignmentTableDef.resourceId, so
        // check each pairing before relying on a field.
        resourceId 		= processColumn(ctl, AssignmentTableDef.projectId, resourceId, true);
        assignmentUid 	= processColumn(ctl, AssignmentTableDef.taskId, assignmentUid, true);
        projectUid 		= processColumn(ctl, AssignmentTableDef.resourceId, projectUid, true);
        overtimeWork 	= processColumn(ctl, AssignmentTableDef.workPackageId, overtimeWork, false);
        startDate 		= processColumn(ctl, AssignmentTableDef.start, startDate, false);
        finishDate 		= processColumn(ctl, AssignmentTableDef.finish, finishDate, false);
        actualStart     = processColumn(ctl, AssignmentTableDef.completedDate, actualStart, false);
        // Only this date goes through processColumnWithDST; the other three dates use plain
        // processColumn.
        timesheetDate 	= processColumnWithDST(ctl, AssignmentInputTable.lastUpdateDateColumn, timesheetDate, false);
        rowIndex 		= processColumn(ctl, AssignmentInputTable.statusColumn, rowIndex, false);
        
         	// scaleId, read from the person id column, is passed true like the first eight
         	// columns, while the five lines before it pass false.
         	scaleId 		= processColumn(ctl, AssignmentInputTable.personIdColumn, scaleId, true);
    }
}
