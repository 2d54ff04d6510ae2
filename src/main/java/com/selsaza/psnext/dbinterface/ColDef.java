package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;

/**
 * ColDef represents a column in a database table and everything about the column
 * (datatype, length, flags, etc.).  It acts as a container for accessing these
 * portions of a column.
 * @see com.selsaza.psnext.dbinterface.DBMetaData
 * @see com.selsaza.psnext.dbinterface.DBSchema
 * @see com.selsaza.psnext.dbinterface.TableDef
 */
public class ColDef implements Serializable {

    public static final long serialVersionUID = 5060033773700740110L;

	//Column attribute flags
	public static final int REQUIRED    = 1;
	public static final int UNIQUE      = 2;
	public static final int PRIMARY_KEY = 4;
	public static final int COMPRESSED  = 8;
	public static final int USEDST      = 16;
	public static final int MAPPABLE    = 32;     // column value is mappable to external ids
	public static final int INUSE	    = 64;
	public static final int INDEXED	    = 128;
	public static final int EXTERNALID  = 256;		// column contains an external id of an object
	public static final int INTERNALID  = 512;		// column contains an internal id of an object
	public static final int VIEWFIELD   = 1024;     // the UI must handle this column specially; it is not a regular field
	// all attribute bits
	public static final int ALLMASK     = 2047;

	// modes
	public static final int MODE_EXISTS = 1;	// Already exists:  use name & tableName attributes to look the column up.
	public static final int MODE_RENAME = 2;	// Field has been renamed:  use "old" & tableName attributes to look the column up, and rename to name.
	public static final int MODE_ADD    = 3;	// Need to be added:  add the column to the table "tableName" with name "name", type "dataType", and attributes "attributes", and colLength "collength"
	public static final int MODE_DELETE = 4;	// Need to be deleted:  delete the column from the table "tableName" with old "old".

	// error codes
	public static final int ALTER_ERROR_NONE                 = 0;
	public static final int ALTER_ERROR_INSERT_COL_EXISTS    = 1;
	public static final int ALTER_ERROR_INSERT_COL_TYPE_MISMATCH    = 2;
	public static final int ALTER_ERROR_INSERT_EXCEPTION     = 3;
	public static final int ALTER_ERROR_INSERT_INVALID_TABLE = 4;
	public static final int ALTER_ERROR_INSERT_INVALID_COLUMN= 5;

	public static final int ALTER_ERROR_DROP_EXCEPTION       = 10;
	public static final int ALTER_ERROR_DROP_COL_NOT_EXISTS  = 11;
	public static final int ALTER_ERROR_DROP_INVALID_TABLE   = 12;
	public static final int ALTER_ERROR_DROP_INVALID_COLUMN  = 13;

	private String name;        // Name
	private String tableName;   // Table name (col is part of this table)
	private int dataType;       // Data type
	private int attributes;     // REQUIRED, etc.
	private int colLength;      // Length of the column
	private String indexName;   // Index name

	// used for adding, renaming or deleting column

	// a column may have an old name; this is not null only for renamed or deleted columns
	private String oldName;

	// tracks whether a column is being added or modified, or already exists
	private int editMode=0;

	private int errorCode=0;

    public ColDef(ColDef col)
    {
        name = col.name;
        dataType = col.dataType;
        tableName = col.tableName;
        attributes = col.attributes;
        colLength = col.colLength;
        indexName = col.indexName;
    }
    
	@Override
	public String toString()
	{
		return tableName + "." + name;
	}

	public ColDef(String name_,
	                     int dataType_,
			             String tableName_,
					     int attributes_)
	{
		// check if length cannot exceed 18 char
		Verify.check( name_.length() <= 18, "Column names should not have a length greater then 18.  " +
		                                "The column '" + name_ + "' in table '" + tableName_ + "' is currently " +
																		name_.length() + " please change it to 18 or less characters." );


		name = name_;
		dataType = dataType_;
		tableName = tableName_;
		attributes = attributes_;
		colLength = DBSchema.getSqlTypePrecision(dataType);
	}


	public ColDef(String name)
	{
		this(name, 0, "", MAPPABLE);
	}

	public ColDef(String tableName, String colName, String name)
	{
		this(colName, 0, "", MAPPABLE);
		this.tableName = tableName;
		this.oldName = name;
		editMode = MODE_DELETE;
	}

	public ColDef(	String name_,
					int dataType_,
					int colLength_,
					String tableName_,
					int attributes_)
	{
		this(name_, dataType_, tableName_, attributes_);
		colLength = colLength_;
	}
	public String getFullName(DBMetaData metadata, String tabName)
	{
		String qualTab = "";
		try {
			if(tabName != null && tabName.length() > 0) {
				qualTab = TableDef.getQualifiedTableName(metadata, tabName) + "." + metadata.enquote(name);
			}
			else {
				qualTab = name;
			}
		} catch (Throwable t) {
			// eat it
		}
		return qualTab;
	}

