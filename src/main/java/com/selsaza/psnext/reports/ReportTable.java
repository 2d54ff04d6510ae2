package com.selsaza.psnext.reports;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

import java.sql.Types;

/**
 * Definition of the Report table
 */
public class ReportTable extends TableDef {

    public static String tableName() {
        return "Report";
    }

    /** Serial UID **/
    public static final long serialVersionUID = 3462481712870794164L;

    // Report Internal ID (lng)
    public static ColDef internalIdColumn;

    // Object of the Report in binary format (lob)
    public static ColDef reportObjColumn;

    // Header of the Report in binary format (lob)
    public static ColDef reportHeaderObjColumn;

    // Report Internal Lock (lng).
    public static ColDef internalLockColumn;

    // Generation
    public static ColDef generationColumn;

    /**
     * Defines a table and its columns
     */
    public ReportTable() {
        super(tableName());

        // The key is a 19-digit decimal, which is wide enough to hold any Java long identifier.
        internalIdColumn = addKeyColumn("InternalID", Types.DECIMAL, 19);
        // The report body may be up to a billion bytes, while the header below is limited to
        // 100000, so the header can be loaded without reading the full report.
        reportObjColumn = addColumnWithLength("ReportObj", Types.BLOB, 1000000000, 8);
        reportHeaderObjColumn = addColumnWithLength("ReportHeaderObj", Types.BLOB, 100000, 8);
        internalLockColumn = addColumnWithLength("InternalLock", Types.DECIMAL, 19, 0);
        generationColumn = addColumnWithLength("Generation", Types.DECIMAL, 19, 0);
    }

    @Override
    public void makeTableIndexes() {
    }
}
