/*
 * Provides a setup panel that lists the custom UI commands held by the sandbox's custom command
 * list, showing only those whose type matches `mode`. `addNotify` attaches new, edit, inspect,
 * copy and delete listeners, picking the event-command or external-command variants by `mode`.
 * Each listener changes the shared named item list, keeping it sorted, then refreshes the
 * inherited `listModel` and sets the inherited `loaded` flag to true. Edits and deletes also
 * record the item in the inherited `cache` map. The static helpers load command flags from the
 * database and turn them into a warning text. `verifyJarAccess` uses the optional plugin to check
 * jar access.
 */
package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.ItemListPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.setup.ItemListPanelUISetupAdapter;
import com.selsaza.psnext.setup.SetupComponent;
import com.selsaza.psnext.setup.SolutionSetup;
import com.selsaza.psnext.setup.UICommandPlugin;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.SolutionListCellRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Setup panel listing the custom commands.
 *
 */
public class CustomCommandPanel extends ItemListPanelUISetupAdapter implements ActionListener
{
   /**
    * Shared bundle for this panel's labels and messages, also read by the inner listeners and the
    * static `buildWarningMessage`.
    */
   static public ResourceBundle resources = ExtResourceBundle.forBaseName("framework.customize.CustomCommandPanel");
   /**
    * Help data built from the bundle key "CustomPanelName". Its `name` serves as both `panelName`
    * and the `toString` result.
    */
   static final private HelpEditInfo helpInfo = new HelpEditInfo(
         resources, "CustomPanelName");
   static final public String panelName = helpInfo.name;
   static final public long serialVersionUID = 1L;
   
   private Sandbox sandbox;
   /**
    * Selects which commands the panel handles: 0 means custom event commands and their dialogs,
    * and any other value means external commands. `reloadModel` also passes it to `iterateByType`.
    */
   public int mode;
   /**
    * Optional and null when the shorter constructor is used, in which case `verifyJarAccess` does
    * nothing.
    */
   private UICommandPlugin plugin;
   
   /**
    * Creates the panel without a plugin.
    */
   public CustomCommandPanel(Sandbox sandbox, 
         SetupComponent parent, 
         String category, 
         int mode)
   {
	   // Passes a null plugin, so jar access checks are skipped for panels built this way.
	   this(sandbox, parent, category, mode, null);
   }
   
   /**
    * Full constructor.
    */
   public CustomCommandPanel(Sandbox sandbox, 
         SetupComponent parent, 
         String category, 
         int mode,
         UICommandPlugin plugin)
   {
      // The sandbox's custom command list becomes the inherited `nodeList`. Both
      // `getNamedItemList` and `getCommandList` cast that same object.
      super(parent, sandbox.getCustomCommandList(),category);
      this.setName ("listCustomEvent");
      newAction.setPrimaryText("tbactionSystemNewUICommand");
      this.sandbox = sandbox;
      this.mode = mode;
      // Starts with no item selected, so the edit, inspect, copy and delete actions begin with an
      // empty selection.
      this.selectItem((String) null);
      getList().setCellRenderer(new SolutionListCellRenderer());
      
      this.plugin = plugin;
   }
   
   public NamedItemList getNamedItemList()
   {
      return (NamedItemList) super.nodeList;
   }
   
   public CustomCommandList getCommandList()
   {
       return ((CustomCommandList) super.nodeList);
   }
   
   /**
    * Returns the panel name.
    */
   public String toString()
   {
      return helpInfo.name;
   }
   
   @Override
   public HelpEditInfo getHelpInfo ()
   {
      return helpInfo;
   }
   
   /**
    * Creates a new custom event command with internal ID -1. It gives the command a unique default
    * name from the "CustomCommandName" label, then adds it only if the dialog is accepted.
    */
   class NewListener extends ItemListPanel.ItemListActionListner
   {
      public void actionPerformed (ActionEvent dummy)
      {
         CustomCommandEventInfo listener = new CustomCommandEventInfo(-1L);
         listener.setName(getNamedItemList().makeUniqueName(
               CustomCommandPanel.resources.getString("CustomCommandName")));

         // Show the dialog.
         CustomCommandEditDialog dialog = new CustomCommandEditDialog(getSandbox(CustomCommandPanel.this), 
               listener, false);
         dialog.show();

         // Add the new one
         if (dialog.isAccepted())
         {
             // Inserting in sorted position keeps the list ordered by name without a full re-sort.
             // After that the model is refreshed so the new row appears.
             getNamedItemList().insertSorted(listener);
             getEventModel(CustomCommandPanel.this).refresh();
             setEventDirty(CustomCommandPanel.this, true);
         }
      }
   }
   
