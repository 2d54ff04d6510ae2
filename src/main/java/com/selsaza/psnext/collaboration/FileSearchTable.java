package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

/**
 * Metadata class that defines the structure of the table holding plaintext cache for binary files
 */

public class FileSearchTable extends TableDef {
	/**
	 * Refers to this clause within the file.
	 */
	public static ColDef fragmentNumber;

	/**
	 * Id of the file described by this text.
	 */
	public static ColDef binaryFileId;

	/**
	 * Id of the file or post the file belongs to.
	 */
	public static ColDef fileOrPostId;

	/**
	 * Actual string content of this clause.
	 */
	public static ColDef fileContent;

	public static String tableName() {
		return "CollabFileSearch";
	}

	public FileSearchTable() {
		super(tableName());
		binaryFileId = addKeyColumn("BinaryFileID", 3, 19);
		fragmentNumber = addKeyColumn("FragmentNumber", 3, 19);
		fileOrPostId = addColumnWithLength("FileOrPostID", 3, 19, 0);
		fileContent = addColumnWithLength("FileContent", 12, 3600, 0);
	}

	@Override
	public void makeTableIndexes() {
		addIndex("SearchIdNdx2", false).addColumn(fileOrPostId);
		addIndex("BinaryFileIdNdx", false).addColumn(binaryFileId);
	}
}
