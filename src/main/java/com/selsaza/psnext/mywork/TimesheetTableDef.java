/*
 * Describes the Timesheet table: its name, four key columns, its data columns and two indexes.
 * Each column definition is stored in a static field, which queries such as
 * TimesheetStatus.loadTimesheetAssignments use to get full column names.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

/**
 * PersistentObject definitions for the Timesheet stuff.
 *
 */
public class TimesheetTableDef extends TableDef
{
    /**
     * Perform versioning for serial I/O.
     */
    public static final long serialVersionUID = -1454899169469947273L;

    // Method to retrieve the table name
    /**
     * Define the name of the Timesheet table
     *
     * @return the Timesheet table name
     */
    public static String tableName()
    {
        return "Timesheet";
    }


    /**
     * For Legacy tables
     */
    @Override
    public boolean isLegacyTable()
    {
        return true;
    }


    /**
     * Assigns the static ColDef fields, so they stay null until an instance has been built, and
     * each new instance replaces them.
     */
    public TimesheetTableDef()
    {
        super(tableName());
        // The four key columns together identify a row: project, work package, task and resource.
        projectIdCol = addKeyColumn("ProjectID", java.sql.Types.DECIMAL, 19);
        workPackageIdCol = addKeyColumn("WorkPackageID", java.sql.Types.DECIMAL, 19);
        taskIdCol = addKeyColumn("TaskID", java.sql.Types.DECIMAL, 19);
        resourceIdCol = addKeyColumn("ResourceID", java.sql.Types.DECIMAL, 19);

        // Large binary columns, each declared with a length of 133000000.
        actualsCol = addColumnWithLength("Actuals", java.sql.Types.BLOB, 133000000, 0);
        origPlannedHoursCol = addColumnWithLength("OrigPlannedHours", java.sql.Types.BLOB, 133000000, 0);
        datedNotesCol = addColumnWithLength("DatedNotes", java.sql.Types.BLOB, 133000000, 0);
        remainingEstimateCol = addColumn("RemainingEstimate", java.sql.Types.DOUBLE, 0);

        // loadTimesheetAssignments compares ActualStart and CompletedDate with a date range to
        // find assignments that overlap it.
        actualStartCol = addColumn("ActualStart", java.sql.Types.TIMESTAMP, 0);
        completedDateCol = addColumn("CompletedDate", java.sql.Types.TIMESTAMP, 0);
        lastUpdateDateCol = addColumn("LastUpdateDate", java.sql.Types.TIMESTAMP, 0);
        userDefinedDataCol = addColumnWithLength("UserDefinedData", java.sql.Types.BLOB, 133000000, 0);
        binaryContentsCol = addColumnWithLength("BinaryContents", java.sql.Types.BLOB, 133000000, 8);
    }

    /**
     * Define the indexes on the table.
     */
    @Override
    public void makeTableIndexes()
    {
        // The ResourceID index serves lookups by resource, such as the query in
        // loadTimesheetAssignments.
        addIndex("ResIdIdx", false).addColumn(resourceIdCol);
        addIndex("TaskIdNdx", false).addColumn(taskIdCol);
    }

    /**
     * Set by the constructor; read by other classes to build queries against this table.
     */
    public static ColDef projectIdCol;
    public static ColDef workPackageIdCol;
    public static ColDef taskIdCol;
    public static ColDef resourceIdCol;
    public static ColDef actualsCol;
    public static ColDef origPlannedHoursCol;
    public static ColDef datedNotesCol;
    public static ColDef remainingEstimateCol;
    public static ColDef actualStartCol;
    public static ColDef completedDateCol;
    public static ColDef lastUpdateDateCol;
    public static ColDef userDefinedDataCol;
    public static ColDef binaryContentsCol;
}