   /**
    * Shared by the Edit action (readOnly false) and the Inspect action (readOnly true). In
    * read-only mode the dialog is shown, but no change is applied even if it is accepted.
    */
   class EditListener extends ItemListPanel.ItemListActionListner
   {
      public boolean readOnly;
      
      public EditListener (boolean readOnly)
      {
         this.readOnly = readOnly;
      }

      public void actionPerformed (ActionEvent dummy)
      {
         CustomCommandEventInfo listener = 
            (CustomCommandEventInfo) getList().getSelectedValue();

         // Show the dialog.
         if (listener != null)
         {
            CustomCommandEditDialog dialog = new CustomCommandEditDialog(getSandbox(CustomCommandPanel.this), 
                  listener, readOnly);
            dialog.show();

            if (dialog.isAccepted() && (!readOnly))
            {
                // Removing and then re-inserting moves the item to its sorted spot in case the
                // dialog renamed it.
                getNamedItemList().remove(listener);
                getNamedItemList().insertSorted(listener);
                getEditModel(CustomCommandPanel.this).refresh();
                setEditDirty(CustomCommandPanel.this, true);

               // The map is created lazily on the first edit. A `Boolean.FALSE` value keyed by the
               // edited item marks it as changed but not deleted.
               if (getEditEventMap(CustomCommandPanel.this) == null)
                  setEditEventMap(CustomCommandPanel.this, new HashMap());
               getEditEventMapEntry(CustomCommandPanel.this).put(listener, Boolean.FALSE);
            }
         }
      }
      
      @Override
      public void applyEnabled(ExtAction action)
      {
            // Enabled only when a row is selected and either this is the Inspect listener or the
            // panel itself is not read-only. So Inspect stays usable on a read-only panel while
            // Edit does not.
            action.setEnabled(getList().getSelectedValue() != null &&
                  (readOnly || !isReadOnly()));
      }
      
   }
   
   /**
    * Deletes the selected command only when the sandbox reports that nothing references it.
    * Otherwise it shows a message dialog and leaves the list unchanged.
    */
   class DeleteListener extends ItemListPanel.ItemListWithSelectionActionListner
   {
      public void actionPerformed (ActionEvent dummy)
      {
         UICommandInfo listener = (UICommandInfo) getList().getSelectedValue();

         if (listener != null)
         {
            if (! getSandbox(CustomCommandPanel.this).isReferenced(listener))
            {
                getNamedItemList().remove(listener);
                getDeleteModel(CustomCommandPanel.this).refresh();
                setDeleteDirty(CustomCommandPanel.this, true);

               // The delete accessors and the edit accessors all use the same `cache` map.
               // Deleting a command that was edited earlier replaces its `FALSE` entry with
               // `TRUE`.
               if (getDeleteMap(CustomCommandPanel.this) == null)
                  setDeleteMap(CustomCommandPanel.this, new HashMap());

               // Both branches put into that same map; the type check only picks the cast. An item
               // of any other `UICommandInfo` type is removed from the list but is not recorded in
               // the map.
               if (listener instanceof ExternalCommandInfo) {
                  ExternalCommandInfo external = (ExternalCommandInfo) listener;
                  getDeleteExternalMap(CustomCommandPanel.this).put(external, Boolean.valueOf(true));
               } else if (listener instanceof CustomCommandEventInfo) {
                  CustomCommandEventInfo custom = (CustomCommandEventInfo) listener;
                  getDeleteEventMap(CustomCommandPanel.this).put(custom, Boolean.valueOf(true));
               }
            }
            else
               MessageDialog.showMessage( SolutionSetup.resources, "Can_t_delete_ref_item",
                     "Ref_by_solution", 0);
         }
      }

   }
   
