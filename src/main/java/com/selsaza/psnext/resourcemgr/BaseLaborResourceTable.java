/*
 * Defines the BaseLaborResource table: person ID and version form the key, the ResourceObj blob
 * carries the serialized resource, and Number, GenerationNum and InternalLock each hold a single
 * value. The constructor fills the static ColDef fields, including aliases that point at the same
 * column objects, and createRecords seeds the table with the root resource.
 */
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
     * These statics stay null until a BaseLaborResourceTable has been constructed, and each
     * construction assigns them again.
     */
    public static ColDef personIdColumn, versionColumn, internalLockColumn, resourceObjColumn;
    public static ColDef generationNumColumn, sharedColumn, numberColumn;
    /** other names of the columns, as the snapshot, session and processor code use them */
    public static ColDef idColumn, internalIdCol, PERSON_ID, USER_ID, DATA, blobColumn, GENERATION, lockColumn;
    /** the version column: 0 is the published resource */
    public static ColDef PUBLISH_STATE, STATUS, statusCol, typeColumn;

    public static String tableName(DBMetaData meta) {
        return getTableName43();
    }

    public BaseLaborResourceTable() {
        super(getTableName43());
        // Refers to the version column that TableDef supplies, not to the Version key column
        // below.
        sharedColumn = internalVersionColumn;

        // personID is the key column to all tables
        personIdColumn = addKeyColumn("PersonID", 3, 19);
        versionColumn = addPrimaryKeyColumn("Version", 4);
        resourceObjColumn = addColumnWithLength("ResourceObj", 2004, 524000, 0);
        numberColumn = addColumn("Number", 4, 0);
        generationNumColumn = addColumnWithLength("GenerationNum", 3, 19, 0);
        internalLockColumn = addColumnWithLength("InternalLock", 3, 19, 0);
        // The aliases are the same ColDef objects, so any of them names the same database column.
        idColumn = internalIdCol = PERSON_ID = USER_ID = personIdColumn;
        DATA = blobColumn = resourceObjColumn;
        GENERATION = generationNumColumn;
        lockColumn = internalLockColumn;
        PUBLISH_STATE = STATUS = statusCol = typeColumn = versionColumn;
    }

    @Override
    public void makeTableIndexes() {  
        // Don't index the person id column, it is the key column, and its indexed by definition.
        addIndex("LaborResNumNdx", false).addColumn(numberColumn);
    }

    @Override
    public void createRecords(Database db, SessionData data) throws DBInterfaceException {
        // The root record has person ID -100, the ID that readExternal and restoreReferences
        // exempt from their checks.
        new BaseLaborResource(-100L).insertIfNew(db, data, true);
    }
}