	/**
	 * @return fully qualified name (tableName.column)
	 */
	public String getFullName(DBMetaData metadata)
	{
		return getFullName(metadata, tableName);
	}

	/**
	 * @return Column name
	 */
	public String getName(DBMetaData metadata)
	{
		return metadata.enquote(name);
	}
	public String getUnquotedName()
	{
		return name;
	}
	public void setUnquotedName(String value)
	{
		name = value;
	}

	/**
	 * @return Column old name
	 */
	public String getOldName()
	{
		return oldName;
	}
	//---------------------------------------------------------------------------
	//	retrieve the column old name
	//---------------------------------------------------------------------------
	public String getQuotedOldName(DBMetaData metadata)
	{
		return metadata.enquote(oldName);
	}
	//---------------------------------------------------------------------------
	//	set the column old name
	//---------------------------------------------------------------------------
	public void setOldName(String value)
	{
		oldName = value;
	}
	//---------------------------------------------------------------------------
	//	set the edit mode for the column
	//---------------------------------------------------------------------------
	public void setEditMode(int mode)
	{
		if (mode > editMode) {
			editMode = mode;
		}
	}

	/**
	 * @return Whether column is being renamed, just exists, or is being added.
	 */
	public int getEditMode()
	{
		return editMode;
	}

	/**
	 * Set the error code.
	 */
	public void setErrorCode(int errorCode_)
	{
		errorCode = errorCode_;
	}

	/**
	 * @return Error code.
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * @return The column data type. 
	 */
	public int getDataType()
	{
		return dataType;
	}

	/**
	 * Set the data type for the column.
	 */
	public void setDataType(int value)
	{
		dataType = value;
	}

	/**
	 * @return If NULLs can be entered into this field, this will be false.
	 */
	public boolean isRequired()
	{
		return (attributes & REQUIRED) == REQUIRED;
	}

	/**
	 * @return If column is a unique field. 
	 */
	public boolean isUnique()
	{
		return (attributes & UNIQUE) == UNIQUE;
	}

	/**
	 * @return If this field is a primary key.
	 */
	public boolean isPrimaryKey()
	{
		return (attributes & PRIMARY_KEY) == PRIMARY_KEY;
	}

	/**
	 * Set the column as primary key
	 */
	public void setPrimaryKey(boolean isPK)
	{
		if (isPK)
            attributes |= REQUIRED | PRIMARY_KEY;
        else    
            attributes &= ~(REQUIRED | PRIMARY_KEY);
	}

	/**
	 * @return If this field is compress.
	 */
	public boolean isCompressed()
	{
		return (attributes & COMPRESSED) == COMPRESSED;
	}

	/**
	 * @return If this field is mappable to external IDs.
	 */
	public boolean isMappable()
	{
        return (attributes & MAPPABLE) == MAPPABLE;
	}
	/**
	 * Set this field as mappable to external IDs.
	 */
	public void setMappable()
	{
        attributes |= MAPPABLE;
    }
	public boolean isViewField()
	{
        return (attributes & VIEWFIELD) == VIEWFIELD;
	}
	public void setViewField()
	{
        attributes |= VIEWFIELD;
    }

	/**
	 * @return If this field is the external ID.
	 */
	public boolean isExternalID()
	{
		return (attributes & EXTERNALID) == EXTERNALID;
	}
	/**
	 * Set this field as an external ID.
	 */
	public void setExternalID(boolean isExternalID)
	{
        if (isExternalID)
            attributes |= EXTERNALID;
        else
            attributes &= ~EXTERNALID;
	}

	/**
	 * @return If this field is the internal ID.
	 */
	public boolean isInternalID()
	{
		return (attributes & INTERNALID) == INTERNALID;
	}

	/**
	 * Is the column in use.
	 */
	public boolean isInUse()
	{
		return (attributes & INUSE) == INUSE;
	}
	/**
	 * Set the column in use.
	 */
	public void setInUse(boolean inUse)
	{
        if (inUse)
            attributes |= INUSE;
        else
            attributes &= ~INUSE;
	}

	/**
	 * Is the column indexed.
	 */
	public boolean isIndexed()
	{
		return (attributes & INDEXED) == INDEXED;
	}
	/**
	 * Set the column indexed.
	 */
	public void setIndexed(boolean isIndexed)
	{
        if (isIndexed)
        {
            attributes |= INDEXED;
            // if index has no name, we must generate one
            if (indexName == null  ||  indexName.length() < 1 )
                indexName = "Ndx" + Client.newUniqueId();
        }    
        else
            attributes &= ~INDEXED;
	}
	/**
	 * Set the column indexed without name generation.
	 */
	public void setIndexedRaw(boolean isIndexed)
	{
        if (isIndexed)
            attributes |= INDEXED;
        else
            attributes &= ~INDEXED;
	}

