/*
 * Defines the Version table, with Type and Product as its key columns, and writes its initial
 * rows. The constructor stores each column definition in a static field that DbVersion reads, so
 * every new instance replaces those shared references.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;

import java.sql.Types;

public class DbVersionTable extends TableDef {

    public static final long serialVersionUID = 7656706158769561510L;

    public static ColDef majorColumn;
    public static ColDef minorColumn;
    public static ColDef microColumn;
    public static ColDef nanoColumn;
    public static ColDef typeColumn;
    public static ColDef productColumn;
    public static ColDef textColumn;

    public DbVersionTable() {
        super(getVersionTableName());
        majorColumn = addColumn        ("Major", Types.INTEGER, 1);
        minorColumn = addColumn        ("Minor", Types.INTEGER, 1);
        // Micro is a one-character string, holding the single char that DbVersion keeps for that
        // part.
        microColumn = addColumnWithLength("Micro",   Types.VARCHAR, 1, 1);
        nanoColumn  = addColumn        ("Nano", Types.INTEGER,  1);
        // Type and Product together key a row, so the 'd' and 'r' rows that createVersionRecords
        // writes for the same product stay distinct.
        typeColumn  = addKeyColumn     ("Type", Types.VARCHAR, 25 );
        productColumn = addKeyColumn   ("Product", Types.VARCHAR, 25 );
        textColumn      = addColumnWithLength("Text1", Types.VARCHAR, 25 , 0);
    }

    /**
     * Left empty, so this method adds no indexes to the table.
     */
    public void makeTableIndexes() {
    }

    public static String getVersionTableName() {
        return "Version";
    }

    /**
     * Writes two rows: type 'd' with the current version, which readVersion looks up, and type 'r'
     * with legacyVersion. The same object is reused, so the second write must follow the first.
     */
    public void createVersionRecords( Database db, SessionData data ) throws DBInterfaceException {
        DbVersion dbVersion = new DbVersion();
        try {
            dbVersion.setVersion(PSNextVersions.currentVersion);
            dbVersion.setType( "d" );
            dbVersion.setProduct( "PSNext" );
            dbVersion.insertOrUpdate( db, data, false );
            dbVersion.setVersion( PSNextVersions.legacyVersion );
            dbVersion.setType( "r" );
            dbVersion.setProduct( "PSNext" );
            dbVersion.insertOrUpdate( db, data, false );
        }
        catch (Throwable t) {
            // The wrapped exception is given the DbVersion, which holds whichever of the two
            // records was being written when the failure happened.
            throw DBInterfaceException.wrap(t, dbVersion,
                                            "Exception occurred while calling createRecords method for the " + getVersionTableName() + " table.");
        }
    }

}
