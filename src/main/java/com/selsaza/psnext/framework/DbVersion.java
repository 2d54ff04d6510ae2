/*
 * Maps one row of the Version table onto a Version value plus a type and product string, and reads
 * the stored database version back. processColumns moves each column through the column controls
 * held in DbVersionTable's static fields, so a DbVersionTable must have been constructed before it
 * runs. readVersion selects the row whose type is 'd' and loads it through that same column
 * mapping.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.util.ExtException;

import java.sql.ResultSet;

public class DbVersion extends PersistentObject {

    public static final long serialVersionUID = 2480120055079166810L;
    private Version version = null;
    private String type;
    private String product;
    
    public DbVersion() {
        // Starts at version 0.0 with a blank micro character, so processColumns has a Version to
        // read from and write into unless setVersion later passes null.
        this.version = new Version(0, 0, ' ', 0);
    }
    
    public void processColumns(ProcessColControl procCtl) throws DBInterfaceException {

        version.setMajor( processColumn(procCtl, DbVersionTable.majorColumn, version.getMajor(), false) );
        version.setMinor( processColumn(procCtl, DbVersionTable.minorColumn, version.getMinor(), false) );
        // The micro part is a single char stored in a one-character VARCHAR column. It travels as
        // a String and is turned back with charAt(0), so an empty string from the column would
        // make that call throw.
        Character microCharacter = new Character( version.getMicro() );
        String microString = processColumn(procCtl, DbVersionTable.microColumn, microCharacter.toString(), false);
        version.setMicro( microString.charAt(0) );
        version.setNano( processColumn(procCtl, DbVersionTable.nanoColumn, version.getNano(), false) );
        type             = processColumn(procCtl, DbVersionTable.typeColumn, type, true);
        product          = processColumn(procCtl, DbVersionTable.productColumn, product, true);
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public Version getVersion() {
        return version;
    }
    
    public void setType( String aType ) {
        type = aType;
    }

    public String getType() {
        return type;
    }
    
    public void setProduct( String aProduct ) {
        product = aProduct;
    }
    
    public Version readVersion( Database db ) throws ExtException {
        Version dbVersion = null;
        ResultSet results = null;
        try {
            // Be sure that table exists
            if (TableDef.tableExists( db, DbVersionTable.getVersionTableName() )) {
                close(results);

                // Matches the type 'd' row that DbVersionTable.createVersionRecords writes for the
                // current version.
                String whereClause = " WHERE " +
                    DbVersionTable.typeColumn.getFullName(db.getMetaData()) +
                    " = 'd'";

                results = this.select( db, whereClause, null );

                // Only the first matching row is loaded. A missing table or no matching row leaves
                // the result null.
                if ( results.next() ) {
                    this.loadFromResultSet( results, db.getMetaData(), null);
                    // Returns a newly constructed Version rather than the field that later loads
                    // into this object reuse.
                    dbVersion = new Version( this.getVersion() );
                }
            }
        }
        catch ( Throwable t) {
            // Any failure, unchecked errors included, reaches the caller as an ExtException, and
            // the finally block still closes the result set.
            throw ExtException.wrap(t, "Failed while reading version information from database");
        }
        finally {
            close(results);
        }

        return dbVersion;
    }
}
