package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

/**
 * the resource profile table.
 */

public class ResourceProfileTableDef extends TableDef {
  /**
   * Fixed serialization id; do not change it.
   */
  public static final long serialVersionUID = -3576344915790233118L;
  /**
   * Static and reassigned by each new instance; null until one has been built.
   */
  public static ColDef objectIdColumn;
  public static ColDef resourceDataColumn;

  /**
   * @return reurns the table's name
   */
  public static String tableName() {
    return "ResourceProfile";
  }

  /**
   * constructs a ResourceProfileTableDef with all the ResourceProfile table info
   */
  public ResourceProfileTableDef() {
    super(ResourceProfileTableDef.tableName());
    {
       // The key is a string column of size 25, not a numeric id.
       objectIdColumn = addKeyColumn("ObjectID",
                              12, 25);
      // A single large data column, up to 4000000 in size.
      resourceDataColumn = addColumnWithLength("ResourceData",
                             2004, 4000000,
                             8);
    }
  }

  @Override
  public void makeTableIndexes() {
  }

}
