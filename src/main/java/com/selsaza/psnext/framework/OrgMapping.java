/*
 * Defines a table of OldID and NewID columns, keyed on OldID; getSourceColumn and getTargetColumn
 * return them as the mapping's source and target.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;

public class OrgMapping extends HierarchicalCategoryMapping {

   public static final long serialVersionUID = 6381403772377181923L;

   public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef {
      /** Serial version for object serialization.*/
      public static final long serialVersionUID = 3902388738250221920L;

      public static String getTableName14() {
         return "OrgMapping";
      }

      public TableDef() {
         super(getTableName14());
         oldIdColumn = addKeyColumn("OldID", 3, 19);
         newIdColumn = addColumnWithLength("NewID", 3, 19, 0);
      }

      public void makeTableIndexes() {
      }

      /**
       * Static and set by the TableDef constructor, so both getters return null until a TableDef
       * has been built.
       */
      public static ColDef oldIdColumn;
      public static ColDef newIdColumn;
   }

   public ColDef getSourceColumn() {
      return TableDef.oldIdColumn;
   }

   public ColDef getTargetColumn() {
      return TableDef.newIdColumn;
   }
}
