/*
 * Defines the CollabBinary table, which holds attachments as numbered segments keyed by InternalID
 * and Segment, along with owner, poster, filename, date, version, notes, encoding and the binary
 * content. Constructing an instance fills the static ColDef fields that ForumAttachmentPanel reads
 * to build its segment queries, so an instance must exist before those queries run.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

public class ForumAttachmentTable extends TableDef {

	public static final long serialVersionUID = -6978606741961733476L;

	public static String tableName() {
		return "CollabBinary";
	}

	public ForumAttachmentTable() {
		super(tableName());
		internalIdColumn = addKeyColumn("InternalID", 3, 19);
		segmentColumn = addKeyColumn("Segment", 4, 0);
		ownerIdColumn = addColumnWithLength("OwnerID", 3, 19, 1);
		posterIdColumn = addColumnWithLength("PosterID", 3, 19, 0);
		filenameColumn = addColumnWithLength("Filename", 12, 260, 0);
		postDateColumn = addColumn("PostDate", 93, 0);
		versionColumn = addColumnWithLength("Version", 3, 19, 0);
		notesColumn = addColumnWithLength("Notes", 12, 255, 0);
		encodingColumn = addColumnWithLength("Encoding", 12, 25, 0);
		binaryObjColumn = addColumnWithLength("CollabBinaryObj", 2004, 1000000000, 8);
	}

	@Override
	public void makeTableIndexes() {
	}

	/**
	 * Static, so every instance's constructor reassigns them.
	 */
	static public ColDef internalIdColumn;
	static public ColDef ownerIdColumn;
	static public ColDef posterIdColumn;
	static public ColDef filenameColumn;
	static public ColDef postDateColumn;
	static public ColDef versionColumn;
	static public ColDef notesColumn;
	static public ColDef encodingColumn;
	static public ColDef binaryObjColumn;
	static public ColDef segmentColumn;
}
