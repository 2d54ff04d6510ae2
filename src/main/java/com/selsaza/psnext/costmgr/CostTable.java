/*
 * Defines the Cost table with InternalID as key column and Version as primary key column.
 * doPurgeCost and loadCost rely on one id having separate Version 0 and Version 1 rows. The column
 * definitions are static fields assigned by the constructor, with alias fields that other code
 * uses. createRecords seeds the deletion tracker row that the purge and overwrite paths in
 * CostProcessor stamp with generation numbers.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.SessionData;

import java.sql.Types;

public class CostTable extends TableDef {
public static final long serialVersionUID = 6127619565130985679L;
	public static ColDef colInternalId;

public static ColDef colId;

public static ColDef colVersion;

public static ColDef colName;

public static ColDef colInternalLock;

public static ColDef colCostObj;

public static ColDef colGenerationNum;

public static ColDef colOrgId;

public static ColDef colCanPurge;

public static ColDef colOrgHistory;

/** The organization the item moves to with a pending reorganization; -100 when none. */
public static ColDef reOrgId;


/** other names of the columns, as the snapshot, view and reorganization code use them */
public static ColDef ID, DATA, GENERATION, versionCol, tableDef;

public static String tableName() {
	return "Cost";
}

/**
 * The static ColDef fields stay null until a CostTable is constructed, and each new construction
 * reassigns them.
 */
public CostTable() {
	super(tableName());
	
    	colInternalId       =   addKeyColumn("InternalID",   Types.DECIMAL,  19);
		colVersion          =   addPrimaryKeyColumn("Version",4);
		colId               =   addColumnWithLength("ID", Types.VARCHAR, 100, 256);
		colName             =   addColumnWithLength("Name", Types.VARCHAR, 100,0);		
		colOrgId            =   addColumnWithLength("OrgID",Types.DECIMAL,19, 0);		
		colCostObj          =   addColumnWithLength("CostObj",Types.BLOB,524000,0);
		colGenerationNum    =   addColumnWithLength("GenerationNum",Types.DECIMAL,19,0);
		colInternalLock     =   addColumnWithLength("InternalLock",Types.DECIMAL,19,0);
		colCanPurge         =   addColumnWithLength("CanPurge",Types.CHAR,1,0);
		colOrgHistory       =   addColumnWithLength("OrgHistory",Types.BLOB,65000,0);
		reOrgId             =   addColumnWithLength("ReOrgID",Types.DECIMAL,19,0);
		// These aliases point at the same ColDef objects; DATA and tableDef both refer to the
		// CostObj column.
		ID = colInternalId;
		DATA = colCostObj;
		tableDef = colCostObj;
		GENERATION = colGenerationNum;
		versionCol = colVersion;
	}
	
	/**
	 * This empty override creates no extra indexes.
	 */
	public void makeTableIndexes() {
	}

    public void createRecords(Database db, SessionData sessiondata) throws DBInterfaceException{
       
        {
    		// The row with the reserved id -100 and the name DELETION TRACKER is inserted only if
    		// new, so repeated setup does not duplicate it.
    		Cost worker = new Cost(-100L);
    		worker.setName(null, "DELETION TRACKER");
            worker.insertIfNew(db, sessiondata, true);
        }
    }
}
