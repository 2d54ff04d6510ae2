/*
 * Defines the JobClassification table: a decimal internal id key, name, description, parent id,
 * cost and field data blobs, time scale, generation number and lock column. createRecords seeds
 * the root with id 1 and parent -1, and the hierarchy column provider reports the generation
 * column as primary and the id as secondary.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.HCColumnProvider;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.sql.Types;
import java.util.ResourceBundle;

/**
 * JobClassificationTable
 * The definition of database table where JobClassification objects are
 * stored on the server.
 */
public class JobClassificationTable extends TableDef implements HCColumnProvider {
	public static final long serialVersionUID = 4464680524812192572L;

	public static String getTableName44() {
		return ("JobClassification");
	}

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("resourcemgr.JobClassificationTable");

	public static ColDef internalIdCol, internalLockCol, nameCol, descriptionCol, parentIdCol;

	public static ColDef costCol, timeScaleCol, generationNumCol;

	public static ColDef fieldDataBlockCol;

	public JobClassificationTable() {
		super(getTableName44());

		// Each construction overwrites the shared static ColDef fields, which stay null until the
		// first instance exists.
		internalIdCol = addPrimaryKeyColumn("InternalID", Types.DECIMAL);
		nameCol = addColumnWithLength("Name", Types.VARCHAR, 100, 1);
		descriptionCol = addColumnWithLength("Description", Types.VARCHAR, 100, 0);
		parentIdCol = addColumnWithLength("ParentJobClassID", Types.DECIMAL, 19, 0);
		costCol = addColumnWithLength("Cost", Types.BLOB, 65000, 0);
		timeScaleCol = addColumn("TimeScale", Types.INTEGER, 0);
		fieldDataBlockCol = addColumnWithLength("FieldDataBlock", Types.BLOB, 524000, 0);
		generationNumCol = addColumnWithLength("GenerationNum", Types.DECIMAL, 19, 0);
		internalLockCol = addColumnWithLength("InternalLock", Types.DECIMAL, 19, 0);
	}

	@Override
	public void makeTableIndexes() {
	}

	@Override
	public void createRecords(Database db, SessionData client) throws DBInterfaceException {
		// The root gets id 1, a localized "Employee" name, zero initial cost and an hourly time
		// scale.
		JobClassification rootJC = new JobClassification(null, 1, resourceBundle.getString("Employee"),
				0.0d, TimeScale.hour);

		// A parent id of -1 is what getRootClassification queries for.
		rootJC.setParentId(-1);

		try {
			rootJC.insertIfNew(db, client, false);
		} catch (Throwable ex) {
			throw DBInterfaceException.wrap(ex, rootJC, "Exception occurred while calling createRecords method for the "
					+ getTableName44() + " table.");
		}
	}

	@Override
	public ColDef getPrimaryColumn() {
		// This is the generation column, which is separate from the table's primary key column
		// InternalID.
		return (generationNumCol);
	}

	@Override
	public ColDef getSecondaryColumn() {
		return (internalIdCol);
	}
}
