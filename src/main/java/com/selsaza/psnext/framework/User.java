/*
 * Represents one user as a Person, which holds the names, e-mail addresses, organization history,
 * role, rights and corporate preferences, paired with a BaseUser, which holds the login ID,
 * password, lockout and session data. Both parts are presented as one object to the sandbox, the
 * undo system, serialization and the field engine. Setters that call addEditUndo snapshot every
 * editable value into an UndoUserEdit before changing anything, and its undo and redo swap those
 * values back in. The nested UserField subclasses turn each user property into a grid and XML
 * field, read through computeData and written through putData. Login IDs are checked for
 * uniqueness against the sandbox's user list and, on a client, against the remote database through
 * a worker thread.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.TrainingClientSession;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DatedSlotListProvider;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldHierarchyStringData;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldSecurityException;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.HierarchyMaskingField;
import com.selsaza.psnext.fieldengine.OrganizationProvider;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.ReferenceInterface;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.importexport.ImportXML;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.SpecialTextFieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.FieldGridSpecialTextRenderer;
import com.selsaza.psnext.spreadsheet.FieldOrgSlotEditDialog;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTriStateCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.sysadmin.SysAdmin;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoArrayList;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HCSlot;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;
import com.selsaza.psnext.approval.ApprovalOptions;
import com.selsaza.psnext.collaboration.CollaborationUserOptions;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.projectplanner.AssignmentOptions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.CollationKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.BitSet;

import javax.swing.DefaultComboBoxModel;

/**
 * This class represents a single user known to the system; the user is any actor
 * with an ID, regardless of rights. Each user may have zero or more rights.
 * <p>
 * Note that this is a composite data element which contains a
 * <code>Person</code> and a <code>BaseUser</code> holding the login data.
 * <p>
 * The storage order is Person, then BaseUser.
 */