   /**
    * External-command counterpart of `NewListener`. It uses `ExternalCommandEditDialog` and
    * `isConfirmed`, and does the same unique naming, sorted insert and flag update.
    */
   class NewExternalListener extends ItemListPanel.ItemListActionListner
   {

      public void actionPerformed(ActionEvent dummy)
      {
         ExternalCommandInfo command = new ExternalCommandInfo(-1L);
         command.setName(getNamedItemList().makeUniqueName(
               CustomCommandPanel.resources.getString("CustomCommandName")));

         // Show the dialog.
         ExternalCommandEditDialog dialog = new ExternalCommandEditDialog(getSandbox(CustomCommandPanel.this),
               command, false);
         dialog.show();

         // Add the new one
         if (dialog.isConfirmed())
         {
             getNamedItemList().insertSorted(command);
             getExternalModel(CustomCommandPanel.this).refresh();
             setExternalDirty(CustomCommandPanel.this, true);
         }
      }

   }
   
   /**
    * Inherits the `readOnly` flag and the selection-based `applyEnabled` rule from `EditListener`,
    * but edits through the external-command dialog.
    */
   class EditExternalListener extends EditListener
   {

      public EditExternalListener(boolean readOnly)
      {
         super(readOnly);
      }
      
      public void actionPerformed (ActionEvent dummy)
      {
         ExternalCommandInfo command = (ExternalCommandInfo) getList().getSelectedValue();

         // Show the dialog.
         if (command != null)
         {
            ExternalCommandEditDialog dialog = new ExternalCommandEditDialog(getSandbox(CustomCommandPanel.this), 
                  command, readOnly);
            dialog.show();

            // Applies only when the dialog is confirmed and the listener is not read-only. The
            // item is then re-sorted and marked `FALSE` in the shared `cache`, as in
            // `EditListener`.
            if (dialog.isConfirmed() && (!readOnly))
            {
                getNamedItemList().remove(command);
                getNamedItemList().insertSorted(command);
                getEditExternalModel(CustomCommandPanel.this).refresh();
                setEditExternalDirty(CustomCommandPanel.this, true);

               if (getEditExternalMap(CustomCommandPanel.this) == null)
                  setEditExternalMap(CustomCommandPanel.this, new HashMap());
               getEditExternalMapEntry(CustomCommandPanel.this).put(command, Boolean.FALSE);
            }
         }
      }
   }
   
   /**
    * Duplicates the selected command and names the copy from the original name plus the localized
    * "Copy" suffix, made unique. For example, if the name plus suffix is already taken,
    * `makeUniqueName` picks another name.
    */
   class CopyListener extends ItemListPanel.ItemListWithSelectionActionListner
   {
      public void actionPerformed (ActionEvent dummy)
      {
         UICommandInfo listener = (UICommandInfo) getList().getSelectedValue();
         
         if (listener != null)
         {
            UICommandInfo clone = (UICommandInfo) listener.clone();
            
            clone.setName(getNamedItemList().makeUniqueName(listener.getName() +
                  CustomCommandPanel.resources.getString("Copy")));
            
            // The clone is new so we should assign a new internal ID.
            clone.setInternalId(-1L);
            // The clone possesses a copy of the LocalizableString object,
            // so we should clear the internal ID of that.
            clone.getLocalizableString().clearInternalId();
            getNamedItemList().insertSorted(clone);
            getCopyModel(CustomCommandPanel.this).refresh();
            setCopyDirty(CustomCommandPanel.this, true);
         }
      }
   }
   
   /**
    * Listeners are attached when the panel joins a component hierarchy, after `super.addNotify`.
    * Copy and Delete are the same for both modes, while New, Edit and Inspect depend on `mode`.
    */
   public void addNotify ()
   {
      super.addNotify();
      if (mode == 0) {
         getNewAction().addListener(new NewListener());
         getEditAction().addListener(new EditListener(false));
         getInspectAction().addListener(new EditListener(true));
      } else {
         getNewAction().addListener(new NewExternalListener());
         getEditAction().addListener(new EditExternalListener(false));
         getInspectAction().addListener(new EditExternalListener(true));
      }
      
      getCopyAction().addListener(new CopyListener());
      getDeleteAction().addListener(new DeleteListener());
   }

