/*
 * Declares the column layout of the ServletJobDef table and seeds two rows into it once the table
 * exists. The constructor registers each column through the TableDef add methods and keeps the
 * returned ColDef handles in public static fields for other code to use. Those fields are null
 * until an instance has been built, and each new instance overwrites them. createRecords builds
 * two ServletJobDefinition objects and inserts each one through insertIfNew.
 */
package com.selsaza.psnext.servlet;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.PlainDate;

import java.util.Date;

public class ServletJobDefTableDef extends TableDef {
    /** 
     *  Defines the columns of the table.
     */
    public ServletJobDefTableDef() {
        // getName is static so it can be called inside the super call before the instance exists.
        super(getName());
        // This is the primary key
        ServletJobDefTableDef.internalId = addKeyColumn("InternalID",
                3, 19);
        ServletJobDefTableDef.active = addColumnWithLength("Active",
                1, 1, 0);
        ServletJobDefTableDef.description = addColumnWithLength("Description",
                12, 100, 0);
        ServletJobDefTableDef.jobType = addColumn("Type", 4,
                0);
        ServletJobDefTableDef.nextExecute = addColumn("NextDate",
                93, 0);
        ServletJobDefTableDef.lastExecute = addColumn("LastDate",
                93, 0);
        ServletJobDefTableDef.lastStatus = addColumn("LastStatus",
                4, 0);
        ServletJobDefTableDef.jobObject = addColumnWithLength("JobObj",
                2004, 500000, 8);
        ServletJobDefTableDef.internalLock = addColumnWithLength("InternalLock",
                3, 19, 0);
        ServletJobDefTableDef.owner = addColumnWithLength("Owner", 12, 100,
            0);
        ServletJobDefTableDef.heartbeat = addColumnWithLength("Heartbeat", 3, 19,
            0);
    }

    /**
     * Empty override, so this table definition asks for no extra indexes.
     */
    @Override
    public void makeTableIndexes() {
    }

    public static ColDef internalId;
    public static ColDef active;
    public static ColDef description;
    public static ColDef jobType;
    public static ColDef internalLock;
    public static ColDef nextExecute;
    public static ColDef lastExecute;
    public static ColDef lastStatus;
    public static ColDef jobObject;
    public static ColDef owner;
    public static ColDef heartbeat;


    //This is the name of the table.
    public static String getName() {
        return "ServletJobDef";
    }

    /** 
     *  Injects the static data to the table once it's created.
     */
    @Override
    public void createRecords(Database db, SessionData session)
        throws DBInterfaceException {
        // Add a row to the database.
        ServletJobDefinition ex;
        // The first seed row uses the constructor that takes an Integer and a boolean.
        ex = new ServletJobDefinition(1,
                new Integer(0), false);
        ex.insertIfNew(db, session, true);

        // Add a row for a job starting at 1:00:00
        PlainDate exec = new PlainDate();
        exec.setHour(1);
        exec.setMinute(0);
        exec.setSecond(0);

        ex = new ServletJobDefinition(3,
                false, new Date(exec.getTimeInMillis()), 2);
        ex.insertIfNew(db, session, true);

    }
}
