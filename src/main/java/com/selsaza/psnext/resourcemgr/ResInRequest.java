/*
 * Maps rows of the ResinRequest table, each of which pairs an internal id with a resource id.
 * setIds fills both values, and processColumns moves them to and from the two columns. The nested
 * Table defines those two numeric columns, neither of them a key, and one index on each.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;

public class ResInRequest extends PersistentObject
{
	private long internalId;
	private long resId;
	
	public void setIds(long iId, long resId)
	{
		this.internalId = iId;
		this.resId = resId;
	}

	@Override
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException
	{
		// Both columns are passed with the key flag false, and each returned value is stored back
		// in its field.
		internalId = processColumn(pcc, Table.internalIdCol, internalId, false);
		resId = processColumn(pcc, Table.resIdCol, resId, false);
	}

	
	public static class Table extends TableDef
	{
		public static String tableName()
		{
			return "ResinRequest";
		}
	
		public Table()
		{
			super(tableName());
			// The constructor assigns the static ColDefs that makeTableIndexes uses, so they are
			// set once a table instance exists.
			internalIdCol = addColumnWithLength("InternalID", 3, 19, 0);
			resIdCol = addColumnWithLength("ResID", 3, 19, 0);
		}
		
		@Override
		public boolean isLegacyTable()
		{
			return false;
		}
	
		@Override
		public void makeTableIndexes()
		{
			// One index per column, so lookups by either the internal id or the resource id can
			// use an index.
			addIndex("RIRIDIndx", false).addColumn(internalIdCol);
			addIndex("RIRResIDIndx", false).addColumn(resIdCol);
		}
		
		public static ColDef internalIdCol;
		public static ColDef resIdCol;
	}

}
