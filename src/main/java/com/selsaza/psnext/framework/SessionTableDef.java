/*
 * Defines the "Session" table: a 19-digit decimal key column, an 80-character session key and a
 * last-update timestamp, indexed by that timestamp.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

public class SessionTableDef extends TableDef
{
   public SessionTableDef()
   {
      super(getTableName20());
      // The column definitions are static but only assigned here, so a SessionTableDef must be
      // constructed before SessionRecord uses them.
      idColumn = addKeyColumn("ID", java.sql.Types.DECIMAL, 19);
      sessionKeyColumn = addColumnWithLength("SessionKey", java.sql.Types.VARCHAR, 80, 0);
      lastUpdateColumn = addColumn("LastUpdateDate", java.sql.Types.TIMESTAMP, 0);
   }

   //==========================================
public static String getTableName20()
{
   return "Session";
}

//==========================================
static public ColDef idColumn;
static public ColDef sessionKeyColumn;
static public ColDef lastUpdateColumn;

//==========================================
public static final long serialVersionUID = 8092020017644258649L;


   //===============================================
   public void makeTableIndexes()
   {
      // Indexes the timestamp column that deleteExpired filters on.
      addIndex("DateNdx", false).addColumn(lastUpdateColumn);
   }
}
