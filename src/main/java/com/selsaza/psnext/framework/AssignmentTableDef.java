/*
 * Describes the Assignment table: its columns, the three key columns ProjectID, TaskID and
 * ResourceID, and one index named TimesheetIdx over resource, task, start and finish. The
 * constructor stores each created column in a static field, so other code reaches the columns
 * through those statics, and makeTableIndexes reads them.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.dbinterface.TableIndex;

/**
 * Contains the definition of the table
 */
public class AssignmentTableDef extends TableDef {

    public static final long serialVersionUID = 5738007471416865487L;
    /**
     * Null until an AssignmentTableDef is constructed; each construction overwrites them with that
     * instance's columns.
     */
    public static ColDef projectId;
    public static ColDef taskId;
    public static ColDef resourceId;
    public static ColDef workPackageId;
    public static ColDef duration;
    public static ColDef start;
    public static ColDef finish;
    public static ColDef actualStart;
    public static ColDef actualFinish;
    public static ColDef actualEffort;
    public static ColDef percentComplete;
    public static ColDef completedDate;
    public static ColDef remainingEffort;
    public static ColDef closed;
    public static ColDef extendedFields;
    /** The task's early start and late finish, written with the assignment row (batch e-mail reads them). */
    public static ColDef EARLY_START;
    public static ColDef LATE_FINISH;

    /**
     * Gives the name passed to the TableDef constructor.
     */
    public static String getTableName10() {
        return "Assignment";
    }

    public AssignmentTableDef() {
        super(AssignmentTableDef.getTableName10());
        projectId = addKeyColumn("ProjectID", 3, 19);
        taskId = addKeyColumn("TaskID", 3, 19);
        resourceId = addKeyColumn("ResourceID", 3, 19);
        // Takes the same type arguments as the key columns but is added as a plain column, outside
        // the key.
        workPackageId = addColumnWithLength("WorkPackageID", 3, 19, 0);
        duration = addColumn("Duration", 8, 0);
        start = addColumn("Start", 93, 0);
        finish = addColumn("Finish", 93, 0);

        actualStart = addColumn("ActualStart", 93, 0);
        actualFinish = addColumn("ActualFinish", 93, 0);
        actualEffort = addColumn("ActualEffort", 8, 0);
        percentComplete = addColumn("PercentComplete", 8, 0);
        completedDate = addColumn("CompletedDate", 93, 0);
        remainingEffort = addColumn("RemainingEffort", 8, 0);

        closed = addColumnWithLength("Closed", 1, 1, 0);
        extendedFields =
            addColumnWithLength("ExtendedFields", 2004,
                133000000, 8);
        EARLY_START = addColumn("EarlyStart", 93, 0);
        LATE_FINISH = addColumn("LateFinish", 93, 0);
    }

    @Override
    public void makeTableIndexes() {
        final TableIndex index =
            addIndex("TimesheetIdx", true);
        index.addCol(resourceId);
        index.addCol(taskId);
        index.addCol(start);
        index.addCol(finish);
    }

}