public class User extends BasicUser
    implements PermanentFieldDataProvider, Locker, OrganizedPO, Comparable,
        OrganizationProvider.Historical, Externalizable, DelayedSaveProvider
{

  /**
   * Localized texts for this class. Each UserField constructor and ResourceReferenceField hand
   * this bundle to DefaultField, so field names and error messages all resolve against it.
   */
  public static ResourceBundle resBdl =
    ExtResourceBundle.load("framework.User");

  public static final long serialVersionUID = 2747133272090031042L;

  // superuser
  static public final long SUPERUSER_ID = 2;
  // Do not change this!!!
  static public final String SUPERUSER_LOGINID = "psnextadmin";
  // Do not change this either !!!
  static public final String ADMIN_EXPOSEDID = "ADMIN";

  // This user id is used when you need to specify a user to an entity that will be deleted shortly and won't be saved.
  static public final long DELETION_USER_ID = -100;

  // VO definitions
  static public final int FIELD_DATA_PROVIDER_ID = 0x0a;

  /**
   * Field IDs within this provider. Each nested field passes one of them together with
   * FIELD_DATA_PROVIDER_ID to its constructor. getFieldDataProviderId returns the same provider
   * value 0x0a as a literal, so a change to the provider ID must be made in both places.
   */
  static public final int LOGINID_FLD_ID = 0;
  static public final int EMAILADDRESS1_FLD_ID = 1;
  static public final int EMAILADDRESS2_FLD_ID = 2;
  static public final int EMAILADDRESS3_FLD_ID = 3;
  static public final int FIRSTNAME_FLD_ID = 4;
  static public final int MIDDLENAME_FLD_ID = 5;
  static public final int LASTNAME_FLD_ID = 6;
  static public final int ORG_FLD_ID = 7;
  static public final int ROLE_FLD_ID = 8;
  static public final int RESOURCES_RIGHTS_FLD_ID = 9;
  static public final int PROJCONTROL_RIGHTS_FLD_ID = 10;
  static public final int PLANNER_RIGHTS_FLD_ID = 11;
  static public final int COSTITEMS_RIGHTS_FLD_ID = 12;
  static public final int APPROVAL_RIGHTS_FLD_ID = 13;
  static public final int MYWORK_RIGHTS_FLD_ID = 14;
  static public final int COLLABORATION_RIGHTS_FLD_ID = 15;
  static public final int REPORTS_RIGHTS_FLD_ID = 16;
  static public final int SETUP_RIGHTS_FLD_ID = 18;
  static public final int SYSTEM_RIGHTS_FLD_ID = 19;

  static public final int REORGANIZATION_RIGHTS_FLD_ID = 23;
  public static final int GLOBALDATA_RIGHTS_FLD_ID =  37;
  static public final int REORG_FLD_ID = 24;
  static public final int MAPPEDREORG_FLD_ID = 25;
  static public final int ID_FLD_ID = 26;
  static public final int PROJPERM_FLD_ID = 27;
  static public final int ORGPERM_FLD_ID = 28;
  static public final int RESOURCEPERM_FLD_ID = 29;
  static public final int COSTPERM_FLD_ID = 30;
  static public final int NAME_FLD_ID = 32;
  static public final int GLOBAL_FLD_ID = 33;
  static public final int REPORT_DESIGN_RIGHTS_FLD_ID = 34;
  static public final int LOGGEDIN_FLD_ID = 35;
  static public final int ORGREF_FLD_ID = 36;
  static public final int HOST_FLD_ID = 38;
  static public final int PORT_FLD_ID = 39;
  static public final int RESREF_FLD_ID = 40;
  static public final int ISSUEREF_FLD_ID = 41;
  static public final int PRIMARYID_FLD_ID = 42;
  static public final int STATICREPORTS_RIGHTS_FLD_ID = 43;
  static public final int OFFLINE_RIGHTS_FLD_ID = 44;
  static public final int CORPPREFSET_FLD_ID = 45;
  static public final int ORG_HISTORY_FLD_ID = 46;
  static public final int PORTFOLIO_RIGHTS_FLD_ID = 47;
  static public final int RAM_RIGHTS_FLD_ID = 48;
  static public final int IID_FLD_ID = 49;
  static public final int TOKEN_FLD_ID = 50;
  static public final int WPPERM_FLD_ID = 51;
  static public final int INVALIDLOGINS_FLD_ID = 52;
  static public final int LOGINLOCKOUT_FLD_ID = 53;
  static public final int DOCUMENTS_RIGHTS_FLD_ID = 54;
  static public final int DOC_OBJ_RIGHTS_FLD_ID = 55;
  static public final int ISSUE_OBJ_RIGHTS_FLD_ID = 56;
  static public final int RES_OBJ_RIGHTS_FLD_ID = 57;
  static public final int RESCOM_OBJ_RIGHTS_FLD_ID = 58;
  static public final int RESCAL_OBJ_RIGHTS_FLD_ID = 59;
  static public final int COSTITEM_OBJ_RIGHTS_FLD_ID = 60;
  static public final int PROJECT_OBJ_RIGHTS_FLD_ID = 61;
  static public final int TASK_OBJ_RIGHTS_FLD_ID = 62;
  static public final int ASSIGNMENT_OBJ_RIGHTS_FLD_ID = 63;
  static public final int PORTFOLDER_OBJ_RIGHTS_FLD_ID = 64;
  static public final int TIMESHEET_OBJ_RIGHTS_FLD_ID = 65;
  static public final int ORG_OBJ_RIGHTS_FLD_ID = 66;
  static public final int JOBCLASS_OBJ_RIGHTS_FLD_ID = 67;
  static public final int SKILL_OBJ_RIGHTS_FLD_ID = 68;
  static public final int CONFIG_OBJ_RIGHTS_FLD_ID = 69;
  static public final int REPORTDEF_OBJ_RIGHTS_FLD_ID = 70;
  static public final int USER_OBJ_RIGHTS_FLD_ID = 71;
  static public final int DOCPERM_FLD_ID = 72;
  static public final int ISSUEPERM_FLD_ID = 73;
  static public final int PASSWORDNEVEREXPIRES_FLD_ID = 74;

  public static final String XML_SECTION_ID = "Users";
  public static final String XML_ELEMENT_ID = "User";
  public static final String XML_FIELDSRC_ID = "User";
  /**
   * Tag names used to build the XMLFieldItem constants below. Some tags back both a reading item
   * and a writing item; for example, ORG_SXML_ID is used by both orgXMLItem and orgXMLItemF.
   */
  public static final String UID_XML_ID = "UID";
  public static final String ID_XML_ID = "ID";
  public static final String CODE_XML_ID = "Code";
  public static final String LOGINID_XML_ID = "LoginId";
  public static final String EMAILADDRESS1_XML_ID = "EmailAddress1";
  public static final String EMAILADDRESS2_XML_ID = "EmailAddress2";
  public static final String EMAILADDRESS3_XML_ID = "EmailAddress3";
  public static final String FIRSTNAME_XML_ID = "FirstName";
  public static final String MIDDLENAME_XML_ID = "MiddleName";
  public static final String LASTNAME_XML_ID = "LastName";
  public static final String ORG_SXML_ID = "Organization";
  public static final String ROLE_XML_ID = "Role";
  public static final String RIGHTS_SXML_ID = "Rights";

  public static final String LOGGEDIN_XML_ID = "LoggedIn";
  public static final String REORG_XML_ID = "ReOrg";
  public static final String MAPPEDREORG_XML_ID = "MappedReOrg";
  public static final String NAME_XML_ID = "Name";

  public static final String RES_RIGHTS_XML_ID = "ResRights";
  public static final String PROJCONTROL_RIGHTS_XML_ID = "ProjControlRights";
  public static final String PLANNER_RIGHTS_XML_ID = "PlannerRights";
  public static final String COSTITEMS_RIGHTS_XML_ID = "CostItemsRights";
  public static final String APPROVAL_RIGHTS_XML_ID = "ApprovalRights";
  public static final String MYWORK_RIGHTS_XML_ID = "MyWorkRights";
  public static final String DOCUMENTS_RIGHTS_XML_ID = "DocumentsRights";
  public static final String COLLAB_RIGHTS_XML_ID = "CollabRights";
  public static final String REPORTS_RIGHTS_XML_ID = "RptRights";
  public static final String RPTDESIGN_RIGHTS_XML_ID = "RptDesignRights";
  public static final String STATICREPORTS_RIGHTS_XML_ID = "StaticRptRights";
  public static final String SETUP_RIGHTS_XML_ID = "SetupRights";
  public static final String SYSTEM_RIGHTS_XML_ID = "SystemRights";
  public static final String REORG_RIGHTS_XML_ID = "ReOrgRights";
  public static final String GLOBAL_RIGHTS_XML_ID = "GlobalRights";
  public static final String OFFLINE_RIGHTS_XML_ID = "OfflineRights";
  public static final String PASSWORD_XML_ID = "Password";
  public static final String PORTFOLIO_RIGHTS_XML_ID = "PortfolioRights";
  public static final String RAM_RIGHTS_XML_ID = "RAMRights";


  /** these are ONLY for reading xml files. */
  public static final XMLFieldItem uidXMLItem = new XMLFieldItem(UID_XML_ID);
  public static final XMLFieldItem idXMLItem = new XMLFieldItem(ID_XML_ID);
  /**
   * codeXMLItem and loginXMLItem are built with the extra flags true and false, while the other
   * reading items use the one-argument constructor. IdField and LoginIDField attach them as their
   * XML items.
   */
  public static final XMLFieldItem codeXMLItem = new XMLFieldItem(CODE_XML_ID, true, false);
  public static final XMLFieldItem loginXMLItem = new XMLFieldItem(LOGINID_XML_ID, true, false);
  public static final XMLFieldItem email1XMLItem = new XMLFieldItem(EMAILADDRESS1_XML_ID);
  public static final XMLFieldItem email2XMLItem = new XMLFieldItem(EMAILADDRESS2_XML_ID);
  public static final XMLFieldItem email3XMLItem = new XMLFieldItem(EMAILADDRESS3_XML_ID);
  public static final XMLFieldItem firstNameXMLItem = new XMLFieldItem(FIRSTNAME_XML_ID);
  public static final XMLFieldItem middleNameXMLItem = new XMLFieldItem(MIDDLENAME_XML_ID);
  public static final XMLFieldItem lastNameXMLItem = new XMLFieldItem(LASTNAME_XML_ID);
  public static final XMLFieldItem orgXMLItem = new XMLFieldItem(ORG_SXML_ID);
  public static final XMLFieldItem roleXMLItem = new XMLFieldItem(ROLE_XML_ID);
  public static final XMLFieldItem rightsXMLItem = new XMLFieldItem(RIGHTS_SXML_ID);
  public static final XMLFieldItem passwordXMLItem = new XMLFieldItem(PASSWORD_XML_ID);

  /** these are ONLY for writing xml files that DO NOT INCLUDE FIELD NAMES. */
  public static final XMLFieldItem loggedinXMLItemF = new XMLFieldItem(LOGGEDIN_XML_ID);
  public static final XMLFieldItem orgXMLItemF = new XMLFieldItem(ORG_SXML_ID);
  public static final XMLFieldItem mappedreorgXMLItemF = new XMLFieldItem(MAPPEDREORG_XML_ID);
  public static final XMLFieldItem reorgXMLItemF = new XMLFieldItem(REORG_XML_ID);
  public static final XMLFieldItem nameXMLItemF = new XMLFieldItem(NAME_XML_ID);
  public static final XMLFieldItem roleXMLItemF = new XMLFieldItem(ROLE_XML_ID);
  /**
   * Every rights item below is built with both flags false, unlike the name, organization and role
   * items above it.
   */
  public static final XMLFieldItem resrightsXMLItemF = new XMLFieldItem(RES_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem pcontrolrightsXMLItemF = new XMLFieldItem(PROJCONTROL_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem plannerrightsXMLItemF = new XMLFieldItem(PLANNER_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem costitemsrightsXMLItemF = new XMLFieldItem(COSTITEMS_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem approvalrightsXMLItemF = new XMLFieldItem(APPROVAL_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem myworkrightsXMLItemF = new XMLFieldItem(MYWORK_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem documentsrightsXMLItemF = new XMLFieldItem(DOCUMENTS_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem collabrightsXMLItemF = new XMLFieldItem(COLLAB_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem reportsrightsXMLItemF = new XMLFieldItem(REPORTS_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem staticReportsrightsXMLItemF = new XMLFieldItem(STATICREPORTS_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem rptdesignrightsXMLItemF = new XMLFieldItem(RPTDESIGN_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem setuprightsXMLItemF = new XMLFieldItem(SETUP_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem systemrightsXMLItemF = new XMLFieldItem(SYSTEM_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem reorgrightsXMLItemF = new XMLFieldItem(REORG_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem globalrightsXMLItemF = new XMLFieldItem(GLOBAL_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem offlinerightsXMLItemF = new XMLFieldItem(OFFLINE_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem portfoliorightsXMLItemF = new XMLFieldItem(PORTFOLIO_RIGHTS_XML_ID, false, false);
  public static final XMLFieldItem ramrightsXMLItemF = new XMLFieldItem(RAM_RIGHTS_XML_ID, false, false);

  public static final int PERSON = 1;
  public static final int BASEUSER = 2;

  /**
   * Every name, e-mail, organization, role, rights and preference accessor delegates to this
   * object. getPerson never creates one; only processColumns calls init when it is null.
   */
  private Person person;
  /**
   * Null for a user built with only a prescribed login ID. getBaseUser fills it on first use.
   * fullyLoaded, setSessionID, resolveReferences and processColumns read the field directly and so
   * do not trigger that lookup.
   */
  private BaseUser baseUser;
  /** The login ID prescribed for a partially correlated user (no base user); else null. */
  private String loginID;
  /**
   * getSandbox falls back to Util.getSandbox when this is null and keeps the result.
   * getDelayedSave reads the field itself and may therefore pass null.
   */
  private Sandbox sandbox = null;

  // results of a login ID uniqueness check
  public static final int NOT_UNIQUE = 0;
  /**
   * These match the values returned by setLoginID and checkAndSetLoginIdFromClient: 1 means the ID
   * is unique and has been set, 0 means another person holds it, and -1 means uniqueness could not
   * be determined. setUniqueLoginID and LoginIDField.putData test the literals rather than these
   * names.
   */
  public static final int UNIQUE = 1;
  public static final int INDETERMINATE = -1;

  /**
   * Leaves person and baseUser null. Externalizable requires a public no-argument constructor, and
   * readExternal then fills the fields.
   */
  public User() {
  }

  // Creates an initialized but uncorrelated instance. Not intended
  // for general use.
  public void init() {
    // Builds a fresh Person through the private init(Person), which also creates the BaseUser,
    // default rights and empty e-mail addresses. processColumns calls this when no person is
    // present.
    this.init(new Person());
  }

  /**
   * The BaseUser's person ID is set again after init because, on a new user, setPerson runs before
   * the BaseUser exists and so skips copying the ID.
   */
  public void init(long personid) {
    this.init(new Person(personid, false));
    this.getBaseUser().setPersonID(personid);
  }

  /**
   * The order matters. setRights writes into the Person, so setPerson must come first. The
   * BaseUser is created after the person, which is why setPerson cannot copy the ID at that point.
   * The three e-mail addresses start as empty strings rather than null.
   */
  private void init(Person newPerson) {
    setPerson(newPerson);
    setBaseUser(new BaseUser(this));
    setRights(new Rights(Rights.DEFAULT_RIGHTS));
    this.getPerson().setEmailAddress1("");
    this.getPerson().setEmailAddress2("");
    this.getPerson().setEmailAddress3("");
  }

  /**
   * creates a fully correlated user with default rights whose loginID is
   * "user" + the internal id.
   */
  public User(Sandbox b, long userID) {
    this.setSandbox(b);
    this.init(userID);
    // A generated login is assigned only for positive IDs, and it goes through setUniqueLoginID.
    // For example, with ID 42, if "user42" is taken the next tries are "user421" and then
    // "user422", because the counter is appended to the base name.
    if (userID > 0) {
      this.setUniqueLoginID("user" + this.getInternalId(), true);
    }
    // Field default values are applied only on a client and only when a sandbox was given.
    if (b != null && Util.isClient()) {
      FieldSandboxUtilities.applyDefaultValues(b, this);
    }
  }

  /**
   * Creates a partially correlated user with prescribed loginID and caller
   * chosen person. Intended for internal use only.
   */
  public User(Sandbox b, Person person, String loginID) {
    // No BaseUser is created and no default rights are set. getLoginID returns the stored loginID,
    // writeExternal writes just that string, and the first getBaseUser call looks up or builds the
    // BaseUser.
    this.sandbox = b;
    this.setPerson(person);
    this.baseUser = null;
    this.loginID = loginID;
  }

  /**
   * creates an initialized but uncorrelated instance with default rights
   */
  public User(Sandbox b) {
    // Client.newUserID supplies the ID, so the user gets default rights and a generated "user"
    // login through the constructor above.
    this(b, Client.newUserID());
  }

  /**
   * Creates an uncorrelated user instance with a designated <code>person</code>
   * value.
   */
  public User(Sandbox b, Person aperson)    {
    // Delegates with isUniqueOK set to true, so on a client the generated login ID is also checked
    // remotely.
    this(b, aperson, true);
  }

  /**
   * Generates a new User that incorporates a pre-existing Person.
   * If the isUniqueOK argument is <code>true</code>, the generated login ID is
   * also checked for uniqueness on the server when running as a client.
   */
  public User(Sandbox b, Person aperson, boolean isUniqueOK) {
    this(b, aperson, null, isUniqueOK);
  }

  /**
   * If baseUser is null, a new one is created with a login ID built from the person's name.
   */
  public User(Sandbox b, Person aperson, BaseUser baseUser, boolean isUniqueOK) {
    this.sandbox = b;
    this.setPerson(aperson);

    // build a default rights node if one isn't present
    if(this.person.getRights().getValue().equals(Rights.NO_RIGHTS))
    {
      // A person whose rights value equals NO_RIGHTS gets DEFAULT_RIGHTS. Any other rights the
      // person already carries are kept unchanged.
      this.setRights(new Rights(Rights.DEFAULT_RIGHTS));
    }

    if (baseUser == null) {
      this.setBaseUser(new BaseUser(this));
      // The new BaseUser needs the person's ID here because setPerson ran while baseUser was still
      // null and did not copy it.
      this.getBaseUser().setPersonID(aperson.getPersonID());
  
      String base = "";
      // The login base is the first initial plus the last name. Examples: first "Ann" and last
      // "Lee" give "ALee"; an empty first name with last "Lee" gives "Lee"; first "Ann" with an
      // empty last name gives "A". The length test uses the untrimmed first name, and trimming
      // happens only afterwards.
      if (aperson.getFirstName().length() > 0) {
        base = aperson.getFirstName().substring(0, 1) + aperson.getLastName();
      }
      else if (aperson.getLastName().length() > 0) {
        base = aperson.getLastName();
      }
      base = base.trim();
  
      // When both names yield nothing, for instance both empty or only blanks, the fallback is
      // "user" plus the internal ID, such as "user42".
      if (base.length() == 0) {
        base = "user" + this.getInternalId();
      }
      setUniqueLoginID(base, isUniqueOK);
    }
    else {
      // A supplied BaseUser is adopted and pointed back at this user. Its own person ID and login
      // ID are left as they are.
      this.setBaseUser(baseUser);
      baseUser.setUser(this);
    }
  }

  /**
   * Generate a user with a specific organization.
   * The login ID is "user" + the internal id and the rights are the default rights.
   */
  public User(Organization org) {
    // This constructor uses the global sandbox rather than one passed in.
    this.setSandbox(Util.getSandbox());

    setPerson(new Person(Client.newID(1), false));
    this.setBaseUser(new BaseUser(this));
    // The login is written straight to the BaseUser, so no local or remote uniqueness check is
    // made for "user" plus the ID.
    this.getBaseUser().setLoginID("user" + this.getInternalId());

    this.setOrganization(org);
    this.setReOrganization((ReOrganization) null);
    // Role -11 is looked up in the sandbox for a new user. XMLUserRightsField treats a role with
    // this internal ID the same as having no role.
    this.getPerson().setUserRole(this.getSandbox().findUserRole(-11L));
    this.setRights(new Rights(Rights.DEFAULT_RIGHTS));

    if (sandbox != null && Util.isClient()) {
      FieldSandboxUtilities.applyDefaultValues(sandbox, this);
    }
  }

  public boolean isUndoable() {
    return true;
  }

  public boolean equals(Object o) {
    // When the argument is a String, it is compared with the display name, so a user equals the
    // text shown for it. Any other argument goes to BasicUser.equals.
    if (o instanceof String) {
      return this.getPersonName().getDisplayName().equals(o);
    }
    else {
      return super.equals(o);
    }
  }

  /**
   * Returns the Person associated with this User
   */
  public Person getPerson() {
    return person;
  }

  /**
   * Sets the Person associated with this User
   */
  public void setPerson(Person value) {
    // Copies the person's ID into an existing BaseUser so both parts are keyed to the same ID. A
    // null value replaces the person and leaves the BaseUser untouched.
    this.person = value;
    if (this.baseUser != null && value != null) // typically person is set after the base user is created.
      this.getBaseUser().setPersonID(value.getPersonID());
  }

  public boolean fullyLoaded() {
    // Reads the field rather than calling getBaseUser, so checking does not trigger the lazy
    // lookup. It is true once a BaseUser has been set or fetched.
    return this.baseUser != null;
  }

  public BaseUser getBaseUser() {
    if (this.baseUser == null) {
      // Looks up the BaseUser stored for this person's internal ID in the sandbox. If none is
      // found, a new one is built. Either result is kept, so later calls return the same object. A
      // person must already be set.
      BaseUser maybe = BaseUser.find(this.sandbox, this.person.getInternalId());
      if (maybe != null) {
        this.baseUser = maybe;
      }
      else {
        this.baseUser = new BaseUser(this);
      }
    }
    return this.baseUser;
  }

  public void setBaseUser(BaseUser baseuser) {
    this.baseUser = baseuser;
  }

  /**
   * Sets the person and baseUser IDs for this user.
   */
  public void setPersonID(long newID) {
    // Both parts receive the new ID. getBaseUser runs after the person has been changed, so if it
    // has to look up a BaseUser it does so with the new ID.
    this.getPerson().setPersonID(newID);
    this.getBaseUser().setPersonID(newID);
  }

  /**
   * Returns the internal id associated with this User
   */
  public long getPersonID() {
    return this.getPerson().getPersonID();
  }

  /**
   * Returns the internal id associated with this User
   */
  public long getInternalID() {
    // Alias of getPersonID. getInternalId further down is another alias, and setInternalID writes
    // through setPersonID, so all three always agree.
    return this.getPersonID();
  }

  /**
   * Sets the internal id associated with this User. Note the base user is
   * slaved to this ID.
   */

  public void setInternalID(long value) {
    this.setPersonID(value);
  }

  /**
   * Sets the session id for this User.
   */
  public void setSessionID(long sessid) {
    // both have their sessions set
    this.getPerson().setSessionID(sessid);
    // Uses the baseUser field directly, so the BaseUser must already be loaded. getSessionID reads
    // only the person's value.
    this.baseUser.setSessionID(sessid);
  }

  /**
   * Returns the session id associated with this User.
   */
  public long getSessionID() {
    // use the person sessionID as the true value
    return this.getPerson().getSessionID();
  }

  public synchronized void setInternalLock(long newval) {
    // Writes the same lock value to both parts. lock() calls this with the current user's person
    // ID once locking succeeds, and with 0 on the fetched copy to release it.
    this.getPerson().setInternalLock(newval);
    this.getBaseUser().setInternalLock(newval);
  }

  public long getInternalLock() {
    long bl = this.getBaseUser().getInternalLock();
    long pl = this.getPerson().getInternalLock();
    // When either part is unlocked (0), the sum returns the other part's value. When both are set,
    // the BaseUser's value wins. Examples: base 0 and person 57 gives 57; base 12 and person 57
    // gives 12; both 0 gives 0.
    if (bl == 0 || pl == 0) {
      return bl + pl;
    }
    else {
      return bl;
    }
  }

  public int getDBstate() {
    // Combines the two parts' states by precedence: 2 on either side wins, then 4, then 1, and
    // otherwise the person's own state is used. Example: person 4 and base 1 gives 4; person 1 and
    // base 2 gives 2.
    if (this.getPerson().getDBstate() == 2 || this.getBaseUser().getDBstate() == 2) {
      return 2;
    }
    if (this.getPerson().getDBstate() == 4 || this.getBaseUser().getDBstate() == 4) {
      return 4;
    }
    if (this.getPerson().getDBstate() == 1 || this.getBaseUser().getDBstate() == 1) {
      return 1;
    }
    return this.getPerson().getDBstate();
  }

  public void setDBstate(int newstate) {
    this.setDBstate(newstate, false);
  }

  public void setDBstate(int newstate, boolean duplicateIsOK) {
    // For state 3, a part already in state 2 or 4 keeps its state. Example: person 2 and base 0
    // ends as person 2 and base 3.
    if (newstate == 3) {
      // records already in state 2 or 4 are left unchanged.
      if (this.getPerson().getDBstate() != 2 && this.getPerson().getDBstate() != 4) {
        this.getPerson().setDBstate(newstate);
      }
      if (this.getBaseUser().getDBstate() != 2 && this.getBaseUser().getDBstate() != 4) {
        this.getBaseUser().setDBstate(newstate);
      }
    }
    else {
      // With duplicateIsOK and state 2, the sandbox is searched for a person with this ID. If one
      // exists in a state other than 2, this person gets 3 instead of 2. The BaseUser receives the
      // requested state in every case outside state 3.
      if (duplicateIsOK && newstate == 2) {
        Person newcheck = this.getSandbox().findPerson(this.getPersonID());
        if (newcheck != null && newcheck.getDBstate() != 2) {
          this.getPerson().setDBstate(3);
        }
        else {
          this.getPerson().setDBstate(2);
        }
      }
      else {
        this.getPerson().setDBstate(newstate);
      }
      this.getBaseUser().setDBstate(newstate);
    }
  }

  public void setName(PersonName pname) {
    // Replaces the whole PersonName without recording an undo edit, unlike setFirstName and the
    // other single-name setters.
    this.getPerson().setPersonName(pname);
  }

  public PersonName getPersonName() {
    // Never returns null. Without a person or a name it returns a placeholder whose last name is
    // the bundle's UNDEFINED text, so toString and equals(String) still have something to compare.
    if (this.getPerson() == null || this.getPerson().getPersonName() == null) {
      return new PersonName("", "", "", resBdl.getString("UNDEFINED"));
    }
    return this.getPerson().getPersonName();
  }

  public void setFirstName(Sandbox sandbox, String aname) {
    // addEditUndo runs before the change so the UndoUserEdit snapshot holds the old value. Calling
    // it afterwards would capture the new value, and undo would then restore nothing. The other
    // undoable setters in this class follow the same order.
    this.addEditUndo();
    this.getPerson().setFirstName(sandbox, aname);
  }

  public void setMiddleName(Sandbox sandbox, String aname) {
    this.addEditUndo();
    this.getPerson().setMiddleName(sandbox, aname);
  }

  public void setLastName(Sandbox sandbox, String aname) {
    this.addEditUndo();
    this.getPerson().setLastName(sandbox, aname);
  }

  public void setOrgID(long id) {
    // Sets the ID only, with no undo edit. getOrganization falls back to this ID when the person
    // holds no organization object.
    this.getPerson().setOrgID(id);
  }

  public long getOrgID() {
    return this.getPerson().getOrgID();
  }

  /**
   * Sets the id of the pending organization associated with this User
   */

  public void setReOrgID(long id) {
    // Sets the pending organization's ID only, with no undo edit. setReOrganization is the
    // undoable way to change it.
    this.getPerson().setReOrgID(id);
  }

  public long getReOrgID() {
    return this.getPerson().getReOrgID();
  }

  /**
   * Sets the organization associated with this User
   * @param org Organization
   */
  public void setOrganization(Organization org) {
    // Adds the organization to the person's organization history rather than overwriting a single
    // value. No undo edit is recorded.
    this.getPerson().addOrganization(org);
  }

  /**
   * Sets the organization associated with this User
   * @param orgName Organization
   * @return <code>true</code> if successful
   */
  public boolean setOrganization(String orgName) {
    // Looks the organization up by name in the sandbox. An unknown name returns false and leaves
    // the user unchanged.
    Organization org = this.getSandbox().findOrganization(orgName);
    if (org != null) {
      this.setOrganization(org);
      return true;
    }
    return false;
  }

  /**
   * Gets the organization associated with this User
   * @return Organization
   */
  public Organization getOrganization() {
    Organization res = this.getPerson().getOrganization();
    // When the person holds no organization object, the sandbox is searched by the stored
    // organization ID, if a sandbox is set.
    if (res == null && getSandbox() != null) {
      res = this.getSandbox().findOrganization(this.getOrgID());
    }
    return res;
  }

  public void setReOrganization(ReOrganization org) {
    // add for undo operation
    this.addEditUndo();
    this.getPerson().setReOrganization(org);
  }

  /**
   * Sets the pending organization associated with this User
   */
  public boolean setReOrganization(String orgName) {
    // An empty name clears the pending organization and counts as success. The name must not be
    // null. An unknown name returns false and changes nothing.
    if (orgName.length() == 0) {
      this.setReOrganization((ReOrganization) null);
      return true;
    }
    // if this is not a valid organization, take no action, but return false signifying an error.
    ReOrganization reo = getSandbox().findReOrganization(orgName);
    if (reo != null) {
      setReOrganization(reo);
      return true;
    }
    return false;
  }

  /**
   * Gets the pending organization associated with this User
   */
  public ReOrganization getReOrganization() {
    return this.getPerson().getReOrganization();
  }

  /**
   * Sets unique LoginID
   */
  public void setUniqueLoginID(String aname, boolean isUniqueOK) {
    // Appends an increasing counter until an ID is unique. Example: with "ALee" and "ALee1" taken,
    // it tries "ALee2" and stops there. If any attempt reports -1, the login becomes "user" plus
    // the internal ID without further checks, so the loop never ends without a login.
    int result = this.setLoginID(aname, isUniqueOK);
    int i = 1;
    while (result != 1) {
      if (result == -1) {
        // gotta set it lest all login IDs be the same!
        this.getBaseUser().setLoginID("user" + this.getInternalID());
        break;
      }
      result = this.setLoginID(aname + i, isUniqueOK);
      i++;
    }
  }

  /**
   * Sets loginID with no confirmation
   */
  public void setLoginIDNoCheck(String login) {
    // Bypasses both the uniqueness check and the undo record.
    this.getBaseUser().setLoginID(login);
  }

  /**
   * Sets an initial password when creating a user
   * @param password a password in hex encoding
   */
  public void setPassword(String password) {
    // Passes the value to BaseUser.setPassword unchanged. XMLPasswordField rejects non-hex input
    // before calling this.
    this.getBaseUser().setPassword(password);
  }

  /**
   * Sets the user's password.
   */
  public void changePassword(String password) {
    // Unlike setPassword, which sets an initial value, this goes through BaseUser.changePassword.
    this.getBaseUser().changePassword(password);
  }

  public void resetPassword(String password, boolean changeOnLogin) {
    // Delegates to changePasswordWithReset, passing the changeOnLogin flag through as given.
    this.getBaseUser().changePasswordWithReset(password, changeOnLogin);
  }

  /**
   * Gets the password as held by the base user.
   */
  public String getPassword() {
    return this.getBaseUser().getPassword();
  }

  public void setInvalidLogins(int attempts) {
    // Records undo first. The count lives on the BaseUser, and InvalidLoginsField allows only
    // values of 0 or more to reach this.
    this.addEditUndo();
    getBaseUser().setInvalidLogins(attempts);
  }

  public int getInvalidLogins() {
    return getBaseUser().getInvalidLogins();
  }

  public void setLockout(boolean isLockedOut) {
    // true locks the account through lockOut, and false clears it through resetLockout. undoSwap
    // restores the flag with setLockedOut instead of these two calls.
    this.addEditUndo();
    if (isLockedOut) {
      this.getBaseUser().lockOut();
    }
    else {
      this.getBaseUser().resetLockout();
    }
  }

  public boolean getLockout() {
    return this.getBaseUser().isLockedOut();
  }

  public void setLoginData(UserLoginData loginData) {
    // The login data object lives on the BaseUser. The password-expiry flag below is read and
    // written through it.
    this.getBaseUser().setLoginData(loginData);
  }

  public UserLoginData getLoginData() {
    return this.getBaseUser().getLoginData();
  }

  public void resetLockout() {
    // Clears the lockout without an undo edit, unlike setLockout(false).
    getBaseUser().resetLockout();
  }

  public void setLockoutItems(int items) {
    // Forwards the count to the BaseUser without an undo edit.
    this.getBaseUser().setLockoutItems(items);
  }

  public void clearLoginData() {
    this.getBaseUser().clearLoginData();
  }

  public void badLoginAttempt() {
    // Both overloads forward to the BaseUser with no undo edit.
    this.getBaseUser().badLoginAttempt();
  }

  public void badLoginAttempt(int num) {
    this.getBaseUser().badLoginAttempt(num);
  }
  
  public void setPasswordNeverExpires(boolean neverExpires) {
    // Stored on the login data, not on the BaseUser itself, and without an undo edit. UndoUserEdit
    // has no slot for this flag, so undo does not restore it.
    this.getLoginData().setPasswordNeverExpires(neverExpires);
  }
  
  public boolean getPasswordNeverExpires() {
    return this.getLoginData().isPasswordNeverExpires();
  }

  /**
   * @param loginID String
   */
  public int setLoginID(String loginID) {
    // Records undo and then always requests the remote check on a client. LoginIDField.putData
    // uses this overload. The undo edit is added even when the ID is then rejected.
    this.addEditUndo();
    return this.setLoginID(loginID, true);
  }

  /**
   * Client-only private method to check login ID's uniqueness from the remote database.
   *
   * @param loginID
   * @return -1 if could not determine; 0 if not unique; 1 if unique
   */
  private int checkAndSetLoginIdFromClient(final String loginID) {

    // check that loginID is unique on remote
    WorkerThreadManager wtm = new WorkerThreadManager(5000, loginID, new Long(this.getPersonID()), null) {
      @Override
      public Object doWork(WorkerThreadManager wtm) {

        String loc = resBdl.getString("Checking_for_uniqueness_of");
        wtm.setMessage(loc);
        // Builds a WHERE clause on the login ID column in the dialect of the connected database
        // type, quoting the candidate with jdbcQuote.
        String query = "WHERE " + UserTable.LOGIN_ID.getFullName(Client.getConnectionInfo().getDatabaseType()) + " = " + PersistentObject.jdbcQuote((String) this.getFirstParam());
        long internalID = ((Long) getSecondParam()).longValue();
        try {
          // Reads only the first matching BaseUser, then ends the select so its error list can be
          // checked.
          ServletConnection servletConnection = PersistentObject.beginRemoteSelect( Client.getClientSession(), Client.getConnectionInfo(), "com.selsaza.psnext.framework.BaseUser"
                                                                                  , query, null);
          BaseUser user = (BaseUser) PersistentObject.getNextRemoteRecord(servletConnection);
          List errlist = PersistentObject.endRemoteSelect(servletConnection);
          String errstr = ServletError.errListToString(errlist, false, false);
          // Errors reported by the remote side are shown to the user and give a null result, which
          // the caller turns into -1.
          if (errstr != null && errstr.length() > 0) {
            ErrorProcessing.showError(errstr);
            return null;
          }
          // The result answers "is not unique". No match, or a match on this same person, gives
          // false unless the worker thread was interrupted, in which case it gives true. A match
          // on another person gives true.
          if (user == null || user.getPersonID() == internalID)
            return (Thread.interrupted() ? new Boolean(true) : new Boolean(false));
          else
            return new Boolean(true);
        }
        catch (Throwable t) {
          ErrorProcessing.handle(t); // remote error
          return null;
        }
      }
    };
    // executeDefault runs the work, and the result is read only after it returns. An interrupted
    // run gives -1 regardless of any result.
    wtm.executeDefault();

	  if (wtm.wasInterrupted())
	    return -1;

		// Only a false result sets the login ID, and the caller sees 1. A true result gives 0 and
		// null gives -1; in both cases the BaseUser keeps its previous login ID.
		Boolean isNotUnique = (Boolean) wtm.getResult();
		if (isNotUnique == null) return -1;
		else if (!isNotUnique.booleanValue()) {
			this.getBaseUser().setLoginID(loginID);
			return 1;
		}
 		else
 			return 0;
  }

  /**
   * Sets the LoginID associated with this User
   * @param loginID String
   * @return -1 if could not determine, 1 if success, and 0 if the loginID already exists.
   */
  public int setLoginID(String loginID, boolean isUniqueOK) {
    // check that loginID is unique locally

    Sandbox local_sandbox = getSandbox();
    // The local check ignores case, so "ALee" clashes with "alee" held by another person. This
    // user's own entry is skipped, so re-saving an unchanged ID succeeds.
    if (local_sandbox != null && local_sandbox.getUserList() != null) {
      ExtIterator users = local_sandbox.getUserList().elements();
      while (users.hasNext()) {
        User user = (User) users.next();
        if (user.getLoginID().equalsIgnoreCase(loginID) && user.getPersonID() != this.getPersonID()) {
          return 0;
        }
      }
    }

    // The remote check runs only when isUniqueOK is set and the code runs as a client, and that
    // method sets the ID itself. Otherwise the local check alone decides, and the ID is set here
    // with result 1.
    if (isUniqueOK && Util.isClient()) {
      return (checkAndSetLoginIdFromClient(loginID)); // checks remotely
    } else {
      this.getBaseUser().setLoginID(loginID);
      return 1;
    }
  }

  /**
   *
   * Returns the LoginID associated with this User
   *
   */
  public String getLoginID() {
    // If the login ID has been set, return it.
    if (this.loginID != null && this.loginID.length() != 0) {
      // A prescribed login ID from the partial constructor or from readExternal takes precedence
      // over the BaseUser's value.
      return this.loginID;
    }

    return this.getBaseUser().getLoginID();
  }

  /**
   *
   * Returns the Email Address1 associated with this User
   *
   */
  public String getEmailAddress1() {
    // The three e-mail addresses are stored on the Person. The setters below record undo first;
    // the getters do not load the BaseUser.
    return this.getPerson().getEmailAddress1();
  }

  /**
   *
   * Sets the Email Address1 associated with this User
   * @param aname is the Email Address1.
   */
  public void setEmailAddress1(String aname) {
    this.addEditUndo();
    this.getPerson().setEmailAddress1(aname);
  }

  /**
   * Returns the EmailAddress2 associated with this User
   */
  public String getEmailAddress2() {
    return this.getPerson().getEmailAddress2();
  }

  /**
   * Sets the EmailAddress2 associated with this User
   * @param aname is the EmailAddress2.
   */
  public void setEmailAddress2(String aname) {
    this.addEditUndo();
    this.getPerson().setEmailAddress2(aname);
  }

  /**
   * Returns the EmailAddress3 associated with this User
   */
  public String getEmailAddress3() {
    return this.getPerson().getEmailAddress3();
  }

  /**
   * Sets the EmailAddress3 associated with this User
   * @param aname is the EmailAddress3.
   */
  public void setEmailAddress3(String aname) {
    this.addEditUndo();
    this.getPerson().setEmailAddress3(aname);
  }

  /**
   *
   * This is the ID that will be visible throughout PSNEXT.
   * @return
   */
  public String getExposedID() {
    // IdField shows and edits this value. It checks uniqueness with Person.isNameUnique before
    // calling setExposedID.
    return this.getPerson().getExposedID();
  }

  /**
   *
   * Set the ID that will appear in exposed areas of PSNext
   *
   */
  public void setExposedID(String exposedID) {
    this.addEditUndo();
    this.getPerson().setExposedID(exposedID);
  }

  public UserRoleObject getUserRole() {
    // The role is stored on the Person. RoleField and XMLRoleField replace it and copy the role's
    // rights into the person's Rights.
    UserRoleObject rc = this.getPerson().getUserRole();

    return rc;
  }

  /**
   * @return the token that stands for this user while data is resolved on the user's behalf (see
   *         Sandbox.userToken): the user object itself
   */
  public Object getUserToken() {
    return this;
  }

  /**
   * @return the token of the group the user's access goes through (see Sandbox.groupToken): the
   *         user's role
   */
  public Object getGroupToken() {
    return getUserRole();
  }

  public void setUserRole(UserRoleObject newRole) {
    // Records undo before the change, so undo restores both the role and the rights snapshot taken
    // at the same moment.
    this.addEditUndo();
    this.getPerson().setUserRole(newRole);
  }

  /* For import/export. Only export the role label in the XML file */
  public String getXMLRoleLabel() {
    UserRoleObject role = this.getPerson().getUserRole();
    // Returns null when the person has no role, which XMLRoleField then exports as is.
    return (role != null) ? role.getName() : null;
  }

  /**
   *
   * Returns the rights associated with this User
   *
   */
  public Rights getRights() {
    // Rights live on the Person. Replacing the person, or calling shallowCopyFrom, also replaces
    // the rights seen here.
    return this.getPerson().getRights();
  }

  /**
   *
   * Sets the rights for this User
   *
   */
  public void setRights(Rights rights) {
    this.getPerson().setRights(rights);
  }

  /**
   *
   * Add a top level right to this User
   */
  public void addTopLevelRight(int type) {
    // add for undo operation
    this.addEditUndo();
    // Changes the shared Rights object in place. The undo snapshot holds its own copy made with
    // new Rights(...), so the old state can still be restored.
    this.getRights().addTopLevelRight(type);
  }

  /**
   *
   * Remove a top level right for this User.
   */
  public void removeTopLevelRight(int type) {
    // add for undo operation
    this.addEditUndo();
    this.getRights().removeTopLevelRight(type);
  }

  /**
   * Add an object right to this User
   */
  public void addObjectRight(int value) {
    this.addEditUndo();
    // Object rights are changed in place on the same Rights object, after the undo snapshot is
    // taken.
    this.getRights().addObjectRight(value);
  }

  public void removeObjectRight(int value) {
    this.addEditUndo();
    this.getRights().removeObjectRight(value);
  }

  /**
   * Tests for the presence of a top level right in this User
   * @param type
   * @return True if the user has the right in question.
   */
  public boolean hasTopLevelRight(int type) {
    return this.getRights().hasTopLevelRight(type);
  }

  /**
   * Tests for the presence of an object right in this User
   * @param type
   * @return True if the user has the right in question.
   */
  public boolean hasObjectRight(int type) {
    return this.getRights().hasObjectRight(type);
  }

  public boolean hasObjectRightForLicenseAllocation(int type) {
    // Passes the question to the Rights object, which holds the license-allocation rule.
    return this.getRights().hasObjectRightForLicenseAllocation(type);
  }

  /**
   * True when this user holds the system administration right (as Client.isSysAdmin for the
   * logged-in user).
   */
  public boolean isAdministrator() {
    return this.getRights().hasRight(0);
  }

  /**
   * Tests for the presence of a sub right in this User
   */
  public boolean hasSubRight(int type) {
    // Sub rights are also used by UserRightsField's renderer to show a partial state.
    return this.getRights().hasSubRight(type);
  }

  public UserOptions getUserOptions() {
    // User options are held by the BaseUser, so reading them loads it for a partially correlated
    // user. Every option getter below goes through here.
    return this.getBaseUser().getUserOptions();
  }

  public void setUserOptions(UserOptions options) {
    this.getBaseUser().setUserOptions(options);
  }

  /** This user's view preferences (held by the user options). */
  public ViewPreferences getViewPreferences() {
    // Returns whatever the user options hold for view preferences.
    return this.getUserOptions().getViewPreferences();
  }

  public AssignmentOptions getAssignmentOptions() {
    return this.getUserOptions().getAssignmentOptions();
  }

  public CollaborationUserOptions getCollaborationUserOptions() {
    return this.getUserOptions().getCollaborationOptions();
  }

  /** The filter options of the documents view (kind 22). */
  public ActiveFilterDialog.Options getDocumentFilterOptions() {
    return this.getUserOptions().getFilterOptionsByKind(22);
  }

  /** The filter options of the issues view (kind 17). */
  public ActiveFilterDialog.Options getIssueFilterOptions() {
    return this.getUserOptions().getFilterOptionsByKind(17);
  }

  /**
   * The approval options of this user: they hold the filter options of the approval persons
   * (kind 23, the summary timesheet's field list) that FilterControl edits.
   */
  public ApprovalOptions getFieldManager() {
    return this.getUserOptions().getApprovalOptions();
  }

  public Sandbox getSandbox() {
    // Verify.check reports a missing sandbox. Then the global sandbox is used and kept, so later
    // calls pass the check.
    Verify.check(this.sandbox != null, "Sandbox should not be null for User.");
	if (this.sandbox == null) {
		sandbox = Util.getSandbox();
	}
    return this.sandbox;
  }

  public void setSandbox(Sandbox set) {
    this.sandbox = set;
  }

  /**
   * Sets the generation number of both the person and the base user.
   */
  public void setGenerationNumber(long gennum) {
    // Both parts get the same generation number so they move together.
    this.getPerson().setGenerationNumber(gennum);
    this.getBaseUser().setGenerationNumber(gennum);
  }

  /**
   * Set the loggedIn field
   */
  public void setLoggedIn(boolean newstate) {
    // Logged-in state lives on the BaseUser. LoggedInField shows it read-only.
    this.getBaseUser().setLoggedIn(newstate);
  }

  public boolean getLoggedIn() {
    return this.getBaseUser().isLoggedIn();
  }

  public String getHost() {
    // Host, port and primary ID are kept only on the BaseUser. HostField, PortField and
    // PrimaryIDField show them and are never editable.
    return this.getBaseUser().getHost();
  }

  public void setHost(String host) {
    this.getBaseUser().setHost(host);
  }

  public int getPort() {
    return this.getBaseUser().getPort();
  }

  public void setPort(int port) {
    this.getBaseUser().setPort(port);
  }

  public long getPrimaryID() {
    return this.getBaseUser().getPrimaryID();
  }

  public void setPrimaryID(long primaryID) {
    this.getBaseUser().setPrimaryID(primaryID);
  }
  
  /**
   * Returns the User's displayname
   * @return a <code>String</code> value
   */
  public String toString() {
    // Uses getPersonName, so a user without a person prints the placeholder name instead of
    // failing.
    return this.getPersonName().getDisplayName();
  }

  public SlotLinkedList getOrgList() {
    // The person's organization slots. OrgHistoryField adds HCSlot entries to this list directly,
    // and its editor dialog iterates it.
    return this.getPerson().getSlots();
  }

  /**
   * Users have no other version.
   */
  public void setOtherMe(OrganizedPO otherme) {
    // no otherme is required
  }

  public OrganizedPO getOtherMe() {
    return null; // we never will have one.
  }

  /**
   * Gets a flag indicating if a version is a published version.
   * @return always false for a user
   */
  public boolean isPublished() {
    return false;
  }

  public boolean isWorking() {
    // A user has a single version, and it counts as the working one. isPublished is always false
    // and getVersion is always 0.
    return true;
  }

  public int getVersion() {
    return 0;
  }

  public boolean isEditable() {
    // A user without an organization is editable. Otherwise the organization's member-editable
    // flag decides, the same rule UserField.isEditable applies.
    if (this.getOrganization() == null) {
      return true;
    }
    return this.getOrganization().isMemberEditable();
  }

  public boolean verifyName() {
    // At least one of the three name parts must be non-empty. Example: first "", middle "" and
    // last "Lee" passes; clearing "Lee" as well fails, and the name fields' putData then restore
    // the old value.
    return (this.getFirstName().length() > 0 || this.getMiddleName().length() > 0 || this.getLastName().length() > 0);
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // Layout: schema number, then the Person, then either the prescribed login ID as a String or
    // the BaseUser, then the pending edit list. readExternal tells the two middle forms apart with
    // instanceof.
    out.writeInt(currentSerializedSchema);
    out.writeObject(this.person);
    if (this.loginID != null && this.loginID.length() != 0) {
      out.writeObject(this.loginID);
    }
    else {
      out.writeObject(this.baseUser);
    }
    // The pending edits are written as their plain list; readExternal wraps it again.
    UndoArrayList pendingEdits = getDelayedSave().getUndoList();
    // Only the plain item list is written, or null when there are no pending edits. readExternal
    // wraps it in a new UndoArrayList.
    out.writeObject(pendingEdits != null ? pendingEdits.getItems() : null);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The schema number decides whether the pending edit list follows. Data written with schema 1
    // has no such list.
    int schema = in.readInt();
    this.setPerson((Person) in.readObject());
    Object readin = in.readObject();

    // either the login ID alone or the full base user was written
    if (readin instanceof String) {
      // A String means a partially correlated user, so any BaseUser is cleared and getLoginID
      // returns this value.
      this.loginID = (String) readin;
      this.setBaseUser(null);
    }
    else {
      this.setBaseUser((BaseUser) readin);
    }
    
    // With the current schema 2 the list is read. A null list leaves the delayed saver's edits
    // untouched.
    if (schema > 1) {
      ArrayList undos = (ArrayList) in.readObject();
      if (undos != null)
        this.getDelayedSave().setUndoList(new UndoArrayList(undos));
    }

  }

  // undo record for edits of the user data
  class UndoUserEdit extends ExtUndo {

    public static final long serialVersionUID = 4625539369284787619L;

    /**
     * Each field holds the value the user will get on the next undo or redo. undoSwap exchanges
     * these with the live values, so one record serves both directions.
     */
    public String exposedId;
    public String firstName;
    public String middleName;
    public String lastName;
    public String emailAddress1;
    public String emailAddress2;
    public String emailAddress3;
    public ReOrganization reOrganization;
    public String loginId;
    public int invalidLogins;
    public boolean lockout;
    public UserRoleObject userRole;
    public Rights rights;
    public CorporatePreferenceSet corporatePreferenceSet;

    /**
     * The snapshot is taken here in the constructor, so addEditUndo must run before a change is
     * applied.
     */
    public UndoUserEdit() {
      super("User edit data");
      User.this.undoSet(this);
    }

    @Override
    public void undo() {
      // ExtUndo's own bookkeeping runs first, and then the live data is exchanged with the record.
      super.undo();
      // handle swapping actual user data
      User.this.undoSwap(this);
    }

    @Override
    public void redo() {
      // Redo uses the same swap. After undo the record holds the edited values, so swapping again
      // re-applies them.
      super.redo();
      // handle swapping actual user data
      User.this.undoSwap(this);
    }
  }

  /**
   * Fills an undo structure with the field data.
   *
   * @param uue Data structure for UndoUserEdit
   */
  public void undoSet(UndoUserEdit uue) {
    uue.exposedId = getExposedID();
    uue.firstName = this.getFirstName();
    uue.middleName = this.getMiddleName();
    uue.lastName = this.getLastName();
    uue.emailAddress1 = this.getEmailAddress1();
    uue.emailAddress2 = this.getEmailAddress2();
    uue.emailAddress3 = this.getEmailAddress3();
    uue.reOrganization = this.getReOrganization();
    uue.loginId = this.getLoginID();
    uue.invalidLogins = this.getInvalidLogins();
    uue.lockout = this.getLockout();
    uue.userRole = this.getUserRole();
    // The rights are copied because the setters change the Rights object in place. Without the
    // copy, the snapshot would follow every later edit.
    uue.rights = new Rights(this.getRights());
    // The preference set is read with resolve set to true, the same form undoSwap reads before
    // exchanging it.
    uue.corporatePreferenceSet = this.getPerson().getCorporatePreferenceSet(true);
  }

  /**
   * Swaps the value of the parameter fields for the ones set in undoSet
   *
   * @param uue Data structure for UndoUserEdit
   */
  public void undoSwap(UndoUserEdit uue) {
    // Calls setters on Person and BaseUser directly, not this class's setters, so swapping records
    // no new undo edit. Example: first name "Ann" edited to "Anna"; undo sets "Ann" and stores
    // "Anna" in the record, and redo swaps them back.
    String temp = getExposedID();
    this.getPerson().setExposedID(uue.exposedId);
    uue.exposedId = temp;
    temp = this.getFirstName();
    this.getPerson().setFirstName(sandbox, uue.firstName);
    uue.firstName = temp;
    temp = this.getMiddleName();
    this.getPerson().setMiddleName(sandbox, uue.middleName);
    uue.middleName = temp;
    temp = this.getLastName();
    this.getPerson().setLastName(sandbox, uue.lastName);
    uue.lastName = temp;
    temp = this.getEmailAddress1();
    this.getPerson().setEmailAddress1(uue.emailAddress1);
    uue.emailAddress1 = temp;
    temp = this.getEmailAddress2();
    this.getPerson().setEmailAddress2(uue.emailAddress2);
    uue.emailAddress2 = temp;
    temp = this.getEmailAddress3();
    this.getPerson().setEmailAddress3(uue.emailAddress3);
    uue.emailAddress3 = temp;
    ReOrganization reotemp = this.getReOrganization();
    this.getPerson().setReOrganization(uue.reOrganization);
    uue.reOrganization = reotemp;
    temp = this.getLoginID();
    // The login ID goes to the BaseUser without a uniqueness check, restoring exactly the snapshot
    // value.
    this.getBaseUser().setLoginID(uue.loginId);
    uue.loginId = temp;
    int itemp = this.getInvalidLogins();
    this.getBaseUser().setInvalidLogins(uue.invalidLogins);
    uue.invalidLogins = itemp;
    boolean btemp = this.getLockout();
    // setLockedOut writes the flag directly rather than calling lockOut or resetLockout, so only
    // the flag itself is swapped.
    this.getBaseUser().setLockedOut(uue.lockout);
    uue.lockout = btemp;
    UserRoleObject utemp = this.getUserRole();
    this.getPerson().setUserRole(uue.userRole);
    uue.userRole = utemp;
    // The live Rights object moves into the record and the record's copy becomes live, so no
    // further copy is needed on the way back.
    Rights rtemp = this.getRights();
    this.getPerson().setRights(uue.rights);
    uue.rights = rtemp;
    CorporatePreferenceSet ctemp = this.getPerson().getCorporatePreferenceSet(true);
    this.getPerson().setCorporatePreferenceSet(uue.corporatePreferenceSet);
    uue.corporatePreferenceSet = ctemp;
  }

  public void augmentValidateRequirements(Sandbox sandbox, ValidateRequirements vr) {
  }

  public void resolveReferences() {
    // Resolves the organization references too, on behalf of the current client user.
    this.resolveReferences(true);
  }

  public void resolveReferences(boolean saveOrg) {
    // Client.getCurrentUserId supplies the user the references are resolved for.
    this.resolveReferences(saveOrg, Client.getCurrentUserId());
  }

  public void resolveReferences(boolean saveOrg, long loggedInAs) {
    // When saveOrg is false, the person's references are skipped. The BaseUser is resolved only if
    // already loaded, so this does not trigger the lazy lookup. The corporate preference set is
    // resolved in every case.
    if (saveOrg) {
      this.getPerson().resolveReferences(this.getSandbox(), loggedInAs);
    }

    if (this.baseUser != null) {
      this.getBaseUser().resolveReferences(this.getSandbox(), this);
    }

    this.resolveUserReferences(this.getSandbox());
  }

  public TimeScale getEffortTimeScale() {
    // Effort and duration both use days for users.
    return TimeScale.DAY;
  }

  public TimeScale getDurationTimeScale() {
    return TimeScale.DAY;
  }

  public UserDataBlock getUserDataBlock() {
    // The user data block is held by the BaseUser, so reading it may load one.
    return this.getBaseUser().getUserDataBlock();
  }

  public int getFieldDataProviderId() {
    // Same value as FIELD_DATA_PROVIDER_ID, written as a literal.
    return 0x0a;
  }

  public long getInternalId() {
    return this.getPersonID();
  }

  public FieldListProvider getFieldListProvider(FieldSandbox sb) {
    // The field list comes from the sandbox. The FieldSandbox given must be a Sandbox.
    return ((Sandbox) sb).getUserFieldListProvider();
  }

  /**
   * This is a base class for all user fields, backed by the <code>Person</code> and <code>BaseUser</code> data.
   */
  static abstract class UserField
      extends DefaultField
      implements ComparingField {

    public static final long serialVersionUID = -4804170672058497684L;

    public UserField() {
    }

    public UserField(
        int fieldDataProviderID,
        int fieldID,
        int fieldDomain,
        String fieldNameResBdlkey,
        XMLFieldItem xmlItem,
        FieldData sampleData,
        FieldDataOperator operator) {
      // Passes resBdl so the field name key resolves in this class's bundle. This form also
      // attaches an XML item for import and export.
      super(fieldDataProviderID, fieldID, fieldDomain, resBdl, fieldNameResBdlkey, xmlItem, sampleData, operator);
    }

    public UserField(
        int fieldDataProviderID,
        int fieldID,
        int fieldDomain,
        String fieldNameResBdlkey,
        FieldData sampleData,
        FieldDataOperator operator) {
      // Same as above but without an XML item. HostField, PortField, TokenField and others use
      // this form.
      super(fieldDataProviderID, fieldID, fieldDomain, resBdl, fieldNameResBdlkey, sampleData, operator);
    }

    /**
     * Used only by compare to detect null values. Several subclasses return the user itself, so
     * compare always goes on to compareUsers for them.
     */
    abstract public Object value(User av);

    /**
     * Called only when value is non-null for both users.
     */
    abstract public int compareUsers(User a1, User a2);

    @Override
    public int compare(FieldDataProvider a1, boolean forwards, FieldDataProvider a2) {
      int ret = 0;
      // Non-User providers compare as equal (0). Nulls sort before values. Example: value(one)
      // null and value(two) set gives -1, which becomes 1 when forwards is false.
      if (a1 instanceof User && a2 instanceof User) {
        User one = (User) a1, two = (User) a2;
        int temp;

        if (this.value(one) == null) {
          if (this.value(two) == null) {
            temp = 0;
          }
          else {
            temp = -1; // nulls sort to top
          }
        }
        else if (this.value(two) == null) {
          temp = 1;
        }
        else {
          temp = this.compareUsers(one, two);
        }

        if (forwards) {
          ret = temp;
        }
        else {
          ret = -temp;
        }
      }
      return ret;
    }

    @Override
    public boolean isEditable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
      // The DefaultField check runs first, and only then the organization rule.
      if (!super.isEditable(fsb, fdp, slot, context)) {
        return false;
      }

      /** for editing a user, we consider only the value of the organization for that user. */
      if (fdp == null) {
        // A null provider counts as editable. Otherwise the user's organization must be absent or
        // member-editable.
        return true;
      }

      if (((BasicUser) fdp).getOrganization() == null || ((BasicUser) fdp).getOrganization().isMemberEditable()) {
        return true;
      }

      return false;
    }
  }

  /**
   * Indicates whether user is currently logged in.
   */
  static public class LoggedInField
      extends UserField {

    public static final long serialVersionUID = 803580892515466008L;

    public LoggedInField() {
    }

    public LoggedInField(Sandbox b) {
      // The sample data is boolean, and the label key differs from the name key passed to the
      // constructor.
      super(FIELD_DATA_PROVIDER_ID, LOGGEDIN_FLD_ID, 1, "Logged_In", loggedinXMLItemF, new FieldBooleanData(b), FieldDataOperator.getDefault());
      this.setLabel("fldUsers.LoggedIn");
    }

    /** you cannot edit loggedin. */
    @Override
    public boolean isEditable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
      // Never editable, whatever the provider or context.
      return false;
    }

    /**
     * logged in requires a legitimate user.
     */
    @Override
    public FieldData getData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, boolean create) throws FieldGetDataException {
      // Refuses any provider that is not a full User, including other BasicUser kinds, with a
      // FieldSecurityException.
      if (!(fdp instanceof User)) {
        throw new FieldSecurityException();
      }
      return super.getData(fsb, fdp, slot, create);
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      // Defaults to false when the provider is not a User.
      boolean loggedin = false;
      if (fdp instanceof User) {
        loggedin = ((User) fdp).getLoggedIn();
      }
      return new FieldBooleanData(fsb, loggedin);
    }

    public Object value(User av) {
      // Returns the user itself so compare never sees null and always reaches compareUsers.
      return av;
    }

    public int compareUsers(User a1, User a2) {
      // False sorts before true. Example: a1 logged out and a2 logged in gives -1; both logged in
      // gives 0.
      if (!a1.getLoggedIn()) {
        return a2.getLoggedIn() ? -1 : 0;
      }
      else {
        return a2.getLoggedIn() ? 0 : 1;
      }
    }
  }

  static public class HostField
      extends UserField {

    public static final long serialVersionUID = 803580892515466008L;

    public HostField() {
    }

    public HostField(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, HOST_FLD_ID, 1, "Host", new FieldStringData(b), FieldDataOperator.getDefault());
      // Bound to the host column of the user table.
      this.setColumn(UserTable.HOST);
    }

    @Override
    public boolean isEditable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
      return false;
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      // A non-User provider yields no data (null).
      if (fdp instanceof User) {
        return new FieldStringData(fsb, ((User) fdp).getHost());
      }
      return null;
    }

    public Object value(User av) {
      return av.getHost();
    }

    public int compareUsers(User a1, User a2) {
      // Util.compareStrings orders the host names.
      return Util.compareStrings(a1.getHost(), a2.getHost());
    }
  }

  static public class PortField
      extends UserField {

    public static final long serialVersionUID = 803580892515466008L;

    public PortField() {
    }

    public PortField(Sandbox b) {
      // Bound to the port column of the user table.
      super(FIELD_DATA_PROVIDER_ID, PORT_FLD_ID, 1, "Port", new FieldIntegerData(b), FieldDataOperator.getDefault());
      this.setColumn(UserTable.PORT);
    }

    @Override
    public boolean isEditable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
      return false;
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      if (fdp instanceof User) {
        return new FieldIntegerData(fsb, ((User) fdp).getPort());
      }
      return null;
    }

    public Object value(User av) {
      return av;
    }

    public int compareUsers(User a1, User a2) {
      // The difference of the two ports gives the order. Example: 80 and 443 give -363, so port 80
      // sorts first.
      return a1.getPort() - a2.getPort();
    }
  }

  public int getTokens() {
    // SysAdmin counts the tokens of the user's token rights.
    return SysAdmin.getTokenCount(this.getRights().getTokenRights());
  }

  static public class TokenField
      extends UserField {

    public static final long serialVersionUID = 8035808925154660089L;

    public TokenField() {
    }

    public TokenField(Sandbox b) {
      // No column and no XML item; the count is computed from the rights each time.
      super(FIELD_DATA_PROVIDER_ID, TOKEN_FLD_ID, 1, "Tokens", new FieldIntegerData(b), FieldDataOperator.getDefault());
    }

    @Override
    public boolean isEditable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
      return false;
    }

    @Override
    public FieldData getData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, boolean create) throws FieldGetDataException {
      // Non-User providers are refused here, before computeData is reached through getData.
      if (!(fdp instanceof User)) {
        throw new FieldSecurityException();
      }
      return super.getData(fsb, fdp, slot, create);
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      // User is tested first. The BasicUser branch covers other BasicUser kinds when computeData
      // is called without getData.
      if (fdp instanceof User) {
        return new FieldIntegerData(fsb, ((User) fdp).getTokens());
      }
      else if (fdp instanceof BasicUser) {
        return new FieldIntegerData(fsb, ((BasicUser) fdp).getTokens());
      }
      return null;
    }

    public Object value(User av) {
      return av;
    }

    public int compareUsers(User a1, User a2) {
        // The difference of the token counts gives the order. Example: 3 and 5 give -2.
        return a1.getTokens() - a2.getTokens();
    }
  }

  /**
   * User's PrimaryID
   */
  static public class PrimaryIDField
      extends UserField {

    public static final long serialVersionUID = 803543212515466008L;

    public PrimaryIDField() {
    }

    public PrimaryIDField(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, PRIMARYID_FLD_ID, 1, "PrimaryID", new FieldIntegerData(b), FieldDataOperator.getDefault());
      // Bound to the primary ID column of the user table.
      this.setColumn(UserTable.PRIMARY_ID);
    }

    @Override
    public boolean isEditable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
      return false;
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      if (fdp instanceof User) {
        // The long primary ID is narrowed to int for FieldIntegerData.
        return new FieldIntegerData(fsb, (int) ((User) fdp).getPrimaryID());
      }
      return null;
    }

    public Object value(User av) {
      return av;
    }

    public int compareUsers(User a1, User a2) {
      // The difference of the two IDs, narrowed to int, gives the order.
      return (int) (a1.getPrimaryID() - a2.getPrimaryID());
    }
  }

  /**
   * Login ID
   */
  static public class LoginIDField
      extends UserField {

    public static final long serialVersionUID = -2475185092405062207L;

    public LoginIDField() {
    }

    public LoginIDField(Sandbox b) {
      // Bound to the login ID column and read from XML through loginXMLItem.
      super(FIELD_DATA_PROVIDER_ID, LOGINID_FLD_ID, 1, "Login_ID", loginXMLItem, new FieldStringData(b), FieldDataOperator.getDefault());
      this.setColumn(UserTable.LOGIN_ID);
      this.setLabel("fldUsers.LoginID");
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData ad, Slot slot, FieldContext fc) throws FieldPutDataException {
      // Surrounding blanks are removed before checking, so "  " counts as blank and is refused.
      String temp = ((FieldStringData) ad).getString().trim();

      if (temp.length() == 0) {
        throw new FieldPutDataException(resBdl.getString("Login_ID_must_not_be_blank"));
      }
      
      // Cut to the column width before the uniqueness check, so the checked ID is the one stored.
      temp = fitToColumn(temp);
      
      // This overload records undo and, on a client, runs the remote check. Result 1 means the ID
      // is already set, so no further step is needed.
      int tempres = ((User) fdp).setLoginID(temp);

      // -1 and 0 become separate messages, each naming the candidate ID.
      if (tempres == -1) { // uniqueness could not be determined.
        throw new FieldPutDataException(MessageFormat.format(resBdl.getString("It_could_not_be_determined"), new String[] {temp}));
      }
      else if (tempres == 0) {
        throw new FieldPutDataException(MessageFormat.format(resBdl.getString("Login_ID_0_is_not_unique_"), new String[] {temp}));
      }
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      // Reads through BasicUser, so any user kind can be shown.
      return new FieldStringData(fsb, ((BasicUser) fdp).getLoginID());
    }

    public Object value(User av) {
      return av.getLoginID();
    }

    public int compareUsers(User a1, User a2) {
      return Util.compareStrings(a1.getLoginID(), a2.getLoginID());
    }
  }

  static public class EmailAddress1Field
      extends UserField {

    public static final long serialVersionUID = 6384300572206364508L;

    public EmailAddress1Field() {
    }

    public EmailAddress1Field(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, EMAILADDRESS1_FLD_ID, 1, "Email_Address_1", email1XMLItem, new FieldStringData(b), FieldDataOperator.getDefault());
      // Bound to the first e-mail column of the person table.
      this.setColumn(PersonTable.EMAIL_ADDRESS1);
      this.setLabel("fldUsers.EmailAddress1");
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData ad, Slot slot, FieldContext fc) throws FieldPutDataException {
      // Empty input is accepted and clears the address. A non-empty value must pass
      // Util.isValidEmailAddress.
      String temp = fitToColumn(((FieldStringData) ad).getString());
      String oldaddress = ((User) fdp).getEmailAddress1();
      if (temp != null && temp.length() > 0) {
        if (Util.isValidEmailAddress(temp)) {
          // valid address, nothing to restore
        }
        else {
          // restore the previous address before reporting the error
          ((User) fdp).setEmailAddress1(oldaddress);
          throw new FieldPutDataException(resBdl.getString("Invalid_email_address"));
        }
      }

      ((User) fdp).setEmailAddress1(temp);
    }

    @Override
    public FieldData getData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, boolean create) throws FieldGetDataException {
      // Calls loadFully on any BasicUser before DefaultField reads the value.
      if (fdp instanceof BasicUser) {
        ((BasicUser) fdp).loadFully();
      }
      return super.getData(fsb, fdp, slot, create);
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      // The value is read through BasicUser, after getData has loaded it fully.
      return new FieldStringData(fsb, ((BasicUser) fdp).getEmailAddress1());
    }

    public Object value(User av) {
      return av.getEmailAddress1();
    }

    public int compareUsers(User a1, User a2) {
      return Util.compareStrings(a1.getEmailAddress1(), a2.getEmailAddress1());
    }
  }

  static public class EmailAddress2Field
      extends UserField
      implements ComparingField {

    public static final long serialVersionUID = 6392848145776798914L;

    public EmailAddress2Field() {
    }

    public EmailAddress2Field(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, EMAILADDRESS2_FLD_ID, 1, "Email_Address_2", email2XMLItem, new FieldStringData(b), FieldDataOperator.getDefault());
      // Same rules as the first address field, applied to the second e-mail column.
      this.setColumn(PersonTable.EMAIL_ADDRESS2);
      this.setLabel("fldUsers.EmailAddress2");
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData ad, Slot slot, FieldContext fc) throws FieldPutDataException {
      // Empty clears the address; a non-empty value must be a valid address, or the old value is
      // written back and an error thrown.
      String temp = fitToColumn(((FieldStringData) ad).getString());
      String oldaddress = ((User) fdp).getEmailAddress2();
      if (temp != null && temp.length() > 0) {
        if (Util.isValidEmailAddress(temp)) {
          // valid address, nothing to restore
        }
        else {
          // restore the previous address before reporting the error
          ((User) fdp).setEmailAddress2(oldaddress);
          throw new FieldPutDataException(resBdl.getString("Invalid_email_address"));
        }
      }

      ((User) fdp).setEmailAddress2(temp);
    }

    @Override
    public FieldData getData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, boolean create) throws FieldGetDataException {
      // Any BasicUser is loaded fully before the value is read.
      if (fdp instanceof BasicUser) {
        ((BasicUser) fdp).loadFully();
      }
      return super.getData(fsb, fdp, slot, create);
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      return new FieldStringData(fsb, ((BasicUser) fdp).getEmailAddress2());
    }

    public Object value(User av) {
      return av.getEmailAddress2();
    }

    public int compareUsers(User a1, User a2) {
      return Util.compareStrings(a1.getEmailAddress2(), a2.getEmailAddress2());
    }
  }

  static public class EmailAddress3Field
      extends UserField {

    public static final long serialVersionUID = -6022692015990123258L;

    public EmailAddress3Field() {
    }

    public EmailAddress3Field(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, EMAILADDRESS3_FLD_ID, 1, "Email_Address_3", email3XMLItem, new FieldStringData(b), FieldDataOperator.getDefault());
      // Same rules as the first address field, applied to the third e-mail column.
      this.setColumn(PersonTable.EMAIL_ADDRESS3);
      this.setLabel("fldUsers.EmailAddress3");
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData ad, Slot slot, FieldContext fc) throws FieldPutDataException {
      // Empty clears the address; an invalid non-empty value restores the old address and throws.
      String temp = fitToColumn(((FieldStringData) ad).getString());
      String oldaddress = ((User) fdp).getEmailAddress3();
      if (temp != null && temp.length() > 0) {
        if (Util.isValidEmailAddress(temp)) {
          // valid address, nothing to restore
        }
        else {
          // restore the previous address before reporting the error
          ((User) fdp).setEmailAddress3(oldaddress);
          throw new FieldPutDataException(resBdl.getString("Invalid_email_address"));
        }
      }

      ((User) fdp).setEmailAddress3(temp);
    }

    @Override
    public FieldData getData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, boolean create) throws FieldGetDataException {
      // Any BasicUser is loaded fully before the value is read.
      if (fdp instanceof BasicUser) {
        ((BasicUser) fdp).loadFully();
      }
      return super.getData(fsb, fdp, slot, create);
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      return new FieldStringData(fsb, ((BasicUser) fdp).getEmailAddress3());
    }

    public Object value(User av) {
      return av.getEmailAddress3();
    }

    public int compareUsers(User a1, User a2) {
      return Util.compareStrings(a1.getEmailAddress3(), a2.getEmailAddress3());
    }
  }

  static public class IdField
      extends UserField {

    public static final long serialVersionUID = -9126023384412757290L;

    public IdField() {
    }

    public IdField(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, ID_FLD_ID, 1, "ID", codeXMLItem, new FieldStringData(b), FieldDataOperator.getDefault());
      // Bound to the person table's code column and read from XML through codeXMLItem.
      this.setColumn(PersonTable.CODE);
      this.setLabel("fldUsers.ID");
    }

    @Override
    public boolean isEditable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
      if (!super.isEditable(fsb, fdp, slot, context)) {
        return false;
      }
      // person ID for super user must not be changed.
      if (fdp == null || (((BasicUser) fdp).getOrganization() == null || ((User) fdp).getOrganization().isMemberEditable()) && ((BasicUser) fdp).getPersonID() != SUPERUSER_ID) {
        return true;
      }
      return false;
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData ad, Slot i_slot, FieldContext fc) throws FieldPutDataException {
      // Without an ID validator in the sandbox, the input is dropped with no change and no error.
      if (((User) fdp).getSandbox().getIDValidator() == null) {
        return;
      }

      String temp = ((FieldStringData) ad).getString();
      if (temp.length() == 0) {
        throw new FieldPutDataException(resBdl.getString("ID_must_not_be_blank"));
      }
      
      temp = fitToColumn(temp);
      
      // Passes this person's ID along with the candidate, so uniqueness is judged relative to this
      // person.
      if (!Person.isNameUnique(temp, ((User) fdp).getPersonID())) {
        throw new FieldPutDataException(MessageFormat.format(resBdl.getString("ID_0_is_not_unique_"), new String[] {temp}));
      }
      
      ((User) fdp).setExposedID(temp);
    }

    @Override
    public FieldData computeData(FieldSandbox sb, FieldDataProvider fdp, Slot slot) {
      return new FieldStringData(sb, ((BasicUser) fdp).getExposedID());
    }

    public Object value(User av) {
      return av.getExposedID();
    }

    public int compareUsers(User a1, User a2) {
      return Util.compareStrings(a1.getExposedID(), a2.getExposedID());
    }
  }

  /**
   * used with <code>Person</code> accessor methods to obtain field data.
   */
  static public class FirstNameField
      extends UserField {

    public static final long serialVersionUID = 6206882990238839175L;

    public FirstNameField() {
    }

    public FirstNameField(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, FIRSTNAME_FLD_ID, 1, "First_Name", firstNameXMLItem, new FieldStringData(b), FieldDataOperator.getDefault());
      this.setColumn(PersonTable.FIRST_NAME);
      this.setLabel("fldUsers.FirstName");
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData aval, Slot slot, FieldContext fc) throws FieldPutDataException {
      // Trimmed and cut to the column width before being applied.
      String temp = fitToColumn(((FieldStringData) aval).getString().trim());
      String oldvalue = ((User) fdp).getFirstName();
      ((User) fdp).setFirstName((Sandbox) fsb, temp);
      // The change is applied first and then checked. If all three name parts would be empty, the
      // old first name is put back. Both set calls record an undo edit while recording.
      if (!((User) fdp).verifyName()) {
        ((User) fdp).setFirstName((Sandbox) fsb, oldvalue);
        throw new FieldPutDataException(resBdl.getString("User_name_cannot_be_blank_"));
      }
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      return new FieldStringData(fsb, ((BasicUser) fdp).getFirstName());
    }

    public Object value(User av) {
      return av.getFirstName();
    }

    public int compareUsers(User a1, User a2) {
      return Util.compareStrings(a1.getFirstName(), a2.getFirstName());
    }
  }

  /**
   * used with <code>Person</code> accessor methods to obtain field data.
   */
  static public class MiddleNameField
      extends UserField {

    public static final long serialVersionUID = 6202825993728467858L;

    public MiddleNameField() {
    }

    public MiddleNameField(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, MIDDLENAME_FLD_ID, 1, "Middle_Name", middleNameXMLItem, new FieldStringData(b), FieldDataOperator.getDefault());
      this.setColumn(PersonTable.MIDDLE_NAME);
      this.setLabel("fldUsers.MiddleName");
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData aval, Slot slot, FieldContext fc) throws FieldPutDataException {
      // Same apply-then-verify rule as the first name, applied to the middle name.
      String temp = fitToColumn(((FieldStringData) aval).getString().trim());
      String oldvalue = ((User) fdp).getMiddleName();
      ((User) fdp).setMiddleName((Sandbox) fsb, temp);
      if (!((User) fdp).verifyName()) {
        ((User) fdp).setMiddleName((Sandbox) fsb, oldvalue);
        throw new FieldPutDataException(resBdl.getString("User_name_cannot_be_blank_1"));
      }
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      return new FieldStringData(fsb, ((BasicUser) fdp).getMiddleName());
    }

    public Object value(User av) {
      return av.getMiddleName();
    }

    public int compareUsers(User a1, User a2) {
      return Util.compareStrings(a1.getMiddleName(), a2.getMiddleName());
    }
  }

  /**
   * used with <code>Person</code> accessor methods to obtain field data.
   */
  static public class LastNameField
      extends UserField {

    public static final long serialVersionUID = -7872189743007760610L;

    public LastNameField() {
    }

    public LastNameField(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, LASTNAME_FLD_ID, 1, "Last_Name", lastNameXMLItem, new FieldStringData(b), FieldDataOperator.getDefault());
      this.setColumn(PersonTable.LAST_NAME);
      this.setLabel("fldUsers.LastName");
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData aval, Slot slot, FieldContext fc) throws FieldPutDataException {
      // Same apply-then-verify rule as the first name, applied to the last name.
      String temp = fitToColumn(((FieldStringData) aval).getString().trim());
      String oldvalue = ((User) fdp).getLastName();
      ((User) fdp).setLastName((Sandbox) fsb, temp);
      if (!((User) fdp).verifyName()) {
        ((User) fdp).setLastName((Sandbox) fsb, oldvalue);
        throw new FieldPutDataException(resBdl.getString("User_name_cannot_be_blank_2"));
      }
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      return new FieldStringData(fsb, ((BasicUser) fdp).getLastName());
    }

    public Object value(User av) {
      return av.getLastName();
    }

    public int compareUsers(User a1, User a2) {
      return Util.compareStrings(a1.getLastName(), a2.getLastName());
    }
  }

  static public class NameField
      extends UserField {

    public static final long serialVersionUID = 6267678631735901125L;

    public NameField() {
    }

    public NameField(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, NAME_FLD_ID, 1, "Name", new FieldStringData(b), FieldDataOperator.getDefault());
      // Marked as calculated. The value comes from getFullName, and no putData is defined here.
      this.setCalculated(true);
      this.setLabel("fldUsers.Name");
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      return new FieldStringData(fsb, ((BasicUser) fdp).getFullName());
    }

    public Object value(User av) {
      return av.getFullName();
    }

    public int compareUsers(User a1, User a2) {
      return Util.compareStrings(a1.getFullName(), a2.getFullName());
    }
  }

  /**
   * Used to set the organization field manipulator data
   */
  static public class OrgField
      extends UserField
      implements FieldGridCellEditorProvider,
      FieldGridCellRendererProvider, DefaultFieldWidthProvider, HierarchyMaskingField {

    public static final long serialVersionUID = 4241692304779814474L;

    public OrgField() {
    }

    public OrgField(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, ORG_FLD_ID, 1,"Organization", orgXMLItemF, new FieldStringData(b), FieldDataOperator.getDefault());
      this.setLabel("fldUsers.Organization");
    }

    @Override
    public String maskLabel(FieldDataProvider fdp, int index, int orientation) {
      // Hierarchy labels come from the user's current organization, or an empty string when there
      // is none.
      Organization org = null;
      if (fdp instanceof BasicUser) {
        org = ((BasicUser) fdp).getOrganization();
      }

      if (org != null) {
        return org.getHierarchyName(index, orientation);
      }
      return "";
    }

    @Override
    public int getLevel(FieldDataProvider fdp) {
      // The depth of the current organization, or 0 without one.
      Organization org = null;
      if (fdp instanceof BasicUser) {
        org = ((BasicUser) fdp).getOrganization();
      }

      if (org != null) {
        return org.getHierarchyDepth();
      }
      return 0;
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData aval, Slot slot, FieldContext fc) throws FieldPutDataException {
      FieldStringData temp = (FieldStringData) aval;

      User user = (User) fdp;
      // The organization is looked up by name. An unknown name throws with that name in the
      // message.
      Organization newOrganization = user.getSandbox().findOrganization(temp.getString());
      if (newOrganization != null) {
        // Without a slot, the organization applies from the sandbox edit date onward. With a slot,
        // it covers only that slot's start to end.
        if (slot == null) {
          user.setOrganization(((Sandbox) fsb).getEditDate(), newOrganization);
        }
        else {
          user.setOrganization(slot.getStart(), slot.getEnd(), newOrganization);
        }
      }
      else {
        throw new FieldPutDataException(MessageFormat.format(
            resBdl.getString("Organization_0_does_not"),
            new String[] {((FieldStringData) aval).getString()}));
      }
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      if (slot == null) {
        slot = new Slot(((Sandbox) fsb).getViewDate(), Long.MAX_VALUE);
      }
      // The current organization is shown regardless of the slot's date. No organization shows an
      // empty string.
      Organization org = ((BasicUser) fdp).getOrganization(); // no historical org yet
      if (org == null) {
        return new FieldStringData(fsb, "");
      }
      return new FieldHierarchyStringData(fsb, org);
    }

    @Override
    public GridCellEditor getCellEditor(FieldCellEditorContainer container) {
      final FieldCellEditorContainer cont = container;
      // The editor carries the organization's full path as its tool tip.
      final SpecialTextFieldGridTextEditor editor = new SpecialTextFieldGridTextEditor(
          container.getSandbox(), this.getToolTip(container.getDataProvider(), null));
      // need to set up the action button now
      final GridCellWithButtonEditor wrapperEditor = new GridCellWithButtonEditor(editor, false);
      wrapperEditor.getButton().addActionListener(
          new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          // The dialog preselects the user's organization, or the root organization when there is
          // no provider.
          LinkedNodeList defaultSelections = new LinkedNodeList();
          FieldDataProvider fdp = cont.getDataProvider();
          if (fdp == null) {
            defaultSelections.add(Util.getSandbox().getRootOrganization());
          }
          else {
            defaultSelections.add(((BasicUser) fdp).getOrganization());
          }
            CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(
              false, false, Util.getSandbox().getRootOrganization(),
              defaultSelections,
              resBdl.getString("Organization"));

          dlg.setEnabled(wrapperEditor.isEditable());
          dlg.setHelpId("dlgOrganization");
          dlg.show();
          // On OK, the path goes into the editor's third value and the name into its text before
          // committing. finishEditing runs whether or not the dialog was cancelled.
          if (!dlg.isCancelled()) {
            Organization returnValue = (Organization) dlg.getSelection().getFirst();
            editor.setValue3(returnValue.getPath());
            editor.setText(returnValue.getName());
            cont.commit();
          }
          cont.finishEditing();
        }
      });
      return wrapperEditor;
    }

    @Override
    public GridCellRenderer getCellRenderer(FieldCellRendererContainer container) {
      FieldGridSpecialTextRenderer renderer = new FieldGridSpecialTextRenderer();
      GridCellWithButtonRenderer rend = new GridCellWithButtonRenderer(renderer, 1);
      FieldDataProvider fdp = container.getDataProvider();
      // The cell shows the organization's name and, as its tool tip, the full path.
      if (fdp != null && ((BasicUser) fdp).getOrganization() != null) {
        renderer.setText(((BasicUser) fdp).getOrganization().getName());
      }
      rend.setToolTipText(this.getToolTip(fdp, null));

      return rend;
    }

    /**
     * The column cells show tool tips.
     */
    @Override
    public boolean hasToolTip() {
      return true;
    }

    @Override
    public String getToolTip(FieldDataProvider fdp, Slot slot) {
      if (fdp != null && ((BasicUser) fdp).getOrganization() != null) {
        return ((BasicUser) fdp).getOrganization().getFullPath();
      }
      else {
        return null;
      }
    }

    public Object value(User av) {
      return av.getOrganization();
    }

    public int compareUsers(User a1, User a2) {
      // Ordered with the sort field of the global organization tree.
      return a1.getOrganization().compareWith(a2.getOrganization(), Util.getSandbox().getOrganizationTree().getSortField(Util.getSandbox()), true);
    }

    @Override
    public int getWidth() {
      // Default column width for this field.
      return 150;
    }
  }

  /**
   * Used to set the organization field manipulator data
   * over the periods of the user's organization history.
   */
  static public class OrgHistoryField
      extends UserField
      implements FieldGridCellEditorProvider,
      FieldGridCellRendererProvider, HierarchyMaskingField,
      ReferenceInterface, DatedSlotListProvider {

    public static final long serialVersionUID = 384129796017380037L;

    public OrgHistoryField() {
    }

    public OrgHistoryField(Sandbox b) {
      // No XML item and no help ID are set.
      super(FIELD_DATA_PROVIDER_ID, ORG_HISTORY_FLD_ID, 1, "OrgHistory", null, new FieldStringData(b), FieldDataOperator.getDefault());
      this.setHelpID((String) null);
    }

    @Override
    public int getReferenceType() {
      return 2;
    }

    @Override
    public SlotLinkedList getSlotList(FieldDataProvider a) {
      // The list is the person's slot list, or null when there is no person.
      Person p = ( (User) a).getPerson();
      if (p != null) {
        return p.getSlots();
      }
      return null;
    }

    @Override
    public Slot getSlot(FieldSandbox fsb, FieldDataProvider fdp) {
      if ( (fdp instanceof BasicUser)) {
        Person p = ( (BasicUser) fdp).getPerson();
        if (p != null) {
          SlotLinkedList sll = p.getSlots();
          if (sll == null || sll.getCount() == 0) {
            return null;
          }
          // Spans from the first slot's start to the last slot's start. Example: slots starting at
          // 100, 250 and 400 give Slot(100, 400). An empty or missing list gives null.
          return new Slot(sll.getFirstSlot().getStart(), sll.getLastSlot().getStart());
        }
      }
      return null;
    }

    @Override
    public ExtIterator getIterator(FieldSandbox fsb, FieldDataProvider fdp) {
      if ( (fdp instanceof BasicUser)) {
        Person p = ( (BasicUser) fdp).getPerson();
        if (p != null) {
          // Iterates the person's organization slots; non-BasicUser providers and a missing person
          // give null.
          return p.getSlots().getIterator();
        }
      }
      return null;
    }

    @Override
    public Object resolve2(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      // Without a slot, the current organization is the reference. Otherwise the organization in
      // force at the slot's start is returned.
      if (slot == null) { // no historical information defined yet
        return ( (BasicUser) fdp).getOrganization();
      }
      if ( (fdp instanceof User)) {
        return ( (User) fdp).getOrganization(slot.getStart());
      }
      return null;
    }

    @Override
    public ExtIterator getIterator(FieldSandbox a) {
      // Candidates for the reference are all organizations in the sandbox organization tree.
      return ( (Sandbox) a).getOrganizationTree().getSubtreeIterator();
    }

    @Override
    public boolean isLoop() {
      return false;
    }

    /**
     * Used by FDC table model to determine which fields of the data provider can be modified.
     */
    @Override
    public boolean isEditable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
      // Same organization rule as UserField.isEditable, checked after the DefaultField test.
      if (!super.isEditable(fsb, fdp, slot, context)) {
        return false;
      }
      /** for editing a user, we consider only the value of the organization for that user. */
      if (fdp == null || (((BasicUser) fdp).getOrganization() == null || ((BasicUser) fdp).getOrganization().isMemberEditable())) {
        return true;
      }

      return false;
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData aval,  Slot slot, FieldContext fc) throws FieldPutDataException {
      // A value without a slot is ignored, because history entries need a time span.
      if (slot == null) {
        return;
      }
      FieldStringData temp = (FieldStringData) aval;

      User user = (User) fdp;
      // The name is resolved as of the slot's start, and a found organization is added to the slot
      // list directly with no undo edit.
      Organization newOrganization = user.getSandbox().findOrganization(temp.getString(), slot.getStart());
      if (newOrganization != null) {
        user.getOrgList().addSlot(new HCSlot(slot.getStart(), slot.getEnd(), newOrganization));
      }

      else {
        // The message names the organization and the slot's start date.
        throw new FieldPutDataException(MessageFormat.format(
            resBdl.getString("Organization_0_did_not"),
            new Object[] {((FieldStringData) aval).getString(), new Date(slot.getStart())}));
      }
    }

    @Override
    public FieldData getData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, boolean create) throws FieldGetDataException {
      // A user with no person is refused with a FieldSecurityException.
      if ( ( (BasicUser) fdp).getPerson() == null) {
        throw new FieldSecurityException();
      }
      return super.getData(fsb, fdp, slot, create);
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      Organization org = null;
      if (fdp instanceof BasicUser) {
        if (slot == null) { // no historical information defined yet
          // With no slot, the view date is used. The organization in force at that time is shown,
          // or an empty string.
          slot = new Slot(((Sandbox) fsb).getViewDate(), Long.MAX_VALUE);
        }
        org = ( (BasicUser) fdp).getPerson().getOrganizationAt(slot.getStart());
      }
      if (org == null) {
        return new FieldStringData(fsb, "");
      }
      return new FieldHierarchyStringData(fsb, org);
    }

    @Override
    public GridCellEditor getCellEditor(final FieldCellEditorContainer container) {
      final FieldCellEditorContainer cont = container;
      // The text itself cannot be typed into. Changes come only through the button's slot dialog.
      final SpecialTextFieldGridTextEditor editor = new SpecialTextFieldGridTextEditor(
          container.getSandbox(), this.getToolTip(container.getDataProvider(), null));
      // the text itself is not editable, only through the button.
      editor.getTextField().setEditable(false);
      // Without a provider, a plain null-provider editor is returned and no button is wired.
      if (container.getDataProvider() == null) {
        return new NullFDPGridCellTextEditor();
      }
      // need to set up the action button now
      final GridCellWithButtonEditor wrapperEditor = new GridCellWithButtonEditor(editor, false);
      wrapperEditor.getButton().addActionListener(
          new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          FieldDataProvider fdp = cont.getDataProvider();
          Organization returnValue = null;
          Object initialSelected = null;
          // The dialog edits the user's organization slots through a list iterator, using this
          // field's format.
          ExtListIterator list = ((User) fdp).getOrgList().getListIterator();
          FieldOrgSlotEditDialog eodlg = new FieldOrgSlotEditDialog(container.getSandbox(), list, OrgHistoryField.this.getFormat());
          eodlg.setEnabled(wrapperEditor.isEditable());
          eodlg.show();
          // After an accepted edit, the current organization is written back to the editor and the
          // text is committed with false.
          if (eodlg.getFieldData()) {
            // put the current organization back into the text editor
            returnValue = ( (BasicUser) fdp).getOrganization();
            editor.setValue3(returnValue.getPath());
            editor.setText(returnValue.getName());
            cont.commitText(false); // now simulate text committal.
          }
          cont.finishEditing();
        }
      });
      // Only the button is active in this editor.
      wrapperEditor.setButtonOnly(true);
      return wrapperEditor;
    }

    @Override
    public GridCellRenderer getCellRenderer(FieldCellRendererContainer container) {
      FieldDataProvider fdp = container.getDataProvider();
      FieldGridSpecialTextRenderer renderer = new FieldGridSpecialTextRenderer();
      // Without a provider, the renderer is returned without a button wrapper.
      if (fdp == null) {
          return renderer;
      }
      GridCellWithButtonRenderer rend = new GridCellWithButtonRenderer(renderer, 1);

      if ( ( (BasicUser) fdp).getOrganization() != null) {
        renderer.setText(((BasicUser) fdp).getOrganization().getName());
      }
      rend.setToolTipText(this.getToolTip(fdp, (Slot) null));
      return rend;
    }

    /**
     * The column cells show tool tips.
     */
    @Override
    public boolean hasToolTip() {
      return true;
    }

    @Override
    public String getToolTip(FieldDataProvider fdp, Slot slot) {
      if (fdp != null && ((BasicUser) fdp).getOrganization() != null) {
        return ((BasicUser) fdp).getOrganization().getFullPath();
      }
      else {
        return null;
      }
    }

    public Object value(User av) {
      return av.getOrganization();
    }

    public int compareUsers(User a1, User a2) {
      return a1.getOrganization().compareWith(a2.getOrganization(), Util.getSandbox().getOrganizationTree().getSortField(Util.getSandbox()), true);
    }

    @Override
    public String maskLabel(FieldDataProvider fdp, int index, int orientation) {
      Organization org = ((BasicUser) fdp).getOrganization();
      if (org != null) {
        return org.getHierarchyName(index, orientation);
      }
      return "";
    }

    @Override
    public int getLevel(FieldDataProvider fdp) {
      Organization org = ( (BasicUser) fdp).getOrganization();
      if (org != null) {
        return org.getHierarchyDepth();
      }
      return 0;
    }
  }

  /**
   * Shows the pending organization mapped from the user's organization
   */
  static public class MappedReOrgField
      extends UserField
      implements FieldGridCellRendererProvider, HierarchyMaskingField {

    public static final long serialVersionUID = 3293693861741332306L;

    public MappedReOrgField() {
    }

    public MappedReOrgField(Sandbox b) {
      // Calculated from the organization's mapping; no putData is defined here.
      super(FIELD_DATA_PROVIDER_ID, MAPPEDREORG_FLD_ID, 1, "Mapped_Pending_Organization", mappedreorgXMLItemF, new FieldStringData(b), FieldDataOperator.getDefault());
      this.setCalculated(true);
    }

    @Override
    public String maskLabel(FieldDataProvider fdp, int index, int orientation) {
      // Labels come from the reorganization mapped from the user's organization. Either missing
      // link gives an empty string.
      Organization org = ((BasicUser) fdp).getOrganization();

      if (org != null) {
        Organization ro = org.getMappedReOrganization();
        if (ro != null) {
          return ro.getHierarchyName(index, orientation);
        }
      }
      return "";
    }

    @Override
    public int getLevel(FieldDataProvider fdp) {
      // The depth of the mapped reorganization, or 0.
      Organization org = ((BasicUser) fdp).getOrganization();

      if (org != null) {
        Organization ro = org.getMappedReOrganization();
        if (ro != null) {
          return ro.getHierarchyDepth();
        }
      }
      return 0;
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      // Shows the mapped reorganization's hierarchy, or an empty string when the organization or
      // its mapping is missing.
      if ( ( (BasicUser) fdp).getOrganization() != null && ( (BasicUser) fdp).getOrganization().getMappedReOrganization() != null) {
        return new FieldHierarchyStringData(fsb, ( (BasicUser) fdp).getOrganization().getMappedReOrganization());
      }
      return new FieldStringData(fsb, "");
    }

    @Override
    public GridCellRenderer getCellRenderer(FieldCellRendererContainer container) {
      FieldGridSpecialTextRenderer renderer = new FieldGridSpecialTextRenderer();
      GridCellWithButtonRenderer rend = new GridCellWithButtonRenderer(renderer);
      FieldDataProvider fdp = container.getDataProvider();
      if (fdp != null) {
        Organization org = ( (BasicUser) fdp).getOrganization();
        // The name is shown only when a mapping exists. The tool tip is set for any non-null
        // provider.
        if (org != null && org.getMappedReOrganization() != null) {
          renderer.setText(org.getMappedReOrganization().getName());
        }
        rend.setToolTipText(this.getToolTip(fdp, null));
      }
      return rend;
    }

    public Object value(User av) {
      // Null when there is no organization, so compare sorts such users first.
      return av.getOrganization() == null ? null : av.getOrganization().getMappedReOrganization();
    }

    public int compareUsers(User a1, User a2) {
      // Ordered with the sort field of the global reorganization tree.
      return a1.getOrganization().getMappedReOrganization().compareWith(
          a2.getOrganization().getMappedReOrganization(), Util.getSandbox().getReOrganizationTree().getSortField(Util.getSandbox()), true);
    }

    /**
     * The column cells show tool tips.
     */
    @Override
    public boolean hasToolTip() {
      return true;
    }

    @Override
    public String getToolTip(FieldDataProvider fdp, Slot slot) {
      // The tool tip is the mapped reorganization's full path, or null.
      if ( (fdp instanceof BasicUser) && ( (BasicUser) fdp).getOrganization() != null && ( (BasicUser) fdp).getOrganization().getMappedReOrganization() != null) {
        return ( (BasicUser) fdp).getOrganization().getMappedReOrganization().getFullPath();
      }
      else {
        return null;
      }
    }
  }

  /**
   * Used to set the reorganization field manipulator data
   */
  static public class ReOrgField
      extends UserField
      implements FieldGridCellEditorProvider,
      FieldGridCellRendererProvider, HierarchyMaskingField {

    public static final long serialVersionUID = -3604626699785943212L;

    public ReOrgField() {
    }

    public ReOrgField(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, REORG_FLD_ID, 1, "Pending_Organization", reorgXMLItemF, new FieldStringData(b), FieldDataOperator.getDefault());
      this.setLabel("fldUsers.PendingOrganization");
    }

    @Override
    public String maskLabel(FieldDataProvider fdp, int index, int orientation) {
      // The pending organization is a single value, not taken from the organization history.
      ReOrganization reo = ((BasicUser) fdp).getReOrganization(); // not historical
      if (reo != null) {
        return reo.getHierarchyName(index, orientation);
      }
      return "";
    }

    @Override
    public int getLevel(FieldDataProvider fdp) {
      ReOrganization reo = ((BasicUser) fdp).getReOrganization(); // not historical
      if (reo != null) {
        return reo.getHierarchyDepth();
      }
      return 0;
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData aval, Slot slot, FieldContext fc) throws FieldPutDataException {
      // An empty string clears the pending organization. An unknown name throws with the name in
      // the message.
      if (((User) fdp).setReOrganization( ((FieldStringData) aval).getString())) {
        return;
      }
      throw new FieldPutDataException(MessageFormat.format(resBdl.getString("Pending_Organization_0_does"), new String[] {((FieldStringData) aval).getString()}));
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      // Shows an empty string when no pending organization is set.
      if ( ( (BasicUser) fdp).getReOrganization() == null) {
        return new FieldStringData(fsb, "");
      }
      return new FieldHierarchyStringData(fsb, ( (BasicUser) fdp).getReOrganization()); // attention: not historical
    }

    /**
     * Used by FDC table model to determine which fields of the data provider can be modified.
     *
     * @param fsb
     * @param fdp   Unresolved data Provider
     */
    @Override
    public boolean isEditable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
      if (!super.isEditable(fsb, fdp, slot, context)) {
        return false;
      }
      // A null provider is editable. Otherwise editing needs a client session with a current user,
      // reorganization enabled, and an absent or member-editable organization.
      if (fdp == null || Util.isClient() && Client.getCurrentUser() != null && Client.isReorganizationEnabled() && (( (BasicUser) fdp).getOrganization() == null || ((BasicUser) fdp).getOrganization().isMemberEditable())) {
        return true;
      }

      return false;
    }

    @Override
    public GridCellEditor getCellEditor(FieldCellEditorContainer container) {
      final FieldCellEditorContainer cont = container;
      final SpecialTextFieldGridTextEditor editor = new SpecialTextFieldGridTextEditor(
          container.getSandbox(), this.getToolTip(container.getDataProvider(), null));
      // need to set up the action button now
      final GridCellWithButtonEditor wrapperEditor = new GridCellWithButtonEditor(editor, false);
      wrapperEditor.getButton().addActionListener(
          new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          LinkedNodeList defaultSelections = new LinkedNodeList();
          FieldDataProvider fdp = cont.getDataProvider();
          // Only an existing pending organization is preselected; otherwise the dialog starts with
          // no selection.
          if (fdp != null && ( (User) fdp).getReOrganization() != null) {
            defaultSelections.add( ( (User) fdp).getReOrganization());
          }

          CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(
              false,
              false,
              true, // re-organization
              Util.getSandbox().getRootReOrganization(),
              defaultSelections,
              resBdl.getString("Pending_User_Organization"));
          dlg.setHelpId("dlgPendingUserOrganization");
          dlg.setEnabled(wrapperEditor.isEditable());
          dlg.show();
          if (!dlg.isCancelled()) {
            ReOrganization returnValue = (ReOrganization) dlg.getSelection().getFirst();
            // A null selection clears both the stored path and the shown text before committing.
            editor.setValue3(returnValue == null ? "" : (Object) returnValue.getPath());
            editor.setText(returnValue == null ? "" : returnValue.getName());
            cont.commit();
          }

          cont.finishEditing();
        }
      });
      return wrapperEditor;
    }

    @Override
    public GridCellRenderer getCellRenderer(FieldCellRendererContainer container) {
      FieldGridSpecialTextRenderer renderer = new FieldGridSpecialTextRenderer();
      GridCellWithButtonRenderer rend = new GridCellWithButtonRenderer(renderer, 1);

      FieldDataProvider fdp = container.getDataProvider(); // unresolved
      if (fdp != null && ((BasicUser) fdp).getReOrganization() != null) {
        // The name shown is the pending organization's, not taken from history.
        renderer.setText(((BasicUser) fdp).getReOrganization().getName()); // not historical.
      }
      rend.setToolTipText(this.getToolTip(fdp, null));

      return rend;
    }

    /**
     * The column cells show tool tips.
     */
    @Override
    public boolean hasToolTip() {
      return true;
    }

    @Override
    public String getToolTip(FieldDataProvider fdp, Slot slot) {
      if (fdp != null && ((BasicUser) fdp).getReOrganization() != null) {
        return ((BasicUser) fdp).getReOrganization().getFullPath();
      }
      else {
        return null;
      }
    }

    public Object value(User av) {
      return av.getReOrganization();
    }

    public int compareUsers(User a1, User a2) {
      // Ordered with the sort field of the global reorganization tree.
      return a1.getReOrganization().compareWith(
          a2.getReOrganization(), Util.getSandbox().getReOrganizationTree().getSortField(Util.getSandbox()), true);
    }
  }

  /**
   * Field for selecting the access rights role of a user.
   */
  static public class RoleField
      extends UserField
      implements FieldGridCellEditorProvider,
      FieldGridCellRendererProvider, ValueMapProvider {

    public static final long serialVersionUID = 4143184689431046921L;

    /**
     * The sandbox given at construction. Role lookups, the editor's list and the value map all use
     * it rather than the sandbox passed to each call.
     */
    public Sandbox roleSandbox;

    public RoleField() {
    }

    public RoleField(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, ROLE_FLD_ID, 1, "Access_Rights_Role", roleXMLItemF, new FieldStringData(b), FieldDataOperator.getDefault());
      this.setLabel("fldUsers.AccessRightsRole");
      this.roleSandbox = b;
    }

    public Sandbox getRoleSandbox() {
      return this.roleSandbox;
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData aval, Slot slot, FieldContext fc) throws FieldPutDataException {
      FieldStringData tempd = (FieldStringData) aval;

      // The role is found by the field data's string form.
      UserRoleObject newRole = (UserRoleObject) this.roleSandbox.findUserRole(tempd.toString());

      if (newRole != null) {
        // Sets the role, which records undo, and then copies the role's rights into the person so
        // the grid shows them at once.
        SysAdmin.beginRightsEdit( (User) fdp);
        Rights fRights = new Rights();
        fRights.copyFrom( ( (User) fdp).getPerson().getRights());

        UserRoleObject oldRole = ( (User) fdp).getPerson().getUserRole();
        ( (User) fdp).setUserRole(newRole);
        ( (User) fdp).getPerson().getRights().copyFrom(newRole.getRights()); // so UI show gets updated.
        // When SysAdmin.checkTokenLimit(false) returns true, the sandbox's last edit is undone and
        // the limit is checked once more.
        if (SysAdmin.checkTokenLimit(false)) {
          Util.getSandbox().getEditHistory().undoLast();
          SysAdmin.checkTokenLimit(false);
        }
        // Editing one's own role shows a notice about the change to one's own rights.
        if ( ( (User) fdp).getPersonID() == Client.getCurrentUser().getPersonID()) {
          MessageDialog.showMessage(resBdl,
              "Changes_to_your_rights_will",
              "dlgChangesToRights");
        }
      }
      else {
        throw new FieldPutDataException(resBdl.getString("Role_should_be_one_of_the"));
      }

    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      // The role name is resolved in the sandbox passed to this call.
      return new FieldStringData(fsb, ((BasicUser) fdp).getRoleNameIn((Sandbox) fsb));
    }

    @Override
    public GridCellRenderer getCellRenderer(FieldCellRendererContainer container) {
      return new GridCellComboBoxRenderer();
    }

    @Override
    public GridCellEditor getCellEditor(FieldCellEditorContainer container) {
      ArrayList list = new ArrayList();
      // The editor offers only active roles, while getValueList returns every role.
      for (Iterator<UserRoleObject> iter = this.roleSandbox.getUserRoleList().iterator(); iter.hasNext();) {
        UserRoleObject aur = iter.next();
        if (aur.isActive()) {
          list.add(aur);
        }
      }
      return new GridCellComboBoxEditor(new DefaultComboBoxModel(list.toArray()));
    }

    @Override
    public List getValueList() {
      return this.roleSandbox.getUserRoleList();
    }

    @Override
    public Map getValueMap() {
      Map map = new HashMap();
      for (Iterator<UserRoleObject> iter = this.roleSandbox.getUserRoleList().iterator(); iter.hasNext();) {
        UserRoleObject aur = iter.next();
        // The map keys are role internal IDs boxed as Long, and the values are role names.
        map.put(new Long(aur.getInternalId()), aur.getName());
      }
      return map;
    }

    public Object value(User av) {
      return av.getUserRole();
    }

    public int compareUsers(User a1, User a2) {
      // Ordered by role name with String.compareTo, so the comparison is case-sensitive.
      return a1.getUserRole().getName().compareTo(a2.getUserRole().getName());
    }
  }

  /**
   * Used to set the rights data for a user. The individual fields are created by
   * a list of field ids and right ids.
   */
  static public class UserRightsField
      extends UserField
      implements FieldGridCellEditorProvider,
      FieldGridCellRendererProvider {

    public static final long serialVersionUID = 6931358071843409314L;

    /**
     * The right this field shows and sets. fieldId repeats the ID given to the field constructor.
     */
    public int rightId;
    public int fieldId;

    public UserRightsField() {
    }

    public UserRightsField(Sandbox b, int fieldId, int rightId, String displayname, XMLFieldItem xmlitem) {
      super(FIELD_DATA_PROVIDER_ID, fieldId, 1, displayname, xmlitem, new FieldBooleanData(b), FieldDataOperator.getDefault());
      this.fieldId = fieldId;
      this.rightId = rightId;
    }

    @Override
    public boolean isEditable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
      // Never reported as editable.
      return false;
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData aval, Slot slot, FieldContext fc) throws FieldPutDataException {
      SysAdmin.beginRightsEdit( (User) fdp);
      // Opens a named edit in the sandbox's edit history; it is closed by ExtUndoManager.endEdit
      // below.
      Util.getSandbox().getEditHistory().beginEdit("Edit_Named_Field", this.getName(), 0x15);

      if ( ( (FieldBooleanData) aval).getBoolean()) {
        ( (User) fdp).addTopLevelRight(this.rightId);
      }
      else {
        ( (User) fdp).removeTopLevelRight(this.rightId);
      }
      // After a manual edit, rights that differ from the defaults are marked as a custom role.
      if (! ( (User) fdp).getRights().getValue().equals(Rights.DEFAULT_RIGHTS)) {
        ( (User) fdp).getPerson().setUserRole(UserRoleObject.CUSTOM);
      }
      // The named edit opened above is closed here.
      ExtUndoManager.getInstance().endEdit();

      // Changing one's own rights shows a notice.
      if ( ( (User) fdp).getPersonID() == Client.getCurrentUser().getPersonID()) {
        MessageDialog.showMessage(resBdl,
            "Changes_to_your_rights_will",
            "dlgChangesToRights");
      }
    }

    @Override
    public FieldData getData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, boolean create) throws FieldGetDataException {
      // A user with no person is refused.
      if ( ( (BasicUser) fdp).getPerson() == null) {
        throw new FieldSecurityException();
      }
      return super.getData(fsb, fdp, slot, create);
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      // Shows whether the top-level right is held.
      return new FieldBooleanData(fsb, ( (BasicUser) fdp).hasTopLevelRight(this.rightId));
    }


    @Override
    public GridCellRenderer getCellRenderer(FieldCellRendererContainer container) {
      FieldDataProvider fdp = container.getDataProvider();
      if (fdp == null) {
        return new GridCellLabelRenderer();
      }
      // Three states: without the top-level right the state is 0; with it and its matching sub
      // right, 1; with the top-level right only, -1.
      GridCellTriStateCheckBoxRenderer gcb = new GridCellTriStateCheckBoxRenderer();
      gcb.setToolTipText(this.getToolTip(fdp, (Slot)null));

      if (fdp instanceof User) {
        Rights tr = ( (User) fdp).getRights();
        if (!tr.hasTopLevelRight(this.rightId)) {
          gcb.setState(0);
        }
        else if (tr.hasSubRight(Rights.subRightFor(this.rightId))) {
          gcb.setState(1);
        }
        else {
          gcb.setState(-1);
        }
      }
      return gcb;
    }

    @Override
    public GridCellEditor getCellEditor(FieldCellEditorContainer container) {
      // A check box editor is used for the boolean value.
      return new FieldGridCheckBoxEditor(container.getSandbox());
    }

    /**
     * The column cells show tool tips.
     */
    @Override
    public boolean hasToolTip() {
      return true;
    }

    @Override
    public String getToolTip(FieldDataProvider fdp, Slot slot) {
      if (fdp instanceof User) {
        // The tool tip is the right's description from the Rights object.
        return ((User) fdp).getRights().getTopLevelRightDescription(this.rightId);
      }
      return null;
    }

    public Object value(User av) {
      return av;
    }

    public int compareUsers(User a1, User a2) {
      // Users without the right sort before users with it. Example: a1 without and a2 with gives
      // -1.
      if (!a1.hasTopLevelRight(this.rightId)) {
        return a2.hasTopLevelRight(this.rightId) ? -1 : 0;
      }
      else {
        return a2.hasTopLevelRight(this.rightId) ? 0 : 1;
      }
    }
  }

  /**
   * Used to set the object rights data for a user.  The individual fields are created by
   * a list of field ids and right ids.
   */
  static public class UserObjRightsField
      extends UserRightsField
      implements FieldGridCellEditorProvider,
      FieldGridCellRendererProvider {

    public static final long serialVersionUID = 1L;

    public int objectRightId;

    public UserObjRightsField() {
    }

    public UserObjRightsField(Sandbox b, int i_FieldId, int i_ObjRightId, String i_FieldName, XMLFieldItem i_XMLItem) {
    	// The object right ID is also passed as the inherited rightId, so both fields hold the
    	// same number.
    	super(b, i_FieldId, i_ObjRightId, i_FieldName, i_XMLItem);
        this.objectRightId = i_ObjRightId;
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData aval, Slot slot, FieldContext fc) throws FieldPutDataException {
      SysAdmin.beginRightsEdit( (User) fdp);
      Util.getSandbox().getEditHistory().beginEdit("Edit_Named_Field", this.getName(), 0x15);
      if ( ( (FieldBooleanData) aval).getBoolean()) {
        ( (User) fdp).addObjectRight(objectRightId);
      }
      else {
        ( (User) fdp).removeObjectRight(objectRightId);
      }
      // If the token limit check returns true, the last undoable edit is undone and the check runs
      // again before the edit group is closed.
      if (SysAdmin.checkTokenLimit(false)) {
        ExtUndoManager.getInstance().undoLast();
        SysAdmin.checkTokenLimit(false);
      }
      ExtUndoManager.getInstance().endEdit();

      if ( ( (User) fdp).getPersonID() == Client.getCurrentUser().getPersonID()) {
        MessageDialog.showMessage(resBdl,
            "Changes_to_your_rights_will",
            "dlgChangesToRights");
      }
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
       // Shows whether the object right is held.
       return new FieldBooleanData(fsb, ( (BasicUser) fdp).hasObjectRight(this.objectRightId));
     }

     @Override
     public GridCellRenderer getCellRenderer(FieldCellRendererContainer container) {
       FieldDataProvider fdp = container.getDataProvider();
       if (fdp == null) {
         return new GridCellLabelRenderer();
       }
       GridCellTriStateCheckBoxRenderer gcb = new GridCellTriStateCheckBoxRenderer();
       gcb.setToolTipText(this.getToolTip(fdp, (Slot)null));

       if (fdp instanceof User) {
         // Only two states are used here: 1 when the object right is held and 0 otherwise.
         if (((User) fdp).getRights().hasObjectRight(objectRightId)) {
           gcb.setState(1);
         }
         else {
           gcb.setState(0);
         }
       }
       return gcb;
     }

     @Override
     public String getToolTip(FieldDataProvider fdp, Slot slot) {
       if (fdp instanceof User) {
         // The tool tip is the object right's description.
         return ((User) fdp).getRights().getObjectRightDescription(this.objectRightId);
       }
       return null;
     }

     public Object value(User av) {
       return av;
     }

     public int compareUsers(User a1, User a2) {
       // Users without the object right sort before users with it.
       if (!a1.hasObjectRight(objectRightId)) {
         return a2.hasObjectRight(objectRightId) ? -1 : 0;
       }
       else  {
         return a2.hasObjectRight(objectRightId) ? 0 : 1;
       }
     }
  }

  /**
   * Security access level of a user; provides no data.
   */
  static public class SecurityAccessLevelField
      extends UserField {

    public static final long serialVersionUID = -6266703844842521492L;

    public Object value(User av) {
      // Always null, so compare treats every pair as equal without calling compareUsers.
      return null;
    }

    public int compareUsers(User a1, User a2) {
      return 0;
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      // Computes no data.
      return null;
    }
  }

  /**
   * compares users by their Person values, ignoring the associated base user
   */
  public int compareTo(Object o) {
    // Two users compare by their persons. A BasicUser or CollationKey goes to BasicUser.compareTo,
    // and anything else sorts this user after it (1).
    if (o instanceof User) {
      return this.getPerson().compareTo( ( (User) o).getPerson());
    }
    else if ( (o instanceof BasicUser) || (o instanceof CollationKey)) {
      return super.compareTo(o);
    }
    else {
      return 1;
    }
  }

  abstract static class PermissionStringField
      extends UserField {

    public static final long serialVersionUID = 6949472951553277346L;

    public PermissionStringField() {
    }

    public PermissionStringField(Sandbox b, int fieldId, String name) {
      // No XML item is attached. Subclasses compute a permission label for the sandbox's current
      // object.
      super(FIELD_DATA_PROVIDER_ID, fieldId, 32, name, null, new FieldStringData(b), FieldDataOperator.getDefault());
    }

    public Object value(User av) {
      // Returns the user so compare reaches compareUsers, which reports every pair as equal.
      return av;
    }

    public int compareUsers(User a1, User a2) {
      return 0; // can't be sorted
    }
  }

  /**
   * The user rights for the current project in the permitted format as a string.
   */
  static public class ProjectPermissionField
      extends PermissionStringField {

    public static final long serialVersionUID = 1432921165445336895L;

    public ProjectPermissionField() {
    }

    public ProjectPermissionField(Sandbox b) {
      super(b, PROJPERM_FLD_ID, "Project_Permissions");
    }

    @Override
    public String getExportName(boolean isExcel) {
      // Export name used in place of the display name.
      return ("ProjPermissions");
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      String namedRights = "";
      // The project with the sandbox's selected ID supplies the access list. Without one, the
      // bundle's placeholder text is shown.
      Project proj = ((Sandbox) fsb).getProject(((Sandbox) fsb).selectedId);
      if (proj != null) {
        namedRights = ((BasicUser) fdp).getAccessLabel((Sandbox) fsb, AccessControlManager.projectManager(), proj.getAcl(0));
      }
      else {
        namedRights = resBdl.getString("Proj_");
      }
      return new FieldStringData(fsb, namedRights);
    }
  }

  /**
   * The user rights for the current work package in the permitted format as a string.
   */
  static public class WPPermissionField
      extends PermissionStringField {

    public static final long serialVersionUID = 1432921165445336896L;

    public WPPermissionField() {
    }

    public WPPermissionField(Sandbox b) {
      super(b, WPPERM_FLD_ID, "WP_Permissions");
    }

    @Override
    public String getExportName(boolean isExcel) {
      // Export name used in place of the display name.
      return ("WPPermissions");
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      String namedRights = "";
      // The selected ID is looked up as a task. A task that is not a work package, or has no
      // project, leaves the label empty.
      Task task = ((Sandbox) fsb).findTask(((Sandbox) fsb).selectedId);

      if (task != null) {
        Project proj = task.getProject();
        if (proj!=null && task.isWorkPackage()) {
          // Starts from "-", adds the project's permissions, then appends the task's permissions
          // with the final flag set to true.
          namedRights = ((BasicUser) fdp).formatAccess((Sandbox) fsb, "-", AccessControlManager.projectManager(), proj.getAcl(0), false); // add proj. permissions
          namedRights = ((BasicUser) fdp).formatAccess((Sandbox) fsb, namedRights, AccessControlManager.projectWpManager(), task.getAcl(0), true); // add task permissions
        }
      }
      else {
        namedRights = resBdl.getString("WP_");
      }
      return new FieldStringData(fsb, namedRights);
    }
  }

  /**
   * The user rights for the current organization in the permitted format as a string.
   */
  static public class OrganizationPermissionField
      extends PermissionStringField {

    public static final long serialVersionUID = -66122317608634276L;

    public OrganizationPermissionField() {
    }

    public OrganizationPermissionField(Sandbox b) {
      super(b, ORGPERM_FLD_ID, "Organization_Permissions");
    }

    @Override
    public String getExportName(boolean isExcel) {
      // Export name used in place of the display name.
      return ("OrgPermissions");
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      String namedRights = "";
      // The sandbox's current organization supplies the permission list. Without one, a
      // placeholder text is shown.
      Organization org = (Organization) ( ((Sandbox) fsb).getCurrent(7));
      if (org!=null) {
        namedRights = ((BasicUser) fdp).getAccessLabel((Sandbox) fsb, AccessControlManager.orgSetupManager(), org.getPermissionList());
      }
      else {
        namedRights = resBdl.getString("Org_");
      }
      return new FieldStringData(fsb, namedRights);
    }
  }

  /**
   * The user rights for the current resource in the permitted format as a string. The organization is
   * taken from the current resource, or the current organization if there is no current resource.
   */
  static public class ResourcePermissionField
      extends PermissionStringField {

    public static final long serialVersionUID = 7778156555633866539L;

    public ResourcePermissionField() {
    }

    public ResourcePermissionField(Sandbox b) {
      super(b,RESOURCEPERM_FLD_ID, "Resource_Permissions");
    }

    @Override
    public String getExportName(boolean isExcel) {
      // Export name used in place of the display name.
      return ("ResPermissions");
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      String namedRights = "";
      // The current resource's organization is preferred, then the sandbox's current organization,
      // then a placeholder text.
      LaborResource res = (LaborResource) ( ((Sandbox) fsb).getCurrent(6));
      Organization org = null;
      if (res!=null) {
        org = res.getOrganization();
      }
      else {
        org = (Organization) ((Sandbox) fsb).getCurrent(7);
      }
      if (org!=null) {
        namedRights = ((BasicUser) fdp).getAccessLabel((Sandbox) fsb, AccessControlManager.resourceManager(), org.getResourcePermissionList());
      }
      else {
        namedRights = resBdl.getString("Resource_");
      }
      return new FieldStringData(fsb, namedRights);
    }
  }

  /**
   * The user rights for the current cost item in the permitted format as a string. The organization is
   * taken from the current cost item, or the current organization if there is no current cost item.
   */
  static public class CostPermissionField
      extends PermissionStringField {

    public static final long serialVersionUID = 7223867423262163511L;

    public CostPermissionField() {
    }

    public CostPermissionField(Sandbox b) {
      super(b, COSTPERM_FLD_ID, "Cost_Permissions");
    }

    @Override
    public String getExportName(boolean isExcel) {
      // Export name used in place of the display name.
      return ("CostPermissions");
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      String namedRights = "";
      // The current cost item's organization is preferred, then the sandbox's current
      // organization, then a placeholder text.
      Cost cost = (Cost) ( ((Sandbox) fsb).getCurrent(11));
      Organization org = null;
      if (cost!=null) {
        org = cost.getOrganization();
      }
      else {
        org = (Organization) ((Sandbox) fsb).getCurrent(7);
      }
      if (org!=null) {
        namedRights = ((BasicUser) fdp).getAccessLabel((Sandbox) fsb, AccessControlManager.costManager(), org.getCostItemPermissionList());
      }
      else {
        namedRights = resBdl.getString("Cost_");
      }
      return new FieldStringData(fsb, namedRights);
    }
  }

    /**
   * The user document rights for the current organization in the permitted format as a string.
   */
  static public class DocPermissionField
      extends PermissionStringField {

    public static final long serialVersionUID = -1230352140752344511L;

    public DocPermissionField() {
    }

    public DocPermissionField(Sandbox b) {
      super(b, DOCPERM_FLD_ID, "Doc_Permissions");
    }

    @Override
    public String getExportName(boolean isExcel) {
      // Export name used in place of the display name.
      return ("DocPermissions");
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
    	String namedRights = "";
    	// The label uses the current organization's document permission list. The placeholder key
    	// is shared with IssuePermissionField.
    	Organization org = (Organization) ( ((Sandbox) fsb).getCurrent(7));
    	if (org!=null) {
    		namedRights = ((BasicUser) fdp).getAccessLabel((Sandbox) fsb, AccessControlManager.orgDocManager(), org.getDocumentPermissionList());
    	}
    	else {
    		namedRights = resBdl.getString("Org_1");
    	}
    	return new FieldStringData(fsb, namedRights);
    }
  }

    /**
     * The user issue rights for the current organization in the permitted format as a string.
     */
    static public class IssuePermissionField
        extends PermissionStringField {

      public static final long serialVersionUID = -3412352140752344511L;

      public IssuePermissionField() {
      }

      public IssuePermissionField(Sandbox b) {
        super(b, ISSUEPERM_FLD_ID, "Issue_Permissions");
      }

      @Override
      public String getExportName(boolean isExcel) {
        // Export name used in place of the display name.
        return ("IssuePermissions");
      }

      @Override
      public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
        String namedRights = "";
        // The label uses the current organization's issue permission list, with the same
        // placeholder as the document field.
        Organization org = (Organization) ( ((Sandbox) fsb).getCurrent(7));
        if (org!=null) {
          namedRights = ((BasicUser) fdp).getAccessLabel((Sandbox) fsb, AccessControlManager.orgIssueManager(), org.getIssuePermissionList());
        }
        else {
          namedRights = resBdl.getString("Org_1");
        }
        return new FieldStringData(fsb, namedRights);
      }
    }

  /**
   * The corporate preference set of a user.
   */

  static public class CorporatePreferenceSetField
      extends com.selsaza.psnext.framework.CorporatePreferenceSetField {
    public static final long serialVersionUID = 1L;

    public CorporatePreferenceSetField() {
    }

    public CorporatePreferenceSetField(Sandbox b) {
      // Built through the shared preference set field with this provider's IDs, and with no help
      // ID.
      super(b, FIELD_DATA_PROVIDER_ID, CORPPREFSET_FLD_ID, 1, true);
      this.setHelpID( (String) null);
    }
    public Object value(User acodc) {
      // Returns the person, so only users without a person sort as null.
      return acodc.getPerson();
    }

    @Override
    public CorporatePreferenceSet getPreferenceSet(FieldDataProvider fdp) {
      // The person's own set, resolved. The organization fallback of getCorporatePreferenceSet is
      // not used here.
      return ( (BasicUser) fdp).getPerson().getCorporatePreferenceSet(true);
    }

    @Override
    public FieldData getData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, boolean create) throws FieldGetDataException {
      // A user with no person is refused.
      if ( ( (BasicUser) fdp).getPerson() == null) {
        throw new FieldSecurityException();
      }
      return super.getData(fsb, fdp, slot, create);
    }

    /**
     * Stores the corporate preference set on the user (with undo) and on its Person.
     */
    @Override
    public void setPreferenceSet(FieldDataProvider fdp, CorporatePreferenceSet newCPS) {
      // A full User records undo through setCorporatePreferenceSet. Any BasicUser then has the set
      // written to its person as well.
      if ( (fdp instanceof User)) {
        ( (User) fdp).setCorporatePreferenceSet(newCPS);
      }
      ( (BasicUser) fdp).getPerson().setCorporatePreferenceSet(newCPS);

    }

    @Override
    public int compare(FieldDataProvider a1, boolean forwards, FieldDataProvider a2) {
      int ret = 0;
      if (a1 instanceof User && a2 instanceof User) {
        User one = (User) a1, two = (User) a2;
        int temp;

        // Nulls sort first. Otherwise the unresolved set names are compared, with a missing set
        // counted as "". Example: no set versus a named set gives a negative result.
        if (this.value(one) == null) {
          if (this.value(two) == null) {
            temp = 0;
          }
          else {
            temp = -1; // nulls sort to top
          }
        }
        else if (this.value(two) == null) {
          temp = 1;
        }
        else {
          // sort on the corporate preference set name as that is displayed.
          CorporatePreferenceSet o1 = one.getPerson().getCorporatePreferenceSet(false);
          CorporatePreferenceSet o2 = two.getPerson().getCorporatePreferenceSet(false);
          temp = Util.compareStrings(o1 != null ? o1.getName() :"", o2 != null ? o2.getName() : "");
        }

        if (forwards) {
          ret = temp;
        }
        else {
          ret = -temp;
        }
      }
      return ret;
    }

  }

  /**
   * Shows the number of invalid login attempts on the People form
   */
  static public class InvalidLoginsField
      extends UserField {

    public static final long serialVersionUID = -2475185092405666666L;

    public InvalidLoginsField() {
    }

    public InvalidLoginsField(Sandbox b) {
      // Bound to the invalid-logins column of the user table.
      super(FIELD_DATA_PROVIDER_ID, INVALIDLOGINS_FLD_ID, 1, "InvalidLogins_ID", new FieldIntegerData(b), FieldDataOperator.getDefault());
      this.setColumn(UserTable.INVALID_LOGINS);
    }

    @Override
    public boolean isEditable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
    	//if lockout is off invalid logins cannot be edited
    	if (Util.getSystemPreferences().loginLockoutEnabled) {
    		if (fdp == null || (((BasicUser) fdp).getOrganization() == null || ((BasicUser) fdp).getOrganization().isMemberEditable())) {
    			return true;
    		}
    	}

      return false;
    }

    @Override
    public FieldData getData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, boolean create) throws FieldGetDataException {

      // Non-User providers are refused.
      if (! (fdp instanceof User)) {
        throw new FieldSecurityException();
      }
      return super.getData(fsb, fdp, slot, create);
    }


    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      if (fdp instanceof User) {
        // Shows the BaseUser's invalid-login count.
        FieldIntegerData temp = new FieldIntegerData(fsb, ((User) fdp).getInvalidLogins());
        return temp;
      }
      return null;
    }

    /**
     * need to extract the int value from this field data.
     * @param fsb
     * @param fdp
     * @param data
     * @param slot
     * @param fc
     * @throws FieldPutDataException
     */
    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData data,  Slot slot, FieldContext fc) throws FieldPutDataException {
      FieldIntegerData t = (FieldIntegerData) data;
      // Zero and positive counts are stored with undo. A negative count is refused with an error.
      if (t.getInt()>=0) {
        ( (User) fdp).setInvalidLogins(t.getInt());
      }
      else {
    	  throw new FieldPutDataException(resBdl.getString("Invalid_Logins_input_error"));
      }
    }

    public Object value(User av) {
      return av;
    }

    public int compareUsers(User a1, User a2) {
      // The difference of the two counts gives the order.
      return a1.getInvalidLogins() - a2.getInvalidLogins();
    }
  }
  /**
   * Whether the selected user's account is locked
   */
  static public class LockoutField
      extends UserField {

    public static final long serialVersionUID = 803580892515466333L;

    public LockoutField() {
    }

    public LockoutField(Sandbox b) {
      super(FIELD_DATA_PROVIDER_ID, LOGINLOCKOUT_FLD_ID, 1, "LoginLockout_ID", null, new FieldBooleanData(b), FieldDataOperator.getDefault());
      // No XML item and no help ID are set.
      this.setHelpID( (String) null);

    }


    @Override
    public boolean isEditable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
    	//If lockout option is not checked, then we cannot edit lockout field.
    	if (Util.getSystemPreferences().loginLockoutEnabled) {
    		// Editable only while login lockout is enabled, with the same organization rule as the
    		// count field.
    		if (fdp == null || (((BasicUser) fdp).getOrganization() == null || ((BasicUser) fdp).getOrganization().isMemberEditable())) {
    			return true;
    		}
    	}

      return false;
    }

    @Override
    public FieldData getData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, boolean create) throws FieldGetDataException {
      // Non-User providers are refused.
      if (! (fdp instanceof User)) {
        throw new FieldSecurityException();
      }
      return super.getData(fsb, fdp, slot, create);
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      boolean isLockout = false;
      if (fdp instanceof User) {
        // Defaults to false when the provider is not a User.
        isLockout = ((User) fdp).getLockout();
      }


        return new FieldBooleanData(fsb, isLockout);

    }

    /**
     * Goes through setLockout, so the change is recorded for undo.
     */
    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData data,  Slot slot, FieldContext fc) throws FieldPutDataException {
        ( ( (User) fdp)).setLockout(((FieldBooleanData) data).getBoolean());
    }

    public Object value(User av) {
      return av;
    }

    public int compareUsers(User a1, User a2) {
    	// Unlocked users sort before locked ones.
    	if (!a1.getLockout()) {
    		return  a2.getLockout() ? -1 : 0;
    	}
    	else {
    		return  a2.getLockout() ? 0 : 1;
    	}
    }
  }

