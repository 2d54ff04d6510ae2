/*
 * Defines the Person table for the database layer: the constructor registers each column with the
 * TableDef base, keeps every ColDef in a public static field, often under several alias names, and
 * records itself as the instance that getInstance returns. Because these static fields are filled
 * only by the constructor, they stay null until a PersonTable is built, and each later
 * construction reassigns all of them. Callers such as PersonNameCache, which reads internalId,
 * therefore need a constructed table first. makeTableIndexes adds one index on the organization
 * column, and createRecords inserts a fixed administrator Person when the table is created.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ExtException;

import java.sql.Types;
import java.util.ResourceBundle;

/**
 * server/database definition of base person
 */

@SuppressWarnings("unchecked")
public class PersonTable extends TableDef {
    public static final long serialVersionUID = -4937298764187873524L;
    /**
     * Loaded once when the class initializes. createRecords reads the administrator's last name
     * from its "Administrator" key outside its try block, so a bundle without that key makes
     * MissingResourceException escape unwrapped.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.PersonTable");
    /**
     * Assigned at the end of the constructor, so getInstance and getTableDef return null until a
     * PersonTable has been built.
     */
    private static PersonTable instance = null;
    static public String getTableName18() {return "Person";}
    /**
     * Returns the same string as tableName(DBMetaData): the table name passed through the
     * metadata's enquote.
     */
    static public String getPrimaryKeyClause(DBMetaData md) {
        return md.enquote(getTableName18());
    }

      /**
       * The only column added with addKeyColumn, a 19-digit DECIMAL named InternalID. The aliases
       * ID, idColumn, personIdColumn, INTERNAL_ID, internalIdColumn, internalIdCol and PERSON_ID
       * all point to it.
       */
      public static ColDef internalId;
   public static ColDef internalLock;
   public static ColDef firstName;
   public static ColDef middleName;
   public static ColDef lastName;
   public static ColDef emailAddr1;
   public static ColDef emailAddr2;
   public static ColDef emailAddr3;
   /**
    * Not the key: it holds the VARCHAR column whose database name is "ID", which EXTERNAL_ID,
    * exposedIdColumn and CODE also point to. Code that needs the key must use internalId or one of
    * its aliases.
    */
   public static ColDef personId;
   public static ColDef external;
   public static ColDef orgId;
   public static ColDef reOrgId;
   public static ColDef timeRuleId;
   public static ColDef timeRuleOvrId;
   public static ColDef timeRuleOvrStart;
   public static ColDef timeRuleOvrStop;
   public static ColDef generationNum;
   public static ColDef userRights;
   public static ColDef userRightsTop;
   public static ColDef userRightsSub;
   public static ColDef userRightsSub2;
   public static ColDef userRightsObject;
   public static ColDef accessLevel;
   public static ColDef publishedRes;
   public static ColDef pubResDate;
   public static ColDef emailOptions;
   public static ColDef startDate;
   public static ColDef endDate;
   /**
    * Not added by this class: the constructor copies TableDef.internalVersionColumn into it, and
    * INTERNAL_VERSION then aliases it.
    */
   public static ColDef baseTableDef; 
   public static ColDef canPurgeRes;
   public static ColDef canPurgeUser;
   public static ColDef roleId;
   public static ColDef nonInactiveRes;
   public static ColDef orgHistory;
   public static ColDef corpPrefSetIndex;
   public static ColDef corpPrefSetId;
   /**
    * Never added as a column of its own; the constructor only makes it another name for
    * canPurgeUser, just as TEMPORARY becomes another name for nonInactiveRes.
    */
   public static ColDef ENABLED;
   public static ColDef GROUP_ID;
   public static ColDef RANK;
   public static ColDef RESTRICTED;
   public static ColDef TEMPORARY;
   public static ColDef MAILABLE;
   public static ColDef OWNER;

