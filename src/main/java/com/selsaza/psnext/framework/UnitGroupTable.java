package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;

/**
 * Section of the application database which is used to track cost unit groups.
 */
public class UnitGroupTable extends TableDef
{
	/**
	 * Serialization version ID.
	 */
	public static final long serialVersionUID = -8093225175502471129L;
		
	/**
	 * Definition for the <code>InternalID</code> primary key column.
	 */
	public static ColDef internalIdColumn;
	
	/**
	 * Definition for the <code>UnitGroupObj</code> column.
	 */
	public static ColDef unitGroupObjColumn;

	/**
	 * Definition for the <code>InternalLock</code> column.
	 */
	public static ColDef internalLockColumn;
	
	/**
	 * Returns the name of the table holding <code>UnitGroup</code> objects.
	 * 
	 * @return table name.
	 */
	public static String defaultTableName ()
	{
		return "UnitGroup";
	}

	/**
	 * Creates a UnitGroupTable instance representing the table DB descriptor
	 * for <code>UnitGroup</code> objects.
	 */
	public UnitGroupTable ()
	{
		super (defaultTableName ());        
		internalIdColumn = addKeyColumn ("InternalID", java.sql.Types.DECIMAL,
				19);
		unitGroupObjColumn = addColumnWithLength ("UnitGroupObj",
				java.sql.Types.BLOB, 524000, 0);
		internalLockColumn = addColumnWithLength ("InternalLock", 
				java.sql.Types.DECIMAL, 19, 0);
	}

	/**
	 * Creates indexes for this cost units table.
	 */
	@Override
	public void makeTableIndexes ()
	{
		// currently no indexes
	}

	/**
	 * Inserts the default cost unit group into this database section.
	 *
	 * @param db database in which to create records.
	 * @param sd session used for the operation.
	 */
	@Override
	public void createRecords (Database db, SessionData sd)
		throws DBInterfaceException
	{
		// Create a generic unit group if it does not exist yet.
		new GenericUnitGroup ().insertIfNew (db, sd, true);
	}
}
