/*
 * Defines the SetUp table, where each row is keyed by a Type string and holds a serialized setup
 * blob and a numeric InternalLock, and fills it with the default setup records. populateRecords
 * builds a fresh Sandbox and default setup objects and initializes the sandbox's setups. It then
 * inserts each record through insertIfNew and, for those reported as newly inserted, sets bits in
 * the current container's selectedRows mask. SetupPassthru reads and writes a row's type and raw
 * blob by key, and Setuphore writes rows with only a type and a lock. Both depend on the static
 * column definitions, which are null until a SetUpTableDef has been constructed.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.reports.ReportCategoryObject;
import com.selsaza.psnext.resourcemgr.RbsFormat;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.CurrencySetup;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.setup.IssueTypeObject;
import com.selsaza.psnext.setup.PermRolesSetupItem;
import com.selsaza.psnext.setup.SecurityObject;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.setup.WorkFlowSetupObject;
import com.selsaza.psnext.sysadmin.SetupLicense;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Util;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.BitSet;

/**
 * Defines the setUp table.
 */
public class SetUpTableDef extends TableDef
{
   public static final long serialVersionUID = 8092000017644258649L;

   /** The setup table's name. */
   public static String tableName()
   {
      // Both table-name methods return the same "SetUp" string.
      return getTableName21();
   }

   public static String getTableName21()
   {
      return "SetUp";
   }

   /**
    * These static column definitions are reassigned by every SetUpTableDef constructor call and
    * are read by Setuphore and SetupPassthru, so a table definition must exist before those
    * classes touch a column.
    */
   public static ColDef typeColumn;
   public static ColDef setupObjColumn;
   public static ColDef internalLockColumn;

   public SetUpTableDef()
   {
      super(getTableName21());
      // The Type key is a VARCHAR of at most 25 characters and identifies each setup record, for
      // example the Setuphore names "Org" or "CostSetup" written in populateRecords.
      typeColumn = addKeyColumn("Type", Types.VARCHAR, 25);
      // SetupObj holds the serialized setup object; SetupPassthru.deserializeData decodes it using
      // this column's compression flag.
      setupObjColumn = addColumnWithLength("SetupObj", Types.BLOB, 1000000000, 8);
      // InternalLock is a DECIMAL(19,0), wide enough for the long values that Setuphore reads and
      // writes through it.
      internalLockColumn = addColumnWithLength("InternalLock", Types.DECIMAL, 19, 0);
   }

   @Override
   public void makeTableIndexes()
   {
      // no indexes for this table
   }