	/**
	 * Get the name of the column index.
	 */
	public String getIndexName()
	{
		if (isIndexed())
		{
			if (indexName == null  ||  indexName.length() < 1 )
                // index name must be unique
                    return tableName + name;
            return indexName;
		}
		else
			return null;
	}
	public String getRawIndexName()
	{
		if (indexName == null  ||  indexName.length() < 1 )
			return tableName + name;
		else
			return indexName;
	}
	public void setIndexName(String tabIndexName)
	{
		if (tabIndexName != null && tabIndexName.length() > 0)
        {
			indexName = tabIndexName;
            attributes |= INDEXED;
        }
		else
            attributes &= ~INDEXED;
	}
	public void clearIndexName()
	{
    	if (!isIndexed())
			indexName = null;
	}
	public void resetIndexName()
	{
    	if (isIndexed())
			indexName = "Ndx" + Client.newUniqueId();
	}

	public String getTableName(DBMetaData metadata)
	{
		if(tableName != null && tableName.length() > 0 )
			return metadata.enquote(tableName);
		return "";
	}

	/**
	 * @return Unquoted name of table containing this column.
	 */
	public String getUnquotedTableName()
	{
		return tableName;
	}

	/**
	 * Set the name of the table that this column belongs to.
	 */
	public void setUnquotedTableName(String value)
	{
		if(value.length() > 0)
			tableName = value;
	}

	/**
	 * @return The length of the column, in units conforming to JDBC specs 
	 * for the given data type.
	 */
	public int getColLength()
	{
		return colLength;
	}

	/**
	 * Set the length for the column.
	 */
	public void setColLength(int value)
	{
		colLength = value;
	}

    // version 1 streams have no index name
	public void readStream(ObjectInput stream) throws IOException, ClassNotFoundException
	{
		int version =  stream.readInt();
		name = (String)stream.readObject();
		tableName = (String)stream.readObject();
		dataType = stream.readInt();
		attributes = stream.readInt();
		colLength = stream.readInt();
		if (version > 1)
			indexName = (String)stream.readObject();
	}

	public void writeStream(ObjectOutput stream) throws IOException
	{
	    // indicate version
	    stream.writeInt(2);
		stream.writeObject(name);
		stream.writeObject(tableName);
		stream.writeInt(dataType);
		stream.writeInt(attributes);
		stream.writeInt(colLength);
		stream.writeObject(indexName);
	}

	/**
	 * Return the "CREATE TABLE..." schema-definition stub for this column.
	 * @param metadata	The underlying database structure.
	 * @param SQLTypes		A Map of <code>DBMetaData.DbTypeInfo</code>s, keyed by the JDBC data-type.
	 * @throws ExtException	The data type was not found in the database.
	 */
	public String schemaString(
    DBMetaData metadata,
    Map SQLTypes,
    DBConnParam connParams,
    boolean useAltTypes,
    Properties props) throws ExtException
	{
        return schemaString(metadata, SQLTypes, connParams, useAltTypes, props, false);
    }	
    
