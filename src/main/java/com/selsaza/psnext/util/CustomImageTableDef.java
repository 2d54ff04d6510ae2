/*
 * Describes the CustomImage table: the constructor registers seven columns with the TableDef base
 * and keeps each resulting ColDef in a static field that CustomIcon and CustomIconSmall read when
 * building SQL and processing columns.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

import java.sql.Types;

/**
 * This class defines the columns for the custom image table.
 */

public class CustomImageTableDef extends TableDef
{
    public static final long serialVersionUID = 8092018457654258649L;

    public static String getImageTableName() {
        return "CustomImage";
    }

    public static ColDef thumbnailColumn;
    public static ColDef imageColumn;
    public static ColDef nameColumn;
    public static ColDef descriptionColumn;
    public static ColDef dateModifiedColumn;
    public static ColDef positionColumn;
    public static ColDef useThumbnailColumn;

	/**
	 * ctor. defines the columns in our table.
	 */
    public CustomImageTableDef()
    {
        super(getImageTableName());
        // The static column fields stay null until a CustomImageTableDef is constructed, and each
        // new instance overwrites them, so every reader sees the ColDefs of the most recent
        // instance; Name is the only key column.
        nameColumn = addKeyColumn("Name", Types.VARCHAR, 255);
        positionColumn = addColumn("Position", Types.INTEGER, 1);
        dateModifiedColumn = addColumn("DateModified", Types.TIMESTAMP, 1);
        descriptionColumn = addColumnWithLength("Description", Types.VARCHAR, 1024, 0);
        useThumbnailColumn = addColumn("UseThumbnail", Types.INTEGER, 1);
        thumbnailColumn = addColumnWithLength("ImageThumbnail", Types.BLOB, 1000000000, 8);
        imageColumn = addColumnWithLength("Image", Types.BLOB, 1000000000, 8);
    }
}
