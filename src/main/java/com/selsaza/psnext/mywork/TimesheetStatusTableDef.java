package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

/**
 * PersistentObject definitions for the TimesheetStatus table.
 *
 */
public class TimesheetStatusTableDef extends TableDef
{
    /**
     * Perform versioning for serial I/O.
     */
    public static final long serialVersionUID = -1456179273858181526L;

    // Method to retrieve the table name
    /**
     * Define the name of the table
     *
     * @return the TimesheetStatus table name
     */
    public static String tableName()
    {
        return "TimesheetStatus";
    }


    public TimesheetStatusTableDef()
    {
        super(tableName());
        resourceIdCol = addKeyColumn("ResourceID", java.sql.Types.DECIMAL, 19);

        statusDateCol = addKeyColumn("StatusDate", java.sql.Types.TIMESTAMP, 0);
        statusCol = addColumn("Status", java.sql.Types.INTEGER, 0);
    }

    /**
     * Define the indexes on the table.
     */
    @Override
    public void makeTableIndexes()
    {
        // Nothing required.
    }

    // Identifies the resource ID column
    public static ColDef resourceIdCol;
    public static ColDef statusDateCol;
    public static ColDef statusCol;

}
