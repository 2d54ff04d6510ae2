/*
 * Ties the inherited hierarchical category mapping to its own table: the source column is the
 * OldID key and the target column is the NewID value, both DECIMAL with 19 digits.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;

import java.sql.Types;

/**
 * Container for a reorganization mapping (old reorganization id to new id).
 * {@link HierarchicalCategoryMapping}.
 */
public class ReOrgMapping extends HierarchicalCategoryMapping {
   public static final long serialVersionUID = 1L;

   public ReOrgMapping() {
   }

   @Override
   public ColDef getSourceColumn() {
      return TableDef.oldIdColumn;
   }

   @Override
   public ColDef getTargetColumn() {
      return TableDef.newIdColumn;
   }

   public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef {
      public static final long serialVersionUID = 1L;

      public static String tableName() {
         return "ReOrgMapping";
      }

      public static ColDef oldIdColumn;
      public static ColDef newIdColumn;

      public TableDef() {
         super(tableName());
         // Each TableDef construction reassigns both static columns; until the first one is built,
         // the mapping's two getters return null.
         oldIdColumn = addKeyColumn("OldID", Types.DECIMAL, 19);
         newIdColumn = addColumnWithLength("NewID", Types.DECIMAL, 19, 0);
      }

      /**
       * Adds no index; OldID is the only column declared as key.
       */
      @Override
      public void makeTableIndexes() {
      }
   }
}
