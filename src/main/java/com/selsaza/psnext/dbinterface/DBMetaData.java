/*
 * Collects what the program needs to know about one database: catalog and schema names, how
 * catalogs are joined to table names, the identifier quote string, and a map from JDBC type codes
 * to the native type the database offers for each. The constructor that takes a DomainObject opens
 * a Database, reads its DatabaseMetaData, checks that the catalog settings fit together, builds
 * the type map, derives the BLOB flag from it and closes the connection. makeTypeInfoMap reads the
 * driver's type list into a working map, files national-character types under their own codes and
 * picks one row per code. It then copies a fixed set of SQL types into typeInfoMap, using a
 * related type where one is missing. writeExternal and readExternal store a versioned subset of
 * the fields, and getSQLTypeName builds a shared code-to-name table on first use.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.domainconfig.DomainObject;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class DBMetaData implements Serializable
{
	/**
	 * Bundle of localized messages, such as the one raised when a catalog has no separator.
	 */
	public static ResourceBundle res = ExtResourceBundle.forBaseName ("dbinterface.DBMetaData");
	private static Log log = Log.getLoggerFor(DBMetaData.class);

	public static final long serialVersionUID = 2420796820351829075L; 
	/**
	 * These three values match the java.sql.Types codes for NCHAR, NVARCHAR and LONGNVARCHAR;
	 * makeTypeInfoMap files national-character rows under them.
	 */
	public static final int NCHAR = -15;
	public static final int NVARCHAR = -9;
	public static final int NLONGVARCHAR = -16;
	
	/**
	 * Start as empty strings, and the setters turn null into an empty string, so equals and
	 * hashCode can call methods on these fields.
	 */
	private String catalog = "", schema = "", catalogSeparator = "";
	private boolean catalogAtStart;
	private boolean supportsCatalogsInDataManipulation = true;
	private boolean isBlobDataTypeSupported = false;
	private boolean isOracleThin = false;   // is the driver "thin" when the DB is oracle

	/**
	 * Keys are Integer type codes and values are DbTypeInfo. A fallback type shares the same
	 * DbTypeInfo object as the type it borrows from, so one value can sit under several keys.
	 */
	private Map typeInfoMap = new HashMap();
	/**
	 * Default used until the constructor replaces it with the driver's own quote string.
	 */
	private String identifierQuoteString = "\"";

	// Allow additionnal information on the data type to be saved for further use.
	// 
	public class DbTypeInfo implements Serializable {
	
		public static final long serialVersionUID = -1545496353734511402L;
		public String typeName;
		public Integer dataType;
		/**
		 * Read as a long from PRECISION, and set to 0 when the driver cannot supply it.
		 */
		public long precision;
		public String createParams;
		public boolean autoIncrement;
		/**
		 * True when the LITERAL_PREFIX marked the row as a national-character type, even if its
		 * code was not remapped.
		 */
		public boolean isNCharDataType;
		
		public DbTypeInfo() {
			this.isNCharDataType = false;
		}
		/**
		 * True for a CREATE_PARAMS text such as "length", and false when it is null or empty.
		 */
		public boolean hasCreateParams() {
			return createParams != null && createParams.length() > 0;
		}
	}


   /***** Methods for persistence ****/

	public void writeExternal(ObjectOutput out) throws IOException
	{
                // Version number. Modify method "readExternal" if new fields are added, or other modifications happen.
                out.writeInt(1);
		// The order of writes here must match the order of reads in readExternal. isOracleThin and
		// identifierQuoteString are not written.
		out.writeObject (catalog);
		out.writeObject (schema);
		out.writeObject (catalogSeparator);
		out.writeBoolean (catalogAtStart);
		out.writeBoolean (isBlobDataTypeSupported);
		out.writeObject (typeInfoMap);
		out.writeBoolean (getSupportsCatalogsInDataManipulation());
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
                // Version 0 streams lack the trailing flag. For them,
                // supportsCatalogsInDataManipulation keeps its current value, which is true on a
                // new instance.
                int version = in.readInt();
		catalog = (String)in.readObject();
		schema = (String)in.readObject();
		catalogSeparator = (String)in.readObject();
		catalogAtStart = in.readBoolean();
		isBlobDataTypeSupported = in.readBoolean();
		// The cast needs a HashMap, which is what makeTypeInfoMap and the field initializer
		// create.
		typeInfoMap = (HashMap)in.readObject();
                if (version > 0)
                {
                   supportsCatalogsInDataManipulation = in.readBoolean();
                }
	}

	/***** End of persistence methods ****/

	// all other initialization is done by calling other methods
	public DBMetaData() { 		
		super();
	}

	/**
	 * Stores the arguments as given, without the null-to-empty mapping that setCatalog and
	 * setSchema apply.
	 */
	public DBMetaData(String catalog, String schema) {
		this.catalog = catalog;
		this.schema = schema;
	}

	public DBMetaData(DomainObject obj, DBConnParam param) throws ExtException
	{
		setCatalog(obj.getCatalog());
		setSchema(obj.getSchema());
		Database db = null;

		try
		{
			db = new Database(param);
			DatabaseMetaData md = db.getConnection().getMetaData();
			setCatalogAtStart(md.isCatalogAtStart());
			setCatalogSeparator(md.getCatalogSeparator());
                        
			// Per JDBC, a driver that cannot quote identifiers reports a single space; enquote
			// treats that as no quoting.
			identifierQuoteString = md.getIdentifierQuoteString();
			supportsCatalogsInDataManipulation = db.getCatalogsInDml();
			// Only the URL prefix decides this flag; the driver itself is not checked.
			isOracleThin = param.getJdbcUrl().startsWith("jdbc:oracle:thin:");
			// A catalog cannot be qualified without a separator, so a non-empty catalog with an
			// empty separator fails construction where the statements name catalogs. Elsewhere
			// (Derby) the catalog only names the database in the JDBC URL (%catalog%).
			if (catalogSeparator.length() <= 0 && catalog.length() > 0 && supportsCatalogsInDataManipulation)
				throw new ExtException(res.getString("Acatalog_has_been"));
			// Must run before setBlobDataTypeSupported, which reads the map this call fills.
			makeTypeInfoMap(db); // JDBC call
			setBlobDataTypeSupported(); // sets isBlobDataTypeSupported
		}
		catch (Throwable e)
		{
			// Every failure is wrapped here, including the catalog-separator ExtException thrown
			// just above and errors from opening the Database.
			throw ExtException.wrap(e, "Failed while constructing a DBMetaData.");
		}
		finally
		{
			// Runs on success and on failure, so the connection is released either way; db stays
			// null if the Database constructor failed.
			if (db != null) db.close2();
		}
	}
	
	public void setCatalog (String val) {
		catalog = (val == null ? "" : val);
	}
	public String getCatalog() {	return catalog; 	}
		
	public void setSchema (String val) {
		schema = (val == null ? "" : val);
	}
	public String getSchema() { return schema; 	}
		
	public String getCatalogSeparator() {	return catalogSeparator;	}
	public void setCatalogSeparator (String v) { catalogSeparator = (v == null ? "" : v); }

	public boolean isCatalogAtStart() { return catalogAtStart; }
	public void setCatalogAtStart (boolean b) { catalogAtStart = b; }
		
	public Map getTypeInfoMap() { return typeInfoMap; }
	public boolean isBlobDataTypeSupported() { return isBlobDataTypeSupported; }
        public boolean isOracleThin() { return isOracleThin; }

	/**
	 * With the default quote string, enquote("Task") returns "Task" wrapped in double quotes. With
	 * null, "" or " " the id is returned unchanged.
	 */
	public String enquote (String id) {
		if (identifierQuoteString == null || identifierQuoteString.length() == 0 ||
				identifierQuoteString.equals(" ")) return id;
		return identifierQuoteString+id+identifierQuoteString;
	}

	public void setBlobDataTypeSupported() {
		// The dataType check matters because the BLOB key may hold a fallback. If the database
		// reports only LONGVARBINARY, the BLOB entry is that object with dataType -4, so the flag
		// stays false.
		DbTypeInfo dbti = (DbTypeInfo) typeInfoMap.get(new Integer(Types.BLOB));
		if (dbti != null && dbti.dataType.intValue() == Types.BLOB)
			isBlobDataTypeSupported = true;
		else
			isBlobDataTypeSupported = false;
	}
	
	// Computes the blob support flag, then drops the type info map.
	public void setBlobDataTypeSupportedAndDerefMap() {
		// The flag must be set before the map is dropped. After this, getTypeInfoMap returns null,
		// and anything that reads the map needs makeTypeInfoMap to run again.
		setBlobDataTypeSupported();
		typeInfoMap = null;
	}

	// DatabaseMetaData.getTypeInfo()'s JDBC return values:
	//      Column Num      Column Name		DataType
	//              1       TYPE_NAME               String 
	//              2       DATA_TYPE               int
	//              3       PRECISION               int
	//              4       LITERAL_PREFIX          String
	//              5       LITERAL_SUFFIX          String
	//              6       CREATE_PARAMS           String
	//              7       NULLABLE                short
	//              8       CASE_SENSITIVE          boolean
	//              9       SEARCHABLE              short
	//              10      UNSIGNED_ATTRIBUTE      boolean
	//              11      FIXED_PREC_SCALE        boolean
	//              12      AUTO_INCREMENT          boolean
	//              13      LOCAL_TYPE_NAME         String
	//              14      MINIMUM_SCALE           short
	//              15      MAXIMUM_SCALE           short
	//              16      SQL_DATA_TYPE           int
	//              17      SQL_DATETIME_SUB        int
	//              18      NUM_PREC_RADIX          int
	 
	public void makeTypeInfoMap (Database db) throws ExtException {
		ResultSet rs = null;
		try {
			DatabaseMetaData md = db.getConnection().getMetaData();
			rs = md.getTypeInfo();
			// Holds the reported rows after remapping. typeInfoMap is written only in the second
			// loop, and it is added to without being cleared.
			HashMap tmap = new HashMap();
			log.debug ("TypeInfo resultset (DataType TypeName Precision LitPrefix AutoInc CreateParms):");
			while (rs.next()) {
				Integer dType = new Integer(rs.getInt("DATA_TYPE"));
				String litPrefix = "";
				boolean isNCharDataType = false;
				// A driver that rejects LITERAL_PREFIX throws SQLException; the prefix then stays
				// "" and the row counts as a plain type.
				try {
					// See if literal prefix indicates NCHAR type.
             litPrefix = rs.getString("LITERAL_PREFIX");
             isNCharDataType = litPrefix != null ? 
                        		 (litPrefix.equalsIgnoreCase("N'") || litPrefix.equalsIgnoreCase("G'")) : false;
				} catch (SQLException sqle) {
					// Literal prefix not available. Just assume there is no prefix then.
				}
				String typeName = rs.getString("TYPE_NAME");
				
				// If this is the 'N character' version of this data type as indicated by
				// the LITERAL_PREFIX, then remap the data type code to it's equivelient NCHAR code.
				if (isNCharDataType) {
					// For example, a row with DATA_TYPE 12 (VARCHAR) and prefix N' is stored under
					// NVARCHAR (-9), so it does not compete with the plain VARCHAR row.
					switch(dType.intValue()) {
						case Types.CHAR:
							dType = new Integer(NCHAR);
							break;
						case Types.VARCHAR:
							dType = new Integer(NVARCHAR);
							break;
						case Types.LONGVARCHAR:
							dType = new Integer(NLONGVARCHAR);
							break;
							
            // The types are already mapped to the NCHAR codes.
						case NLONGVARCHAR:
						case NCHAR:
						case NVARCHAR:
							// Just pass on...
							log.debug("NChar DBType Name = " + typeName + " is already mapped to our NChar Key = " + dType.toString() );
							break;
							
						// Other codes keep their value, but the row is still flagged as
						// national-character below.
						default:
              log.debug("NChar DBType Name = " + typeName + " is mapped to an unexpected Key = " + dType.toString() );
						  break;
					}					
				}
				
				DbTypeInfo dbti = new DbTypeInfo();
				dbti.typeName = typeName;
				// if the database has db type 8 and reports "char" as OTHER, map it to CHAR
				if (db.hasDbType(8) && dType.intValue() == Types.OTHER && dbti.typeName.equals("char"))
					dType = new Integer(Types.CHAR);
				boolean replaceDup = tmap.containsKey(dType);
				dbti.dataType = dType;
				
				try {
					dbti.precision = rs.getLong("PRECISION");
				} catch (SQLException ex) { dbti.precision = 0; }
				// Unlike PRECISION and AUTO_INCREMENT, a SQLException here is not caught and ends
				// the whole method through the outer catch.
				dbti.createParams = rs.getString("CREATE_PARAMS");
				try {
					dbti.autoIncrement = rs.getBoolean("AUTO_INCREMENT");
				} catch (SQLException ex) { dbti.autoIncrement = false; }
				dbti.isNCharDataType = isNCharDataType;
				boolean keepEntry = true;
				// The first row for a code wins unless a later row has one of these exact,
				// case-sensitive names. For example, TIMESTAMP rows "datetime" then "timestamp"
				// keep "timestamp". In the reverse order, "timestamp" also stays, because the
				// later "datetime" is dropped.
				if (replaceDup &&
					// if already present, only replace the entry with one of these type names
					(!(dType.intValue() == Types.VARCHAR && dbti.typeName.equals("varchar"))
					 && !(dType.intValue() == Types.CHAR && dbti.typeName.equals("char"))
					 && !(dType.intValue() == Types.LONGVARCHAR && dbti.typeName.equals("lvarchar"))
					 && ! (dType.intValue() == Types.TIMESTAMP && dbti.typeName.equals("timestamp")))
					 )
							keepEntry = false;
				if (keepEntry) tmap.put (dType, dbti);
				// Always empty, so each log line starts with the data type code.
				String key = "";
				log.debug (key + dbti.dataType + "  *" + dbti.typeName + "*  " + dbti.precision
					+ "  *" + litPrefix + "*  " + dbti.autoIncrement
					+ "  " + dbti.createParams);
			}
			
			// normalize the SQL types and add to the TypeInfo map to have as much info as possible for user
	
			int[] sp = new int[] {
				Types.ARRAY
				, Types.BIGINT
				, Types.BINARY
				, Types.BIT
				, Types.BLOB
				, Types.CHAR
				, Types.CLOB
				, Types.DATE
				, Types.DECIMAL
				, Types.DISTINCT
				, Types.DOUBLE 
				, Types.FLOAT
				, Types.INTEGER
				, Types.JAVA_OBJECT
				, Types.LONGVARBINARY
				, Types.LONGVARCHAR
				, Types.NULL
				, Types.NUMERIC
				, Types.OTHER
				, Types.REAL
				, Types.REF
				, Types.SMALLINT
				, Types.STRUCT
				, Types.TIME
				, Types.TIMESTAMP
				, Types.TINYINT
				, Types.VARBINARY
				, Types.VARCHAR
				, NCHAR
				, NVARCHAR
				, NLONGVARCHAR
			};

			// Only the 31 codes in sp reach typeInfoMap. A reported code outside this list, such
			// as BOOLEAN, stays only in tmap and is discarded.
			for (int i = 0; i < sp.length; i++) {
				Integer dType = new Integer(sp[i]);
				// Fallbacks look only in tmap, so they never chain. BLOB can borrow LONGVARBINARY
				// only when the database reported LONGVARBINARY itself, not when LONGVARBINARY was
				// filled from BINARY.
				DbTypeInfo dbti = (DbTypeInfo) tmap.get(dType);
				if (dbti == null) {
					// best-guess fallback types for SQL types the database does not report
					switch (dType.intValue()) {
					case Types.LONGVARBINARY:
						if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.BLOB))) != null)
							typeInfoMap.put(dType, dbti);
						else
							if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.BINARY))) != null)
								typeInfoMap.put(dType, dbti);
						break;
					case Types.VARBINARY:
						if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.LONGVARBINARY))) != null)
							typeInfoMap.put(dType, dbti);
						else if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.BINARY))) != null)
							typeInfoMap.put(dType, dbti);
						break;
					case Types.LONGVARCHAR:
						if ((dbti = (DbTypeInfo) tmap.get(new Integer(NLONGVARCHAR))) != null)
							typeInfoMap.put(dType, dbti);
						break;	
					case Types.CHAR: 
						if ((dbti = (DbTypeInfo) tmap.get(new Integer(NCHAR))) != null)
							typeInfoMap.put(dType, dbti);
						break;
					case Types.DECIMAL: 
						if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.NUMERIC))) != null)
							typeInfoMap.put(dType, dbti);
						else if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.BIGINT))) != null)
							typeInfoMap.put(dType, dbti);
						break;
					case Types.INTEGER:
						if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.NUMERIC))) != null)
							typeInfoMap.put(dType, dbti);
						else if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.REAL))) != null)
							typeInfoMap.put(dType, dbti);
						else if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.FLOAT))) != null)
							typeInfoMap.put(dType, dbti);
						else if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.DOUBLE))) != null)
							typeInfoMap.put(dType, dbti);
						else if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.DECIMAL))) != null)
							typeInfoMap.put(dType, dbti);
						break;
					case Types.DOUBLE:
						if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.FLOAT))) != null)
							typeInfoMap.put(dType, dbti);
						else if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.REAL))) != null)
							typeInfoMap.put(dType, dbti);
						else if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.NUMERIC))) != null)
							typeInfoMap.put(dType, dbti);
						else if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.DECIMAL))) != null)
							typeInfoMap.put(dType, dbti);
						break;
					case Types.VARCHAR: 
						if ((dbti = (DbTypeInfo) tmap.get(new Integer(NVARCHAR))) != null)
							typeInfoMap.put(dType, dbti);
						break;
					case Types.TIMESTAMP:
						if ((dbti = (DbTypeInfo) tmap.get(new Integer(11))) != null)
							typeInfoMap.put(dType, dbti);
						break;
					case Types.BLOB:
						if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.LONGVARBINARY))) != null)
							typeInfoMap.put(dType, dbti);
						else
							if ((dbti = (DbTypeInfo) tmap.get(new Integer(Types.BINARY))) != null)
								typeInfoMap.put(dType, dbti);
						break;
					default:
						break;
					}
	
					// After the switch, dbti is null when the code has no fallback case, or when
					// every candidate was missing; both cases log "not supported".
					if (log.isDebugEnabled()) {
						if (dbti != null)
							log.debug("DBType Name = " + dbti.typeName
								+ " Type = " + getSQLTypeName(dbti.dataType)
								+ " also used for type " + getSQLTypeName(dType));
						else
							log.debug("DBType = " + getSQLTypeName(dType)+" is not supported.");
					}
				} else // if dbti != null
				{
					// if dbetype was in tmap just add it as is
					typeInfoMap.put (dType, dbti);
				}
			}
	
		} catch (Throwable t) {
			// Any failure, including SQLException from getTypeInfo or next, reaches the caller as
			// an ExtException, and typeInfoMap may then be partly filled.
			String msg = "Exception caught in DBMetaData.makeTypeInfoMap())";
			throw new ExtException (t, msg);
		} finally {
			// Closes the result set whether the loops finished or threw.
			PersistentObject.close(rs);
		}

	}

		/**
		 * Filled once by getSQLTypeName and shared by all instances; it maps Integer codes to
		 * display names.
		 */
		public static Map SQLNameMap = null;
		
    // Map of type names to types. Always add the 'N' version of a type additional to the non-N version.
    // eg. "N'CHAR" is the NCHAR equivelent of "CHAR".
    public static String getSQLTypeName(Integer type)
    {
        // Building inside the class lock means concurrent first calls create the table only once.
        synchronized (DBMetaData.class)
        {
        if (DBMetaData.SQLNameMap == null)
        {
        	Map nameMap = new HashMap();
        	// Local holder that pairs each name with its code while the table is built.
        	class SQLTypes
            {
                public String name;
                public int type;
                public SQLTypes(String name, int type) { this.name = name; this.type = type; }
            }
                
            SQLTypes[] sq =
                new SQLTypes[] {
                    new SQLTypes("BIT", Types.BIT),
                    new SQLTypes("TINYINT", Types.TINYINT),
                    new SQLTypes("SMALLINT", Types.SMALLINT),
                    new SQLTypes("INTEGER", Types.INTEGER),
                    new SQLTypes("BIGINT", Types.BIGINT),
                    new SQLTypes("FLOAT", Types.FLOAT),
                    new SQLTypes("REAL", Types.REAL),
                    new SQLTypes("DOUBLE", Types.DOUBLE),
                    new SQLTypes("NUMERIC", Types.NUMERIC),
                    new SQLTypes("DECIMAL", Types.DECIMAL),
                    new SQLTypes("CHAR", Types.CHAR),
                    new SQLTypes("VARCHAR", Types.VARCHAR),
                    new SQLTypes("LONGVARCHAR", Types.LONGVARCHAR),
                    new SQLTypes("DATE", Types.DATE),
                    new SQLTypes("TIME", Types.TIME),
                    new SQLTypes("TIMESTAMP", Types.TIMESTAMP),
                    new SQLTypes("BINARY", Types.BINARY),
                    new SQLTypes("VARBINARY", Types.VARBINARY),
                    new SQLTypes("LONGVARBINARY", Types.LONGVARBINARY),
                    new SQLTypes("NULL", Types.NULL),
                    new SQLTypes("OTHER", Types.OTHER),
                    new SQLTypes("JAVA_OBJECT", Types.JAVA_OBJECT),
                    new SQLTypes("DISTINCT", Types.DISTINCT),
                    new SQLTypes("STRUCT", Types.STRUCT),
                    new SQLTypes("ARRAY", Types.ARRAY),
                    new SQLTypes("BLOB", Types.BLOB),
                    new SQLTypes("CLOB", Types.CLOB),
                    new SQLTypes("REF", Types.REF),
                    new SQLTypes("DATALINK", Types.DATALINK),
                    new SQLTypes("BOOLEAN", Types.BOOLEAN),

                    // NCHAR support
                    new SQLTypes("N'CHAR",NCHAR),
                    new SQLTypes("N'VARCHAR",NVARCHAR),
                    new SQLTypes("N'LONGVARCHAR",NLONGVARCHAR),
                    
                };
            for (int i = 0; i< sq.length; i++)
            {
            	nameMap.put(new Integer(sq[i].type), sq[i].name);
            }
            DBMetaData.SQLNameMap = nameMap;
        }
        }

        // For example, NVARCHAR gives "N'VARCHAR (-9)", and a code not in the table such as 1234
        // gives "UNKNOWN SQL TYPE (1234)".
        String n = (String)SQLNameMap.get(type);
        if (n == null) n = "UNKNOWN SQL TYPE";

        return (n + " (" + type.toString() + ")");

    }

	@Override
	public boolean equals (Object obj) {
		// Equality uses only catalog, schema, separator and catalogAtStart. The type map, quote
		// string and support flags do not affect it.
		if (obj instanceof DBMetaData) {
			DBMetaData dbmd = (DBMetaData) obj;
			if (catalog == null) {
				if (dbmd.catalog != null) return false;
			} else if (dbmd.catalog == null) return false;
			return (catalog == dbmd.catalog || catalog.equals(dbmd.catalog))
					&& schema.equals(dbmd.schema)
					&& catalogSeparator.equals(dbmd.catalogSeparator)
					&& catalogAtStart == dbmd.catalogAtStart;
		} else return false;
	}

	@Override
	public int hashCode () {
	 	// Combines the same four fields that equals compares, so equal objects get equal hash
	 	// codes.
	 	Boolean cas = new Boolean(catalogAtStart);
	 	return catalog.hashCode() ^ schema.hashCode() ^ catalogSeparator.hashCode() ^ cas.hashCode();
	}
	
	/**
	 * Set from the Database in the constructor, or from version 1 streams in readExternal; it
	 * stays true otherwise.
	 */
	public boolean getSupportsCatalogsInDataManipulation() { return supportsCatalogsInDataManipulation; }
}
