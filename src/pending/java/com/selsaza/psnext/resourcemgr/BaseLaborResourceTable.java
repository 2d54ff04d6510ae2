package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.SessionData;

public class BaseLaborResourceTable extends TableDef {
    public static final long serialVersionUID = 421239855640356550L;

    public static String getTableName43() {
        return "BaseLaborResource";
    }

    public static String getPrimaryKeyClause(DBMetaData dbMeta) {
        return dbMeta.enquote(getTableName43());
    }
    /**
     * These columns are static and are assigned when a table is built, so the newest
     * BaseLaborResourceTable instance sets them for every user.
     */
    public static ColDef personIdColumn, versionColumn, internalLockColumn, resourceObjColumn;
    public static ColDef generationNumColumn, sharedColumn, numberColumn;

    public BaseLaborResourceTable() {
        super(getTableName43());
        sharedColumn = internalVersionColumn;

        // personID is the key column to all tables
        personIdColumn = addKeyColumn("PersonID", 3, 19);
        versionColumn = addPrimaryKeyColumn("Version", 4);
        // Blob column holding the externalized resource, up to 524000 in length.
        resourceObjColumn = addColumnWithLength("ResourceObj", 2004, 524000, 0);
        numberColumn = addColumn("Number", 4, 0);
        generationNumColumn = addColumnWithLength("GenerationNum", 3, 19, 0);
        internalLockColumn = addColumnWithLength("InternalLock", 3, 19, 0);
    }

    @Override
    public void makeTableIndexes() {  
        // Don't index the person id column, it is the key column, and its indexed by definition.
        addIndex("LaborResNumNdx", false).addColumn(numberColumn);
    }

    @Override
    public void createRecords(Database db, SessionData data) throws DBInterfaceException {
        // Seeds the root row with person ID -100, which readExternal and restoreReferences treat
        // as exempt from their checks.
        new BaseLaborResource(-100L).insertIfNew(db, data, true);
    }
}
