/*
 * Shows an organization tree grid for one kind of item and lets the user edit that kind's access
 * permissions on a selected organization. The kind is fixed by the type flag: 8, 1, 512, 131072
 * and 64 map to cost, resource, user, document and issue. The panel wraps a MyOrgGrid in a
 * FieldDataProviderTreeGridPanel. Sort field, direction and grid options come from the
 * ViewPreference that the preference manager marks current, and refreshView pushes them into the
 * grid. ViewPreferenceList stores these settings and converts resource-tree preferences during
 * validation, and ViewPreferencePlugin edits a clone of one preference in the options dialog.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.projectplanner.DropProjTaskAsgnIdList;
import com.selsaza.psnext.projectplanner.DropProjTaskIdList;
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
import com.selsaza.psnext.util.ExtIterator;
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
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class OrgTreeView extends JPanel
  implements MessageListener, ActiveItemPreferenceListProvider, ViewPreferences.IndexProvider, Plugin, RemoveAuditor, FieldGrid.EditDialogProvider
{
  /**
   * Persisted settings for one organization tree view: the sort field, a flag that the grid treats
   * as the sort direction, and the grid options. The sandbox and tab id are transient, so isValid
   * has to rebind the sandbox after deserialization.
   */
  public static class ViewPreference extends DefaultWithGridPreferenceItem implements ViewPreferences.IndexProvider, ItemReferencer, MutableTabIdProvider
  {
    public static final long serialVersionUID = 1L;

    /**
     * Not serialized; isValid sets it again after reading.
     */
    public transient Sandbox sandbox;
    private Field field = null;
    private boolean visible = true;
    private FieldDataProviderTreeGridPanel.Options options;

    transient private long tabId;

    public ViewPreference()
    {
    }

    public ViewPreference( Sandbox sandbox, String name, long tabId )
    {
      super( name );
      this.sandbox = sandbox;

      field = sandbox.getSampleOrganization().nameField;

      visible = true;

      this.tabId = tabId;

      // initOptions reads the sample organization through the sandbox, so the sandbox must be
      // assigned before this call.
      initOptions(); // after everything else is set
    }

    /**
     * Copy constructor used by clone; it runs the base constructor with no name and then takes
     * every field from the source through copyFrom.
     */
    public ViewPreference( ViewPreference viewPref_in )
    {
      copyFrom( viewPref_in );
    }

    /**
     * Conversion constructor that takes the primary field and its enabled flag from another view's
     * preference. An internal id of -1 and tab 1 mark it as a fresh item, and options are rebuilt
     * rather than copied.
     */
    public ViewPreference( Sandbox sandbox, OrganizedPODefinitionView.ViewPreference viewPref_in )
    {
      super( viewPref_in );
      this.sandbox = sandbox;

      setInternalId( -1L );

      // The primary field is copied from the donor.
      field = (Field)viewPref_in.getPrimaryField();
      visible = viewPref_in.isPrimaryEnabled();

      tabId = 1L;

      initOptions(); // after everything else is set
    }

    /**
     * Used by ViewPreferenceList.isValid to replace resource-tree preferences found in a stored
     * list.
     */
    public ViewPreference( Sandbox sandbox, ResourceOrgTreeView.ViewPreference viewPref_in )
    {
      super( viewPref_in );
      this.sandbox = sandbox;

      setInternalId( -1L );

      // The primary field is copied from the donor.
      field = viewPref_in.getPrimaryField();
      visible = viewPref_in.isPrimaryEnabled();

      tabId = 1L;

      initOptions(); // after everything else is set
    }

    /**
     * Builds default grid options over the sample organization with a single custom option value
     * of 0. Requires a bound sandbox.
     */
    private void initOptions()
    {
      SampleOrganization organization = sandbox.getSampleOrganization();
      int[] customOptions = {0};

      options = new FieldDataProviderTreeGridPanel.Options( sandbox, organization, customOptions );
    }

    @Override
    public UserOptionsDialogPlugin getDialogPlugin()
    {
      return new ViewPreferencePlugin( this );
    }

    @Override
    public Object clone()
    {
      return new ViewPreference( this );
    }

    /**
     * Options are cloned so that edits made in ViewPreferencePlugin's working copy stay off the
     * original until reset copies them back. If the source is not a ViewPreference, only the base
     * state is copied.
     */
    @Override
    public void copyFrom( DefaultPreferenceItem item_in )
    {
      super.copyFrom( item_in );
      if ( item_in instanceof ViewPreference )
      {
        ViewPreference viewPref = (ViewPreference)item_in;
        sandbox =  viewPref.sandbox;
        field = viewPref.field;
        visible = viewPref.visible;
        // Assumes the source's options are set, which isValid or a constructor guarantees.
        options = (FieldDataProviderTreeGridPanel.Options)viewPref.options.clone();
        tabId = viewPref.tabId;
      }
    }

    @Override
    public void writeExternal( ObjectOutput out ) throws IOException
    {
      // The stream version is written first and is currently 3. readExternal uses it to pick
      // between the legacy and current base formats and to decide whether options are present.
      out.writeInt( 3 );
      super.writeExternal( out );
      // The field is written through DummyField, and on read it stays that object until isValid
      // resolves it against a sandbox.
      out.writeObject( DummyField.forField( field ) );
      out.writeBoolean( visible );
      out.writeObject( options );
    }

    @Override
    public void readExternal( ObjectInput in_ ) throws IOException, ClassNotFoundException
    {
      // Versions below 3 read the base state with readFromStream. Versions below 2 carry no
      // options, so options keep their prior value and isValid builds defaults when that is null.
      // For example, a version 1 stream yields field and visible only.
      int version = in_.readInt();
      if ( version < 3 )
        readFromStream( in_ );
      else
        super.readExternal( in_ );

      field = (Field)in_.readObject();
      visible = in_.readBoolean();

      if ( version >= 2)
        options = (FieldDataProviderTreeGridPanel.Options)in_.readObject();
    }

    /**
     * Rebinds the transient sandbox, swaps the stored field for the sandbox's live one, and fills
     * in or resolves the options. It returns true in every case, so no preference is ever dropped
     * here.
     */
    @Override
    public boolean isValid( Sandbox sb )
    {
      sandbox = sb;
      if ( field != null )
        field = (Field)field.resolve( sb );

      if ( options == null )
        initOptions();
      else
        options.resolveFields( sb );

      return true;
    }

    @Override
    public boolean acceptsField( Field field_in )
    {
      return referencesItem( field_in );
    }

    @Override
    public boolean referencesItem( Object o )
    {
      // Reports true when the base item, the sort field or any field inside the options refers to
      // the object. Removal checks use this through acceptsField.
      return super.referencesItem( o ) || Field.refersTo( field, o ) || options.referencesItem( o );
    }

    /** The item's type: the index of the preference list holding it. */
    public int getItemType() {
        return getIndex();
    }

    @Override
    public int getIndex() { return 20; }

    @Override
    public long getTabId()
    {
      return tabId;
    }

    @Override
    public void setTabId( long tabId )
    {
      this.tabId = tabId;
    }

    public Field getField()
    {
      return field;
    }

    public void setField( Field field )
    {
      this.field = field;
    }

    public boolean isFieldVisible()
    {
      return visible;
    }

    public void setFieldVisible( boolean visible )
    {
      this.visible = visible;
    }

    public FieldDataProviderTreeGridPanel.Options getOptions()
    {
      return options;
    }
  }

  /**
   * Named list of ViewPreference items for one view instance. It holds the active item, broadcasts
   * message 44 when it changes, and migrates resource-tree preferences when validated.
   */
  public static class ViewPreferenceList extends ActiveItemPreferenceList implements MutableTabIdProvider
  {
    public static final long serialVersionUID = 1L;

    /**
     * The list's display name comes from the bundle, and readExternal resets the name to this
     * value after every load.
     */
    public static final String prefListName = ExtResourceBundle.getBundle( "framework.OrgTreeView" ).getString( "OrgTreePrefListName" );

    transient private Sandbox sandbox;
    transient private long tabId;

    public ViewPreferenceList()
    {
    }

    public ViewPreferenceList( Sandbox sandbox_in, long tabId )
    {
      super( prefListName );
      sandbox = sandbox_in;
      this.tabId = tabId;
    }

    /**
     * Copies every item of a resource-tree list, since no criteria are given. The items stay
     * resource preferences until isValid replaces them, and the sandbox stays unset until then.
     */
    public ViewPreferenceList( ResourceOrgTreeView.ViewPreferenceList list_in )
    {
      super( list_in, null, true );
      tabId = 1L;
    }

    // filtered
    public ViewPreferenceList( ViewPreferenceList list_in, Criteria criteria, boolean excluding )
    {
      super( list_in, criteria, excluding );
      sandbox = list_in.sandbox;
      tabId = list_in.tabId;
    }

    @Override
    public PreferenceList copyFiltered( Criteria criteria, boolean excluding )
    {
      return new ViewPreferenceList( this, criteria, excluding );
    }

    @Override
    public String getEditorTitle( UserOptionsMasterDialog dialog, UserOptionsTreeNode node )
    {
      return null;
    }

    @Override
    public void writeExternal( ObjectOutput out ) throws IOException 
    {
      // List format version 0, written ahead of the base state. readExternal reads it and ignores
      // it.
      out.writeInt( 0 ); //version
      super.writeExternal( out );
    }

    @Override
    public void readExternal( ObjectInput in_ ) throws IOException, ClassNotFoundException 
    {
      in_.readInt();
      super.readExternal( in_ );

      setName( prefListName );
    }

    /**
     * Resource-tree preferences are collected first and replaced in a second loop, so replaceItem
     * does not change the list under the running iterator. Each one becomes an organization-tree
     * ViewPreference built against the new sandbox, and then the base validation runs on the
     * converted list.
     */
    @Override
    public boolean isValid( Sandbox sb )
    {
      sandbox = sb;
      // replace the resource tree preferences by organization tree preferences
      ExtIterator iter = itemIterator();
      ArrayList<ResourceOrgTreeView.ViewPreference> resourcePreferenceList = new ArrayList<ResourceOrgTreeView.ViewPreference>();
      while (iter.hasNext())
      {
        Object o = iter.next();
        if (o instanceof ResourceOrgTreeView.ViewPreference)
        {
          resourcePreferenceList.add((ResourceOrgTreeView.ViewPreference) o);
        }
      }
      for (Object o : resourcePreferenceList)
      {
        ViewPreference resource = new ViewPreference(sb, (ResourceOrgTreeView.ViewPreference) o);
        replaceItem((ResourceOrgTreeView.ViewPreference) o, resource);
      }

      return super.isValid( sb );
    }

    //
    // ActiveItemPreferenceList overrides
    //

    @Override
    public PreferenceItem createItem()
    {
      // A null argument asks createUniqueName for a default-based unique name. The new item gets
      // this list's sandbox and tab.
      return new ViewPreference( sandbox, createUniqueName( (String)null ), tabId );
    }

    /**
     * Opens the user options dialog on the item. It always returns true, whatever the user does in
     * the dialog.
     */
    @Override
    public boolean insertItem( PreferenceItem item )
    {
      UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
      dialog.selectNodeByItem( item );
      dialog.restoreWindowState();

      return true;
    }

    @Override
    public void refresh()
    {
      // Message 44 is the code OrgTreeView.onMessage answers with refreshView.
      sandbox.getMessageBus().sendMessage( this, 44 );
    }

    @Override
    public void notifyChanged()
    {
      sandbox.getMessageBus().sendMessage( this, 44 );
    }

    @Override
    public long getTabId()
    {
      return tabId;
    }

    /**
     * Pushes the new tab id down to every item. Each item is cast to ViewPreference, so
     * unconverted resource-tree items must already have been replaced by isValid.
     */
    @Override
    public void setTabId(long tabId_in)
    {
      tabId = tabId_in;
      Iterator iter = iterator();
      while ( iter.hasNext() )
      {
        ViewPreference viewPref = (ViewPreference)iter.next();
        viewPref.setTabId( tabId );
      }
    }
  }

  /**
   * Options-dialog tabs for one ViewPreference: spreadsheet columns, sort options and the item's
   * own edit panel. All panels edit a cloned working copy, and reset writes that copy back into
   * the original.
   */
  static class ViewPreferencePlugin extends ExtJTabbedPane implements UserOptionsDialogPlugin
  {
    private ViewPreference original;
    private ViewPreference working;

    public FieldGridColumnModelEditPanel columnsPanel;
    private OrgTreeOptionsPanel sortPanel;
    private EditPanel editPanel;

    private UserOptionsMasterDialog dialog = null;

    public ViewPreferencePlugin( ViewPreference original_in )
    {
      dialog = null;
      original = original_in;
      // Working clone; the panels below bind to its column model and options, not to the
      // original's.
      working = (ViewPreference)original_in.clone();

      Sandbox sandbox = working.sandbox;
      columnsPanel = new FieldGridColumnModelEditPanel( sandbox, working.getOptions().getColumnModel(),
          sandbox.getSampleOrganization() );
      sortPanel = new OrgTreeOptionsPanel( working );
      editPanel = working.getEditPanel();

      addBundleTab( OrgTreeView.bundle, "Spreadsheet", columnsPanel );
      addBundleTab( OrgTreeView.bundle, "Sort", sortPanel );
      addBundleTab( editPanel.getResourceBundle(), editPanel.getTitle(), (Component)editPanel );
    }

    @Override
    public void attachDialog( UserOptionsMasterDialog dialog_ )
    {
      dialog = dialog_;

      updateTitle();
    }

    @Override
    public boolean isAvailable()
    {
      return true;
    }

    /**
     * Applies the three panels to the working copy and keeps the original's localizable string.
     * The sandbox marks the original changed only when the sandbox holds it and the serialized
     * forms differ, so an unchanged dialog causes no write. The working state is then copied into
     * the original, and message 44 makes open views refresh.
     */
    @Override
    public void reset()
    {
      columnsPanel.applyChanges();
      sortPanel.applyPreferences();
      editPanel.apply();

      working.setLocalizableString( original.getLocalizableString() );
      if ( working.sandbox.contains( original ) && ! SerializableMatcher.isSerializedEqual( original, working ) )
        working.sandbox.markChanged( original );
      original.copyFrom( working );

      Util.getCurrentSandbox().getMessageBus().sendMessage( this, 44 );
    }

    @Override
    public Component asComponent()
    {
      return this;
    }

    @Override
    public String getHelpKey( UserOptionsTreeNode node )
    {
      return getTitleText();
    }

    @Override
    public void onOptionChanged( UserOptionItem item )
    {
      updateTitle();
    }

    //
    // implementation
    //

    public void updateTitle()
    {
      // Does nothing until attachDialog has supplied the dialog.
      if ( dialog != null ) // plugin must be attached prior to this call
        dialog.setHelpPage( getTitleText() );
    }

    public String getTitleText()
    {
      String text = null;

      return text;
    }
  }

  //
  // fields
  //
  private HierarchicalCategoryTreeGrid grid;
  /**
   * Container that holds the grid and applies FieldDataProviderTreeGridPanel.Options to it.
   */
  private FieldDataProviderTreeGridPanel gridPanel;

  private JPanel panel = new JPanel();
  private BorderLayout panelLayout = new BorderLayout();

  private ExtActionListenerList actionListeners;
  /**
   * Owns this view's preference list and current item. It is created in the constructor before any
   * call to getViewPreference.
   */
  public InstanceState.PreferenceManager preferenceManager;

  public boolean permissionsEnabled;

  /**
   * Type flag that selects the permission kind in every getType switch below.
   */
  private long type;
  private ExtActionDelegator actionDelegator;

  private BorderLayout layout;

  /**
   * Looked up on each call instead of stored, so the view always works with the sandbox that is
   * current at that moment.
   */
  public Sandbox getSandbox() { return Util.getCurrentSandbox(); }

  public long getType()
  {
    return type;
  }

  //
  // methods for permissions
  //
  public void editPermissions()
  {
    // Sets permissions on the current organization for this view's type. Index -1 is passed
    // because no grid row is involved.
    setPermissions(
        (Organization)Util.getCurrentSandbox().getCurrentForType( 7, getType() ), -1 );
  }

  /**
   * Checks the organization's enabled flag for this view's kind. An unknown type yields false,
   * which setPermissions turns into a no-permission notice.
   */
  public boolean isEnabledFor(Organization org_in)
  {
    if ( getType() == 8L )
      return org_in.isCostPermissionEnabled();
    else if ( getType() == 512L )
      return org_in.isUserPermissionEnabled();
    else if ( getType() ==  1L )
      return org_in.isResourcePermissionEnabled();
    else if ( getType() ==  131072L )
      return org_in.isDocumentPermissionEnabled();
    else if ( getType() ==  64L )
      return org_in.isIssuePermissionEnabled();
    else
      return false;
  }

  /**
   * Each permission method below switches over the same five type flags. An unknown flag gives
   * null here, null from getTypeName and getAccessControlList, and an empty title.
   */
  public AccessControlManager getAccessControlManager()
  {
    if ( getType() == 8L )
      return AccessControlManager.getCostManager();
    else if ( getType() == 1L )
      return AccessControlManager.getResourceManager();
    else if ( getType() == 512L )
      return AccessControlManager.getUserManager();
    else if ( getType() == 131072L )
      return AccessControlManager.getDocumentManager();
    else if ( getType() == 64L )
      return AccessControlManager.getIssueManager();
    else
      return null;
  }

  public String getTypeName()
  {
    if ( getType() == 8L )
      return "Cost";
    else if ( getType() == 1L )
      return "Resource";
    else if ( getType() == 512L )
      return "User";
    else if ( getType() == 131072L )
      return "Document";
    else if ( getType() == 64L )
      return "Issue";
    else
      return null;
  }

  public String getDialogName()
  {
    // this name is not localized
    return "dlgPermissions";
  }

  public AccessControlList getAccessControlList(Organization org)
  {
    if ( getType() == 8L )
      return org.getCostAccessList();
    else if ( getType() == 1L )
      return org.getResourceAccessList();
    else if ( getType() == 512L )
      return org.getUserAccessList();
    else if ( getType() == 131072L )
      return org.getDocumentAccessList();
    else if ( getType() == 64L )
      return org.getIssueAccessList();
    else
      return null;
  }

  public String getPermissionsTitle()
  {
    if ( getType() == 8L )
      return bundle.getString("Cost_Item_Permissions_0_");
    else if ( getType() == 1L )
      return bundle.getString("Resource_Permissions_0_");
    else if ( getType() == 512L )
      return bundle.getString("User_Permissions_");
    else if ( getType() == 131072L )
      return bundle.getString("Document_Permissions_");
    else if ( getType() == 64L )
      return bundle.getString("Issue_Permissions_");
    else
      return "";
  }

  /**
   * A null organization returns at once, without the final repaint. An allowed organization is
   * locked by a background worker, and the dialog opens only when the lock returns code 0. The
   * organization is written only when the dialog returns 1 and the organization is dirty; in every
   * other case its lock is released. Any other nonzero lock code, including the 1 set on
   * interrupt, leaves the method with nothing but a repaint.
   */
  public void setPermissions(final Organization org_in, int index)
  {
    if ( org_in == null || isEnabledFor(org_in) )
    {
      if (org_in == null)
        return;

      final Organization org = org_in;

      // Lock
      WorkerThreadManager workerThreadManager = new WorkerThreadManager(3000, org_in, null, null) {
        @Override
        public Object doWork(WorkerThreadManager workerThreadManager) {
          workerThreadManager.setStatusMessage( OrgTreeView.bundle.getString( "Locking_selected" ) );

          DBWorkerStatus workerStatus = new DBWorkerStatus();
          try
          {
            workerStatus.data = new Long( org.tryLock() );
          }
          catch (Throwable t)
          {
            workerStatus.failure = t;
          }

          // Return on interrupted
          if (Thread.interrupted())
            workerStatus.data = new Long(1L);

          return workerStatus;
        }
      };
      workerThreadManager.executeDefault();
      if (workerThreadManager.isCancelled())
        return;

      DBWorkerStatus  orgWorkerStatus = (DBWorkerStatus)workerThreadManager.getResult();
      Throwable       orgFailure      = orgWorkerStatus.failure;
      // Handle the exception code that is returned for the single organization
      if ( orgFailure != null )
      {
        // For a lock conflict, the exception's locked object is replaced by that organization's
        // lock info before returning. Other failures go to the error reporter.
        if (orgFailure instanceof LockException)
        {
          ((LockException)orgFailure).setLockedObject(
              ((Organization)((LockException)orgFailure).getLockedObject()).getLockInfo());
          grid.repaint();
          return;
        }
        ErrorProcessing.report( orgFailure );
        return;
      }
      long orgError = ((Long)orgWorkerStatus.data).longValue();

      // Bit 0x1000 in the lock code leads to the newer-version notice and a return. For example, a
      // code of 0x1001 is tested here and never reaches the dialog.
      if ( (orgError & 0x1000L) > 0 )
      {
        try
        {
          MessageDialog.showNotice(OrgTreeView.bundle, "A_newer_version_of_the_Organization");
          grid.repaint();
          return;
        }
        catch (Throwable t)
        {
          ErrorProcessing.reportWithContext(t, "Error loading Orgs in Organizer.setPermissions():");
        }
      }

      if ( orgError == 0 )
      {
        // Saves the change lists before the dialog edits the organization's access lists.
        org_in.saveChangeLists();

        final AccessControlManager acm = getAccessControlManager();
        // Guards the dialog against changing an access item that the global manager allows through
        // the organization's permission ACL for this type. Such a change is refused with a
        // message. Changes made while ui_active is set, or to access level 3, are let through
        // without the check.
        acm.setDialogListener(new AccessDialogListener()
        {
          @Override
          public boolean onItemChanged(Component comp, AccessItem i, int left, boolean ui_active )
          {
            if ( ui_active )
              return true;

            if ( AccessControlManager.getGlobalManager().allowsItemIn( i, org.getPermissionAcl(), getTypeName() ) )
            {
              MessageDialog.showMessage( comp, OrgTreeView.bundle, "_0_currently_has_permission",
                  new Object[]{ i.getName(), getTypeName() } );
              return false;
            }
            return true;
          }
          @Override
          public boolean onItemChangedAt( Component comp, AccessItem item, long access )
          {
            if ( access == 3L )
              return true;
            
            if ( AccessControlManager.getGlobalManager().allowsItemIn( item, org.getPermissionAcl(), getTypeName() ) )
            {
              MessageDialog.showMessage( comp, OrgTreeView.bundle, "_0_currently_has_permission",
                  new Object[]{ item.getName(), getTypeName() } );
              return false;
            }
            return true;
          }
        });
        acm.setDialogName(getDialogName());

        String title = MessageFormat.format( getPermissionsTitle(), org_in.getName() );
        int rtn =acm.showDialog( getAccessControlList(org_in), title, org_in );
        // The manager is shared, so it is disposed as soon as the dialog closes.
        acm.dispose();
        if ( rtn == 1  && org_in.isDirty() )
        {
          // Children take the changes only after the user confirms, with answer 0, in the
          // propagate dialog.
          if ( org_in.hasChildren() )
          { // propagate changes only if they have been confirmed
            if ( MessageDialog.confirm( OrgTreeView.bundle, "Would_you_like_to_propagate",
                "Change_Permissions", "dlgPropagatePermissions" ) == 0 )
              org_in.setPropagate( true );
          }
          org_in.setPending( false );
          org_in.prepareWrite();
          try
          {
            // Prepare, write and commit run in order, and then the organization tree is written.
            // On failure the lock is released here.
            org_in.write( false, true );
            org_in.commitWrite();
            Organization.writeOrganizationTree( org_in, (LinkedNodeList)null );
          }
          catch ( Throwable t )
          {
            ErrorProcessing.reportWithContext( t, "Error storing Orgs in Organizer.setPermissions():" );
            org_in.releaseLock();
          }
        }
        else
        {
          org_in.releaseLock();
        }
      }
    }
    else
      MessageDialog.showNotice(OrgTreeView.bundle, "You_do_not_have_permission");

    grid.repaint();
  }

  @Override
  public ActiveItemPreferenceList getPreferenceList()
  {
    return preferenceManager.getList();
  }

  /**
   * Organization grid that accepts dropped items of field types 2 and 5 for copy or move. It adds
   * a Set Permissions entry to the popup menu when permissions are enabled.
   */
  class MyOrgGrid extends OrganizationTreeGrid
  {
    public MyOrgGrid(Sandbox sandbox, DefaultFieldGridColumnModel column_model, long typeFlags)
    {
      super(sandbox, column_model, typeFlags);

      getGridComponent().setTransferHandler(
          new FieldGrid.FieldGridTransferHandler(this, new FieldGrid.FlavorTransferType[]{
              new FieldGrid.FlavorTransferType(FDPArrayListDataFlavor.forFieldType(2), DnDConstants.ACTION_COPY_OR_MOVE),
              new FieldGrid.FlavorTransferType(FDPArrayListDataFlavor.forFieldType(5), DnDConstants.ACTION_COPY_OR_MOVE) }, typeFlags != 1L));
    }

    @Override
    public GridPopupMenu createPopupMenu(final Grid grid, GridDataModel model, int row, int column)
    {
      GridPopupMenu popupMenu = super.createPopupMenu(grid, model, row, column);

      if ( OrgTreeView.this.permissionsEnabled )
      {
        // The tooltip key gains the type name. For example, type 8 gives Set_Permissions_Cost_Tip,
        // while the menu text always uses Set_Permissions.
        String key = "Set_Permissions";
        String type = OrgTreeView.this.getTypeName();
        if ( type != null )
          key += "_" + type;

        ResourceBundle resources = FieldDataProviderTreeGrid.resourceBundle;
        ExtJMenuItem mi = new ExtJMenuItem( resources, "Set_Permissions" );
        mi.setToolTipFromBundle( resources, key+"_Tip" );

        int[] rows = grid.getSelectedRows(true );
        // Permissions are set on a single organization, so any other selection count disables the
        // item.
        mi.setEnabled(rows.length == 1);

        // Add the action
        ActionListener setPermissionsAction = new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            // Make sure that the event is still valid
            Organization o = (Organization)MyOrgGrid.this.getFilteredRowModel().getRowData(grid.getSelectedRow());
            if (o != null)
              OrgTreeView.this.setPermissions(o, grid.getSelectedRow());
          }
        };
        mi.addActionListener(setPermissionsAction);

        if ( popupMenu.getComponentCount() > 0 )
          popupMenu.addSeparator();

        popupMenu.addMenuItem(mi);
      }

      return popupMenu;
    }

    @Override
    public boolean acceptsTransferable(Transferable  transferable)
    {
      // The two drop flavors are accepted here, ahead of the base grid's checks.
      if (transferable != null)
      {
        if (transferable.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(2)))
          return true;
        if (transferable.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(5)))
          return true;
      }

      return super.acceptsTransferable(transferable);
    }

    @Override
    public boolean importFieldData(Transferable t, Point point, boolean move, DataFlavor chosenFlavor)
    {
      boolean status = false;
      // Dispatches by flavor. Field type 2 goes to DropProjTaskIdList and field type 5 to
      // DropProjTaskAsgnIdList, and any other flavor uses the base import. The move flag is passed
      // only to the base import.
      if (matchesFlavor(t, chosenFlavor, FDPArrayListDataFlavor.forFieldType(2)))
      {
        // Get the drop list
        DropProjTaskIdList dPTIL = new DropProjTaskIdList(getSandbox());
        status = dPTIL.drop(this, t, point);
      }
      else if (matchesFlavor(t, chosenFlavor, FDPArrayListDataFlavor.forFieldType(5)))
      {
        // Get the drop list
        DropProjTaskAsgnIdList dPTIL = new DropProjTaskAsgnIdList(getSandbox());
        status = dPTIL.drop(this, t, point);
      }
      else
      {
        status = super.importFieldData(t, point, move, chosenFlavor);
      }

      return status;
    }


  }

  public OrgTreeView(long typeFlags, ExtActionDelegator delegator, boolean permissionsEnabled)
  {
    super();

    type = typeFlags;
    actionDelegator = delegator;
    this.permissionsEnabled = permissionsEnabled;

    // The delegator must be a DockableComponent, because the preference manager comes from its
    // instance state under index 20 and these type flags.
    preferenceManager =
            ( (DockableComponent)actionDelegator ).getInstanceState().createPreferenceManager( 20, typeFlags );

    layout = new BorderLayout();

    SampleOrganization org = Util.getCurrentSandbox().getSampleOrganization();
    gridPanel = new FieldDataProviderTreeGridPanel(Util.getCurrentSandbox(), org, typeFlags, -1);
    // A null column model is passed because the column layout comes from the view preference's
    // options applied below.
    grid = new MyOrgGrid(Util.getCurrentSandbox(), (DefaultFieldGridColumnModel)null, typeFlags);

    // Give the grid a handle back to the parent
    grid.setEditDialogProvider( this );

    // Set the preference for the grid
    grid.setPreferenceItem(getViewPreference());

    // Set the grid on the panel
    gridPanel.setGrid(grid);

    // apply the grid options
    gridPanel.applyOptions( getViewPreference().getOptions() );

    buildLayout();
  }

  /** The manager of this view's preference list and active item. */
  public InstanceState.PreferenceManager getPreferences()
  {
    return preferenceManager;
  }

  public ViewPreference getViewPreference()
  {
    if ( preferenceManager == null )
      return null;

    return (ViewPreference)preferenceManager.getCurrentItem();
  }

  //
  // Public methods
  //

  public void buildLayout()
  {
    setLayout( layout );
    panel.setLayout( panelLayout );

    panel.add( gridPanel, BorderLayout.CENTER );
    add( panel, BorderLayout.CENTER );
  }

  //**********************************************************************************
  // Util and setup methods
  //**********************************************************************************

  @Override
  public void onMessage(Object obj, int ctrlStatus)
  {
    switch ( ctrlStatus )
    {
      case 1:
      case 3 :
        getViewPreference().setField(grid.getSortField());
        getViewPreference().setFieldVisible(grid.isSortAscending());
        grid.getFilteredRowModel().reset();
        grid.repaint();
        break;

      case 34:
        getPreferenceList().isValid( getSandbox() );
        break;

      case 44:
      case 109:
        refreshView();
        break;

      default:
        //ignore
    }
  }

  public void refreshView()
  {
    // Reapplies the current preference. The stored field and visible flag become the grid's sort
    // field and direction, the mirror of cases 1 and 3 in onMessage.
    grid.setPreferenceItem(getViewPreference());
    grid.setSortField( getViewPreference().getField(), getViewPreference().isFieldVisible() );

    gridPanel.applyOptions(getViewPreference().getOptions());

    // if no row is selected then select the current organization
    int row = grid.getSelectedRow();
    if (row == -1)
    {
      // Uses the row index of the sandbox's current object of kind 7 in the filtered rows.
      row = grid.getFilteredRowModel().indexOfSameObject(Util.getCurrentSandbox().getCurrent(7));
      grid.setSelectedRow(row);
    }

    repaint();
  }

  @Override
  public void unload()
  {
    // Resets the filtered row model and repaints, which leaves the preferences untouched.
    grid.getFilteredRowModel().reset();
    grid.repaint();
  }
  
  @Override
  public boolean handleDoubleClick(MouseEvent e)
  {
    // Opens the options dialog on the current preference. When the node is a ViewPreferencePlugin,
    // the columns panel selects the row whose index matches the clicked grid row. The event is
    // always reported as handled.
    UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
    UserOptionsTreeNode node = dialog.selectNodeByItem( getViewPreference() );
    if (node != null && node.getDialogPlugin() instanceof ViewPreferencePlugin)
    {
      ViewPreferencePlugin plug = ( (ViewPreferencePlugin)node.getDialogPlugin() );
      if (e.getPoint() != null)
      {
        int r = grid.getRowAt(e.getPoint());

        if (r >= 0)
          plug.columnsPanel.selectRow(r);
      }
    }
    dialog.restoreWindowState();
    return true;
  }

  //**********************************************************************************
  // Plugin interface
  //**********************************************************************************

  @Override
  public void init()
  {
    // Registers the permissions command and validates the preference list before subscribing to
    // the message bus. Validation converts resource-tree items and resolves fields, so refreshView
    // sees resolved preferences.
    grid.getFilteredRowModel().reset();
    grid.repaint();

    actionListeners = new ExtActionListenerList();
    actionListeners.add( actionDelegator, ExtActionIDs.PERMISSIONS, new PermissionsCommand() );

    getPreferenceList().isValid( getSandbox() );
    getSandbox().getMessageBus().addListener( this );

    refreshView();
  }

  @Override
  public boolean isEnabled3()
  {
    return true;
  }

  /**
   * Unregisters the actions added by init and removes this view from the message bus, so no
   * further refresh messages reach it.
   */
  @Override
  public void start()
  {
    if ( actionListeners != null)
      actionListeners.unregisterAll(actionDelegator);

    getSandbox().getMessageBus().removeListener( this );
  }

  @Override
  public boolean isActive()
  {
    return true;
  }

  @Override
  public void stop()
  {
  }

  @Override
  public boolean canRemove()
  {
    // Delegates to isEnabled3, which always returns true, so removal is always allowed.
    return isEnabled3();
  }

  @Override
  public int getIndex()
  {
    return 20;
  }

  /**
   * Bound to ExtActionIDs.PERMISSIONS in init. It routes the action to editPermissions on the
   * current organization, and this view serves as both focus component and container.
   */
  class PermissionsCommand extends ExtActionListenerAdapter
  {
    public PermissionsCommand()
    {
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      OrgTreeView.this.editPermissions();
    }

    @Override
    public void applyEnabled(ExtAction action)
    {
      // always enabled
      action.setEnabled( true );
    }

    @Override
    public Component getFocusComponent()
    {
      return OrgTreeView.this;
    }

    @Override
    public Container getContainer()
    {
      return OrgTreeView.this;
    }
  };

  public HierarchicalCategoryTreeGrid getGrid()
  {
    return grid;
  }

  public FieldDataProviderTreeGridPanel getGridPanel()
  {
    return gridPanel;
  }

  /**
   * Static, so the nested classes and the worker can read it without an instance.
   */
  public static ResourceBundle bundle = ExtResourceBundle.getBundle( "framework.OrgTreeView" );

}
