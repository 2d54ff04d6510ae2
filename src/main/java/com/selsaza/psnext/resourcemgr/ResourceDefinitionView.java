/*
 * Presents labor resources as a spreadsheet page and persists its per-view settings. The view
 * creates a LaborResourceGridDataModel and a LaborResourceGrid and reacts to sandbox message-queue
 * numbers. Message 23 saves and repaints the grid, and messages 29, 109 and 165 rebuild rows and
 * columns. The Import from Users action opens a user picker and passes the chosen users to
 * importUsers, which builds LaborResource objects in a WorkerThreadManager and then saves them
 * through the sandbox. ViewPreference holds the view's options, sort fields and filters and
 * streams them with a version number. ViewPreferenceList owns those preferences and needs a
 * Sandbox set before it can create items or post refresh messages.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.OrganizedPODefinitionView;
import com.selsaza.psnext.framework.OrganizedPOGrid;
import com.selsaza.psnext.framework.OrganizedPOGridDataModel;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JDialog;

public class ResourceDefinitionView extends OrganizedPODefinitionView
{
   /**
    * One bundle shared by the view, its dialog plugin and its preferences for every user-visible
    * string they look up.
    */
   public static ResourceBundle    messages                = ExtResourceBundle.getBundle("resourcemgr.ResourceMgr");

   /**
    * Reset at the start of each importUsers call and set from inside the worker's doWork whenever
    * a picked user already has a labor resource; importUsers reads it after executeDefault returns
    * to decide on the warning dialog.
    */
   public boolean                  existingUserSkipped = false;

   public ResourceDefinitionView(ResourceMgr mgr)
      {
      super(mgr);
      }

   @Override
   public long getViewId()
      {
      return 1L;
      }

   @Override
   public OrganizedPOGridDataModel createDataModel()
      {
      return new LaborResourceGridDataModel(this);
      }

   @Override
   public OrganizedPOGrid createGrid(OrganizedPOGridDataModel model)
      {
      // The cast requires the model passed in to be the LaborResourceGridDataModel built by
      // createDataModel; any other model type throws ClassCastException here.
      return new LaborResourceGrid(this, (LaborResourceGridDataModel) model);
      }

   @Override
   public void initActions()
      {
      // Queues message 25 instead of acting inline; importUsers posts the same number once an
      // import ends.
      Util.getSandbox().getMessageQueue().post(this, 25);
      }

   @Override
   public int getViewFlags()
      {
      return 0;
      }

   @Override
   public String getHelpKey()
      {
      return messages.getString("Log_Capture_Selected_Resources");
      }
   
   @Override
   public String getLabelFor(int count)
      {
      return MessageFormat.format(messages.getString("_0_Resources_logged_"), new Integer(
               count));
      }

   @Override
   public String getSuccessMessage()
      {
      return messages.getString("_1_Resource_logged_");
      }
   
   @Override
   public String getDialogTitle()
      {
      return "dlgResourcesLogged";
      }

   @Override
   public int getCurrentVersion()
      {
      return 0;
      }

   @Override
   public void saveItem(OrganizedPO item) throws Throwable
      {
      // The internal lock is set to 0 before the item goes to the retrying labor-resource save.
      item.setInternalLock(0);
      ResourceProcessor.saveLaborResourceWithRetry((LaborResource)item, true);
      }

   public static final String VIEW_NAME = "vwResDefinition";

   @Override
   public String getViewName()
      {
      return VIEW_NAME;
      }

   @Override
   public void onMessage(Object source, int msgNo)
      {
      // Numbers not listed fall through to default and are ignored by this view.
      switch (msgNo)
         {
         case 23:
            try
               {
               // Labor resources and resource data lists both commit pending edits before
               // saveResources, so values still being edited are part of the save; a failure
               // anywhere in the block is reported and the repaint is skipped.
               Util.getSandbox().getLaborResources().commitEdits();
               Util.getSandbox().getResourceDataList().commitEdits();
               Util.getSandbox().saveResources(false, true);
               // Passing -1 for every bound repaints the whole grid rather than a cell range.
               getGrid().repaintRange(-1, -1, -1, -1);
               }
            catch (Throwable t)
               {
               ErrorProcessing.reportWithContext(t, "Error when saving resources in ResourceMgr.messageNotify():");
               }
            break;
            
         case 29:
         case 109:
         case 165:
            // The cached rows are dropped before applyColumnModel, so the next paint rebuilds rows
            // against the possibly changed columns and preference settings.
            getGrid().rowModel.invalidateCache();
            applyColumnModel();
            break;
         case 34:
            // The boolean result is discarded; the call is made for its side effects, such as
            // re-resolving fields against the current sandbox.
            getPreferenceList().isValid(Util.getSandbox());
            break;
         default:
            break;
         }
      }

   @Override
   public void addNotify()
      {
      super.addNotify();
      // The import command is registered under the manager's IMPORT_FROM_USERS id each time the
      // component is added to a displayed hierarchy.
      getActionListenerList().add(getMgr(), ExtActionIDs.IMPORT_FROM_USERS,
               new ImportFromUsersCommand());
      }
   
   @Override
   public void registerListeners()
      {
      super.registerListeners();

      // commit the pending resource edits
      try
         {
         // Pending edits are committed after the base listeners are registered; a failure is
         // reported with context and does not stop registration.
         Util.getSandbox().getLaborResources().commitEdits();
         Util.getSandbox().getResourceDataList().commitEdits();
         }
      catch (Throwable t)
         {
         ErrorProcessing.reportWithContext(t, "Error when saving resources in ResourceMgr.messageNotify():");
         }
      }
   
   @Override
   public void onShow()
      {
      }

   @Override
   public boolean canRemove()
      {
      return super.canRemove();
      }
   
   @Override
   public int getIndex()
      {
      return 17;
      }
   
   @Override
   public void reloadData()
   {
      Util.getSandbox().getMessageQueue().post(this, 19);
   }

   public static OrganizedPOGridDataModel getResourceModel(ResourceDefinitionView view)
   {
      // Static access to the data model so the inner command can refresh the view it belongs to.
      return view.getDataModel();
   }
   
   @Override
   public PrintPageIterator[] createIterators(PageSetupPreference pref)
      {
      //create a dialog to simulate the presence of a spreadsheet
      dialog = new JDialog();
      // This list and the cloned preference, with its internal id cleared to -1, are built here
      // but are not handed to the new page.
      ViewPreferenceList prefList = new ViewPreferenceList();
      ViewPreference copyOfPref = (ViewPreference) getPreferenceItem().clone();
      copyOfPref.setInternalId(-1);
      prefList.addItem(copyOfPref);
      // create a ResourceOrganizer spreadsheet page
      ResourceMgr newMgr = (ResourceMgr) this.getMgr();
      // A second page on the same manager is built so the printed grid is separate from the one on
      // screen.
      ResourceDefinitionView newPage = new ResourceDefinitionView(newMgr);
      newPage.registerListeners();
      
      // Adding the page to a zero-size dialog and showing then hiding it makes Swing call
      // addNotify on the page, so its grid is realized before print settings are read from it.
      dialog.getContentPane().add(newPage);
      dialog.setSize(0, 0);
      dialog.show();
      dialog.hide();
      // copy the print settings of this spreadsheet
      newPage.getGrid().getPrintIterator().copySettingsFrom(getGrid().getPrintIterator());
      return new PrintPageIterator[] { newPage.getGrid().getPrintIterator() };
      }

   @Override
   public String getKey()
      {
      return messages.getString("Resource");
      }
   
   @Override
   public boolean hasPreview()
      {
      return false;
      }
   
   public void importUsers(LinkedNodeList users)
      {
      // A null list is ignored; an empty list still runs the worker and the save and ends with the
      // completion status.
      if (users == null)
         {
         return;
         }
      Client.clearStatus();
      existingUserSkipped = false;
      // Collects each LaborResource created by the worker; it is passed as the worker's first
      // parameter and appended to the data model only if the save succeeds.
      final ArrayList laborResources = new ArrayList();
      WorkerThreadManager importer = new WorkerThreadManager(5000, laborResources,
               null, null)
         {

         @Override
         public Object doWork(WorkerThreadManager operator)
            {
            // Users whose organization lacks calendar access end up here, and the list becomes the
            // worker's result.
            LinkedNodeList usersWithNoCalendar = new LinkedNodeList();
            ArrayList resources = (ArrayList) getFirstParam();
            ExtIterator iter = users.extIterator();
            iter.rewind();
            while (iter.hasNext())
               {
               // An interrupt stops the loop and returns null, leaving any resources already added
               // to the sandbox in place.
               if (Thread.interrupted())
                  {
                  return null;
                  }
               // A user whose person id already maps to a labor resource is skipped and only sets
               // existingUserSkipped, so importing the same user twice creates one resource.
               User user = (User) iter.next();
               // checking if Labor Resource has already been added
               if ((Util.getSandbox().getLaborResources().findByPersonId(user.getPersonID())) != null)
                  {
                  existingUserSkipped = true;
                  continue;
                  }

               // Only users whose organization has calendar access get a resource; the rest are
               // reported by error dialogs after the worker finishes.
               if (user.getOrganization().hasCalendarAccess())
                  {
                  operator.setStatusMessage(messages
                           .getString("Searching_for_existing_calendar"));

                  PersonalResData personalDataResouce = null;
                  try
                     {
                     long personID = user.getPersonID();

                     // The WHERE clause compares the person id column, written in the database's
                     // SQL dialect, with the numeric person id, so it selects that person's stored
                     // personal-data blob.
                     String whereClause = "WHERE "
                              + PersonalResDataTable.personIdColumn
                                       .getFullName(Client.getDatabase().getSqlDialect())
                              + " = " + personID;

                     ServletConnection conn = PersistentObject
                              .beginRemoteBlobSelect(Client.getSessionData(), Client.getDatabase(),
                                       PersonalResDataTable.personalResDataObjCol, whereClause);
                     ArrayList errors;
                     try
                        {
                        // Only the first returned record is read; the finally block ends the
                        // remote select even when this read throws.
                        personalDataResouce = (PersonalResData) PersistentObject
                                 .getNextRemoteBlobRecord(conn);
                        }
                     finally
                        {
                        errors = PersistentObject
                                 .endRemoteBlobSelect(conn);
                        }
                     // Errors returned by ending the select are logged but do not discard a record
                     // that was already read.
                     if (!errors.isEmpty())
                        {
                        ErrorProcessing.getLog().error(ServletError
                                 .errListToString(errors, true, true));
                        }
                     }
                  catch (Throwable t)
                     {
                     // Any failure is reported quietly and treated the same as no stored record,
                     // so the import continues for the remaining users.
                     ErrorProcessing.reportQuietly(t);
                     personalDataResouce = null;
                     }

                  // With no stored personal data the record state is 2, otherwise 1; for example,
                  // a failed lookup yields null and state 2.
                  int recordState = (personalDataResouce == null) ? 2
                           : 1;
                  // The resource takes the user's person, the looked-up personal data (possibly
                  // null) and the sandbox's current object of kind 8 cast to a JobClassification.
                  LaborResource res = new LaborResource(user.getPerson(),
                           personalDataResouce, Util.getSandbox(),
                           (JobClassification) Util.getSandbox().getCurrent(
                                    8));
                  // add the new field default value
                  if (Util.getSandbox() != null && Util.isInitialized())
                     {
                     // Default values are applied only for fields that LaborResource.getNewFields
                     // picks out of the sandbox's resource field list, and only when the sandbox
                     // exists and Util is initialized.
                     FieldSandboxUtilities.applyDefaultValues(
                              Util.getSandbox(),
                              res,
                              LaborResource.getNewFields(Util.getSandbox()
                                       .getResourceFieldList()));
                     }
                  // set the labor resource state after adding the new field default values
                  res.setLoadState(1);
                  // The resource takes the user's rights, and the resource, its person record and
                  // its personal data each get their own DB state before the resource is added to
                  // the sandbox.
                  res.setRights(user.getRights());
                  res.setDBstate(2);
                  res.getPersonRecord().setDBstate(
                           3);
                  res.getPersonalData().setDBstate(recordState);

                  Util.getSandbox().addResource(res);
                  // filed as imported too, so the reports can mark the resources made from users
                  Util.getSandbox().getImportedResources().add(res);
                  // Also recorded in the shared list so the view's model can pick the new
                  // resources up after saving.
                  resources.add(res);

                  }
               else
                  {
                  usersWithNoCalendar.add(user);
                  }
               }
            // An empty list when every user was either imported or skipped as existing.
            return usersWithNoCalendar;
            }
         };
      importer.executeDefault();
      // One warning covers all skipped users, however many there were.
      if (existingUserSkipped)
         {
         MessageDialog.showWarning(messages,
                  "Some_of_the_selected_users");
         }

      // When cancelled, nothing is saved here and only the status line is cleared; resources
      // already added to the sandbox stay there.
      if (!importer.isCancelled())
         {
         // One error dialog per user without calendar access, showing the user's full name and the
         // organization's display name.
         for (User user : (LinkedNodeList<User>) importer.getResult())
            {
            MessageDialog
                     .showError(
                              messages,
                              "You_do_not_have1",
                              new Object[] { user.getFullName(),
                                       user.getOrganization().getDisplayName() });
            }
         Client.setStatus(messages
                  .getString("Saving_new_resources_to_database_"));
         try
            {
            // Saves every pending resource change in the sandbox, not only the imported ones; the
            // new resources reach the data model only if this save does not throw.
            Util.getSandbox().saveResources(false, true);
            getDataModel().getAllPOs().addAll(laborResources);
            }
         catch (Throwable t)
            {
            ErrorProcessing
                     .reportWithContext(t,
                              "Error when saving resource in ResourceOrganizer.addLaborResourcesFromUsers():");
            }

         }
      else
         {
         Client.clearStatus();
         }
      // Set on both branches, so a cancelled import also ends with the completion status.
      Client.setStatus(messages.getString("Add_Resources_from_Users_complete_"));
      Util.getSandbox().getMessageQueue().post(this, 25);

      }

   /**
    * Action behind the manager's Import from Users id; it is bound to this view's container and
    * focus component and is always enabled.
    */
   class ImportFromUsersCommand extends ExtActionListenerAdapter
      {
      public ImportFromUsersCommand()
         {
         }

      @Override
      public Container getContainer()
         {
         return ResourceDefinitionView.this;
         }

      @Override
      public void actionPerformed(ActionEvent e)
         {
         try
            {
            // The wait cursor stays on while the user picker is open and during the import; the
            // finally block pops it even when an error is reported.
            CursorMgr.pushWaitCursor();

            UserToLaborResourceDialog users = new UserToLaborResourceDialog(
                     Client.getMainFrame(), messages, "Select_Users", true);
            users.setHelpPage("dlgSelectUsers");
            users.setName("dlgResSelectUsers");
            users.show();
            // A closed or empty selection does nothing; otherwise the users are imported and the
            // whole model is refreshed so the new rows show.
            if (users.getNodeList() != null
                     && !users.getNodeList().isEmpty())
               {
               importUsers(users.getNodeList());
               getResourceModel(ResourceDefinitionView.this).refreshAll();
               }
            }
         catch (Throwable t)
            {
            ErrorProcessing.reportWithContext(t, "Import from Users Action");
            }
         finally
            {
            CursorMgr.popCursor();
            }

         }

      @Override
      public void applyEnabled(ExtAction action)
         {
         action.setEnabled(true);
         }

      @Override
      public Component getFocusComponent()
         {
         return ResourceDefinitionView.this;
         }
      }

   /**
    * Dialog plugin for editing one ViewPreference; it draws its fields from the sandbox's resource
    * field list and keys itself by the view name.
    */
   static class ViewPreferencePlugin extends OrganizedPODefinitionView.ViewPreferencePlugin
      {
      public ViewPreferencePlugin()
         {
         super();
         }
      
      public ViewPreferencePlugin(ViewPreference item)
         {
         super(item);
         }
   
      @Override
      public FieldListProvider getFieldListProvider()
         {
         return Util.getSandbox().getResourceFieldList();
         }
      
      @Override
      public long getPreferenceId()
         {
         return 1L;
         }

      @Override
      public String getPreferenceName()
         {
         return "gridResourceMgrFieldGridColModel";
         }

      @Override
      public String getPreferenceKey()
         {
         return ResourceDefinitionView.VIEW_NAME;
         }

      @Override
      public String getLabel()
         {
         return null;
         }

      @Override
      public BundleString getTitleString()
         {
         return new BundleString(messages, "Resource_Spreadsheet");
         }
      
      @Override
      public void onApply()
         {
         // Applying the options posts 29, which this view's onMessage handles by dropping cached
         // rows and re-applying the column model.
         Util.getSandbox().getMessageQueue().post(this, 29);
         }

      @Override
      public Component asComponent()
         {
         return this;
         }

      @Override
      public String getHelpKey(UserOptionsTreeNode currentNode)
         {
         // Uses getLabel, which returns null, so the plugin gives no help key.
         return getLabel();
         }
   
      @Override
      public void onOptionChanged(UserOptionItem source)
         {
         refreshTitle();
         }
      }

   /**
    * Resource-spreadsheet settings: display options, two sort fields, a filter list and
    * resource-type choices, with a versioned stream format and field checks used by the preference
    * framework.
    */
   public static class ViewPreference extends OrganizedPODefinitionView.ViewPreference implements ViewPreferences.IndexProvider
      {
       /** Views of this kind are shown in the resources workspace (tab 1L). */
       @Override
       public long getTabId() {
           return 1L;
       }

      /**
       * Fixed serial id for the stream format written by writeExternal and read by readExternal.
       */
      public static final long serialVersionUID = 3444275237520844415L;
      
      // these are the fields specific to this preference
      private boolean showUnassigned;
      private boolean showCapacity;
      private boolean showOverallocated;
      private boolean showInactive;
      private boolean readOnlyView;
      private boolean showAllocation;
      private boolean showDetails;
      private boolean showNotes;
      private boolean showCosts;
      /**
       * Sort fields are shared by reference between copies; clone and copyFrom copy the reference
       * only.
       */
      private ComparingField primarySortField;
      private ComparingField secondarySortField;
      private boolean showZeroRows;
      private boolean showSummary;
      /**
       * Starts empty and stays empty when a stream older than version 3 is read.
       */
      private FilterList filters = new FilterList();
      // which resource types (1 active, 3 template) the spreadsheet lists, and whether it shows
      // the sandbox's working subset instead of all resources (version 5)
      private boolean showActive = true;
      private boolean showTemplates = true;
      private boolean subsetView;

      // preserve the version that was loaded, so we can test
      // for version upgrades
      private transient int loadedVersion = -1;
      
      /**
       * Used when the preference is rebuilt from a stream; the field initializers give a new
       * FilterList and both resource types shown until readExternal overwrites them.
       */
      public ViewPreference()
         {
         }
      
      public ViewPreference(Sandbox sandbox, String name)
         {
         // Passes 3 together with the sandbox's resource grouping field and the organization and
         // job default fields to the base preference.
         super(sandbox, name, 3, sandbox
               .getResourceFieldList().groupingField,
               sandbox.getOrganizationFieldList().defaultField, sandbox
               .getJobFieldList().defaultField);

         // set up a default field grid model
         final int columns[]
                  = { 38, 7, 0, 15, 9, 10, 11, 12, 3, 41, 1, 4, 13, 8, 16, 18, 6, 32, 33, 17, 19, 21, 22, 23, 24,
                     25, 34, 37 };
         // The column model is built from the resource field list using the fixed column list
         // above, so a new preference opens with those columns in that order.
         DefaultFieldGridColumnModel model = new DefaultFieldGridColumnModel(sandbox.getResourceFieldList(), columns);
         setColumnModel(model);
         this.showUnassigned = true;
         this.showCapacity = true;
         this.showOverallocated = true;
         this.showInactive = false;
         this.readOnlyView = false;
         this.showAllocation = true;
         this.showDetails = true;
         this.showNotes = true;
         this.showCosts = true;

         // Both sort fields default to the name field of the sandbox's default primary and
         // secondary sort.
         this.primarySortField = sandbox.getDefaultPrimarySort().nameField;
         this.secondarySortField = sandbox.getDefaultSecondarySort().nameField;

         this.showZeroRows = true;
         this.showSummary = true;
         this.showActive = true;
         this.showTemplates = true;
         this.subsetView = false;
         }
      
      public ViewPreference(ViewPreference toClone)
         {
         super(toClone);
         this.showUnassigned = toClone.showUnassigned;
         this.showCapacity = toClone.showCapacity;
         this.showOverallocated = toClone.showOverallocated;
         this.showInactive = toClone.showInactive;
         this.readOnlyView = toClone.readOnlyView;
         this.showAllocation = toClone.showAllocation;
         this.showDetails = toClone.showDetails;
         this.showNotes = toClone.showNotes;
         this.showCosts = toClone.showCosts;
         this.primarySortField = toClone.primarySortField;
         this.secondarySortField = toClone.secondarySortField;
         this.showZeroRows = toClone.showZeroRows;
         this.showSummary = toClone.showSummary;
         // The filter list is cloned, so editing the copy's filters leaves the source alone;
         // loadedVersion is not copied, so a copy starts at -1 and never reports needsUpgrade.
         this.filters = (FilterList) toClone.filters.clone();
         this.showActive = toClone.showActive;
         this.showTemplates = toClone.showTemplates;
         this.subsetView = toClone.subsetView;
         }
      
      @Override
      public UserOptionsDialogPlugin getDialogPlugin()
         {
         return new ViewPreferencePlugin(this);
         }
   
      @Override
      public Object clone()
         {
         return new ViewPreference(this);
         }

      @Override
      public void copyFrom(DefaultPreferenceItem source)
         {
         super.copyFrom(source);
         // The source must be a ViewPreference, otherwise the cast throws after the base fields
         // have already been copied.
         ViewPreference s = (ViewPreference) source;
         this.showUnassigned = s.showUnassigned;
         this.showCapacity = s.showCapacity;
         this.showOverallocated = s.showOverallocated;
         this.showInactive = s.showInactive;
         this.readOnlyView = s.readOnlyView;
         this.showAllocation = s.showAllocation;
         this.showDetails = s.showDetails;
         this.showNotes = s.showNotes;
         this.showCosts = s.showCosts;
         this.primarySortField = s.primarySortField;
         this.secondarySortField = s.secondarySortField;
         this.showZeroRows = s.showZeroRows;
         this.showSummary = s.showSummary;
         this.filters = (FilterList) s.filters.clone();
         this.showActive = s.showActive;
         this.showTemplates = s.showTemplates;
         this.subsetView = s.subsetView;
         }
   
      @Override
      public void writeExternal(ObjectOutput out) throws IOException
         {
         // Stream version 5. The version must be written first and stay in step with readExternal.
         // Any new field has to be appended after filters and read only when the stored version is
         // high enough.
         out.writeInt(5);
         // The version int comes before the base class data, matching readExternal, which reads
         // the version first and then calls the base reader.
         super.writeExternal(out);
         out.writeBoolean(showUnassigned);
         out.writeBoolean(showCapacity);
         out.writeBoolean(showOverallocated);
         out.writeBoolean(showInactive);
         out.writeBoolean(readOnlyView);
         out.writeBoolean(showAllocation);
         out.writeBoolean(showNotes);

         // Sort fields are written as objects between the two boolean groups, so readExternal must
         // read them at the same point.
         out.writeObject(primarySortField);
         out.writeObject(secondarySortField);

         out.writeBoolean(showZeroRows);
         out.writeBoolean(showSummary);

         // version 1
         out.writeBoolean(showDetails);
         out.writeBoolean(showCosts);

         // version 3
         out.writeObject(filters);

         // version 5
         out.writeBoolean(showActive);
         out.writeBoolean(showTemplates);
         out.writeBoolean(subsetView);
         }
   
      @Override
      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
         {
         // For example, a stream written with 3 carries details and costs plus filters as a
         // NamedItemList, but no resource-type flags.
         int readVersion = in.readInt();
         super.readExternal(in);
         showUnassigned = in.readBoolean();
         showCapacity = in.readBoolean();
         showOverallocated = in.readBoolean();
         showInactive = in.readBoolean();
         readOnlyView = in.readBoolean();
         showAllocation = in.readBoolean();
         showNotes = in.readBoolean();

         primarySortField = (ComparingField) in.readObject();
         secondarySortField = (ComparingField) in.readObject();

         showZeroRows = in.readBoolean();
         showSummary = in.readBoolean();

         // Versions 0 and below have no details or costs flags, and both default to true.
         if (readVersion > 0)
            {
            // Added in version 1
            showDetails = in.readBoolean();
            showCosts = in.readBoolean();
            }
         else
            {
            // when old versions are loaded, display all sections
            showDetails = true;
            showCosts = true;
            }
         // Recorded so needsUpgrade can tell a preference read from an old stream from one built
         // in memory.
         loadedVersion = readVersion;

         // Versions 3 and up carry filters; below that, the list from field initialization is
         // kept.
         if (readVersion >= 3)
            {
            // version 3 stored a NamedItemList
            if (readVersion == 3)
               {
               // Version 3 stored a plain NamedItemList, which is wrapped in a FilterList here.
               this.filters = new FilterList((NamedItemList) in.readObject());
               }
            else
               {
               // Versions 4 and later store the FilterList itself.
               this.filters = (FilterList) in.readObject();
               }
            }
         // Only version 5 streams carry the active, template and subset flags; older ones fall
         // back to showing both types across all resources.
         if (readVersion >= 5)
            {
            showActive = in.readBoolean();
            showTemplates = in.readBoolean();
            subsetView = in.readBoolean();
            }
         else
            {
            // older preferences listed every resource type of all resources
            showActive = true;
            showTemplates = true;
            subsetView = false;
            }
         }
   
      /**
       * The item type equals the index 17, the same value the view returns from getIndex.
       */
      @Override
      public int getItemType() { return getIndex(); }

      @Override
      public int getIndex()
         {
         return 17;
         }
   
      @Override
      public int getViewId()
         {
         return 1;
         }

      public boolean needsUpgrade()
         {
         // True only for preferences read from a stream of version 0 or 1; -1 means the preference
         // was not read from a stream.
         return loadedVersion > -1 && loadedVersion < 2;
         }
   
      public void markUpgraded()
        {
        // Setting 2 makes needsUpgrade false for the rest of this object's life; it is not written
        // out.
        loadedVersion = 2;
        }
      
      /**
       * The generic options map as A unassigned, B capacity, C overallocated, D inactive and E
       * read-only view.
       */
      @Override
      public void setOptionB(boolean showCapacity)
         {
         this.showCapacity = showCapacity;
         }

      @Override
      public boolean isOptionB()
         {
         return showCapacity;
         }

      @Override
      public void setOptionA(boolean showUnassigned)
         {
         this.showUnassigned = showUnassigned;
         }

      @Override
      public boolean isOptionA()
         {
         return showUnassigned;
         }

      @Override
      public void setOptionC(boolean showOverallocated)
         {
         this.showOverallocated = showOverallocated;
         }

      @Override
      public boolean isOptionC()
         {
         return showOverallocated;
         }

      @Override
      public void setOptionD(boolean showInactive)
         {
         this.showInactive = showInactive;
         }

      @Override
      public boolean isOptionD()
         {
         return showInactive;
         }

      @Override
      public void setOptionE(boolean readOnly)
         {
         this.readOnlyView = readOnly;
         }
      
      @Override
      public boolean isOptionE()
         {
         return readOnlyView;
         }

      public boolean isShowActive()
         {
         return showActive;
         }

      public boolean isShowTemplates()
         {
         return showTemplates;
         }

      public boolean isSubsetView()
         {
         return subsetView;
         }

      /**
       * Always the inverse of isSubsetView.
       */
      public boolean isAllResourcesView()
         {
         return !subsetView;
         }

      public ComparingField getPrimarySortField()
         {
         return primarySortField;
         }
      
      public void setPrimarySortField(ComparingField field)
         {
         this.primarySortField = field;
         }
      
      public ComparingField getSecondarySortField()
         {
         return secondarySortField;
         }
   
      public void setSecondarySortField(ComparingField field)
         {
         this.secondarySortField = field;
         }

      public boolean isShowZeroRows()
         {
         return showZeroRows;
         }

      public boolean isShowSummary()
         {
         return showSummary;
         }

      @Override
      public boolean acceptsField(Field fld)
         {
         // A field counts as used when the base class accepts it, a filter refers to it, or it is
         // equivalent to either sort field; for example, a field used only as the secondary sort
         // is still accepted.
         if (super.acceptsField(fld))
            {
            return true;
            }
         
         if (filters != null && filters.containsFieldReference(fld))
            {
            return true;
            }

         Field filterField1 = (Field) getPrimarySortField();
         if (filterField1 != null && filterField1.isEquivalent(fld))
            {
            return true;
            }
               
         Field filterField2 = (Field) getSecondarySortField();
         if (filterField2 != null && filterField2.isEquivalent(fld))
            {
            return true;
            }

         return false;
         }
      
      @Override
      public boolean isValid(Sandbox shadow)
         {
         if (getPrimarySortField() != null)
            {
            // Each sort field is replaced by its counterpart resolved in the given sandbox, so
            // later comparisons use that sandbox's field objects.
            setPrimarySortField((ComparingField) ((Field) getPrimarySortField()).resolve(shadow));
            }
         
         if (getSecondarySortField() != null)
            {
            setSecondarySortField((ComparingField) ((Field) getSecondarySortField()).resolve(shadow));
            }
         
         // Filters are resolved in the same sandbox before the base check, whose result is the
         // only value returned.
         if (filters != null)
            {
            filters.resolveAll(shadow);
            }
      
         return super.isValid(shadow);
         }

      @Override
      public SampleFieldListProvider createFieldListProvider(Sandbox to)
         {
         return to.getResourceFieldList();
         }

      @Override
      public String getName2()
         {
         return messages.getString("Resource");
         }

      @Override
      public SampleFieldListProvider getFieldListProvider(Sandbox from)
         {
         return from.getResourceFieldList();
         }

      @Override
      public FilterList getFilterList()
         {
         return filters;
         }

      @Override
      public boolean accepts2(Field fld)
         {
         return filters.containsFieldReference(fld);
         }

      /**
       * Objects other than LaborResource always pass; labor resources must match the filter list
       * evaluated against the current sandbox.
       */
      @Override
      public boolean accepts(Object otherObj)
         {
         // only filter Labor resources
         if (!(otherObj instanceof LaborResource))
            {
            return true;
            }

         LaborResource other = (LaborResource) otherObj;
         return filters.matches(Util.getSandbox(), other);
         }

      @Override
      public ActiveFilterDialog.Options getOptions()
         {
         // Filter dialog options come from the user options for kind 6.
         return Client.getUserOptions().getFilterOptionsByKind(6);
         }
      }
   
   /**
    * Holds the resource view preferences; its transient sandbox is set by the Sandbox constructor,
    * the filtering copy constructor or isValid, and createItem, reset and refresh need it set.
    */
   public static class ViewPreferenceList extends OrganizedPODefinitionView.ViewPreferenceList
      {
      public static final long serialVersionUID = -3744441320973020791L;
      
      /**
       * Read once when the class loads and used as the list name both at construction and after
       * reading from a stream.
       */
      public static final String resourceLabel = ExtResourceBundle.getBundle("resourcemgr.ResourceMgr").getString("Resource");
      
      private transient Sandbox sandbox;
      
      public ViewPreferenceList()
         {
         }
      
      public ViewPreferenceList(Sandbox sandbox)
         {
         super(resourceLabel);
         this.sandbox = sandbox;
         }
      
      public ViewPreferenceList(ViewPreferenceList base, Criteria filter, boolean deep)
         {
         super(base, filter, deep);
         // Filtered copies keep the base list's sandbox so they can still create items and post
         // messages.
         this.sandbox = base.sandbox;
         }
      
      @Override
      public PreferenceList copyFiltered(Criteria filter, boolean deep)
         {
         return new ViewPreferenceList(this, filter, deep);
         }

      @Override
      public String getEditorTitle(UserOptionsMasterDialog master, UserOptionsTreeNode node)
         {
         return "dlgOptions.cmpResources.modResources.ItemList";
         }

      @Override
      public void writeExternal(ObjectOutput out) throws IOException
         {
         // Writes a list format version of 0 ahead of the base data.
         out.writeInt(0);
         super.writeExternal(out);
         }

      @Override
      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
         {
         // The version is read and discarded because only one list format exists.
         in.readInt();
         super.readExternal(in);
         // The stored name is replaced by the bundle label.
         setName(resourceLabel);
         }

      @Override
      public boolean isValid(Sandbox shadow)
         {
         // Validation is where a deserialized list gets its sandbox, since the field is transient.
         this.sandbox = shadow;
         return super.isValid(shadow);
         }

      @Override
      public PreferenceItem createItem()
         {
         // New items get a unique name in this list and the default setup of the ViewPreference
         // Sandbox constructor.
         return new ViewPreference(sandbox, createUniqueName((String) null));
         }

      @Override
      public boolean insertItem(PreferenceItem from)
         {
         // The new item is inserted by opening the options dialog at that item's node; when the
         // node's plugin is a ViewPreferencePlugin, index 0 is selected first.
         UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
         UserOptionsTreeNode itemNode = dialog.selectNodeByItem(from);
         
         if (itemNode != null && itemNode.getDialogPlugin() instanceof ViewPreferencePlugin)
            {
            ((ViewPreferencePlugin) itemNode.getDialogPlugin()).setSelectedIndex(0);
            }
         
         dialog.restoreWindowState();
         // Returns true whether or not a node was found.
         return true;
         }

      @Override
      public void reset()
         {
         // Resetting and refreshing both post message 29 so that open resource views reload.
         sandbox.getMessageQueue().post(this, 29);
         }
      
      @Override
      public void refresh()
         {
         // Refresh posts the same 29 as reset, so both end with open resource views rebuilding
         // rows and columns.
         sandbox.getMessageQueue().post(this, 29);
         }
      }
}
