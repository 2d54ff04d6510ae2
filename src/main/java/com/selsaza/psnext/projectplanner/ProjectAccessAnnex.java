/*
 * Stores and maintains rows that tie a field value (field id, field provider id and data item id)
 * to a project, a project version and an accessor, each row carrying that accessor's allow flags.
 * processColumns maps the fields onto the columns that TableDef defines. updateAcls rewrites the
 * rows for one field value to match a new accessor list, then rebuilds the ProjectAccess rows
 * marked 'T' for every accessor that changed. sendUserFieldUpdate writes a batch of such updates
 * to the updateUserField servlet, and handleUpdateRequest reads a stream in the same layout and
 * calls updateAcls for each entry. The remaining static methods delete rows whose project is gone
 * and copy the AllowCollaboration column into the newer read flags.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableIndex;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.OrganizationAccessAnnex;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

/**
 * Persistent object that reads or writes the ProjectAccessAnnex table. Each row links a
 * field, field provider and data item to a project and an accessor, together with the
 * accessor's allowXXX attributes.
 */
public class ProjectAccessAnnex extends PersistentObject {

	/**
	 * Shared logger; in this class only convertCollaborationColumns writes to it.
	 */
	private static Log          log             = Log.getLoggerFor(ProjectAccessAnnex.class);
	private static final long   serialVersionUID= 1L;

	/**
	 * projectId and projectOrWpId are separate columns, and the ProjectAccess matching in
	 * updateAcls uses projectOrWpId, not projectId.
	 */
	private long                projectId;
	private long                projectOrWpId;
	private int                 projectVersion;
	private long                accessorId;
	private boolean             allowPlannerRead;
	private boolean             allowPlannerWrite;
	private boolean             allowDocRead;
	private boolean             allowIssueRead;
	private boolean             allowMyWorkRead;
	private boolean             allowInterlinkSrc;
	private long                fieldId;
	private long                fieldProviderId;
	private long                dataInternalId;

	public ProjectAccessAnnex( ) {
		// Nothing to initialize
	}

	/**
	 * Sets every persisted field in one call. The parameter order differs from the field order,
	 * and fieldProviderId arrives as an int and is widened to long.
	 */
	public void populate(  long    projectId,     long     projectOrWpId,
    		int     projectVersion,      int      fieldProviderId,
			long    fieldId,             long     dataInternalId,
			long    accessorId,          boolean  allowPlannerRead,
			boolean allowPlannerWrite,   boolean  allowDocRead,
			boolean allowIssueRead,      boolean  allowMyWorkRead,
			boolean allowInterlinkSrc ) {

		this.projectId                 = projectId;
		this.projectOrWpId             = projectOrWpId;
		this.projectVersion            = projectVersion;
		this.accessorId                = accessorId;
		this.allowPlannerRead          = allowPlannerRead;
		this.allowPlannerWrite         = allowPlannerWrite;
		this.allowDocRead              = allowDocRead;
		this.allowIssueRead            = allowIssueRead;
		this.allowMyWorkRead           = allowMyWorkRead;
		this.allowInterlinkSrc         = allowInterlinkSrc;
		this.fieldId                   = fieldId;
		this.dataInternalId            = dataInternalId;
		this.fieldProviderId           = fieldProviderId;
	}

