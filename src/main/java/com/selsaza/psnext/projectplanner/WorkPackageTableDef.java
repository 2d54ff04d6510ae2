/*
 * Defines the WorkPackage table: its columns, their SQL types and sizes, and its indexes. The
 * constructor adds each column and publishes it in a static ColDef field, then stores itself as
 * the shared instance. WorkPackage and the lock processors read these static fields to name
 * columns in their SQL. makeTableIndexes then builds indexes over those same fields, so it needs a
 * constructed instance first.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.dbinterface.TableIndex;

import java.sql.Types;

public class WorkPackageTableDef extends TableDef {
	/**
	 * Null until a constructor has run; each later construction replaces it.
	 */
	private static WorkPackageTableDef instance = null;
	
	/**
	 * These static handles are null until the constructor assigns them, so any SQL built from them
	 * before then fails.
	 */
	public static ColDef internalIdColumn;
	public static ColDef projectIdColumn;
	public static ColDef internalLockColumn;
	public static ColDef idColumn;
	public static ColDef nameColumn;
	public static ColDef versionColumn;
	public static ColDef outlineIndexColumn;
	public static ColDef outlineCodeColumn;
	public static ColDef manager1IdColumn;
	public static ColDef manager2IdColumn;
	public static ColDef manager3IdColumn;
	public static ColDef workPackageObjColumn;
	public static ColDef skeletonWpObjColumn;
	public static ColDef workPackageAclColumn;
	public static ColDef activeColumn;
	public static ColDef lastModDateColumn;

	public static String tableName() {
		return "WorkPackage";
	}

	public WorkPackageTableDef ()
	{
		super (tableName());

		// Key columns first, then the remaining columns.
		projectIdColumn = addKeyColumn ("ProjectID", Types.DECIMAL, 19);
		internalIdColumn = addKeyColumn ("InternalID", Types.DECIMAL, 19);
        // Version is the only column added through addPrimaryKeyColumn. Every work package search
        // in WorkPackage and the lock processors matches InternalID together with Version.
        versionColumn = addPrimaryKeyColumn ("Version", Types.INTEGER);
        idColumn=addColumnWithLength ("ID", Types.VARCHAR, 100, 0);
        nameColumn=addColumnWithLength ("Name", Types.VARCHAR, 100, 0);
        outlineIndexColumn=addColumn ("OutlineIndex", Types.INTEGER, 0);
        outlineCodeColumn=addColumnWithLength ("OutlineCode", Types.VARCHAR, 100, 0);
        manager1IdColumn=addColumnWithLength ("Manager1ID", Types.DECIMAL, 19, 0);
        manager2IdColumn=addColumnWithLength ("Manager2ID", Types.DECIMAL, 19, 0);
        manager3IdColumn=addColumnWithLength ("Manager3ID", Types.DECIMAL, 19, 0);
        // WorkPackageObj holds the serialized work package that the blob loaders read.
        // SkeletonWPObj receives the createSkeletonWP copy on writes.
        workPackageObjColumn=addColumnWithLength ("WorkPackageObj", Types.BLOB, 1000000000, 8);
        skeletonWpObjColumn=addColumnWithLength ("SkeletonWPObj", Types.BLOB, 524000, 8);
        workPackageAclColumn=addColumnWithLength ("WorkPackageACL", Types.BLOB, 65000, 0);
        // Holds one character, and getCriteria keeps only rows where it equals '1'.
        activeColumn = addColumnWithLength ("Active", Types.CHAR, 1, 0);
        // Holds the person id of the lock holder. The unlock processor matches it against the
        // caller and then sets it to 0.
        internalLockColumn = addColumnWithLength ("InternalLock", Types.DECIMAL, 19, 0);
        lastModDateColumn = addColumn ("LastModDate", Types.TIMESTAMP, 0);

		// Assigned only after every column exists, so getInstance never returns a half-built
		// definition.
		instance = this;
	}

	public static WorkPackageTableDef getInstance() {
		return instance;
	}

	@Override
	public void makeTableIndexes() {
		// Pairs InternalID and Version, the columns the primary-key searches filter on.
		TableIndex indx = addIndex ("WPInternalIDNdx", true);
		indx.addCol (internalIdColumn);
		indx.addCol (versionColumn);

		indx = addIndex ("WPPrjIDVerNdx", false);
		indx.addCol (projectIdColumn);
		indx.addCol (versionColumn);

		indx = addIndex ("WPMgr1Ndx", false);
		indx.addCol (manager1IdColumn);

		indx = addIndex ("WPMgr2Ndx", false);
		indx.addCol (manager2IdColumn);		

		indx = addIndex ("WPMgr3Ndx", false);
		indx.addCol (manager3IdColumn);		

		// Index for lock management
		indx = addIndex ("WPInternalLock", false);
		// Covers the InternalLock filter used when a lock is released.
		indx.addCol (internalLockColumn);
	}
}
