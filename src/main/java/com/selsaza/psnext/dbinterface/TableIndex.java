package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.util.Verify;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Describes a database index over one or more columns of a table.
 */
public class TableIndex
{
	private List columns = new ArrayList();
	private String name;
	private boolean unique;

	/** Create a table index.
	 * @param name The Name of this index
	 * @param uniqueness Should this be a unique index, meaning that there can only be one tuple with a 
	 * given combination of column values.
	 */
	public TableIndex(String name, boolean uniqueness) 
	{
		this.name = name;
		unique = uniqueness;
	}

	/** Add a column to the index.
	 */
	public void addCol(ColDef tc)
	{
		columns.add(tc);
	}

	// Other names the table definitions use for addCol.
	public void addColumn(ColDef tc)
	{
		addCol(tc);
	}

	public void addColumnDef(ColDef tc)
	{
		addCol(tc);
	}

	public void includeColumn(ColDef tc)
	{
		addCol(tc);
	}
	
	public String getName()
	{
		return name;
	}
	
	public String buildSql(Database db) throws SQLException, DBInterfaceException
	{
		if (columns.size()==0) {
			Verify.assertTrue( false, "You must specify columns for index "+name+". You can do so in the makeTableIndexes of your derived TableDef " +
					"using the TableIndex.addCol method.");
		}
		String tableName = db.makeQualifiedName(getTableName(db.getMetaData()), db.getConnection().getMetaData().supportsCatalogsInIndexDefinitions());
		String qname = db.getMetaData().enquote(name);
		if ( db.hasDbType(6) )
			qname = db.qualifyName(db.getMetaData().enquote(name));
        String sql="CREATE ";
        if (unique) sql+="UNIQUE ";
        sql += "INDEX "+qname+" ON "+tableName+" (";
        Iterator it = columns.iterator();
        sql += ((ColDef)it.next()).getName(db.getMetaData());
        while (it.hasNext()) {
        	sql+=","+((ColDef)it.next()).getName(db.getMetaData());
        }
        sql += ")";
        return sql;
	}

	public String getTableName(DBMetaData md)
	{ 
		if (columns.size()==0)
			Verify.assertTrue( false, "You must specify columns for index "+name+". You can do so in the makeTableIndexes of your derived TableDef " +
					"using the TableIndex.addCol method.");
		return ((ColDef)columns.get(0)).getTableName(md);
	}
}