   // The names other classes use for the columns above (set with them in the constructor).
   public static ColDef ID;
   public static ColDef idColumn;
   public static ColDef personIdColumn;
   public static ColDef INTERNAL_ID;
   public static ColDef internalIdColumn;
   public static ColDef internalIdCol;
   public static ColDef PERSON_ID;
   public static ColDef ORGANIZATION_ID;
   public static ColDef orgIdColumn;
   public static ColDef RE_ORGANIZATION_ID;
   public static ColDef lockColumn;
   public static ColDef internalLockColumn;
   public static ColDef INTERNAL_LOCK;
   /**
    * Each rights word has three names: part1, top and WORD_1 point to UserRightsTop; part2, sub
    * and WORD_2 to UserRightsSub; part3, sub2 and WORD_3 to UserRightsSub2; part4, object and
    * WORD_4 to UserRightsObject.
    */
   public static ColDef rightsPart1Column;
   public static ColDef rightsTopColumn;
   public static ColDef RIGHTS_WORD_1;
   public static ColDef rightsPart2Column;
   public static ColDef rightsSubColumn;
   public static ColDef RIGHTS_WORD_2;
   public static ColDef rightsPart3Column;
   public static ColDef rightsSub2Column;
   public static ColDef RIGHTS_WORD_3;
   public static ColDef rightsPart4Column;
   public static ColDef rightsObjectColumn;
   public static ColDef RIGHTS_WORD_4;
   public static ColDef rightsColumn;
   public static ColDef FIRST_NAME;
   public static ColDef firstNameColumn;
   public static ColDef MIDDLE_NAME;
   public static ColDef middleNameColumn;
   public static ColDef LAST_NAME;
   public static ColDef lastNameColumn;
   public static ColDef CORPORATE_PREFERENCE_SET_ID;
   public static ColDef CORPORATE_PREFERENCE_INDEX;
   public static ColDef EXTERNAL_ID;
   public static ColDef exposedIdColumn;
   public static ColDef CODE;
   public static ColDef GENERATION;
   public static ColDef generationColumn;
   public static ColDef generationNumberColumn;
   /**
    * ACTIVE_FLAG, TEMPORARY and OPERATIONAL all point to the same NonInactiveRes ColDef, so the
    * three name one column.
    */
   public static ColDef ACTIVE_FLAG;
   public static ColDef OPERATIONAL;
   /**
    * Points to PublishedRes, as publishedColumn does; publishedDate points to PubResDate.
    */
   public static ColDef RESOURCE_FLAG;
   public static ColDef publishedColumn;
   public static ColDef publishedDate;
   public static ColDef EMAIL_ADDRESS1;
   public static ColDef EMAIL1;
   public static ColDef EMAIL_ADDRESS2;
   public static ColDef EMAIL2;
   public static ColDef EMAIL_ADDRESS3;
   public static ColDef EMAIL3;
   /**
    * START_DATE and END_DATE point to the time-rule override columns TimeRuleOvrStart and
    * TimeRuleOvrStop, while ACTIVE_FROM and ACTIVE_UNTIL point to StartDate and EndDate, so the
    * two pairs read different columns.
    */
   public static ColDef START_DATE;
   public static ColDef ACTIVE_FROM;
   public static ColDef END_DATE;
   public static ColDef ACTIVE_UNTIL;
   public static ColDef DEFAULT_TIME_ID;
   public static ColDef TIME_ID;
   public static ColDef USER_ROLE_ID;
   public static ColDef userRoleIdColumn;
   public static ColDef ORGANIZATION_SLOTS;
   public static ColDef INTERNAL_VERSION;
   public static ColDef EMAIL_OPTIONS;
   /**
    * accessLevelColumn and userLevelColumn both point to the INTEGER AccessLevel column.
    */
   public static ColDef accessLevelColumn;
   public static ColDef userLevelColumn;

   /**
    * Columns of the Person row before 5.0, read (and cleared) only by the sysadmin conversions of
    * old databases (UserProcessor.ConvertTo30Person/ConvertTo50Person): the legacy value, the
    * user's options and settings words and the name. They are not columns of the current table,
    * so they are not registered with it.
    */
   public static ColDef legacyValueColumn;
   public static ColDef optionsColumn;
   public static ColDef settingsColumn;
   public static ColDef nameColumn;

