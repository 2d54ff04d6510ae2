/*
 * Describes the CannedReport database table for the TableDef layer: the constructor registers ten
 * columns with their SQL types and sizes, keyed on InternalID, and stores each ColDef in a static
 * field that other code can reference.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

import java.sql.Types;

/**
* This TableDef contains definitions for a database table.
*/
public class CannedReportTable extends TableDef {

  public static final long serialVersionUID = 3462481712870794164L;

  public static String getTableName42() {
    return "CannedReport";
  }

  /** The column describing a row (its name), as for the other tables' description columns. */
  public static ColDef description;

  public static ColDef internalIdColumn;
  public static ColDef reportIdColumn;
  public static ColDef generationColumn;
  public static ColDef nameColumn;
  public static ColDef folderColumn;
  public static ColDef reportDataColumn;
  public static ColDef aclColumn;
  public static ColDef definitionColumn;
  public static ColDef internalLockColumn;
  public static ColDef startColumn;

  public CannedReportTable() {
  	super(getTableName42());
  	// Each construction reassigns these static fields, so they hold the columns of the most
  	// recently built instance.
  	internalIdColumn = addKeyColumn("InternalID", Types.DECIMAL, 19);
  	reportIdColumn = addColumnWithLength("ReportID", Types.DECIMAL, 19, 0);
  	nameColumn = addColumnWithLength("Name", Types.VARCHAR , 100, 0);
  	description = nameColumn;
  	folderColumn = addColumnWithLength("Folder", Types.VARCHAR , 100, 0);
  	generationColumn = addColumnWithLength("Generation", Types.DECIMAL, 19, 0);
  	// The three BLOB columns share the same 1,000,000,000 length and the same last argument, 8.
  	reportDataColumn = addColumnWithLength("ReportData", Types.BLOB, 1000000000, 8);
  	aclColumn = addColumnWithLength("ACL", Types.BLOB, 1000000000, 8);
  	definitionColumn = addColumnWithLength("Definition", Types.BLOB, 1000000000, 8);
  	internalLockColumn = addColumnWithLength("InternalLock", Types.DECIMAL, 19, 0);
  	startColumn = addColumn("Start", Types.TIMESTAMP, 0);
  }

  /**
   * Left empty, so this table defines no indexes.
   */
  @Override
  public void makeTableIndexes() {
  }

}