	/** {@inheritDoc} */
	@Override
	public void processColumns( ProcessColControl pCtrl )
	throws DBInterfaceException {
		// Each call passes the current field value and stores what processColumn returns, so the
		// same sequence serves whichever direction pCtrl drives. AllowCollaboration has a column
		// in TableDef but no field here; only the SQL in convertCollaborationColumns reaches it.
		projectId                     = processColumn( pCtrl,  TableDef.projectIdColumn  , projectId     , false);
		projectOrWpId                 = processColumn( pCtrl,  TableDef.projectOrWpIdColumn , projectOrWpId , false);
		projectVersion                = processColumn( pCtrl,  TableDef.projectVersionColumn, projectVersion, false);
		accessorId                    = processColumn( pCtrl,  TableDef.accessorIdColumn ,  accessorId , false);
		allowPlannerRead              = processColumn( pCtrl,  TableDef.allowPlannerReadColumn, allowPlannerRead, false);
		allowPlannerWrite             = processColumn( pCtrl,  TableDef.allowPlannerWriteColumn, allowPlannerWrite, false);
		allowDocRead                  = processColumn( pCtrl,  TableDef.allowDocReadColumn, allowDocRead, false);
		allowIssueRead                = processColumn( pCtrl,  TableDef.allowIssueReadColumn, allowIssueRead, false);
		allowMyWorkRead               = processColumn( pCtrl,  TableDef.allowMyWorkReadColumn, allowMyWorkRead, false);
		allowInterlinkSrc             = processColumn( pCtrl,  TableDef.allowInterlinkSrcColumn, allowInterlinkSrc, false);
		fieldId                       = processColumn( pCtrl,  TableDef.fieldIdColumn    , fieldId  , false);
		dataInternalId                = processColumn( pCtrl,  TableDef.dataInternalIdColumn, dataInternalId, false);
		fieldProviderId               = processColumn( pCtrl,  TableDef.fieldProviderIdColumn, fieldProviderId       , false);
	}

	/**
	 * Table definition for ProjectAccessAnnex table
	 */
	public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef {
		private static final long serialVersionUID = 1L;

		/**
		 * This name is unqualified; callers pass it through getQualifiedTableName with the
		 * database metadata before putting it in SQL.
		 */
		public static String tableName() { return "ProjectAccessAnnex"; }
		
		/**
		 * The column handles are static but are assigned by the TableDef constructor, so they stay
		 * null until a TableDef has been built, and each new instance replaces them.
		 * processColumns and all SQL built in this class read them.
		 */
		public static ColDef projectIdColumn;
		public static ColDef projectOrWpIdColumn;
		public static ColDef projectVersionColumn;
		public static ColDef accessorIdColumn;
		public static ColDef allowPlannerReadColumn;
		public static ColDef allowPlannerWriteColumn;
		public static ColDef allowCollaborationColumn;
		public static ColDef allowDocReadColumn;
		public static ColDef allowIssueReadColumn;
		public static ColDef allowMyWorkReadColumn;
		public static ColDef allowInterlinkSrcColumn;
		public static ColDef fieldIdColumn;
		public static ColDef dataInternalIdColumn;
		public static ColDef fieldProviderIdColumn;

		public TableDef(String tableName) {
			super(tableName);
			
			fieldIdColumn           = addColumnWithLength( "FieldID", 3, 19, 0);
			dataInternalIdColumn    = addColumnWithLength( "DataInternalID", 3, 19, 0);
			fieldProviderIdColumn   = addColumnWithLength( "FieldProviderID", 3, 19, 0);
			projectIdColumn         = addColumnWithLength( "ProjectID", 3, 19, 0);
			projectOrWpIdColumn     = addColumnWithLength( "ProjectOrWPID", 3, 19, 0);
			projectVersionColumn    = addColumn( "ProjectVersion", 4, 0);
			accessorIdColumn        = addColumnWithLength( "AccessorID", 3, 19, 0);
			allowPlannerReadColumn  = addColumnWithLength( "AllowPlannerRead", 1, 1, 0);
			allowPlannerWriteColumn = addColumnWithLength( "AllowPlannerWrite", 1, 1, 0);
			allowCollaborationColumn = addColumnWithLength( "AllowCollaboration", 1, 1, 0); // obsolete: use converted to allowDocRead and allowIssueRead
			allowDocReadColumn      = addColumnWithLength( "AllowDocRead", 1, 1, 0);
			allowIssueReadColumn    = addColumnWithLength( "AllowIssueRead", 1, 1, 0);
			allowMyWorkReadColumn   = addColumnWithLength( "AllowMyWorkRead", 1, 1, 0);
			allowInterlinkSrcColumn = addColumnWithLength( "AllowInterlinkSrc", 1, 1, 0);
		}
		
		/**
		 * Uses the fixed table name from tableName().
		 */
		public TableDef() {
			this(tableName());
		}


		/**
		 * Create indexes - this is part of the schema definition.
		 */
		@Override
		public void makeTableIndexes() {

			// The three indexes follow the lookups in this class: project with version; accessor
			// with project-or-WP id and version, the columns the ProjectAccess NOT EXISTS test
			// compares; and the field, provider and data item triple that every updateAcls
			// statement filters on.
			TableIndex pau = addIndex("PAUNdx",false);
			pau.addCol(projectIdColumn);
			pau.addCol(projectVersionColumn);

			TableIndex acc = addIndex("PAUAccNdx",false);
			acc.addCol(accessorIdColumn);
			acc.addCol(projectOrWpIdColumn);
			acc.addCol(projectVersionColumn);

			TableIndex fie = addIndex("PAUFieldNdx",false);
			fie.addCol(fieldIdColumn);
			fie.addCol(fieldProviderIdColumn);
			fie.addCol(dataInternalIdColumn);
		}
	}