   /**
    * Passes the table name to TableDef and then adds the columns, starting with the key. The alias
    * assignments must come after the add calls, because an alias copies whatever its target field
    * holds at that moment and would stay null if it were assigned earlier.
    */
   public PersonTable() {
        super(getTableName18());
        baseTableDef = TableDef.internalVersionColumn;
       internalId = addKeyColumn("InternalID", Types.DECIMAL,19);
       firstName = addColumnWithLength("FirstName", Types.VARCHAR, 100, 0);
       middleName = addColumnWithLength("MiddleName", Types.VARCHAR, 100, 0);
       lastName = addColumnWithLength("LastName", Types.VARCHAR, 100, 0);
       emailAddr1 = addColumnWithLength("EmailAddr1", Types.VARCHAR, 100, 0);
       emailAddr2 = addColumnWithLength("EmailAddr2", Types.VARCHAR, 100, 0);
       emailAddr3 = addColumnWithLength("EmailAddr3", Types.VARCHAR, 100, 0);
       personId = addColumnWithLength("ID", Types.VARCHAR, 100, 256);
       external = addColumnWithLength("External", Types.CHAR, 1, 0);
       orgId = addColumnWithLength("OrgID", Types.DECIMAL,19, 0);
       reOrgId = addColumnWithLength("ReOrgID", Types.DECIMAL,19, 0);
       timeRuleId = addColumnWithLength("TimeRuleID", Types.DECIMAL,19, 0);
       timeRuleOvrId = addColumnWithLength("TimeRuleOvrID", Types.DECIMAL,19, 0);
       timeRuleOvrStart = addColumn("TimeRuleOvrStart", Types.TIMESTAMP, 0);
       timeRuleOvrStop = addColumn("TimeRuleOvrStop", Types.TIMESTAMP, 0);
       // Holds the whole rights value as a BLOB of length 1024. The four DECIMAL columns added
       // after it are the ones that RIGHTS_WORD_1 to RIGHTS_WORD_4 alias.
       userRights = addColumnWithLength("UserRights", Types.BLOB, 1024, 0);
       userRightsTop = addColumnWithLength("UserRightsTop", Types.DECIMAL,19, 0);
       userRightsSub = addColumnWithLength("UserRightsSub", Types.DECIMAL,19, 0);
       userRightsSub2 = addColumnWithLength("UserRightsSub2", Types.DECIMAL,19, 0);
       userRightsObject = addColumnWithLength("UserRightsObject", Types.DECIMAL,19, 0);
       accessLevel = addColumn("AccessLevel", Types.INTEGER, 0);
       publishedRes = addColumnWithLength("PublishedRes", Types.CHAR, 1, 0);
       pubResDate = addColumn("PubResDate", Types.TIMESTAMP, 0);
       emailOptions = addColumnWithLength("EmailOptions", Types.VARCHAR, 100, 0);
       startDate = addColumn("StartDate", Types.TIMESTAMP, 0);
       endDate = addColumn("EndDate", Types.TIMESTAMP, 0);
       // GenerationNum and InternalLock are added after the date columns even though their fields
       // are declared earlier: columns are registered in the order of these calls, not in the
       // order the fields are declared.
       generationNum = addColumnWithLength("GenerationNum", Types.DECIMAL,19, 0);
       internalLock = addColumnWithLength("InternalLock", Types.DECIMAL,19, 0);
       canPurgeRes = addColumnWithLength("CanPurgeRes", Types.CHAR, 1, 0);
       canPurgeUser = addColumnWithLength("CanPurgeUser", Types.CHAR, 1, 0);
       roleId = addColumnWithLength("RoleID", Types.DECIMAL,19, 0);
       nonInactiveRes = addColumnWithLength("NonInactiveRes", Types.CHAR, 1, 0);
       orgHistory = addColumnWithLength("OrgHistory", Types.BLOB, 65000, 8);
       corpPrefSetIndex = addColumn("CorpPrefSetIndex", Types.INTEGER, 0);
       corpPrefSetId = addColumnWithLength("CorpPrefSetID", Types.DECIMAL,19, 0);
       // The person's flags and grouping read by Person.processColumns.
       GROUP_ID = addColumnWithLength("GroupID", Types.DECIMAL,19, 0);
       // The field RANK maps to the database column PersonRank, and OWNER, below, maps to
       // OwnerFlag.
       RANK = addColumn("PersonRank", Types.INTEGER, 0);
       RESTRICTED = addColumnWithLength("Restricted", Types.CHAR, 1, 0);
       MAILABLE = addColumnWithLength("Mailable", Types.CHAR, 1, 0);
       OWNER = addColumnWithLength("OwnerFlag", Types.CHAR, 1, 0);

       // The other names of the columns.
       ID = internalId;
       idColumn = internalId;
       personIdColumn = internalId;
       INTERNAL_ID = internalId;
       internalIdColumn = internalId;
       internalIdCol = internalId;
       PERSON_ID = internalId;
       ORGANIZATION_ID = orgId;
       orgIdColumn = orgId;
       RE_ORGANIZATION_ID = reOrgId;
       lockColumn = internalLock;
       internalLockColumn = internalLock;
       INTERNAL_LOCK = internalLock;
       rightsPart1Column = userRightsTop;
       rightsTopColumn = userRightsTop;
       RIGHTS_WORD_1 = userRightsTop;
       rightsPart2Column = userRightsSub;
       rightsSubColumn = userRightsSub;
       RIGHTS_WORD_2 = userRightsSub;
       rightsPart3Column = userRightsSub2;
       rightsSub2Column = userRightsSub2;
       RIGHTS_WORD_3 = userRightsSub2;
       rightsPart4Column = userRightsObject;
       rightsObjectColumn = userRightsObject;
       RIGHTS_WORD_4 = userRightsObject;
       rightsColumn = userRights;
       FIRST_NAME = firstName;
       firstNameColumn = firstName;
       MIDDLE_NAME = middleName;
       middleNameColumn = middleName;
       LAST_NAME = lastName;
       lastNameColumn = lastName;
       CORPORATE_PREFERENCE_SET_ID = corpPrefSetId;
       CORPORATE_PREFERENCE_INDEX = corpPrefSetIndex;
       EXTERNAL_ID = personId;
       exposedIdColumn = personId;
       CODE = personId;
       GENERATION = generationNum;
       generationColumn = generationNum;
       generationNumberColumn = generationNum;
       ACTIVE_FLAG = nonInactiveRes;
       // the person's flag of a user taken out of the Users list, whom the purge lists (PurgePlugin)
       ENABLED = canPurgeUser;
       // the person's flag of a resource that is not inactive (ResourceProcessor sets it on save)
       TEMPORARY = nonInactiveRes;
       OPERATIONAL = nonInactiveRes;
       RESOURCE_FLAG = publishedRes;
       publishedColumn = publishedRes;
       publishedDate = pubResDate;
       EMAIL_ADDRESS1 = emailAddr1;
       EMAIL1 = emailAddr1;
       EMAIL_ADDRESS2 = emailAddr2;
       EMAIL2 = emailAddr2;
       EMAIL_ADDRESS3 = emailAddr3;
       EMAIL3 = emailAddr3;
       START_DATE = timeRuleOvrStart;
       ACTIVE_FROM = startDate;
       END_DATE = timeRuleOvrStop;
       ACTIVE_UNTIL = endDate;
       DEFAULT_TIME_ID = timeRuleId;
       TIME_ID = timeRuleOvrId;
       USER_ROLE_ID = roleId;
       userRoleIdColumn = roleId;
       ORGANIZATION_SLOTS = orgHistory;
       INTERNAL_VERSION = baseTableDef;
       EMAIL_OPTIONS = emailOptions;
       accessLevelColumn = accessLevel;
       userLevelColumn = accessLevel;
       // Each of these passes the Person table name to the ColDef constructor: DECIMAL of 19
       // digits for LegacyValue, Options and Settings, and VARCHAR of length 100 for Name.
       legacyValueColumn = new ColDef("LegacyValue", Types.DECIMAL, 19, getTableName18(), 0);
       optionsColumn = new ColDef("Options", Types.DECIMAL, 19, getTableName18(), 0);
       settingsColumn = new ColDef("Settings", Types.DECIMAL, 19, getTableName18(), 0);
       nameColumn = new ColDef("Name", Types.VARCHAR, 100, getTableName18(), 0);
       // Set last, so the instance that getInstance hands out already has every static column
       // filled.
       instance = this;

   }
   /** The person table's name. */
   public static String tableName() {
      // Returns the bare, unquoted name; tableName(DBMetaData) and getPrimaryKeyClause quote it.
      return getTableName18();
   }

