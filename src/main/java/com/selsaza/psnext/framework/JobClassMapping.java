/*
 * A database mapping table that maps old job class IDs to new ones for the
 * HierarchicalCategoryMapping base. Its TableDef declares OldID as the key column and NewID as a
 * plain column, and the source and target getters report those two columns.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;

/**
 * Database mapping table which maps an old job class ID
 * to a new ID.
 *
 */
public class JobClassMapping extends HierarchicalCategoryMapping
{
	public static final long serialVersionUID = 9099205986243621L;

	public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef
	{
		public static final long serialVersionUID = 2781250703233197488L;
		
		static public String tableName()
		{
			return "JobClassMapping";
		}
		
		/**
		 * These static columns are set only when a TableDef is constructed; until then the getters
		 * below return null.
		 */
		public static ColDef oldIdCol;
		public static ColDef newIdCol;
		
		public TableDef()
		{
			super(tableName());

			// OldID is the key column, so each old ID maps to one row.
			oldIdCol = addKeyColumn("OldID", 3, 19);
			newIdCol = addColumnWithLength("NewID", 3, 19, 0);
		}
		
		/**
		 * No indexes are added beyond the key.
		 */
		@Override
		public void makeTableIndexes()
		{
		}
	}
	
	@Override
	public ColDef getSourceColumn()
	{
		return TableDef.oldIdCol;
	}

	@Override
	public ColDef getTargetColumn()
	{
		return TableDef.newIdCol;
	}
}
