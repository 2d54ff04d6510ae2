package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

/**
 * Table for the <b>UserRole</b> data, consisting of the following columns:
 * <UL>
 * <LI><B>Label</B>
 * <LI><B>Editable</B>
 * <LI><B>Rights</B>
 * <LI><B>Place</B>
 * <LI><B>InternalLock</B>
 * <LI><B>InternalId</B>
 * </UL>
 */
public class UserRoleTable extends TableDef
{
	public static final long serialVersionUID = -242888307426996004L;

	/** name of the table */
	public static String tableName()
	{
		return "UserRole";
	}


	// * columns */

	public static ColDef labelColumn;

	public static ColDef editableColumn;

	public static ColDef rightsColumn;

	public static ColDef placeColumn;

	public static ColDef internalLockColumn;

	public static ColDef internalIdColumn;
	

	/** 
	 * Creates the table definition and its columns.
	 */
	public UserRoleTable()
	{
		super( tableName() );

		labelColumn				=			addKeyColumn("Label",	 12,  100				);
		editableColumn			=			addColumnWithLength("Editable", 1,    1, 0			);
		rightsColumn			=			addColumnWithLength("Rights",	2004, 1024, 0     );
		placeColumn				=			addColumn("Place",   4, 0           );
		internalLockColumn		=			addColumnWithLength("InternalLock", 3, 19, 0  );
		internalIdColumn		=			addColumnWithLength("InternalId",  3, 19, 0   );
	}

    /**
     * Left empty, so this table gets no extra indexes.
     */
    @Override
    public void makeTableIndexes()
    {
    }
}
