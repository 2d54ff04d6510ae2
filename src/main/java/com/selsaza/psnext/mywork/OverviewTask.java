/*
 * Holds one task row for the overview and binds its public fields to task table and TaskInputTable
 * columns in processColumns. Each processColumn result is stored back into the field it was
 * passed; toString yields the task name.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.TaskTableDef;

import java.util.Date;

public class OverviewTask extends PersistentObject
{
    public static final long serialVersionUID = 7651978785077616983L;
    public String taskName;
    public long taskUid;
    public long projectUid;
    public long parentUid;
    public int outlineLevel;
    public long durationValue;
    public long workValue;
    public long costValue;
    public String wbsCode;
    public String notes;
    public int percentComplete;
    public Date startDate;
    public Date finishDate;
    public Date deadlineDate;
    public String constraintType;
    public Date actualStart;
    public int milestoneFlag;
    public long scaleId;
    /**
     * Transient, so it is not serialized and is false again after deserialization; processColumns
     * never touches it.
     */
    public transient boolean expanded = false;

    @Override
    public String toString()
    {
        return taskName;
    }
    
    @Override
    public void processColumns(ProcessColControl ctl) throws DBInterfaceException 
    {
        // The three id fields and scaleId are the only columns passed true; every other column is
        // passed false.
        taskUid 		= processColumn(ctl, TaskTableDef.internalIdCol, taskUid, true);
        projectUid 		= processColumn(ctl, TaskTableDef.workPackageIdCol, projectUid, true);
        parentUid 		= processColumn(ctl, TaskTableDef.projectIdCol, parentUid, true);
        taskName		= processColumn(ctl, TaskTableDef.nameCol, taskName, false);
        outlineLevel 	= processColumn(ctl, TaskTableDef.outlineIndexCol, outlineLevel, false);
        // Columns are bound by the code, not by name: durationValue, workValue and costValue read
        // the three manager id columns, and notes reads idCol.
        durationValue 	= processColumn(ctl, TaskTableDef.manager1IdCol, durationValue, false);
        workValue 		= processColumn(ctl, TaskTableDef.manager2IdCol, workValue, false);
		costValue 		= processColumn(ctl, TaskTableDef.manager3IdCol, costValue, false);
        wbsCode 		= processColumn(ctl, TaskTableDef.wbsCol, wbsCode, false);
        notes 			= processColumn(ctl, TaskTableDef.idCol, notes, false);
        percentComplete = processColumn(ctl, TaskTableDef.numberCol, percentComplete, false);
        startDate 		= processColumn(ctl, TaskTableDef.startCol, startDate, false);
        finishDate 		= processColumn(ctl, TaskTableDef.finishCol, finishDate, false);
        deadlineDate 	= processColumn(ctl, TaskTableDef.requiredDateCol, deadlineDate, false);
        constraintType 	= processColumn(ctl, TaskTableDef.outlineCodeCol, constraintType, false);
        
        // Only actualStart, read from TaskInputTable.lastUpdateDate, uses processColumnWithDST.
        actualStart 	= processColumnWithDST(ctl, TaskInputTable.lastUpdateDate, actualStart, false);
        milestoneFlag 	= processColumn(ctl, TaskInputTable.status, milestoneFlag, false);
        scaleId 		= processColumn(ctl, TaskInputTable.personId, scaleId, true);
    }
}