   @Override
   public String getTitle() 
   {
      return resources.getString("CustomObjectName");
   }
   
   /**
    * Calls `plugin.onRemove` before verifying the jars. If `verifyJars` returns true, it calls
    * `onApply` and reports the enabled and disabled counts; otherwise it calls `onFinish`. Any
    * throwable, from the plugin or the check, is shown to the user instead of being propagated.
    */
   public void verifyJarAccess() {
       // If a plugin is here, we need to use it to check the jars accessibility
       if (plugin != null) {
           try 
           {
               plugin.onRemove();
               
               if (getCommandList().verifyJars()) {
                   plugin.onApply();

                   String enabledMsg = null;
                   String disabledMsg = "";
                   
                   // Each count message is built only when its count is above zero. For example, 2
                   // enabled and 0 disabled gives only the enabled text, and `disabledMsg` stays
                   // "".
                   if (getCommandList().getEnabledCount() > 0) {
                       enabledMsg = MessageFormat.format(
                              resources.getString("jarEnabledSetupMsg"), 
                              new Object[] { Integer.valueOf(getCommandList().getEnabledCount()) });
                   }
                   
                   if (getCommandList().getDisabledCount() > 0) {
                       disabledMsg = MessageFormat.format(
                               resources.getString("jarDisabledSetupMsg"), 
                               new Object[] { Integer.valueOf(getCommandList().getDisabledCount()) });
                   }

                   String message = null;
                   if (enabledMsg != null && enabledMsg.length() > 0) {
                       message = enabledMsg;
                   }
                   if (disabledMsg != null && disabledMsg.length() > 0) {
                       message = message != null ? message + "\n" + disabledMsg : disabledMsg; 
                   }
                   if (message != null) {
                       // The dialog text is the enabled message followed by a newline and the
                       // disabled message when an enabled message exists. Otherwise it is the
                       // disabled message alone.
                       MessageDialog.showMessage(enabledMsg != null ? enabledMsg + "\n" + disabledMsg : disabledMsg);
                   }
               } else {
                   plugin.onFinish();
               }
           } catch (Throwable t) {
               MessageDialog.showMessage(resources, "CantVerifyJarAccessibility", 
                       new Object[] { t.getMessage() }, // exception message
                       0);
           }
       }
   }
   
   /**
    * Loads the persistent command list under the internal lock column, scans `customUIUrl` for
    * changes, then either saves or unlocks. The result is a two-element array: index 0 is
    * `hasExternal` and index 1 is `hasOther`, the layout `buildWarningMessage` expects.
    */
   public static boolean[] loadCommandFlags(Database database, SessionData sessionData, URL customUIUrl) 
   throws ExtException
   {
      Sandbox.PersistentCustomCommandList commandList =
         new Sandbox.PersistentCustomCommandList();

      commandList.loadWithSession(database, sessionData, 
            SetUpTableDef.internalLockColumn);
      
      CustomCommandList commands = commandList.getCommands();
      boolean changed = false;
      boolean scanned = false;
      // The `scanned` flag lets the `finally` block release the lock only when `scanUrl` throws.
      // The exception still propagates after the unlock, and on success the code below handles the
      // lock instead.
      try
      {
         changed = commands.scanUrl(customUIUrl);
         scanned = true;
      }
      finally
      {
         if (!scanned)
            commandList.unlock(database, sessionData);
      }
      if (changed)
      {
         // When the scan changed the list, the internal lock is reset to 0 before `updateRecord`
         // saves it. When nothing changed, the record is only unlocked.
         commandList.setInternalLock(0L);
         commandList.updateRecord(database, sessionData);
      }
      else
         commandList.unlock(database, sessionData);

      return new boolean[] {commands.hasExternal(), commands.hasOther()};
   }
   