	/**
	 * Makes the accessor set of the annex rows for one field value (fieldId, fieldProviderId,
	 * dataItemId) equal newAccessors, ignoring -1 entries. It compares the stored accessor ids
	 * with the new ones and keeps the rows of accessors present in both. It relabels or deletes
	 * the rows of dropped accessors and copies a kept owner's rows for each added accessor. It
	 * then regenerates the 'T' ProjectAccess rows for all added and dropped accessors. Any failure
	 * is wrapped in a DBInterfaceException, and the commit runs only when the method does not
	 * return early.
	 */
	public static void updateAcls(Database pSandbox, long fieldProviderId, long fieldId, long dataItemId, long[] newAccessors)
	throws DBInterfaceException {
		try {
			DBMetaData metaDataRef = pSandbox.getMetaData();

			String projectAccessTable = TableDef.getQualifiedTableName(metaDataRef,
					ProjectAccess.TableDef.tableName());
			String projectAccessAnnexTable = TableDef.getQualifiedTableName(metaDataRef,
					TableDef.tableName());
			
			// One buffer is reused for every statement and cleared with setLength(0) before each
			// one. Ids are appended as literals, so every statement is plain SQL text.
			final StringBuffer selSQL = new StringBuffer(250);
			selSQL.append("SELECT DISTINCT ");
			selSQL.append(TableDef.accessorIdColumn.getFullName(metaDataRef));
			selSQL.append(" FROM ");
			selSQL.append(projectAccessAnnexTable);
			selSQL.append(" WHERE ");
			selSQL.append(TableDef.fieldIdColumn.getFullName(metaDataRef));
			selSQL.append(" = ");
			selSQL.append(fieldId);
			selSQL.append(" AND ");
			selSQL.append(TableDef.fieldProviderIdColumn.getFullName(metaDataRef));
			selSQL.append(" = ");
			selSQL.append(fieldProviderId);
			selSQL.append(" AND ");
			selSQL.append(TableDef.dataInternalIdColumn.getFullName(metaDataRef));
			selSQL.append(" = ");
			selSQL.append(dataItemId);
			// These are the distinct accessor ids currently stored for this field value. When the
			// result is null, the method skips straight to the commit.
			ScalarArrayList prevAccessors = executeQuery(pSandbox, selSQL.toString());
			if (prevAccessors != null) {
				ScalarArrayList newAccList;
				// This builds a filtered copy of the requested accessors, and a null array counts
				// as an empty list. Example: {12, -1, 7} gives [12, 7].
				if (newAccessors != null) {
					newAccList = new ScalarArrayList(newAccessors.length);
					for (int i = 0; i < newAccessors.length; i++) {
						if (newAccessors[i] != -1) {
							newAccList.addLong(newAccessors[i]);
						}
					}
				} else {
					newAccList = new ScalarArrayList();
				}
				// If the list is empty, and the previous owner was null - nothing has changed, so leave.
				if ((newAccList.size() == 0) && (prevAccessors.size() == 1) && (prevAccessors.firstLong() == -1)) {
					// A single stored accessor of -1 marks a field value with no accessor.
					// Returning here also skips the commit at the end of the method.
					return;
				}
				// -2 flags that no common accessor has been found yet; -1 stands for the
				// unassigned row.
				long newOwner = -2;
				// Drop the accessors present in both lists; the first of them becomes the owner to copy from.
				for (int i = prevAccessors.size() - 1; i >= 0; i--) {
					// The scan runs from the last index down, so removals do not shift entries
					// still to be visited, and the owner chosen is the common id with the highest
					// index. Example: prev [5, 9] and new [9, 12] leave prev [5], new [12] and
					// owner 9.
					int pos = newAccList.indexOf(prevAccessors.get(i));
					if (pos != -1) {
						if (newOwner == -2) {
							newOwner = prevAccessors.getLong(i);
						}
						prevAccessors.remove(i);
						newAccList.remove(pos);
					}
				}

				// If the list is empty, and the previous list was empty - nothing has changed, so leave.
				// Must do this AFTER above.
				if ((newAccList.size() + prevAccessors.size()) == 0) {
					// Returns without committing when the two lists held exactly the same ids.
					return;
				}

				// At this point:
				// prevAccessors contains a list of Ids that were previously linked, but are no longer.
				// newAccList contains a list of Ids that were not previously linked, but now are.

				// Save these to be used to update the ProjectAccess rows after the annex is updated.
				ScalarArrayList prjAccUpdater = new ScalarArrayList();
				// prjAccUpdater collects every accessor whose ProjectAccess rows must be rebuilt.
				// The dropped ids are left out when the first of them is -1, so the unassigned
				// placeholder does not enter the ProjectAccess statements.
				prjAccUpdater.addAll(newAccList);
				if ((prevAccessors.size() > 0) && (prevAccessors.firstLong() != -1)) {
					prjAccUpdater.addAll(prevAccessors);
				}

				// With no common accessor, one old set of rows is relabelled rather than deleted,
				// so the field value keeps its project columns. The id taken by pollLong from
				// prevAccessors gets the id taken from newAccList, or -1 when nothing was added.
				// Example: prev [5] and new [12] turn the rows of accessor 5 into rows of accessor
				// 12.
				if (newOwner == -2) {
					long savePrevOwner = prevAccessors.pollLong();
					if (!newAccList.isEmpty()) {		
						newOwner = newAccList.pollLong();
					} else {
						newOwner = -1;
					}
					// This UPDATE must run before the INSERT loop below, which copies its source
					// rows from those now stored under newOwner.
					selSQL.setLength(0);
					selSQL.append("UPDATE ");
					selSQL.append (projectAccessAnnexTable);
					selSQL.append ( " SET "  );
					selSQL.append ( TableDef.accessorIdColumn.getName(metaDataRef) );
					selSQL.append ( " = "    );
					selSQL.append ( newOwner );
					selSQL.append ( " WHERE ");
					selSQL.append (TableDef.fieldIdColumn.getFullName(metaDataRef));
					selSQL.append (" = ");
					selSQL.append ( fieldId  );
					selSQL.append (" AND ");
					selSQL.append (TableDef.fieldProviderIdColumn.getFullName(metaDataRef));
					selSQL.append (" = ");
					selSQL.append ( fieldProviderId );
					selSQL.append (" AND ");
					selSQL.append (TableDef.dataInternalIdColumn.getFullName(metaDataRef));
					selSQL.append (" = ");
					selSQL.append ( dataItemId );
					selSQL.append (" AND ");
					selSQL.append (TableDef.accessorIdColumn.getName(metaDataRef));
					selSQL.append (" = ");
					selSQL.append ( savePrevOwner );
					executeStatement( pSandbox, selSQL.toString());
				}

				if (!prevAccessors.isEmpty()) { 
					// Remove the unnecessary rows.
					selSQL.setLength(0);
					// Deletes the rows of every id still in prevAccessors with a single IN list.
					selSQL.append("DELETE FROM ");
					selSQL.append ( projectAccessAnnexTable );
					selSQL.append ( " WHERE ");
					selSQL.append (TableDef.fieldIdColumn.getFullName(metaDataRef));
					selSQL.append (" = ");
					selSQL.append ( fieldId  );
					selSQL.append (" AND ");
					selSQL.append (TableDef.fieldProviderIdColumn.getFullName(metaDataRef));
					selSQL.append (" = ");
					selSQL.append ( fieldProviderId );
					selSQL.append (" AND ");
					selSQL.append (TableDef.dataInternalIdColumn.getFullName(metaDataRef));
					selSQL.append (" = ");
					selSQL.append ( dataItemId );
					selSQL.append (" AND ");
					selSQL.append ( TableDef.accessorIdColumn.getName(metaDataRef) );
					selSQL.append (" IN (");
					for (int ii = 0; ii < prevAccessors.size(); ii++) {
						if (ii != 0) {
							selSQL.append(",");
						}
						selSQL.append(prevAccessors.getLong(ii));
					}					
					selSQL.append (")");
					executeStatement( pSandbox, selSQL.toString());				
				}

				// Add insert the new rows
				for (int i= 0; i < newAccList.size(); i++) {
					// Each added accessor gets a copy of every row stored under newOwner for this
					// field value, with only the accessor id replaced. It therefore inherits the
					// owner's project, version and allow flags.
					selSQL.setLength(0);
					selSQL.append ( "INSERT INTO " );
					selSQL.append ( projectAccessAnnexTable );
					selSQL.append ( " ( " );
					selSQL.append ( TableDef.fieldIdColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.dataInternalIdColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.fieldProviderIdColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.projectIdColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.projectOrWpIdColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.projectVersionColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.accessorIdColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.allowPlannerReadColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.allowPlannerWriteColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.allowDocReadColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.allowIssueReadColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.allowMyWorkReadColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.allowInterlinkSrcColumn.getName(metaDataRef) );
					selSQL.append ( ") SELECT " );
					selSQL.append ( TableDef.fieldIdColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.dataInternalIdColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.fieldProviderIdColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.projectIdColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.projectOrWpIdColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.projectVersionColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					// The new accessor id goes in as a literal in place of the accessor column.
					selSQL.append ( newAccList.getLong(i) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.allowPlannerReadColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.allowPlannerWriteColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.allowDocReadColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.allowIssueReadColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.allowMyWorkReadColumn.getName(metaDataRef) );
					selSQL.append ( ", " );
					selSQL.append ( TableDef.allowInterlinkSrcColumn.getName(metaDataRef) );
					selSQL.append ( " FROM ");
					selSQL.append ( projectAccessAnnexTable );
					selSQL.append ( " WHERE (" );
					selSQL.append ( TableDef.accessorIdColumn.getFullName(metaDataRef) );
					selSQL.append ( " = " );
					selSQL.append ( newOwner );
					selSQL.append ( " AND " );
					selSQL.append (TableDef.fieldIdColumn.getFullName(metaDataRef));
					selSQL.append (" = ");
					selSQL.append ( fieldId  );
					selSQL.append (" AND ");
					selSQL.append (TableDef.fieldProviderIdColumn.getFullName(metaDataRef));
					selSQL.append (" = ");
					selSQL.append ( fieldProviderId );
					selSQL.append (" AND ");
					selSQL.append (TableDef.dataInternalIdColumn.getFullName(metaDataRef));
					selSQL.append (" = ");
					selSQL.append ( dataItemId );
					selSQL.append ( ")" );
					executeStatement( pSandbox, selSQL.toString());
				}

				// Begin update of PROJECTACCESS.
				// First delete any autogenerated "T" ones.
				selSQL.setLength(0);
				// Only generated rows, marked 'T' in fromGeneric, are removed for the affected
				// accessors. Rows with any other mark stay, and the NOT EXISTS test below then
				// keeps them from being regenerated.
				selSQL.append ( "DELETE FROM " );
				selSQL.append ( projectAccessTable );
				selSQL.append ( " WHERE (" );
				selSQL.append ( ProjectAccess.TableDef.accessorIdCol.getFullName(metaDataRef) );
				selSQL.append (" IN (");
				for (int i = 0; i < prjAccUpdater.size(); i++) {
					if (i != 0) {
						selSQL.append(",");
					}
					selSQL.append(prjAccUpdater.getLong(i));
				}
				selSQL.append( ")");
				selSQL.append (") AND (");
				selSQL.append (ProjectAccess.TableDef.fromGenericCol.getFullName(metaDataRef));
				selSQL.append ( " = 'T' )");
				executeStatement(pSandbox, selSQL.toString());

				// Second merge projects in the ProjectAccess table as follows.
				selSQL.setLength(0);
				// Rebuilds one 'T' row per project, project-or-WP id, version and accessor from
				// the annex rows of the affected accessors. A dropped accessor only gets rows back
				// where other annex rows still name it.
				selSQL.append ( "INSERT INTO " );
				selSQL.append ( projectAccessTable );
				selSQL.append ( " ( " );
				selSQL.append ( ProjectAccess.TableDef.projectIdCol.getName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( ProjectAccess.TableDef.projectOrWpIdCol.getName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( ProjectAccess.TableDef.projectVersionCol.getName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( ProjectAccess.TableDef.accessorIdCol.getName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( ProjectAccess.TableDef.allowDocReadCol.getName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( ProjectAccess.TableDef.allowIssueReadCol.getName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( ProjectAccess.TableDef.allowInterlinkSrcCol.getName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( ProjectAccess.TableDef.allowMyWorkReadCol.getName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( ProjectAccess.TableDef.allowPlannerReadCol.getName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( ProjectAccess.TableDef.allowPlannerWriteCol.getName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( ProjectAccess.TableDef.fromGenericCol.getName(metaDataRef) );
				selSQL.append ( ") SELECT " );
				selSQL.append ( TableDef.projectIdColumn.getFullName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( TableDef.projectOrWpIdColumn.getFullName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( TableDef.projectVersionColumn.getFullName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( TableDef.accessorIdColumn.getFullName(metaDataRef) );
				// MAX over each allow column gives a group the highest stored value among its
				// annex rows, so a right granted through any field value carries over.
				selSQL.append ( ", MAX(" );
				selSQL.append ( TableDef.allowDocReadColumn.getFullName(metaDataRef) );
				selSQL.append ( "), MAX(" );
				selSQL.append ( TableDef.allowIssueReadColumn.getFullName(metaDataRef) );
				selSQL.append ( "), MAX(" );
				selSQL.append ( TableDef.allowInterlinkSrcColumn.getFullName(metaDataRef) );
				selSQL.append ( "), MAX(" );
				selSQL.append ( TableDef.allowMyWorkReadColumn.getFullName(metaDataRef) );
				selSQL.append ( "), MAX(" );
				selSQL.append ( TableDef.allowPlannerReadColumn.getFullName(metaDataRef) );
				selSQL.append ( "), MAX(" );
				selSQL.append ( TableDef.allowPlannerWriteColumn.getFullName(metaDataRef) );
				selSQL.append ( "), 'T' FROM " );
				selSQL.append ( projectAccessAnnexTable );
				selSQL.append (" WHERE (");
				selSQL.append ( TableDef.accessorIdColumn.getFullName(metaDataRef) );
				selSQL.append (" IN (");
				for (int i = 0; i < prjAccUpdater.size(); i++) {
					if (i != 0) {
						selSQL.append(",");
					}
					selSQL.append(prjAccUpdater.getLong(i));
				}
				selSQL.append(")");
				// Skips combinations already present in ProjectAccess, matching them on accessor,
				// project-or-WP id and version only.
				selSQL.append(") AND NOT EXISTS (SELECT * FROM ");
				selSQL.append(projectAccessTable);
				selSQL.append(" WHERE ");
				selSQL.append(ProjectAccess.TableDef.accessorIdCol.getFullName(metaDataRef));
				selSQL.append(" = ");
				selSQL.append(TableDef.accessorIdColumn.getFullName(metaDataRef));
				selSQL.append(" AND ");
				selSQL.append(ProjectAccess.TableDef.projectOrWpIdCol.getFullName(metaDataRef));
				selSQL.append(" = ");
				selSQL.append(TableDef.projectOrWpIdColumn.getFullName(metaDataRef));
				selSQL.append(" AND ");
				selSQL.append(ProjectAccess.TableDef.projectVersionCol.getFullName(metaDataRef));
				selSQL.append(" = ");
				selSQL.append(TableDef.projectVersionColumn.getFullName(metaDataRef));
				selSQL.append(")");
				selSQL.append ( " GROUP BY " );
				selSQL.append ( TableDef.projectIdColumn.getFullName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( TableDef.projectOrWpIdColumn.getFullName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( TableDef.projectVersionColumn.getFullName(metaDataRef) );
				selSQL.append ( ", " );
				selSQL.append ( TableDef.accessorIdColumn.getFullName(metaDataRef) );
				executeStatement( pSandbox, selSQL.toString());
			}

			// Commits all statements above together; handleUpdateRequest turns auto-commit off
			// before calling this method.
			pSandbox.getConnection().commit();

		} catch (Throwable t) {
			// Any Throwable, including an SQL error part way through the sequence, is wrapped
			// here; this method issues no rollback.
			throw DBInterfaceException.wrap( t, null, "Exception while updating ACLs for Projects");
		}
	}

	/**
	 * Client side of the updateUserField request, which sends nothing when newAcls is null or
	 * empty. Each element must be a Sandbox.ObjectTriple. The stream carries the request header,
	 * which, and the element count, then for each element the first object's long id, the second's
	 * internal id and the third object.
	 */
	public static void sendUserFieldUpdate( int which, List newAcls) throws ExtException {
		if (( newAcls != null ) && ( !newAcls.isEmpty() ) ) {
			SessionData sie = Client.getSessionData();
			DBReqHeader sh = Client.getRequestHeader();
			ServletConnection servletConn = null;
			try {
				servletConn = new ServletConnection( sie, "updateUserField");
				ObjectOutput osw = servletConn.getRequestStream();
				osw.writeObject(sh);
				osw.writeInt(which);
				osw.writeInt(newAcls.size());	
				for (Iterator iter = newAcls.iterator(); iter.hasNext(); ) {
					Sandbox.ObjectTriple ot = (Sandbox.ObjectTriple) iter.next();
					osw.writeLong(ot.first.getLongId());
					osw.writeLong(ot.second.getInternalId());
					osw.writeObject(ot.third);
				}
				// The response reader is fetched and then closed without its content being used.
				servletConn.closeRequest();
				servletConn.getResponseReader();
				servletConn.closeResponse();
			} catch (Throwable t) {
				// The error text indexes FieldListProvider.typeNames with which.
				throw ExtException.wrap( t, "Failed userfield update for type = "+ FieldListProvider.typeNames[which]);
			}
		}	
	}


	
	/**
	 * Server side of the stream written by sendUserFieldUpdate, read back in the same order. which
	 * arrives as an int and is widened to long. For each entry the two longs and the long[] go to
	 * updateAcls as fieldProviderId = which, fieldId = first long and dataItemId = second long.
	 * basicSuccess is written only after every entry succeeds, and any failure is wrapped in an
	 * ExtException before anything reaches pOut.
	 */
	public static void handleUpdateRequest(ObjectInputStream pIn, ObjectOutputStream pOut, SessionData pSie)
	throws ExtException {
		try {
			
			DBReqHeader sh = (DBReqHeader) pIn.readObject();
			DBMetaData msg = sh.getMetaData();
			
			// Create an insanely thin additional wrapper for whatever got passed in.
			Database sb = new Database(sh.getConnParam(), msg, sh.getTimeout());
			
			// Carried from one updateGenericUserAcls call to the next: each call's return value is
			// passed into the following call, starting from -1.
			long userContId = -1;
			
			long whichField = pIn.readInt();
			
			int numProjs = pIn.readInt();
	
			try {
				// Auto-commit is off, so each updateAcls call that reaches its commit commits its
				// own statements as one unit. Entries committed earlier are kept if a later entry
				// fails.
				sb.getConnection().setAutoCommit(false);

				// Reads one entry per pass until the count read from the stream reaches zero.
				while (numProjs-- != 0) {
					long prjId = pIn.readLong();
					long prjVal = pIn.readLong();
					// The third value must deserialize as a long[]; it is what sendUserFieldUpdate
					// wrote as the triple's third object.
					long[] ids = (long[]) pIn.readObject();
					updateAcls(sb, whichField, prjId, prjVal, ids);
					// Only field types 7 and 0 also update the generic user ACLs.
					if ((whichField == 7)
							|| (whichField == 0)) { 
						userContId = OrganizationAccessAnnex.updateGenericUserAcls(sb, whichField, prjId, ids, userContId, sh, pSie);
					}
				}
			} finally {
				// The connection wrapper is closed even when an entry fails.
				sb.close2();
			}
			pIn.close();
		} catch (Throwable t) {
			throw ExtException.wrap( t, "Failed while updating User Field");
		}

		try {
			pOut.writeObject("basicSuccess");
			pOut.flush();
		} catch (Throwable t) {
			throw ExtException.wrap( t, "Failed while writing identifier response.");		
		}
	}
	

	/**
	 * Deletes annex rows whose project and version no longer match a Project row. The match
	 * compares the project table's id-version column with projectId * 16 + projectVersion and
	 * ignores project rows whose version column is 15. For example, project 7 version 2 must match
	 * 114. Failures are logged as warnings and never thrown, so the caller carries on.
	 */
	public static void cleanupOrphanedRecords(Database db, SessionData sie, Log pLogger) {
		ProjectAccessAnnex tempObj = new ProjectAccessAnnex();
		DBMetaData metaData = db.getMetaData();
		try {
			String wcString = "WHERE not exists(select * from " +
				ProjectTableDef.getQualifiedTableName(metaData, ProjectTableDef.tableName()) + 
					" where " + ProjectTableDef.versionCol.getFullName(metaData) + " != " + Integer.toString(15) +
					" AND " + ProjectTableDef.idVersionCol.getFullName(metaData) + " = (" +
					TableDef.projectIdColumn.getFullName(metaData) + "*16 + " +
					TableDef.projectVersionColumn.getFullName(metaData) + ") )";
			// Logs only when at least one row was removed.
			int numDel = tempObj.deleteRecordsFromMyTable(db, sie, wcString);
			if ( numDel > 0 )
				pLogger.info("Cleanup projectAccessAnnex removed " + Integer.toString(numDel) + " records where project no longer existed.");
		} catch (Throwable tt) {
			pLogger.warn("Could not delete projectAccessAnnex records for projects that no longer exist.", tt);
		}
	}
	
	/**
	 * Copies AllowCollaboration into both AllowDocRead and AllowIssueRead. The UPDATE has no WHERE
	 * clause, so it rewrites every row. It runs only when the count from getCount is above zero,
	 * and that count is also the number logged. Failures are wrapped in an ExtException.
	 */
	public static void convertCollaborationColumns(ObjectOutputStream out, Database db, SessionData sie) throws ExtException {
		ResultSet rs = null;
		try {
			DBMetaData metaData = db.getMetaData();
			
			ColDef oldCollabCol = ProjectAccessAnnex.TableDef.allowCollaborationColumn;
			int numNewRowsWoCollab = PersistentObject.getCount(db, new ProjectAccessAnnex(), null);
			if ( numNewRowsWoCollab > 0 ) {
				StringBuffer sb = new StringBuffer();
				sb.append("UPDATE ");
				sb.append(ProjectAccessAnnex.TableDef.getQualifiedTableName(metaData,ProjectAccessAnnex.TableDef.tableName()));
				sb.append(" SET ");
				sb.append(ProjectAccessAnnex.TableDef.allowDocReadColumn.getName(metaData));
				sb.append(" = ");
				sb.append(oldCollabCol.getName(metaData));
				sb.append(", ");
				sb.append(ProjectAccessAnnex.TableDef.allowIssueReadColumn.getName(metaData));
				sb.append(" = ");
				sb.append(oldCollabCol.getName(metaData));
				PersistentObject.executeStatement( db, sb.toString());

				log.debug("Converted " + numNewRowsWoCollab + " Old AllowCollaboration Columns. ");
			}	
		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed during ProjectAccess.convertFor50");
		} finally {
			PersistentObject.close(rs);
		}

	}

}
