/*
 * Records an old-to-new ID pair for a skill in the SkillMapping table, whose key is OldID and
 * whose value is NewID. The mapping accessors hand the hierarchical category mapping these two
 * columns as source and target.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;

import java.sql.Types;

/**
 * Container for a skill maping. {@link HierarchicalCategoryMapping}.
 */
public class SkillMapping extends HierarchicalCategoryMapping
{
   public static final long serialVersionUID = 2010705939438750377L;

   public SkillMapping()
   {
   }

   @Override
   public ColDef getSourceColumn()
   {
      // The returned column is the nested table's static field, which stays null until that table
      // definition has been constructed.
      return TableDef.oldIdColumn;
   }

   @Override
   public ColDef getTargetColumn()
   {
      return TableDef.newIdColumn;
   }

   /**
    * Because this nested class is also named TableDef, inside SkillMapping that name refers to it,
    * so the superclass has to be written with its full package name.
    */
   public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef
   {
      public static final long serialVersionUID = 5436087321191272958L;

      public static String getTableName22()
      {
         return "SkillMapping";
      }

      public static ColDef oldIdColumn;
      public static ColDef newIdColumn;

      public TableDef()
      {
         super(getTableName22());

         oldIdColumn = addKeyColumn("OldID", Types.DECIMAL, 19);
         newIdColumn = addColumnWithLength("NewID", Types.DECIMAL, 19, 0);
      }

      @Override
      public void makeTableIndexes()
      {
         // no indexes for this table
      }
   }
}