/**
 * Whether the selected user's password never expires or not.
 */
static public class PasswordNeverExpiresField
		extends UserField {

	public static final long serialVersionUID = 812340892515466333L;

	public PasswordNeverExpiresField() {
	}

	public PasswordNeverExpiresField(Sandbox b) {
		super(FIELD_DATA_PROVIDER_ID, PASSWORDNEVEREXPIRES_FLD_ID,
				1, "PasswordNeverExpires", null,
				new FieldBooleanData(b), FieldDataOperator.getDefault());
		// No help ID is set.
		this.setHelpID((String) null);
	}

	@Override
	public boolean isEditable(FieldSandbox fsb, FieldDataProvider fdp,
			Slot slot, FieldContext context) {
		// Editing is gated by the same login-lockout preference as the lockout fields.
		if (Util.getSystemPreferences().loginLockoutEnabled) {
			if (fdp == null
					|| (((BasicUser) fdp).getOrganization() == null || ((BasicUser) fdp)
							.getOrganization().isMemberEditable())) {
				return true;
			}
		}

		return false;
	}

	@Override
	public FieldData getData(FieldSandbox fsb, FieldDataProvider fdp,
			Slot slot, boolean create) throws FieldGetDataException {
		// Non-User providers are refused.
		if (!(fdp instanceof User)) {
			throw new FieldSecurityException();
		}
		return super.getData(fsb, fdp, slot, create);
	}

	@Override
	public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp,
			Slot slot) {
		boolean passwordNeverExpires = false;
		if (fdp instanceof User) {
			// Defaults to false when the provider is not a User.
			passwordNeverExpires = ((User) fdp).getPasswordNeverExpires();
		}

		return new FieldBooleanData(fsb, passwordNeverExpires);

	}

	/**
	 * Written to the login data with no undo edit.
	 */
	@Override
	public void putData(FieldSandbox fsb, FieldDataProvider fdp,
			FieldData data, Slot slot, FieldContext fc)
			throws FieldPutDataException {
		((User) fdp).setPasswordNeverExpires(((FieldBooleanData) data).getBoolean());
	}

	public Object value(User av) {
		return av;
	}

	public int compareUsers(User a1, User a2) {
		// Users without the flag sort before users with it.
		if (!a1.getPasswordNeverExpires()) {
			return a2.getPasswordNeverExpires() ? -1 : 0;
		} else {
			return a2.getPasswordNeverExpires() ? 0 : 1;
		}
	}
}

  // Now on to the export and display only fields
  static public class XMLUIDField
      extends DefaultField {
    public static final long serialVersionUID = 4212692123779814474L;

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      // The internal ID is narrowed to int and written as decimal text.
      int objid = (int) ( (BasicUser) fdp).getInternalId();
      return new FieldStringData(fsb, Integer.toString(objid));
    }
  }

  static public class XMLOrgField
      extends DefaultField {

    public static final long serialVersionUID = 4241692123779814474L;
    public XMLOrgField() {
    }

    public XMLOrgField(Sandbox b) {
      // Field 1001 reads and writes the organization through orgXMLItem.
      super(FIELD_DATA_PROVIDER_ID, 1001, 1, null, "XMLOrgField",orgXMLItem, new FieldStringData(b), FieldDataOperator.getDefault());
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData aval, Slot slot, FieldContext fc) throws FieldPutDataException {
      // The name goes to setOrganization(String), whose result is not checked, so an unknown name
      // leaves the organization as it was.
      FieldStringData temp = (FieldStringData) aval;
      ( ( (User) fdp)).setOrganization(temp.getString());

    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
        if ( ( (BasicUser) fdp).getOrganization() == null) {
          return new FieldStringData(fsb, "");
        }
        // Exports the organization's path, or an empty string when there is none.
        return new FieldStringData(fsb, ( (BasicUser) fdp).getOrganization().getPath());
    }
  }

  /**
   * To be used only for importing/exporting User rights.
   */
  static public class XMLUserRightsField
      extends DefaultField {
    public static final long serialVersionUID = 4123452123779814474L;
    public XMLUserRightsField() {
    }

    public XMLUserRightsField(Sandbox b) {
      // Field 1002 carries the rights string through rightsXMLItem.
      super(FIELD_DATA_PROVIDER_ID, 1002, 1, null, "XMLUserRightsField",rightsXMLItem, new FieldStringData(b), FieldDataOperator.getDefault());
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData aval, Slot slot, FieldContext fc) throws FieldPutDataException {
      String temp = ( (FieldStringData) aval).getString();

      UserRoleObject orgRole = ((User) fdp).getPerson().getUserRole();
      // Rights are imported only for users with no role or role -11. Users with any other role
      // keep their rights.
      if ((orgRole == null) || (orgRole.getInternalId() == -11L)) {
        // Checking the imported token total against the maximum
        int maxcost = StaticContainer.getInstance().maxTokens;
        int oldcost = ( (User) fdp).getPerson().getRights().getTokenCost();
        int sofar = 0;

        Rights origrights = new Rights();
        origrights.copyFrom( ( (User) fdp).getPerson().getRights());
        // parse returns nonzero on a format error. The role and a copy of the original rights are
        // then put back before throwing.
        sofar = ( (User) fdp).getRights().parse(temp);

        if (sofar != 0) {
          ( (User) fdp).getPerson().setUserRole(orgRole);
          ( (User) fdp).getPerson().setRights(origrights);
          throw new FieldPutDataException(resBdl.getString("XML_Bad_Rights_Format"));
        }

        // Check that new rights don't exceed limit. In case of success, add new rights to running total.
        ( (User) fdp).getPerson().setUserRole(UserRoleObject.CUSTOM);
        int sofar2 = ((User) fdp).getPerson().getRights().getTokenCost();
        // Under an instance limit, the running token total plus this user's change must stay
        // within maxTokens. Example: limit 100, running total 90, old cost 3 and new cost 10 gives
        // 97, which is accepted; a new cost of 15 gives 102, so the rights are rolled back.
        if ( (Util.getSessionInfo().getLicenseInfo().hasInstanceLimit() == true) &&
             (ImportXML.domainTokenCount + (sofar2 - oldcost)) > maxcost) {
          ( (User) fdp).getPerson().setUserRole(orgRole);
          ( (User) fdp).getPerson().setRights(origrights);
          throw new FieldPutDataException(resBdl.getString("XML_Rights_Violation"));
        }
        // The accepted change in cost is added to the import's running token total.
        ImportXML.domainTokenCount += (sofar2 - oldcost);
      }
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      if (fdp instanceof User) {
      	// Exports the rights in their XML string form.
      	String temp = ((User) fdp).getRights().toXMLString();
        return new FieldStringData(fsb, temp);
      }
      return null;
    }
  }

  static public class XMLRoleField
      extends DefaultField {
    public static final long serialVersionUID = 4143177777771046921L;
    public XMLRoleField() {
    }

    public XMLRoleField(Sandbox b) {
      // Field 1003 carries the role name through roleXMLItem.
      super(FIELD_DATA_PROVIDER_ID, 1003, 1, null, "XMLRoleField",roleXMLItem, new FieldStringData(b), FieldDataOperator.getDefault());
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData aval, Slot slot, FieldContext fc) throws FieldPutDataException {
      FieldStringData tempd = (FieldStringData) aval;

      int maxcost = StaticContainer.getInstance().maxTokens;
      int oldcost = ((User) fdp).getPerson().getRights().getTokenCost();
      int sofar2 = 0;

      Rights origrights = new Rights();
      origrights.copyFrom( ( (User) fdp).getPerson().getRights());

      UserRoleObject orgRole = ( (User) fdp).getPerson().getUserRole();
      // The role is found by name among the roles in the StaticContainer. An unknown name leaves
      // the user unchanged without error.
      UserRoleObject newRole = UserRoleObject.findByName(StaticContainer.getInstance().userRoles,
          tempd.toString());

      if (newRole != null) {
        ( (User) fdp).getPerson().setUserRole(newRole);
        ( (User) fdp).getPerson().getRights().copyFrom(newRole.getRights());

        // Checking the imported token total against the maximum
        sofar2 = ((User) fdp).getPerson().getRights().getTokenCost();
        // The limit is skipped in a training session and for roles with no token cost. Example:
        // limit 100, running total 95, old cost 2 and role cost 10 gives 103, so the old role and
        // rights are restored and the error names the old role.
        if (! (Util.getApplication().getCurrentSession() instanceof TrainingClientSession) &&
            (sofar2 > 0) &&
            ((ImportXML.domainTokenCount + (sofar2 - oldcost)) > maxcost)) {
          ( (User) fdp).getPerson().setUserRole(orgRole);
          ( (User) fdp).getPerson().setRights(origrights);
          throw new FieldPutDataException(resBdl.getString("XML_Role_Violation") + orgRole.getName());
        }
        // Only an accepted role adds its change in cost to the running total.
        ImportXML.domainTokenCount += (sofar2 - oldcost);
      }
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      if (fdp instanceof User) {
        // Exports the role name, or null when there is no role.
        return new FieldStringData(fsb, ( (User) fdp).getXMLRoleLabel());
      }
      return null;
    }
  }

  static public class XMLPasswordField
      extends DefaultField {

    public static final long serialVersionUID = 4143177777666666921L;

    public XMLPasswordField() {
    }

    public XMLPasswordField(Sandbox b) {
      // Field 1004 carries the password through passwordXMLItem.
      super(FIELD_DATA_PROVIDER_ID, 1004, 1, null, "XMLPasswordField"
    		  ,passwordXMLItem, new FieldStringData(b), FieldDataOperator.getDefault());
    }

    @Override
    public void putData(FieldSandbox fsb, FieldDataProvider fdp, FieldData aval, Slot slot, FieldContext fc) throws FieldPutDataException {
      FieldStringData temp = (FieldStringData) aval;
      // The imported password must be hex text. It is stored as given through setPassword.
      if (! Util.isHex(temp.toString())) {
        throw new FieldPutDataException(resBdl.getString("Invalid_Hex_Password"));
      }

      ( ( (User) fdp)).setPassword(temp.toString());
    }

    @Override
    public FieldData computeData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
      if (fdp instanceof User) {
        // Exports the password as held by the BaseUser.
        return new FieldStringData(fsb, ( (User) fdp).getPassword());
      }
      return null;
    }
  }

  static public class ResourceReferenceField
      extends ReferenceField {

    public static final long serialVersionUID = 6805925807617500387L;

    public ResourceReferenceField() {
    }

    public ResourceReferenceField(Sandbox b) {
      // A reference field pointing from a user to a labor resource, with no XML item.
      super(FIELD_DATA_PROVIDER_ID, RESREF_FLD_ID, 16, resBdl, "Resource", null, new FieldReferenceData(b), FieldDataOperator.getDefault());
    }

    @Override
    public boolean isLoop() {
      return false;
    }

    @Override
    public String getExportName(boolean b) {
      return "[Resource]";
    }

    @Override
    public Object getReference(FieldSandbox fsb, FieldDataProvider fdp) {
      if (fsb instanceof Sandbox && fdp instanceof BasicUser) {
        // The user's resource is looked up in the given sandbox.
        return ((BasicUser) fdp).getResource( (Sandbox) fsb);
      }
      return null;
    }

    @Override
    public ExtIterator getIterator(FieldSandbox fsb) {
      if (fsb instanceof Sandbox) {
        // Candidates are the sandbox's labor resources.
        return ( (Sandbox) fsb).getLaborResources().getIterator();
      }
      return null;
    }
  }

  public FieldDataProviderProvider getFDPHolder(Sandbox sandbox) {
    // The user serves as its own field data provider holder.
    return this;
  }

  public FieldDataProvider getFieldDataProvider() {
    return this;
  }

  /**
   * Resolves the corporate preference set of the person against the given view preferences.
   */
  public void resolveCoproratePreferenceSet(ViewPreferences mgr) {
    // The person refreshes its preferences against the given view preferences.
    this.getPerson().refreshPreferences(mgr);
  }

  /**
   * Resolves what the user itself refers to in the sandbox: its person's corporate preference
   * set against the sandbox's view preferences.
   */
  public void resolveUserReferences(Sandbox sb) {
    // Does nothing when the sandbox, the person or the sandbox's view preferences is missing.
    if (sb != null && this.getPerson() != null && sb.getViewPreferences() != null) {
      this.resolveCoproratePreferenceSet(sb.getViewPreferences());
    }
  }

  public void setCorporatePreferenceSet(CorporatePreferenceSet newCPS) {
    // Records undo before the change; the snapshot keeps the old set.
    this.addEditUndo();
    this.getPerson().setCorporatePreferenceSet(newCPS);
  }

  /**
   * getter for the UI to call to understand its corporate preferences;
   * falls back to the organization's set.
   */
  public CorporatePreferenceSet getCorporatePreferenceSet(boolean resolve) {
    // The person's set wins; otherwise the organization's set is used. Example: a person with no
    // set in an organization that has one gets the organization's set.
    CorporatePreferenceSet theSet = this.getPerson().getCorporatePreferenceSet(resolve);
    if (theSet == null) {
      Organization org = this.getOrganization();
      if (org != null) {
        theSet = org.getCorporatePreferenceSet(resolve);
      }
    }
    return theSet;
  }

  /**
   * Returns the preference item ids of the corporate preference set, or an empty set.
   */
  public CorporatePreferenceSet.PreferenceItemIdSet getCorporatePreferenceItemIdSet() {
    // Never returns null: without any set, an empty id set is returned.
    CorporatePreferenceSet theSet = this.getCorporatePreferenceSet(true);
    if (theSet != null) {
      return theSet.getItemIds();
    }
    return new CorporatePreferenceSet.PreferenceItemIdSet();
  }

  public void addEditUndo() {
    // Edits are recorded only while the undo manager exists and is recording. The UndoUserEdit
    // constructor takes the snapshot itself.
    if (ExtUndoManager.getInstance() != null && ExtUndoManager.getInstance().isRecording()) {
      ExtUndoManager.getInstance().addEdit(new UndoUserEdit());
    }
  }

  public DelayedSaveProvider.DelayedSave getDelayedSave() {
    // Created on first use with the sandbox field as it stands, which may still be null.
    if (this.delayedSaver == null)
      this.delayedSaver = new DelayedSaveProvider.TheDelayedSaver(this.sandbox, this);
    return this.delayedSaver;
  }

  private DelayedSaveProvider.TheDelayedSaver delayedSaver;
  /**
   * Written first by writeExternal. readExternal reads the pending edit list only for values above
   * 1.
   */
  public static final int currentSerializedSchema = 2;

	public void processColumns(ProcessColControl pcc)
			throws DBInterfaceException {
		// A record without a person is given a fresh Person and BaseUser before columns are
		// processed. The person's columns come first, then the BaseUser's, read from the field
		// directly.
		if (this.getPerson() == null) {
			this.init();
		}
		this.getPerson().processColumns(pcc);
		this.baseUser.processColumns(pcc);
	}

  /**
   * Provide the organization for this user at time time.
   */
  public Organization getOrganization(long time) {
    // The organization in force at the given time, from the person's history.
    return this.getPerson().getOrganizationAt(time);
  }

  /**
   * Provide the organization for this user at time time.
   */
  public Organization getUnforgivingOrganization(long time) {
    // Reads the same history as getOrganization(long).
    return this.getPerson().getOrganizationAt(time);
  }

  public void setOrganization(long time1, long time2, Organization org) {
    // Adds a history entry limited to the span between the two times.
    this.getPerson().addOrganizationSlot(time1, time2, org);
  }

  public void setOrganization(long time1, Organization org) {
    // Adds a history entry starting at the given time.
    this.getPerson().addOrganizationFrom(time1, org);
  }

	/**
	 * @param org organization object
	 * @return true if the user is in the organization specified
	 */
	public boolean inOrganization(Organization org) {
		return inOrganization(org, true);
	}

	/**
	 * @param org organization object
	 * @param hiararchical true if looks up through hierarchy
	 * @return true if the user is in the organization specified or if hierarchical, in any organization
	 * underneath the specified organization
	 */
	public boolean inOrganization(Organization org, boolean hiararchical) {
		// A null organization matches every user. A user without an organization matches only the
		// root organization. Otherwise the user's organization must lie within org, or equal it
		// when hierarchical is false.
		if (org == null) {
			return true;
		}
		if (this.getOrganization() == null) {
			if (org == getSandbox().getRootOrganization()) {
				return true;
			} else {
				return false;
			}
		}
		if (hiararchical) {
			return this.getOrganization().isWithin(org);
		}
		return this.getOrganization().equals(org);
	}

  /**
   * @param org reorganization object
   * @return true if the user is in the reorganization specified
   */
  public boolean inReOrganization(ReOrganization org) {
    return inReOrganization(org, true);
  }

  /**
   * @param org reorganization object
   * @param hiararchical true if looks up through hierarchy
   * @return true if the user is in the reorganization specified or if hierarchical, in any reorganization
   * underneath the specified organization
   */
  public boolean inReOrganization(ReOrganization org, boolean hiararchical) {
    // A null target matches. Without its own pending organization, the user falls back to the
    // reorganization mapped from its organization. If that is absent too, only the root
    // reorganization matches.
    if (org == null) {
      return true;
    }
    ReOrganization thisreorg = this.getReOrganization() == null ? (ReOrganization) this.getOrganization().getMappedReOrganization() : this.
        getReOrganization();
    if (thisreorg == null) {
      if (org == getSandbox().getRootReOrganization()) {
        return true;
      }
      else {
        return false;
      }
    }
    if (hiararchical) {
      return thisreorg.isWithin(org);
    }
    return thisreorg.equals(org);
  }

	/**
	 * Lock this record so that others cannot edit it.
	 *
	 * Returns 0 on success, 1 if the user could not be obtained from the server,
	 * and 4096 if the stored user has been modified.
	 */

	public long lock() throws LockException {

		// If it's already locked and connected, go ahead
		if (this.getPerson().isLockedByCurrentUser() && this.getBaseUser().isLockedByCurrentUser()) {
			// Already locked by the current user on both parts, so no server round trip is needed.
			return 0L;
		}
		// When both parts are in state 2, no lock is requested.
		if (this.getPerson().getDBstate() == 2
				&& this.getBaseUser().getDBstate() == 2)
			return 0L;

		User fresh = null;

		// The worker asks the server to lock this user and returns the server's copy. An error or
		// an interruption gives no copy.
		WorkerThreadManager wtm = new WorkerThreadManager(
				5000, this, null, null) {
			@Override
			public Object doWork(WorkerThreadManager wtm) {
				Object ret = null;
				// the locked user is returned from the worker
				String loc = resBdl.getString("Locking_User_");
				wtm.setMessage(loc);
				User updated = null;
				try {
					updated = UserProcessor.lockUser(Client.getConnectionInfo(), 
							Client.getClientSession(), (User) getFirstParam());
				} catch (ExtException e) {
					ErrorProcessing.handle(e);
					return null;
				}
				if (Thread.interrupted())
					ret = null;
				else
					ret = updated;
				return ret;
			}
		};

		wtm.executeDefault();

		// An interrupted worker counts as failure (1).
		if (wtm.wasInterrupted()) {
			return 1L;
		}

		fresh = (User) wtm.getResult();

		// Without a copy, an error naming the user is shown and 1 is returned.
		if (fresh == null) { // Did not get a user, cannot proceed with save
			// so output error message
			MessageDialog.showError(resBdl, "Unable_to_lock_user_",
					new Object[] { getFullName() });
			return 1L;
		}

		long[] result = new long[] { 0L };

		// These lock values let a person lock equal to the BaseUser's lock pass the check below.
		long personLockId = fresh.getPerson().getInternalLock();
		long baseUserLockId = fresh.getBaseUser().getInternalLock();

		// We want to lock all records associated with user!
		// If they are locked by anyone, then another user may have changed them
		if (this.getBaseUser().getDBstate() != 2
				&& !fresh.getBaseUser().isLockedByCurrentUser()) {
			// The server's BaseUser must be locked by the current user unless this BaseUser is in
			// state 2. Then the person is checked the same way, except when its lock value equals
			// the BaseUser's.
			LockException e = new LockException(fresh.getBaseUser());
			e.setObjectName(getFullName());
			throw e;
		} else if (this.getPerson().getDBstate() != 2
				&& !fresh.getPerson().isLockedByCurrentUser()
				&& personLockId != baseUserLockId) {
			LockException e = new LockException(fresh.getPerson());
			e.setObjectName(getFullName());
			throw e;
		}

		if (result[0] != 0L) {
			return result[0];
		}

		// Second step: Check if members have been modified
		long thisPersonDate = fresh.getPerson().getLastModified();
		// Compares the server's modification stamps with this copy's to find out whether someone
		// changed the user meanwhile.
		long thatPersonDate = this.getPerson().getLastModified();
		long thisBaseUserDate = fresh.getBaseUser().getLastModified();
		long thatBaseUserDate = this.getBaseUser().getLastModified();

		// If the server copy is newer, the fresh lock is released and stored, this user takes over
		// the newer data through shallowCopyFrom, and 4096 tells the caller the data changed.
		if (thisPersonDate > thatPersonDate
				|| thisBaseUserDate > thatBaseUserDate) {
			// The stored user is newer: release the lock just obtained.
			fresh.setInternalLock(0L);

			fresh.setDBstate(3);

			try {
				UserProcessor.storeUser(Client.getConnectionInfo(), Client.getClientSession(), fresh);
				// the latest version takes the place of the one edited (onNewVersion says so)
				shallowCopyFrom(fresh);

			} catch (ExtException e) {
				ErrorProcessing.handle(e);
			}
			return 4096L;
		} else {
			// Okay, it's safe to lock
			setInternalLock(Client.getCurrentUser().getPersonID());
			// Locks both parts with the current user's person ID and records the client session
			// ID.
			setSessionID(Client.getClientSession().getSessionID());
		}

		return 0;
	}

	/**
	 * Copies the person data and shares the base user and sandbox of the given user.
	 */
	public void shallowCopyFrom(User x) {
		// The person's data is copied into the existing Person, while the BaseUser and sandbox
		// objects are shared with x.
		this.getPerson().copyFrom(x.getPerson());
		this.setBaseUser(x.getBaseUser());
		this.setSandbox(x.getSandbox());
	}

  public void onNewVersion(boolean hasCheckout) {
    // The prompt names the user and offers to suppress later errors.
    String msg = MessageFormat.format(resBdl.getString("You_are_attempting_to_edit"), getFullName());
    ScrollableMsgDlg.showPrompt(Client.getFrame(), msg, resBdl.getString("PSNext"), 0, hasCheckout,
        resBdl.getString("Suppress_subsequent_error"));
  }

  public void prepareForSerialization() {
  	// Readies the person for transfer and syncs its ID into the BaseUser. getBaseUser may look one
  	// up or create it on the way.
  	if (getPerson() != null) {
  		getPerson().prepareForTransfer();
  		if (getBaseUser() != null)
  			getBaseUser().setPersonID(getPerson().getPersonID());
  	}
  }

  public void saveMe(boolean allowInterrupt) throws Throwable {
  	// allowInterrupt is not passed on; the save is made through UserProcessor with false.
  	UserProcessor.save(this, false);
  }

  public OrganizedPO reloadMe(Sandbox s) throws Throwable {
    // The sandbox reloads the user and returns the new object.
    return (OrganizedPO) s.reloadUser(this);
  }

  public void removeMe(Sandbox s) throws Throwable {
    // Removes the user from the sandbox's list and then dispatches message 27 for it.
    Sandbox b = s;
    b.getUserList().removeUser(this);
    b.getMessageDispatcher().dispatch(this, 27);
  }


  /** The user's login name. */
  public String getUserName() {
    // Same as getLoginID, so a prescribed login ID is returned when one is set.
    return getLoginID();
  }

  public String getLoginName() {
    return getLoginID();
  }

  /** The user's name and login, as shown in messages. */
  public String getDescription() {
    // The name followed by the login ID in parentheses.
    return getName() + " (" + getLoginID() + ")";
  }

  public boolean hasRight(int right) {
    // False when there are no rights, rather than failing.
    return getRights() != null && getRights().hasRight(right);
  }

  public boolean hasRight(BitSet rights) {
    return getRights() != null && getRights().hasRight(rights);
  }

  public boolean hasPermission(int right) {
    // Same check as hasRight(int).
    return hasRight(right);
  }

  public boolean hasRole(int right) {
    // Same check as hasRight(int).
    return hasRight(right);
  }

  public boolean hasGroupRight(int right) {
    // Tests a sub right, and is false when there are no rights.
    return getRights() != null && getRights().hasSubRight(right);
  }
}