    /**
     * Return the "CREATE TABLE..." schema-definition stub for this column.
     * @param unlimitedLength	use the maximal length for BLOB columns
     */
	public String schemaString(
        DBMetaData metadata,
        Map SQLTypes,
        DBConnParam connParams,
        boolean useAltType,
        Properties props,
        boolean unlimitedLength) throws ExtException
	{
		int len;                // length of the column
		int sqlType;            // ANSI type for this field, without regard to whether or not we're using alternate types
		int viewSqlType = dataType; // ANSI type for this field, taking into account that we might be using alternate types
		String out="";          // return string

		Verify.check(
             (attributes & ~ALLMASK) == 0,
             "You must have specified column length for column " + getUnquotedName() + 
              " in table " + getUnquotedTableName() + " rather then the attribute.");
		
        sqlType = viewSqlType;
		len = colLength;
		
		int dbtype = Database.dbTypeFromUrl(connParams.getJdbcUrl());

		if (useAltType)
		{
		    if (sqlType == Types.CHAR)
		    {
		        viewSqlType = Types.NCHAR;
		    }
		    else if (sqlType == Types.VARCHAR)
		    {
		        if (len > 255 && Database.hasBits(dbtype, 32))
		        {
		            sqlType = Types.LONGVARCHAR;
		            viewSqlType = Types.LONGNVARCHAR;
		        }
		        else
		        {
		            viewSqlType = Types.NVARCHAR;
		        }
		    }
		    else if (sqlType == Types.LONGVARCHAR)
		    {
		        viewSqlType = Types.LONGNVARCHAR;
		    }
		}
		else
                {
                        if (sqlType == Types.VARCHAR && len > 255 && Database.hasBits(dbtype, 32)){
                            sqlType = Types.LONGVARCHAR;
                            viewSqlType = Types.LONGVARCHAR;
                        }
                }

        // get the column type name
        DBMetaData.DbTypeInfo dbtype_ = (DBMetaData.DbTypeInfo)SQLTypes.get(new Integer(viewSqlType));
		if (dbtype_ == null || dbtype_.typeName.length() == 0)
			throw new ExtException("Exception occurred while trying to build the schema string " +
                                    "for the column " + name + " in table " + tableName + ".  " +
                                    "DataType " + sqlType + " was not found in the database.");
				
        //BIGINT data types can not have a length greater then 19.
        Verify.check( dbtype_.dataType.intValue() != Types.BIGINT || len <= 19, "BIGINT data types can not have a length greater then 19." );

        out += getName(metadata) + " " + dbtype_.typeName;

        // If there is a specific size entry for this column then use it
        if (props != null && (sqlType == Types.BLOB || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR )) {
            Object size = props.get(tableName + "." + name + ".size");
            if (size != null) {
                int sz = -1;
                try {
                    sz = Integer.parseInt(size.toString());
                } catch (NumberFormatException nfe) {
                    // Eat it
                }

                if (sz >= 0)
                {
                    len = sz;
                }
            }
        }

        if (sqlType == Types.BLOB)
        {
            if (dbtype_.hasCreateParams())
            {
                if (len == 0)
                {
                    len = 99999;
                }

                if (unlimitedLength)
                {
                    len = 2000000000;
                }
            } else {
                len = 0;
            }
        } else if (sqlType == Types.LONGVARCHAR) {
            if (!Database.hasBits(dbtype, 32))
            {
                if (dbtype_.hasCreateParams())
                {
                    if (len == 0)
                    {
                        len = 5000;
                    }
                } else {
                    len = 0;
                }
            }
        }

        if (len > 0)			// Add the length
        {
            // some types take no length in their definition
            if( dbtype_.dataType.intValue() == Types.BIGINT ||
				   (sqlType == Types.VARBINARY && Database.hasBits(dbtype, 40)) ||
				   (sqlType == Types.LONGVARCHAR && Database.hasBits(dbtype, 4)) ||
				   (sqlType == Types.DOUBLE && Database.hasBits(dbtype, 64))
				 )
            {
                //don't append anything  to string
            } else   {
			int parenIndex = dbtype_.typeName.indexOf("(");
			if (parenIndex != -1)
			{
			    // the type name already contains parentheses: insert the length
			    String typeName = dbtype_.typeName.substring(0, parenIndex+1) + len +
			    	dbtype_.typeName.substring(parenIndex+1);
				out = getName(metadata) + " " + typeName;
			} else {
			    out += "(" + len + ")";
			}
            }          
        } 
        else if( dbtype_.hasCreateParams() )
		   	{
			  	if (sqlType == Types.INTEGER)
			  		out += "(10)";
  				else if (sqlType == Types.DOUBLE) {
			  		if (!Database.hasBits(dbtype, 64))
				  		out += "(15,5)";
  				}
  			}
        
        if (isRequired())
            switch( sqlType )
        {
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.SMALLINT:
        case Types.TINYINT:
            out += "  DEFAULT 0 NOT NULL";
            break;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            out += "  DEFAULT '' NOT NULL";
            break;
        default:
            out += "  NOT NULL";
        }

        if (isUnique())
            out += " UNIQUE";

        return out;
	}
//---------------------------------------------------------------------------
//	check if the table contains the InternalLock column
//---------------------------------------------------------------------------
	public boolean myTableContainsInternalLockColumn()
	{
		return (DBSchema.findColDef(getUnquotedTableName(), "InternalLock") != null);
	}

    @Override
    public boolean equals(Object x)
    {
        if(this == x)
            return true;

        if(x instanceof ColDef)
        {
            ColDef c = (ColDef)x;
            return safeEquals(name, c.name) &&
                safeEquals(tableName, c.tableName) &&
                dataType == c.dataType &&
                attributes == c.attributes &&
                colLength ==  c.colLength &&
                safeEquals(indexName, c.indexName);
        } else {
            return false;
        }
    }

    // null-safe equality
    private boolean safeEquals(Object x, Object y)
    {
        if(x == null)
            return y == null;
        else if(y == null)
            return false;
        else
            return x.equals(y);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }
}