   /** The table's name quoted for the database (as Database.qualifyName takes it). */
   public static String tableName(DBMetaData meta) {
      return meta.enquote(getTableName18());
   }

   /** The table as an entry of a FROM list: its name qualified for the database. */
   public static String fromClause(DBMetaData meta, String tableName)
         throws ExtException {
      // Delegates to TableDef.getQualifiedTableName with the name passed in, so the argument is
      // what gets qualified, not necessarily "Person". Any ExtException from that call reaches the
      // caller.
      return getQualifiedTableName(meta, tableName);
   }

   public static PersonTable getTableDef() {
      return getInstance();
   }

   public static PersonTable getInstance() {
      return instance;
   }

    @Override
    public void makeTableIndexes()
    {
        // Adds a single index, OrgIdNdx, over the OrgID column alone; addIndex returns the index,
        // which lets addColumn be chained onto it.
        addIndex("OrgIdNdx", false)
         .addColumn(orgId);
    }

    /**
     * Override for the CreateRecords method should be coded in derived tables
     * which must insert a fixed set of rows and columns into a table whenever
     * the table is created.
     *
     * Fixed records may need to be created to send down to the desktop when
     * the desktop is first opened.
     *
     * @param database  database connection object
     * @throws DBInterfaceException        If the CreateRecords method fails.
     */
    @Override
    public void createRecords(Database database, SessionData session)
           throws DBInterfaceException

