/*
 * Describes the PersonalResData table: a PersonID key column, a large blob column holding the
 * record, and generation, lock and flag columns. The constructor publishes each column as a static
 * ColDef that PersonalResData.processColumns reads, so these fields stay null until a table has
 * been constructed, and each new instance reassigns them.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.TableDef;

//
//	This class describes the PersonalResData table
//

public class PersonalResDataTable extends TableDef
{
	public static final long serialVersionUID = 8080152420722948503L;

	//
	// constructor
	//

	public PersonalResDataTable()
	{
		super(tableName());
		// The internal id column is taken from the base class's version column rather than added
		// as a column of its own.
		internalIdCol = TableDef.internalVersionColumn;
		personIdCol = addKeyColumn("PersonID", 3, 19);
		personalResDataObjCol = addColumnWithLength("PersonalResDataObj", 2004, 524000, 0);
		generationNumCol = addColumnWithLength("GenerationNum", 3, 19, 0);
		internalLockCol = addColumnWithLength("InternalLock", 3, 19, 0);
		nonInactiveResCol = addColumnWithLength("NonInactiveRes", 1, 1, 0);
		// Every alias points to the same ColDef object, so code using any of these names reads the
		// PersonID column.
		idColumn = personIdColumn = personId = PERSON_ID = USER_ID = personIdCol;
		DATA = blobColumn = personalResDataObjCol;
		GENERATION = generationNumCol;
		lockColumn = internalLockCol;
	}

	//
	// tableName()
	//

	public static String tableName()
	{
		return "PersonalResData";
	}

	//
	// getPrimaryKeyClause()
	//

	public static String getPrimaryKeyClause(DBMetaData metaData)
	{
		// The key clause is just the quoted table name.
		return metaData.enquote("PersonalResData");
	}

	//
	// makeTableIndexes()
	//

	@Override
	public void makeTableIndexes()
	{
	}

	//
	// columns
	//

	public static ColDef personIdCol;
	public static ColDef internalLockCol;
	public static ColDef personalResDataObjCol;
	public static ColDef generationNumCol;
	public static ColDef internalIdCol;
	public static ColDef nonInactiveResCol;

	// other names of the columns, as the snapshot, session and processor code use them
	public static ColDef idColumn, personIdColumn, personId, PERSON_ID, USER_ID;
	public static ColDef DATA, blobColumn, GENERATION, lockColumn;

	public static String tableName(DBMetaData metaData)
	{
		return tableName();
	}
}
