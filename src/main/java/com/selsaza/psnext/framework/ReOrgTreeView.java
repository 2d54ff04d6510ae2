/*
 * Shows reorganization records of one object type in a tree grid and lets the user edit their
 * access permissions. The constructor gets a preference manager from the hosting dockable
 * component, wraps a MyOrgGrid in a tree-grid panel and applies the active ViewPreference. Sandbox
 * messages then re-sort or reload the grid through onMessage. Permission editing starts from the
 * popup menu or the PERMISSIONS action: it locks the chosen organization on a worker thread, opens
 * the access dialog, then stores the change or releases the lock. The nested list and preference
 * classes persist the view's sort field, direction and grid options, and the plugin edits a clone
 * of one preference before copying it back.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.projectplanner.ExtActionListenerList;
import com.selsaza.psnext.resourcemgr.ResourceOrgTreeView;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Acts at once as a plugin panel, a sandbox message listener and the grid's edit-dialog provider;
 * the type value given to the constructor decides which permission family the permission methods
 * use.
 */
public class ReOrgTreeView
  extends JPanel
  implements MessageListener, ActiveItemPreferenceListProvider, ViewPreferences.IndexProvider, Plugin, RemoveAuditor
  , FieldGrid.EditDialogProvider 
{
  /**
   * Shared by the view and its nested classes for dialog titles, notices and tab labels.
   */
  public static ResourceBundle resources = ExtResourceBundle.forBaseName("framework.ReOrgTreeView");

  /**
   * The MyOrgGrid instance, installed inside gridPanel by the constructor.
   */
  private HierarchicalCategoryTreeGrid grid;
  private FieldDataProviderTreeGridPanel gridPanel;
  /**
   * Rebuilt in addNotify and init, and unregistered from the delegator in removeNotify and start.
   */
  private ExtActionListenerList actionListeners;
  /**
   * Must also be a DockableComponent, because the constructor casts it to reach the instance
   * state.
   */
  private ExtActionDelegator delegator;
  
  /**
   * Created with index 23, the same value getIndex returns; getViewPreference returns null while
   * this is null.
   */
  public InstanceState.PreferenceManager preferenceManager;
  private BorderLayout mainLayout = new BorderLayout();
  private JPanel panel = new JPanel();
  private BorderLayout panelLayout = new BorderLayout();
  /**
   * Compared against 8, 1 and 512 by the permission methods; any other value makes them return
   * false or null.
   */
  private long type;

  /**
   * Gates only the popup menu item; PermissionsCommand is registered and enabled whatever this
   * holds.
   */
  public boolean showPermissions;

  /**
   * The preference manager must exist before getViewPreference is called, so it is created first;
   * the grid gets the preference before the panel applies its options.
   */
  public ReOrgTreeView(long type, ExtActionDelegator delegator, boolean showPermissions) {
    this.type = type;
    this.delegator = delegator;
    this.showPermissions = showPermissions;

    preferenceManager = ((DockableComponent) delegator).getInstanceState().createPreferenceManager(23, type);

    SampleReOrganization sampleOrg = Util.getSandbox().getSampleReOrganization();
    gridPanel = new FieldDataProviderTreeGridPanel(Util.getSandbox(), sampleOrg, type, -1);
    grid = new MyOrgGrid(Util.getSandbox(), null, type);
    grid.setEditDialogProvider(this);
    grid.setPreferenceItem(getViewPreference());
    gridPanel.setGrid(grid);
    gridPanel.applyOptions(getViewPreference().getOptions());

    layoutComponents();
  }

  public Sandbox getSandbox() {
    return Util.getSandbox();
  }

  public long getType() {
    return type;
  }

  /**
   * Maps the view type to a capability check on the organization; for example type 1 asks
   * canSetResourcePermissions, and a type other than 8, 1 or 512 yields false, so setPermissions2
   * shows the no-permission notice.
   */
  public boolean supportsPermissions(ReOrganization org) {
    if (getType() == 8L)
      return org.canSetCostItemPermissions();
    if (getType() == 1L)
      return org.canSetResourcePermissions();
    if (getType() == 512L)
      return org.canSetUserPermissions();
    return false;
  }

  /**
   * Returns a manager for the same three types supportsPermissions accepts, which is why
   * setPermissions2 only calls this after that check has passed.
   */
  public AccessControlManager getAccessControlManager() {
    if (getType() == 8L)
      return AccessControlManager.forCostItems();
    if (getType() == 1L)
      return AccessControlManager.forResources();
    if (getType() == 512L)
      return AccessControlManager.forUsers();
    return null;
  }

  /**
   * The chosen name is used as the popup menu key suffix, as the key for the ACL check in the
   * dialog listener, and in the refusal message.
   */
  public String getPermissionKey() {
    if (getType() == 8L)
      return FieldListProvider.names[11];
    if (getType() == 1L)
      return FieldListProvider.names[6];
    if (getType() == 512L)
      return FieldListProvider.names[10];
    return null;
  }

  public String getDialogName() {
    return "dlgPermissions";
  }

  /**
   * Supplies the ACL the permission dialog edits for the given organization, chosen by view type.
   */
  public AccessControlList getAccessControlList(ReOrganization org) {
    if (getType() == 8L)
      return org.getCostItemAcl();
    if (getType() == 1L)
      return org.getResourceAcl();
    if (getType() == 512L)
      return org.getUserAcl();
    return null;
  }

  /**
   * Covers two types more than the other permission methods; for any other type the empty string
   * becomes an empty dialog title after MessageFormat.
   */
  public String getPermissionsTitle() {
    if (getType() == 8L)
      return resources.getString("Cost_Item_Permissions_0_");
    if (getType() == 1L)
      return resources.getString("Resource_Permissions_0_");
    if (getType() == 512L)
      return resources.getString("User_Permissions_");
    if (getType() == 131072L)
      return resources.getString("Document_Permissions_");
    if (getType() == 64L)
      return resources.getString("Issue_Permissions_");
    return "";
  }

  /**
   * Looks up the sandbox's current organization for this view's type and runs the full edit on it.
   */
  public void editPermissions() {
    Organization org = (Organization) Util.getSandbox().getCurrentForType(13, getType());
    setPermissions2(org, -1);
  }

  /**
   * Runs one permission edit: lock on a worker thread, check the lock flags, show the access
   * dialog, then store or release. Returns taken before the final repaint, such as a cancelled
   * worker or a lock failure, skip it unless they repaint themselves.
   */
  public void setPermissions2(Organization baseOrg, int dbid)
  {
    // Throws ClassCastException if baseOrg is not a ReOrganization.
    ReOrganization org = (ReOrganization)baseOrg;
    // A null org returns quietly before supportsPermissions is consulted.
    if (org == null)
      return;
    if (supportsPermissions(org)) {
      if (org == null)
        return;

      // Final copy so the anonymous worker can reach the organization.
      final ReOrganization finalOrg = org;

      // The lock is taken off the calling thread; doWork never throws, but packs either the lock
      // flags or the thrown error into a DBWorkerStatus.
      WorkerThreadManager manager = new WorkerThreadManager(3000, org, null, null) {
        @Override
        public Object doWork(WorkerThreadManager worker) {
          worker.setStatusMessage(resources.getString("Locking_selected"));
          DBWorkerStatus results = new DBWorkerStatus();
          try {
            // The long returned by acquireLock becomes the flag word tested once the worker has
            // finished.
            results.data = new Long(finalOrg.acquireLock());
          }
          catch (Throwable ex) {
            results.failure = ex;
          }

          // An interrupted lock attempt is not treated as a success.
          if (Thread.interrupted())
            results.data = new Long(1L);

          return results;
        }
      };
      manager.executeDefault();
      // A cancelled worker ends the edit with no dialog and no repaint.
      if (manager.isCancelled())
        return;

      DBWorkerStatus results = (DBWorkerStatus) manager.getResult();
      // A LockException relabels the locked object with its full path, repaints and is reported;
      // any other failure is reported. Both end before permissions are touched.
      if (results.failure != null) {
        Throwable lockedException = results.failure;
        if (lockedException instanceof LockException) {
          LockException le = (LockException) lockedException;
          le.setObjectName(((ReOrganization) le.getLockedObject()).getFullPath());
          grid.repaint();
          ErrorProcessing.report(lockedException);
          return;
        }
        ErrorProcessing.report(lockedException);
        return;
      }
      
      // Only a flag word of exactly 0 reaches the dialog. For example, the value 1 set for an
      // interrupted worker matches neither the 0x1000 test nor the zero test, so control goes
      // straight to the final repaint.
      long acl_inheri_id = ((Long) results.data).longValue();

      if ((acl_inheri_id & 0x1000L) > 0 ) { // A newer version of the pending organization exists.
        try {
          MessageDialog.showNotice(resources, "A_newer_version_of_the_Pending");
          grid.repaint();
          return;
        }
        catch (Throwable ex) {
          ErrorProcessing.reportWithContext(ex, "Error loading Pending Orgs in setPermissions():");
        }
      }

      // If we get here, we are locked, so continue editing permissions.
      if (acl_inheri_id == 0L) {
        // Runs while the lock is held and before the dialog can change anything.
        org.saveChangeLists();
        AccessControlManager manager2 = getAccessControlManager();
        // Both callbacks accept some changes outright: an insert, or a new permission value of 3.
        // Any other change is refused with a message naming the item and permission key when the
        // default manager finds the item allowed in the org's permission ACL.
        manager2.setDialogListener(new AccessDialogListener() {
          // Refuse the change when the item already holds the permission.
          @Override
          public boolean onItemChanged(Component centeringParent, AccessItem aItem, int aPermission, boolean bInsert) {
            if (bInsert)
              return true;
            ReOrganization rorg = org;
            AccessControlManager manager3 = AccessControlManager.getDefault();
            if (manager3.allowsItemIn(aItem, rorg.getPermissionAcl(), getPermissionKey())) {
              MessageDialog.showMessage(centeringParent, resources, "_0_currently_has_permission", new Object[] {
                aItem.getName(), getPermissionKey()
              });
              return false;
            }
            return true;
          }

          // The per-permission counterpart of onItemChanged, with the same ACL test.
          @Override
          public boolean onItemChangedAt(Component centeringParent, AccessItem aItem, long newPermission) {
            if (newPermission == 3L)
              return true;
            ReOrganization rorg = org;
            AccessControlManager manager3 = AccessControlManager.getDefault();
            if (manager3.allowsItemIn(aItem, rorg.getPermissionAcl(), getPermissionKey())) {
              MessageDialog.showMessage(centeringParent, resources, "_0_currently_has_permission", new Object[] {
                aItem.getName(), getPermissionKey()
              });
              return false;
            }
            return true;
          }
        });

        // The dialog name, title and ACL are set per call, and resetDialog runs straight after
        // showDialog returns, so the shared manager keeps no state between edits.
        manager2.setDialogName(getDialogName());
        // The org name fills the {0} slot of the type's title pattern.
        String title = MessageFormat.format(getPermissionsTitle(), new Object[] {
          org.getName()
        });
        int commit = manager2.showDialog(getAccessControlList(org), title, org);
        manager2.resetDialog();
        // Storing needs both a commit result of 1 and a real access change; otherwise the lock is
        // released at once.
        if (commit == 1 && org.isAccessChanged()) {
          // Propagate permissions to subcomponents, if flag is set
          if (org.hasChildren() && MessageDialog.showConfirm(resources, "Would_you_like_to_propagate", "Change_Permissions", "dlgPropagatePermissions") == 0)
            org.setPropagatePermissions(true);

          // Make sure these permissions get stored
          org.setSkipStore(false);
          try {
            // Storing runs in order: prepare, store the org, then write the reorganization tree; a
            // failure at any step is reported and the lock is released.
            org.prepareStore(false, true);
            org.storeToServer();
            ReOrganization.writeReOrgsToServer(org, (LinkedNodeList)null);
          }
          catch (Throwable ex) {
            
            ErrorProcessing.reportWithContext(ex, "Error storing Orgs in Organizer.setPermissions():");
            org.releaseLock();
          }
        }
        else
          org.releaseLock();
      }
    }
    else
      MessageDialog.showNotice(resources, "You_do_not_have_permission");
    // Reached after the dialog, after the no-permission notice, or after a non-zero lock flag
    // word.
    grid.repaint();
    
  }

  @Override
  public ActiveItemPreferenceList getPreferenceList() {
    return preferenceManager.getList();
  }

  /**
   * The grid panel sits in the center of an inner panel, which fills the center of this view.
   */
  public void layoutComponents() {
    setLayout(mainLayout);
    panel.setLayout(panelLayout);
    panel.add(gridPanel, BorderLayout.CENTER);
    add(panel, BorderLayout.CENTER);
  }

  @Override
  public void addNotify() {
    super.addNotify();
    actionListeners = new ExtActionListenerList();
    actionListeners.add(delegator, ExtActionIDs.PERMISSIONS, new PermissionsCommand()); 
  }

  @Override
  public void removeNotify() {
    // Unregisters only when addNotify or init has built a list.
    super.removeNotify();

    if (actionListeners != null)
      actionListeners.unregisterAll(delegator);

  }

  @Override
  public void onMessage(Object source, int messageID) {
    switch (messageID) {
      case 5:
      case 7:
        ((ViewPreference)getViewPreference()).setField(grid.getSortField());
        getViewPreference().setSortAscending(grid.isSortAscending());

        grid.getFilteredRowModel().reset();
        grid.repaint();
        break;
      case 48:
      case 109:
        refreshGrids();
        break;
      case 34:
        getPreferenceList().bindSandbox(getSandbox());
        break;
    }
  }

  /**
   * Reload columns and other items from the preference
   */
  public void refreshGrids() {
    grid.setPreferenceItem(getViewPreference());
    grid.setSortField(((ViewPreference) getViewPreference()).getField(), getViewPreference().isSortAscending());
    gridPanel.applyOptions(((ViewPreference) getViewPreference()).getOptions());
  }

  // Opens the options dialog on this view's preference, with the clicked column selected.
  @Override
  public boolean handleDoubleClick(MouseEvent event) {
    UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
    UserOptionsTreeNode node = dialog.selectNodeByItem(getViewPreference());
    if (node != null && node.getDialogPlugin() instanceof ViewPreferencePlugin) {
      ViewPreferencePlugin plugin = (ViewPreferencePlugin) node.getDialogPlugin();
      if (event.getPoint() != null) {
        int column = grid.getColumnAt(event.getPoint());
        if (column >= 0)
          plugin.columnsPanel.selectColumn(column);
      }
    }
    dialog.restoreWindowState();
    return true;
  }

  /**
   * Organization tree grid that adds a permissions entry to its popup menu.
   */
  class MyOrgGrid extends OrganizationTreeGrid {
    public MyOrgGrid(Sandbox sb, DefaultFieldGridColumnModel model, long objectType) {
      super(sb, model, objectType, true);
    }

    @Override
    public GridPopupMenu createPopupMenu(final Grid grid, GridDataModel model, int row, int col) {
      // The base menu is built first, and the permissions entry is appended only when
      // showPermissions is set.
      GridPopupMenu m = super.createPopupMenu(grid, model, row, col);

      if (showPermissions) {
        // For a key such as "Cost" the name becomes "Set_Permissions_Cost"; only the tooltip
        // lookup uses the suffixed name, while the item text uses the plain key.
        String key = getPermissionKey();
        String menuName = "Set_Permissions";
        if (key != null)
          menuName = menuName + "_" + key;

        String tipName = menuName + "_Tip";
        ExtJMenuItem mi = new ExtJMenuItem(FieldDataProviderTreeGrid.resourceBundle, "Set_Permissions");
        mi.setToolTipFromBundle(FieldDataProviderTreeGrid.resourceBundle, tipName);
        // The item is enabled only when exactly one row is selected.
        mi.setEnabled(grid.getSelectedRows(true).length == 1);
        mi.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent ev) {
            // The row is read through the filtered row model, so the selected index matches what
            // is on screen, and that index is passed on as the dbid.
            ReOrganization org = (ReOrganization) MyOrgGrid.this.getFilteredRowModel().getRowData(grid.getSelectedRow());
            if (org != null)
              setPermissions2(org, grid.getSelectedRow());
          }
        });
        // Adds a separator only when the base menu has items, so the menu never starts with one.
        if (m.getComponentCount() > 0)
          m.addSeparator();

        m.add(mi);
      }

      return m;
    }
  }

  /**
   * Action bound to ExtActionIDs.PERMISSIONS; it is always enabled and edits the sandbox's current
   * organization instead of the grid selection.
   */
  class PermissionsCommand extends ExtActionListenerAdapter {
    @Override
    public void actionPerformed(ActionEvent ev) {
      editPermissions();
    }

    @Override
    public void applyEnabled(ExtAction action) {
      action.setEnabled(true);
    }

    @Override
    public Component getFocusComponent() {
      return ReOrgTreeView.this;
    }

    @Override
    public Container getContainer() {
      return ReOrgTreeView.this;
    }

  }

  /**
   * Casts the manager's active item, so that item must be a ViewPreference.
   */
  public ViewPreference getViewPreference() {
    if (preferenceManager == null)
      return null;
    return (ViewPreference) preferenceManager.getActiveItem();
  }

  @Override
  public void init() {
    grid.getFilteredRowModel().reset();
    grid.repaint();
  
    // This unregisters and replaces any listener list built in addNotify.
    if (actionListeners != null)
      actionListeners.unregisterAll(delegator);
    actionListeners = new ExtActionListenerList();
    actionListeners.add(delegator, ExtActionIDs.PERMISSIONS, new PermissionsCommand()); 
    getPreferenceList().bindSandbox(getSandbox());
    getSandbox().getMessageManager().addListener(this);
    refreshGrids();
  }

  @Override
  public boolean isEnabled3() {
    return true;
  }

  @Override
  public void start() {
    if (actionListeners != null)
      actionListeners.unregisterAll(delegator);
  

    getSandbox().getMessageManager().removeListener(this);
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public boolean canRemove() {
    return isEnabled3();
  }

  @Override
  public int getIndex() {
    return 23;
  }

  @Override
  public void stop() {
  }
  
  @Override
  public void unload() {
    grid.getFilteredRowModel().reset();
    grid.repaint();
  }
  
  /**
   * Holds this view's ViewPreference items. The sandbox and tab id are transient, so after reading
   * they stay unset until bindSandbox and setTabId run again. The stored form is a version int
   * followed by the superclass data.
   */
  public static class ViewPreferenceList
      extends ActiveItemPreferenceList
      implements MutableTabIdProvider {
    public static final long serialVersionUID = 1L;
    private transient Sandbox sandbox;
    private transient long tabId;
    /**
     * Read from the bundle once, when the class is initialized, and used as the name of each list.
     */
    public static final String listName = ExtResourceBundle.forBaseName("framework.ReOrgTreeView").getString("ReOrgTreePrefListName");

    /**
     * Public no-argument constructor, as externalization requires; the sandbox stays null until
     * bindSandbox.
     */
    public ViewPreferenceList() {
      super();
    }

    public ViewPreferenceList(Sandbox sb, long tabId) {
      super(listName);
      this.sandbox = sb;
      this.tabId = tabId;
    }

    /**
     * Copy ctor.
     */
    public ViewPreferenceList(ViewPreferenceList other,
                              Criteria criteria, boolean rename) {
      super(other, criteria, rename);
      this.sandbox = other.sandbox;
      this.tabId = other.tabId;
    }

    @Override
    public PreferenceList copyFiltered(Criteria crit, boolean shouldCopy) {
      // The copy shares this list's sandbox and tab id, and shouldCopy is passed on as the rename
      // flag.
      return new ViewPreferenceList(this, crit, shouldCopy);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // Reads and discards the version int that writeExternal writes.
      in.readInt();
      super.readExternal(in);
      // Replaces the stored name, so a read list always carries listName.
      setName(listName);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeInt(0);
      super.writeExternal(out);
    }

    @Override
    public boolean bindSandbox(Sandbox sb) {
      this.sandbox = sb;
      return super.bindSandbox(sb);
    }

    @Override
    public PreferenceItem createItem() {
      // Needs a bound sandbox, since the ViewPreference constructor dereferences it to find the
      // default sort field.
      return new ViewPreference(sandbox, makeUniqueName((String) null), tabId);
    }

    @Override
    public boolean insertItem(PreferenceItem inst) {
      UserOptionsMasterDialog opsDlg = new UserOptionsMasterDialog();
      opsDlg.selectNodeByItem(inst);
      opsDlg.restoreWindowState();
      return true;
    }

    @Override
    public void refresh() {
      // tell the open views to reload their options
      sandbox.getMessageManager().sendMessage(this, 48);
    }

    @Override
    public void notifyChanged() {
      // tell the open views to reload their options
      sandbox.getMessageManager().sendMessage(this, 48);
    }

    @Override
    public String getEditorTitle(UserOptionsMasterDialog masterDlg, UserOptionsTreeNode item) {
      return null;
    }

    /**
     *  Get the tab id for which this list is defined.
     */
    @Override
    public long getTabId() {
      return tabId;
    }

    /**
     *  Set the tab id for which this list is defined.
     */
    @Override
    public void setTabId(long tabId) {
      // Pushes the new tab id to every item; each item must be a ViewPreference or the cast fails.
      this.tabId = tabId;
      for (Iterator iterator = iterator(); iterator.hasNext(); ) {
        ViewPreference item = (ViewPreference)iterator.next();
        item.setTabId(tabId);
      }
    }
  }

  /**
   * Stores the sort field, sort direction and grid options for one view configuration. The stream
   * format is at version 3, and the sandbox and tab id are transient.
   */
  public static class ViewPreference
      extends DefaultWithGridPreferenceItem
      implements ViewPreferences.IndexProvider, ItemReferencer, MutableTabIdProvider {
    public static final long serialVersionUID = 1L;
    /**
     * Public so the plugin can reach the sandbox of its working copy.
     */
    public transient Sandbox sandbox;
    private Field dataField = null;
    private boolean sortAscending = true;
    private FieldDataProviderTreeGridPanel.Options options;
    private transient long tabId;

    public ViewPreference() {
      super();
    }

    /**
     * New items sort ascending by the sample reorganization's name field.
     */
    public ViewPreference(Sandbox sb, String name, long tabId) {
      super(name);
      this.sandbox = sb;
      dataField = sb.getSampleReOrganization().nameField;
      sortAscending = true;
      this.tabId = tabId;
      initOptions();
    }

    /**
     * Creates a copy of a ResourceOrgTreeView.ViewPreference
     * @param preference A Preference from ResourceOrgTreeView
     */
    public ViewPreference(Sandbox sb, ResourceOrgTreeView.ViewPreference preference) {
      // Conversion: the internal id is reset to -1, the tab id is set to 1, and fresh default
      // options are built instead of taking the source's columns.
      super(preference);
      this.sandbox = sb;
      setInternalId(-1L);
      dataField = preference.getPrimaryField();
      sortAscending = true; // resource tree preferences keep no sort direction
      tabId = 1L;
      initOptions();
    }

    /**
     * Creates a copy of an OrganizedPODefinitionView.ViewPreference
     * @param preference A Preference from OrganizedPODefinitionTreeView displaying organized PO definitions
     */
    public ViewPreference(Sandbox sb, OrganizedPODefinitionView.ViewPreference preference) {
      // Takes the source's primary sort field and direction; the id, tab and options are handled
      // as in the resource-tree conversion.
      super(preference);
      this.sandbox = sb;
      setInternalId(-1L);
      dataField = (Field) preference.getSortObjects().getPrimarySortField();
      sortAscending = preference.getSortObjects().isPrimaryAscending();
      tabId = 1L;
      initOptions();
    }
    
    /**
     * Copy ctor.
     */
    public ViewPreference(ViewPreference other) {
      // Copies through copyFrom, which needs the other item's options to be non-null for the
      // clone.
      copyFrom(other);
    }

    /**
     * Uses the sandbox, so it may only run after the sandbox field is set.
     */
    private void initOptions() {
      int[] fieldEditMask = {0};
      SampleReOrganization sampleOrg = sandbox.getSampleReOrganization();
      options = new FieldDataProviderTreeGridPanel.Options(sandbox, sampleOrg, fieldEditMask);
    }

    @Override
    public UserOptionsDialogPlugin getDialogPlugin() {
      return new ViewPreferencePlugin(this);
    }

    @Override
    public Object clone() {
      return new ViewPreference(this);
    }

    @Override
    public void copyFrom(DefaultPreferenceItem preference) {
      super.copyFrom(preference);
      if (preference instanceof ViewPreference) {
        ViewPreference otherViewPreference = (ViewPreference) preference;
        this.sandbox = otherViewPreference.sandbox;
        this.dataField = otherViewPreference.dataField;
        this.sortAscending = otherViewPreference.sortAscending;
        // Cloned, so the copy's options object is separate from the source's and the plugin's
        // edits do not reach the original before reset.
        this.options = (FieldDataProviderTreeGridPanel.Options) otherViewPreference.options.clone();
        this.tabId = otherViewPreference.tabId;
      }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      // Writes the version int first, then superclass data, the wrapped field, the direction and
      // the options, in the order readExternal expects.
      out.writeInt(3);
      super.writeExternal(out);
      out.writeObject(DummyField.wrap(dataField));
      out.writeBoolean(sortAscending);
      out.writeObject(options);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // Streams below version 2 read their superclass part with readFromStream; streams below
      // version 3 carry no options, so options stay null until isValid builds defaults.
      int version = in.readInt();
      if (version < 2)
        readFromStream(in);
      else
        super.readExternal(in); // Fetch our superclass members
      dataField = (Field) in.readObject();
      sortAscending = in.readBoolean();
      if (version >= 3)
        options = (FieldDataProviderTreeGridPanel.Options) in.readObject();
    }

    /**
     * Implementation of {@link PreferenceItem} interface
     */
    @Override
    public boolean isValid(Sandbox sb) {
      this.sandbox = sb;
      if (dataField != null)
        dataField = (Field) dataField.resolve(sb);
      if (options == null)
        initOptions();
      else
        options.resolveFields(sb);
      return true;
    }

    @Override
    public boolean acceptsField(Field field) {
      return referencesItem(field);
    }

    @Override
    public boolean referencesItem(Object item) {
      return super.referencesItem(item) ||
          Field.refersTo(dataField, item) ||
          options.referencesItem(item);
    }

    @Override
    public long getTabId() {
      return tabId;
    }

    @Override
    public void setTabId(long tabId) {
      this.tabId = tabId;
    }

    /** The item's type: the index of the preference list holding it. */
    public int getItemType() {
        return getIndex();
    }

    @Override
    public int getIndex() {
      return 23;
    }

    public Field getField() {
      return dataField;
    }

    public void setField(Field field) {
      this.dataField = field;
    }

    public boolean isSortAscending() {
      return sortAscending;
    }

    public void setSortAscending(boolean sortAscending) {
      this.sortAscending = sortAscending;
    }

    public FieldDataProviderTreeGridPanel.Options getOptions() {
      return options;
    }
  }

  /**
   * Edits a clone of a preference on three tabs (columns, sort and the item's edit panel); the
   * original changes only when reset runs.
   */
  static class ViewPreferencePlugin
      extends ExtJTabbedPane
      implements UserOptionsDialogPlugin {
    private ViewPreference preference;
    private ViewPreference workingCopy;
    public FieldGridColumnModelEditPanel columnsPanel;
    private ReOrgTreeOptionsPanel sortPanel;
    private EditPanel editPanel;
    private UserOptionsMasterDialog masterDialog = null;

    public ViewPreferencePlugin(ViewPreference preference) {
      super();
      this.preference = preference;
      // Each panel works on this clone, and the column panel edits the clone's column model
      // directly.
      workingCopy = (ViewPreference) (preference.clone());
      Sandbox sb = workingCopy.sandbox;
      this.columnsPanel = new FieldGridColumnModelEditPanel(sb, workingCopy.getOptions().getColumnModel(), sb.getSampleReOrganization());
      this.sortPanel = new ReOrgTreeOptionsPanel(workingCopy);
      this.editPanel = workingCopy.getEditPanel();
      addBundleTab(resources, "Spreadsheet", columnsPanel);
      addBundleTab(resources, "Sort", sortPanel);
      addBundleTab(editPanel.getResourceBundle(), editPanel.getTitle(), (Component) editPanel);
    }

    @Override
    public void attachDialog(UserOptionsMasterDialog masterDialog) {
      this.masterDialog = masterDialog;
      refreshTitle();
    }

    @Override
    public boolean isAvailable() {
      return true; // We always do this
    }

    @Override
    public void reset() {
      columnsPanel.applyChanges();
      sortPanel.applyPreference();
      editPanel.apply();
      // Copies the original's label into the working copy, so this commit leaves the label as it
      // was.
      workingCopy.setLocalizableString(preference.getLocalizableString());
      if (workingCopy.sandbox.isRegistered((Object) preference) && !SerializableMatcher.isSerializedEqual(preference, workingCopy))
        workingCopy.sandbox.markModified(preference);
      preference.copyFrom(workingCopy);
      Util.getSandbox().getMessageManager().sendMessage(this, 48);
    }

    @Override
    public Component asComponent() {
      return this;
    }

    @Override
    public String getHelpKey(UserOptionsTreeNode selectedNode) {
      // getLabel returns null, so the help key and the help page set by refreshTitle are null.
      return this.getLabel();
    }

    public String getLabel() {
      return null;
    }

    @Override
    public void onOptionChanged(UserOptionItem item) {
      refreshTitle();
    }

    public void refreshTitle() {
      if (masterDialog != null)
        masterDialog.setHelpPage(getLabel());
    }
  }
}