   /**
    * Setup objects are created and the sandbox's setups initialized before anything is inserted,
    * so each insertIfNew below writes the prepared defaults.
    */
   @Override
   public void populateRecords(Database db, SessionData sessionData, String localeLanguage, String localeCountry, String localeVariant, String localeTimezone) throws DBInterfaceException
   {
      Sandbox sb = new Sandbox();
      LicenseObject licenseObject = new LicenseObject();
      SetupLicense setupLicense = new SetupLicense(licenseObject);
      TimeTrackingObject trackingObject = TimeTrackingObject.getTimeTrackingDefault();
      IssueTypeObject issueTypeObject = new IssueTypeObject();
      issueTypeObject.reset();
      PersistentTypeLists persistentTypeLists = new PersistentTypeLists(true);
      TimeScalePersistentObject timeScalePersistentObject = new TimeScalePersistentObject();
      RbsFormat rbsFormat = new RbsFormat();
      EmailSetupObject emailSetupObject = EmailSetupObject.getEmailSetupObjectDefault(sb);
      SecurityObject securityObject = new SecurityObject();
      WorkFlowSetupObject workFlowSetupObject = new WorkFlowSetupObject();
      LoginEnabled loginEnabled = new LoginEnabled();
      // The login record starts enabled with lock value 0 and is inserted later without touching
      // the selection mask.
      loginEnabled.setLoginEnabled(true);
      loginEnabled.setInternalLock(0L);

      // prepare the default setup items of the sandbox
      sb.getTagSetup().initialize(sb);
      sb.getProjectResourceFieldSetup().initialize(sb);
      sb.getCapacityPlanFieldSetup().initialize(sb);
      sb.getProjectFieldSetup().initialize(sb);
      // Unlike the other initializers, which take only the sandbox, the resource view setup is
      // given the sandbox context, the database and the session.
      sb.getResourceViewSetup().initialize( sb.getContext(), db, sessionData);
      sb.getResourceFieldSetup().initialize(sb);
      sb.getFieldTagSetup().initialize(sb);
      sb.getFieldGroupSetup().initialize(sb);
      sb.getSkillSetup().initialize(sb);
      sb.getTaskGroupFieldSetup().initialize(sb);
      sb.getProjectAssignmentSetup().initialize(sb);

      // The view preferences are built and refreshed only after every setup initializer above has
      // run.
      ViewPreferences viewPrefs = new ViewPreferences(sb);
      viewPrefs.refreshAll(sb, false);

      PermRolesSetupItem permRolesSetupItem = new PermRolesSetupItem(true);
      new SolutionBundle();
      // The sandbox is loaded from the database and made current for the whole insert phase; the
      // finally block resets it to null whether the inserts succeed or throw.
      sb.initFromDatabase(db);
      Util.setCurrentSandbox(sb);
      try
      {
         // A new empty BitSet replaces any earlier selection on the current container, so the mask
         // reflects only this run. A null current container would fail here and be wrapped by the
         // catch below.
         StaticContainer.getCurrentContainer().selectedRows = new BitSet();
         // create all the mapping items.
         // there are several categories that get pre-selected. Turn their bits on
         // in the selectedRows mask.
         if (sb.getTagSetup().insertIfNew(db, sessionData, false) > 0)
            StaticContainer.getCurrentContainer().selectedRows.or(ConfigItems.allTags); // tag setup items

         // A positive return from insertIfNew means at least one record was newly written.
         // Example: if the resource view setup already exists, the call returns 0 and bit 140
         // stays clear.
         if (sb.getResourceViewSetup().insertIfNew(db, sessionData, false) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(140);

         if (sb.getProjectResourceFieldSetup().insertIfNew(db, sessionData, false) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(45);

         if (sb.getCapacityPlanFieldSetup().insertIfNew(db, sessionData, false) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(51);

         if (sb.getResourceFieldSetup().insertIfNew(db, sessionData, false) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(46);

         if (sb.getFieldTagSetup().insertIfNew(db, sessionData, false) > 0)
            StaticContainer.getCurrentContainer().selectedRows.or(ConfigItems.fieldTagSet); // field-tag mappings

         // From here on some insertIfNew calls pass true as the third argument instead of false;
         // the value is handed through unchanged.
         if (sb.getSkillSetup().insertIfNew(db, sessionData, true) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(47);

         // Job classifications, locations and custom organizations are inserted by sandbox methods
         // rather than by a setup object, but they use the same count test.
         if (sb.insertJobClassifications(db, sessionData) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(35);

         if (sb.insertLocations(db, sessionData) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(40);

         if (sb.insertCustomOrgs(db, sessionData) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(127);

         if (sb.getProjectFieldSetup().insertIfNew(db, sessionData, false) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(26);

         // The license record is inserted without marking any bit.
         setupLicense.insertIfNew(db, sessionData, false);

         if (new ServletJobDefinition.JobDefGeneration().insertIfNew(db, sessionData, false) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(55);

         if (sb.getParticipantSetup().insertIfNew(db, sessionData, true) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(139);

         // the custom commands' record, which the setup page saves and the domain tool scans
         sb.getCustomCommands().insertIfNew(db, sessionData, false);

         // Six Setuphore rows are written, each holding only a type name and lock value 0 with no
         // setup blob, and none of them sets a selection bit.
         new Setuphore("Org", 0L).insertIfNew(db, sessionData, false);

         new Setuphore("ReOrg", 0L).insertIfNew(db, sessionData, false);

         new Setuphore("JobClass", 0L).insertIfNew(db, sessionData, false);

         new Setuphore("Skill", 0L).insertIfNew(db, sessionData, false);

         new Setuphore("PortfolioFolders", 0L).insertIfNew(db, sessionData, false);

         new Setuphore("CostSetup", 0L).insertIfNew(db, sessionData, false);

         // Bit 22 is set here and again for the time-scale record below, so it ends up on if
         // either of the two is new.
         if (trackingObject.insertIfNew(db, sessionData, true) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(22);

         loginEnabled.insertIfNew(db, sessionData, true);

         if (issueTypeObject.insertIfNew(db, sessionData, true) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(33);

         if (persistentTypeLists.insertIfNew(db, sessionData, true) > 0)
            ;

         if (rbsFormat.insertIfNew(db, sessionData, true) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(27);

         if (timeScalePersistentObject.insertIfNew(db, sessionData, true) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(22);

         if (emailSetupObject.insertIfNew(db, sessionData, true) > 0)
            StaticContainer.getCurrentContainer().selectedRows.set(25);

         // The template insert reports a boolean instead of a count; true sets two bits at once.
         if (TemplateSetup.insertDefaultTemplates(sb, db, sessionData))
         {
            StaticContainer.getCurrentContainer().selectedRows.set(72);
            StaticContainer.getCurrentContainer().selectedRows.set(148);
         }

         if (viewPrefs.insertIfNew(db, sessionData, true) > 0)
         {
            StaticContainer.getCurrentContainer().selectedRows.or(ConfigItems.linkedTagSet);
         }

         // A newly inserted default report category object sets three bits together.
         if (ReportCategoryObject.getDefaultReportCategoryObject().insertIfNew(db, sessionData, true) > 0)
         {
            StaticContainer.getCurrentContainer().selectedRows.set(29);
            StaticContainer.getCurrentContainer().selectedRows.set(28);
            StaticContainer.getCurrentContainer().selectedRows.set(143);
         }

         if (permRolesSetupItem.insertIfNew(db, sessionData, true) > 0)
         {
            StaticContainer.getCurrentContainer().selectedRows.set(21);
            StaticContainer.getCurrentContainer().selectedRows.set(144);
         }

         // The currency list is built from the sandbox's currencies, which were loaded by
         // initFromDatabase above.
         if (new CurrencySetup.CurrencyList(sb.getCurrencies()).insertIfNew(db,sessionData,true) > 0){
            StaticContainer.getCurrentContainer().selectedRows.set(24);
         }

         if (workFlowSetupObject.insertIfNew(db, sessionData, true) > 0)
         {
            StaticContainer.getCurrentContainer().selectedRows.set(23);
         }

         if (sb.getGeneralSetup().insertIfNew(db, sessionData, false) > 0)
         {
            StaticContainer.getCurrentContainer().selectedRows.set(52);
         }

         if (securityObject.insertIfNew(db, sessionData, true) > 0)
         {
            StaticContainer.getCurrentContainer().selectedRows.set(116);
         }

         // The field group setup is inserted without marking a bit, before the certification field
         // group that does mark one.
         sb.getFieldGroupSetup().insertIfNew(db,sessionData,false);
         if (sb.getCertificationFieldGroup().insertIfNew(db,sessionData,false) > 0){
            StaticContainer.getCurrentContainer().selectedRows.set(117);
         }

         if (sb.getCertificationSetup().insertIfNew(db,sessionData,false) > 0){
            StaticContainer.getCurrentContainer().selectedRows.set(118);
         }

         if (sb.getTaskGroupFieldSetup().insertIfNew(db,sessionData,false) > 0){
            StaticContainer.getCurrentContainer().selectedRows.set(145);
         }

         if ( sb.getProjectAssignmentSetup().insertIfNew(db,sessionData,true) > 0){
            StaticContainer.getCurrentContainer().selectedRows.set(147);
         }

         // The milestone and gate bits depend on the sandbox having no such views, not on an
         // insert result.
         if (sb.getMilestoneViews().size() == 0){
            StaticContainer.getCurrentContainer().selectedRows.set(141);
         }

         if (sb.getGateViews().size() == 0){
            StaticContainer.getCurrentContainer().selectedRows.set(142);
         }
      }
      catch (Throwable t)
      {
         // Any Throwable from the inserts, Errors included, is rethrown as a DBInterfaceException
         // that names the table.
         throw DBInterfaceException.wrap( t, null, "Exception occurred while calling createRecords method for the " + getTableName21() + " table." );
      }
      finally
      {
         Util.setCurrentSandbox((Sandbox) null);
      }
   }

   /**
    * A bean-like object that replicates the content of the setup table as a byte array.
    * <p>
    * It only allows to get the two columns {@link SetUpTableDef#typeColumn} and
    * {@link SetUpTableDef#setupObjColumn} in a byte array.
    * </p>
    */
   public static class SetupPassthru extends PersistentObject
   {
      private static final long serialVersionUID = 1L;
      public String type;
      public byte data[];
      /**
       * The blob column is rebuilt as a plain BLOB column on the same table from setupObjColumn's
       * unquoted name, so constructing a passthru before any SetUpTableDef exists throws a
       * NullPointerException.
       */
      public ColDef dataColumn = new ColDef(setupObjColumn.getUnquotedName(), Types.BLOB, getTableName21(), 0);

      @Override
      public void processColumns(ProcessColControl pcc) throws DBInterfaceException
      {
         // Only Type and the raw blob are processed; InternalLock is never read or written through
         // a passthru.
         this.type = processColumn(pcc, typeColumn, this.type, true);
         this.data = processColumn(pcc, dataColumn, this.data, false);
      }

      public boolean isDataNull()
      {
         return data == null;
      }

      /**
       * @return true when the row holds no setup blob, so there is nothing of it to write into
       *         another database
       */
      public boolean isReadOnly()
      {
         // Read-only and null data are the same condition: a row with no blob has nothing to copy.
         return isDataNull();
      }

      /**
       * Load data from database for the given key
       * @param db database to use
       * @param type the type for which to load data
       * @throws ExtException type error in case of problem
       */
      public void loadFromDatabase(Database db, String type) throws ExtException
      {
         // The type value is quoted with jdbcQuote and compared against the fully qualified Type
         // column, so a type such as "Org" matches that row's key.
         String clause = "WHERE " + typeColumn.getFullName(db.getMetaData()) + " = " + jdbcQuote(type);
         ResultSet rs = null;
         try
         {
            rs = select(db, clause, null);
            // Only the first row is loaded, and Type is the key, so at most one row is expected.
            // When no row matches, the object's fields keep their previous values.
            if (rs.next())
            {
               loadFromResultSet(rs,db.getMetaData(),null);
            }
         }
         catch (Throwable e)
         {
            throw ExtException.wrap(e, "Failed during serverGetFormsForPassthru");
         }
         finally
         {
            // The result set is closed on success and on failure alike.
            close(rs);
         }
      }

      /**
       * Deserialize the data stored as a blob
       * @return deserialized object or <tt>null</tt> in case of error
       */
      public Object deserializeData()
      {
         try
         {
            // The compression flag comes from the table's setupObjColumn rather than from
            // dataColumn. Any failure yields null, which callers cannot tell apart from other null
            // outcomes.
            return fromByteArray(data, setupObjColumn.isCompressed());
         }
         catch (Throwable throwable)
         {
            return null;
         }
      }
   }

}
