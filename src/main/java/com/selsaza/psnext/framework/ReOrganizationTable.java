/*
 * Defines the database layout of the ReOrganization table and seeds it with one record. The
 * constructor registers the key column and eighteen more columns through TableDef's add methods,
 * storing each ColDef in a static field so other code can name these columns without holding an
 * instance. createRecords obtains a new id, falling back to 1 if that fails, and inserts a single
 * record standing for the entire organization. The HCColumnProvider methods return the generation
 * number column as primary and the internal id column as secondary.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Definition of the ReOrganization table.
 */

public class ReOrganizationTable extends TableDef implements HCColumnProvider {
  public static final long serialVersionUID = -2965848214142115419L;
  /**
   * Loaded once, at class initialization. It supplies the seed record's localized texts and the
   * caption constants at the end of the class.
   */
  public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("framework" +
      ".ReOrganizationTable");
  /**
   * Static, so every construction of ReOrganizationTable overwrites them, and the ColDefs of the
   * most recently built instance are the ones visible to all code.
   */
  public static ColDef internalIdColumn, nameColumn, descriptionColumn,
  parentReOrgIdColumn, rbsCodeColumn, resourceAclColumn, costAclColumn,
  collabAclColumn, permissionsAclColumn, manager1IdColumn, manager2IdColumn,
  manager3IdColumn, organizationIdsColumn, internalLockColumn, 
  fieldDataBlockColumn, workFlowIdColumn, generationNumColumn, costColumn, orgObjColumn;

  /** returns the table name */
  public static String tableName() {
    // The same name is handed to the TableDef constructor and used in createRecords' error
    // message.
    return "ReOrganization";
  }

  /**
   * Constructs a ReOrganizationTable with all the ReOrganization table
   * information.
   *
   */
  public ReOrganizationTable() {
    super(ReOrganizationTable.tableName());
    {
      // The internal id is the only column added with addKeyColumn. Every other column goes
      // through addColumnWithLength.
      internalIdColumn = addKeyColumn("InternalID",
                              3, 19);
      nameColumn = addColumnWithLength("Name",
                              12, 100,
                              1);
      descriptionColumn = addColumnWithLength("Description",
                             12, 100,
                             0);
      parentReOrgIdColumn = addColumnWithLength("ParentReOrgID",
                          3, 19,
                          0);
      rbsCodeColumn = addColumnWithLength("RbsCode",
                             12, 100,
                             0);
      resourceAclColumn = addColumnWithLength("ResourceACL",
                             2004, 65000,
                             0);
      costAclColumn = addColumnWithLength("CostACL",
                             2004, 65000,
                             0);
      collabAclColumn = addColumnWithLength("CollabACL",
                             2004, 65000,
                             0);
      permissionsAclColumn = addColumnWithLength("PermissionsACL",
                             2004, 65000,
                             0);
      manager1IdColumn = addColumnWithLength("Manager1ID",
                             3, 19,
                             0);
      manager2IdColumn = addColumnWithLength("Manager2ID",
                             3, 19,
                             0);
      manager3IdColumn = addColumnWithLength("Manager3ID",
                             3, 19,
                             0);
      organizationIdsColumn = addColumnWithLength("OrganizationIDs",
                             2004, 65000,
                             0);
      workFlowIdColumn = addColumnWithLength("WorkFlowID",
                             3, 19,
                             0);
      fieldDataBlockColumn = addColumnWithLength("FieldDataBlock",
                             2004, 524000,
                             0);
      generationNumColumn = addColumnWithLength("GenerationNum",
                             3, 19,
                             0);
      internalLockColumn = addColumnWithLength("InternalLock",
                             3, 19,
                             0);
      costColumn = addColumnWithLength("Cost",
                             2004, 65000,
                             0);
      orgObjColumn = addColumnWithLength("OrgObj",
                             2004, 524000,
                             0);
    }
  }

  //--------------------------------------------------------------------------
  // makeTableIndexes
  //--------------------------------------------------------------------------

  /**
   * This table has no additional indexes.
   */
  @Override
  public void makeTableIndexes() {
  }

  //--------------------------------------------------------------------------
  // createRecords
  //--------------------------------------------------------------------------

  /**
   * Inserts a record which represents the entire organization.
   */
  @Override
  public void createRecords(Database database, SessionData sessionData) throws DBInterfaceException {

    // Assigned on both paths of the try below, so it always has a value before the record is
    // built.
    long id;
    // The request header is built from this database's connection parameters and metadata, so the
    // new id comes from the same database the record is inserted into.
    DBReqHeader reqHeader = new DBReqHeader(database.getConnParam(), database.getMetaData(), 60);
    try {
      // Asks NewIDProcessor for one new id.
      id = NewIDProcessor.getNewIdWithDb(reqHeader, sessionData, 1, "generic");
    }
    catch (Throwable ex) {
      // Catching Throwable means any failure, Errors included, falls back to id 1, so seeding
      // still goes ahead with a fixed id.
      id = 1L;
    }
    // The localized entire-organization text serves as both name and description. The parent value
    // is -1 and the RBS code comes from the bundle.
    ReOrganization newReOrganization = new ReOrganization(null, id, resourceBundle.getString("Entire_Organization"),
                                      resourceBundle.getString("Entire_Organization"), -1L, resourceBundle.getString("single_char_A"), 2L); 
    try {
      // Any failure here is not swallowed. The catch below rethrows it as a DBInterfaceException
      // that carries the record and names this table.
      newReOrganization.insertIfNew(database, sessionData, true);
    }
    catch (Throwable e) {
      throw DBInterfaceException.wrap(e, newReOrganization,
                                      "Exception occurred while calling createRecords method for the " +
                                      ReOrganizationTable.tableName() + " table.");
    }
  }

  /** Gets the primary column of the table.*/
  @Override
  public ColDef getPrimaryColumn() {
    // The primary column is the generation number, not the key, while getSecondaryColumn returns
    // the internal id.
    return generationNumColumn;
  }
  
  /** Gets the secondary column of the table.*/
    @Override
    public ColDef getSecondaryColumn() {
      return internalIdColumn;
    }

    /** The captions of the pending organization's name, description and cost rate fields. */
    public static final String NAME_CAPTION = resourceBundle.getString("Name");
    /**
     * Like NAME_CAPTION, these are resolved during static initialization. That works because
     * resourceBundle is declared earlier and static initializers run in text order. A missing key
     * makes ResourceBundle.getString throw MissingResourceException, which fails class
     * initialization.
     */
    public static final String DESCRIPTION_CAPTION = resourceBundle.getString("Description");
    public static final String COST_RATE_CAPTION = resourceBundle.getString("Cost_Rate");

}