   /**
    * Expects the array from `loadCommandFlags`, with at least two entries. It returns null when
    * both flags are false. For example, {true, true} yields the "jarsDisabledMsg" text, a newline,
    * then the "jarsRestrictedMsg" text.
    */
   public static String buildWarningMessage(boolean[] commandFlags) {
       String warningMsg = null;
       if (commandFlags[0] || commandFlags[1]) {
           if (commandFlags[0]) {
               warningMsg =  resources.getString("jarsDisabledMsg");
           }
           if (commandFlags[1]) {
               warningMsg = warningMsg != null ? warningMsg + "\n" + resources.getString("jarsRestrictedMsg") :
                   resources.getString("jarsRestrictedMsg"); 
           }
       }
       return warningMsg;
   }
   
   @Override
   public void refresh() 
    {
        reloadModel();
    }
   
    @Override
    public void reloadModel()
    {
        // Builds a new model over only the commands whose type matches `mode` and installs it in
        // the list. It then sets `loaded` back to false, the flag the listeners set to true after
        // each change.
        super.listModel = new IteratorListModel(getCommandList().iterateByType(mode));
        getList().setModel(super.listModel);
        repaint();

        super.loaded = false;
    }

   /**
    * Static accessors through which the inner listener classes reach this panel's private and
    * inherited state.
    */
   public static Sandbox getSandbox(CustomCommandPanel tObj) {
      return tObj.sandbox;
   }
   /**
    * Every `...Model` getter below returns the same inherited `listModel`, whatever its name says.
    */
   public static IteratorListModel getEventModel(CustomCommandPanel tObj) {
      return tObj.listModel;
   }
   /**
    * Every `...Dirty` setter below assigns the inherited `loaded` field and returns the value it
    * assigned.
    */
   public static boolean setEventDirty(CustomCommandPanel tObj, boolean value) {
      return tObj.loaded = value;
   }
   public static IteratorListModel getExternalModel(CustomCommandPanel tObj) {
      return tObj.listModel;
   }
   public static boolean setExternalDirty(CustomCommandPanel tObj, boolean value) {
      return tObj.loaded = value;
   }
   public static IteratorListModel getCopyModel(CustomCommandPanel tObj) {
      return tObj.listModel;
   }
   public static boolean setCopyDirty(CustomCommandPanel tObj, boolean value) {
      return tObj.loaded = value;
   }
   public static IteratorListModel getEditModel(CustomCommandPanel tObj) {
      return tObj.listModel;
   }
   public static boolean setEditDirty(CustomCommandPanel tObj, boolean value) {
      return tObj.loaded = value;
   }
   /**
    * Every map getter and setter below reads or replaces the same inherited `cache` map, so edit
    * and delete records share one map.
    */
   public static HashMap getEditEventMap(CustomCommandPanel tObj) {
      return tObj.cache;
   }
   public static HashMap setEditEventMap(CustomCommandPanel tObj, HashMap value) {
      return tObj.cache = value;
   }
   public static HashMap getEditEventMapEntry(CustomCommandPanel tObj) {
      return tObj.cache;
   }
   public static IteratorListModel getEditExternalModel(CustomCommandPanel tObj) {
      return tObj.listModel;
   }
   public static boolean setEditExternalDirty(CustomCommandPanel tObj, boolean value) {
      return tObj.loaded = value;
   }
   public static HashMap getEditExternalMap(CustomCommandPanel tObj) {
      return tObj.cache;
   }
   public static HashMap setEditExternalMap(CustomCommandPanel tObj, HashMap value) {
      return tObj.cache = value;
   }
   public static HashMap getEditExternalMapEntry(CustomCommandPanel tObj) {
      return tObj.cache;
   }
   public static IteratorListModel getDeleteModel(CustomCommandPanel tObj) {
      return tObj.listModel;
   }
   public static boolean setDeleteDirty(CustomCommandPanel tObj, boolean value) {
      return tObj.loaded = value;
   }
   public static HashMap getDeleteMap(CustomCommandPanel tObj) {
      return tObj.cache;
   }
   public static HashMap setDeleteMap(CustomCommandPanel tObj, HashMap value) {
      return tObj.cache = value;
   }
   public static HashMap getDeleteExternalMap(CustomCommandPanel tObj) {
      return tObj.cache;
   }
   public static HashMap getDeleteEventMap(CustomCommandPanel tObj) {
      return tObj.cache;
   }
   
}
