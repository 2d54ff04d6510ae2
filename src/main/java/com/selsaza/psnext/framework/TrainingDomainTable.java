package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;

import java.sql.Types;
import java.util.Date;

public class TrainingDomainTable extends TableDef {

	public static final long serialVersionUID = -8941864019197252499L;

	/**
	 * These static columns are reassigned each time a table is constructed.
	 */
	public static ColDef idColumn;

	public static ColDef ordinalColumn;

	public static ColDef expireDateColumn;

	public TrainingDomainTable() {
		super(tableName());

		// Ordinal is the only primary key column, so rows are told apart by ordinal alone; the ID
		// column is not part of the key.
		ordinalColumn = addPrimaryKeyColumn("Ordinal", Types.INTEGER);
		idColumn = addColumnWithLength("ID", Types.VARCHAR, 100, 0);
		expireDateColumn = addColumn("ExpireDate", Types.TIMESTAMP, 0);
	}

	public static String tableName() {
		return "TrainingDomain";
	}

	@Override
	public void makeTableIndexes() {
		// nothing
	}

	/**
	 * Populate the dependent records for a module. For example, the domain
	 * record for the domain module.
	 *
	 * @param db
	 *            the database
	 * @param sessionData
	 *            the session data
	 * @param config
	 *            the domain configuration giving the number of training domains
	 * @throws DBInterfaceException
	 */
	@Override
	public void populateRecordsForConfig(final Database db, final SessionData sessionData, DomainConfig config)
			throws DBInterfaceException {
		// create training domains
		TrainingDomain td = new TrainingDomain();
		try {
			// The expiration date is the time of population, set once before the loop.
			td.setExpirationDate(new Date(System.currentTimeMillis()));
			// One row per ordinal from 1 to the configured count, e.g. a count of 3 gives ordinals
			// 1, 2, 3; zero or less inserts nothing.
			for (int i = 1; i <= config.getNumberOfTrainingDomains(); i++) {
				td.setOrdinal(i);
				// The same object is reused with only the ordinal changed, so every row gets the
				// same expiration date.
				td.insertIfNew(db, sessionData, false);
			}
		} catch (final Throwable t) {
			throw DBInterfaceException.wrap(t, td, "Exception occurred while calling createRecords method for the "
					+ tableName() + " table.");
		}
	}
}
