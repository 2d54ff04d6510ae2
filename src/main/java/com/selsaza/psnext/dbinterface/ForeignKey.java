/*
 * Builds the SQL CONSTRAINT ... FOREIGN KEY ... REFERENCES clause for a named key from its ordered
 * list of ColDef columns and the name of the referenced table.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.util.Verify;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ForeignKey {

    private String name;
    private String refTable; // name of table to which the foreign key points
    private List columns = new ArrayList(); // columns of this foreign key (ColDef instances)

    public String getName() {
        return name;
    }

    /**
     * The column list must not be empty, and Verify.check reports it when it is. Names are joined
     * by commas with no spaces, so columns A and B referencing T give CONSTRAINT <enquoted name>
     * FOREIGN KEY (A,B) REFERENCES <qualified T>. Whether a catalog goes into the qualified name
     * follows the driver's supportsCatalogsInIndexDefinitions.
     */
    public String toSql(Database db) throws DBInterfaceException, SQLException {

        if (columns.isEmpty())
			Verify.check(false,
                          "You must specify columns for foreign key "+name
                          + ". You can do so in the makeForeignKeys of your derived TableDef"

                          + " using the ForeignKey.addCol method.");

        String sql = "CONSTRAINT "+db.getMetaData().enquote(name) + " FOREIGN KEY (";

        Iterator i = columns.iterator();
        sql += ((ColDef) i.next()).getName(db.getMetaData());
        while (i.hasNext())
            sql += ","+((ColDef) i.next()).getName(db.getMetaData());

        String qualifiedName = db.makeQualifiedName(refTable, db.getConnection().getMetaData().supportsCatalogsInIndexDefinitions());
        sql += ") REFERENCES "+qualifiedName;

        return sql;
    }
}