    {
        // Builds the administrator row in memory from fixed values; nothing reaches the database
        // until the insertIfNew call below.
        Person newGuy = new Person(2L, false);
        
        // The last name comes from resourceBundle's "Administrator" entry, and the external id is
        // the literal ADMIN.
        newGuy.setLastName(null, resourceBundle.getString("Administrator"));
        newGuy.setExternalId("ADMIN");
        
        newGuy.setOrganizationId(-10L);
        newGuy.setReOrganizationId(-10L);
        newGuy.setDefaultTimeId(0L);
        newGuy.setTimeId(0L);
        
        // The null is cast to PlainDate so that these calls select the PlainDate overloads of
        // setStartDate and setEndDate.
        newGuy.setStartDate((PlainDate) null);
        newGuy.setEndDate((PlainDate) null);
        
        // see the Rights object in framework for the rights layout
        Rights aRights = new Rights(UserRoleObject.basicRights, null, UserRoleObject.superUserLayout);
        newGuy.setRights(aRights);
        
        newGuy.setUserRoleId(-1L);

        try
        {
            newGuy.insertIfNew(database, session, false);
        }
        catch (Throwable th)
        {
            // Any Throwable from the insert is rethrown as a DBInterfaceException that carries
            // newGuy and a message naming the Person table, which keeps the method within its
            // declared throws clause.
            throw DBInterfaceException.wrap(th, newGuy,
               "Exception occurred while calling createRecords method for the " + getTableName18()
               + " table." );
        }
    } // END createRecords
    

}
