package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessPanel;
import com.selsaza.psnext.framework.NamedItemListDialog;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionListCellRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Base panel for editing the access control list of a workflow item or state.
 */
public abstract class WFStateACLPanel extends WFPanel implements ActionListener {
  /**
   * The combo box holds null at index 0 (no ACL), the custom string at index 1, and then the named
   * ACLs from getAclList.
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("workflow.WFStateACLPanel");
  public static final String permissionsTitle = WFStateACLPanel.bundle.getString("Permissions");

  private Component owner;
  public Sandbox sandbox;
  public WorkFlowItem workFlowItem;
  public WorkFlowNode node;
  private boolean readOnly;
  public int mode;

  private ExtGridBagLayout layout = new ExtGridBagLayout();
  private ExtJLabel stateLabel = new ExtJLabel();
  private PopupMenuComboBox aclComboBox = new PopupMenuComboBox();
  private ExtJButton editButton = new ExtJButton();
  private ActionListener comboListener;
  private AccessPanel accessPanel;
  private JPanel aclPanel = new JPanel();

  public WFStateTreePanel treePanel;

  public WFStateACLPanel(Component owner, WFStateTreePanel tree, Sandbox inSandbox,
                         WorkFlowItem item, int mode, boolean readOnly) {
    this.owner = owner;
    treePanel = tree;
    sandbox = inSandbox;
    workFlowItem = item;
    this.readOnly = readOnly;
    this.mode = mode;

    // code to setup the visual look of the dialog goes here
    initUi();
    stateLabel.setEnabled(!readOnly);
    aclComboBox.setEnabled(!readOnly);
    editButton.setEnabled(!readOnly);
    // The listener is attached only after initUi has created it; reloadAclItems and
    // updateSelection detach it while they change the selection themselves.
    aclComboBox.addActionListener(comboListener);
    // This renderer replaces the SolutionListCellRenderer set in initUi and shows a blank for the
    // null first entry.
    aclComboBox.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index,
                                                    boolean isSelected, boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, (value != null) ? value : " ", index, isSelected, cellHasFocus);
      }
    });

    // build the visual components
    reloadAclItems();

    // show the contents
    validate();
    repaint();
  }

  /**
   * Initializes the components and layout of the panel.
   */
  private void initUi() {
    setName("panelWFStateACL");
    stateLabel.setName("labelStateACL");
    aclComboBox.setName("cbStateACL");
    editButton.setNameFromBundle(bundle, "bStateACL");
    this.setLayout(layout);
    aclPanel.setLayout(new ExtGridBagLayout());

    stateLabel.setBundleString(getLabelText());

    stateLabel.setLabelFor(aclComboBox);
    aclComboBox.setHelpId(null);

    aclComboBox.setPrototypeDisplayValue("WWWWWWWWWW");
    aclComboBox.setRenderer(new SolutionListCellRenderer());
    comboListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {onComboChanged(event);}
    };

    editButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
    editButton.setPreferredSize(new Dimension(28, 28));
    editButton.addActionListener(this);
    aclPanel.add(stateLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 0, 6, 6), 0, 0));
    aclPanel.add(aclComboBox, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));
    aclPanel.add(editButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 0, 6, 0), 0, 0));
    aclPanel.add(new JLabel(""), new GridBagConstraints(3, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 6, 0), 0, 0));

    // getAclList is abstract and is called here, during the superclass constructor, before any
    // subclass fields are initialised.
    AccessControlManager acmgr = getAclList().getAccessControlManager();
    new FieldACL();
    accessPanel = new AccessPanel(this, null, acmgr,
        true,
        true,
        false,
        workFlowItem.kind,
        true
    );

    this.add(aclPanel,
        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 6, 6), 0, 0));
    this.add(accessPanel,
        new GridBagConstraints(0, 1, 5, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  public Component getOwnerComponent() {
    return owner;
  }

  /**
   * Returns the appropriate acl list
   */
  public abstract WorkFlowACLList getAclList();

  /**
   * Returns the target label text
   */
  public abstract BundleString getLabelText();

  /**
   * Returns the current acl for the item
   */
  public abstract FieldACL getCurrentAcl();

  /**
   * Assigns the current acl for the item
   */
  public abstract void setCurrentAcl(FieldACL acl);

  /**
   * Called when the current state is changed.
   */
  @Override
  public void onNodeChanged(WorkFlowNode thenode) {
    node = thenode;
    refreshState();
  }

  /**
   * Assigns the combo box entry based on the users current selection.
   */
  public void updateSelection() {
    if ((node != null) && (getCurrentAcl() != null)) {
      String name = getCurrentAcl().getName();
      // An ACL with an empty or null name is treated as a custom list and selects the custom entry
      // at index 1; the listener is detached so the selection does not reset the access panel.
      if ((name != null) && (name.length() > 0)) {
        aclComboBox.setSelectedItem(getCurrentAcl());
      } else {
        aclComboBox.removeActionListener(comboListener);
        aclComboBox.setSelectedIndex(1);
        accessPanel.setAccessList(getCurrentAcl(), readOnly);
        aclComboBox.addActionListener(comboListener);
      }
    } else {
      aclComboBox.setSelectedIndex(0);
      accessPanel.resetState(true);
    }
  }

  /**
   * Rebuilds the combo entries with the listener removed, so filling the list fires no
   * onComboChanged calls.
   */
  public void reloadAclItems() {
    aclComboBox.removeActionListener(comboListener);
    aclComboBox.removeAllItems();
    aclComboBox.addItem(null);
    aclComboBox.addItem(bundle.getString("_Custom_"));
    aclComboBox.setSelectedIndex(0);
    for (MutableNamedItem comp : (Iterable<MutableNamedItem>) getAclList()) {
      aclComboBox.addItem(comp);
      // The ACL is matched by identity, so only the very object held by the node is selected.
      if ((node != null) && (comp == getCurrentAcl())) {
        aclComboBox.setSelectedItem(comp);
        if (comp != null) {
          accessPanel.setAccessList((FieldACL) comp, true);
        }
      }
    }
    // A current ACL that is not in the list leaves index 0 selected and is shown as editable.
    if ((node != null) && (getCurrentAcl() != null) && (aclComboBox.getSelectedIndex() == 0)) {
      aclComboBox.setSelectedIndex(0);
      accessPanel.setAccessList(getCurrentAcl(), false);
    }
    aclComboBox.addActionListener(comboListener);
  }

  /**
   * refreshState - Sets the enable state of the controls.
   */
  public void refreshState() {
    boolean enable = !readOnly;

    // if there's no node, then nothing is selected and everything here should be
    // disabled.
    if (node == null) {
      // With no node, every control is disabled whatever readOnly says.
      enable = false;
    }

    reloadAclItems();
    // set the enabled state each time in case the list becomes empty
    stateLabel.setEnabled(enable);
    aclComboBox.setEnabled(enable);
    editButton.setEnabled(enable);
    this.setEnabled(enable);
    // updateSelection must run after reloadAclItems, because it expects the null entry at index 0
    // and the custom entry at index 1.
    updateSelection();
    repaint();
  }

  /**
   * Called when the combo box selection has changed.
   */
  public void onComboChanged(ActionEvent e) {
    if (null != node) {
      Object obj = aclComboBox.getSelectedItem();
      // The only string entry is the custom one, which starts the access panel from an empty list;
      // any other entry, including null, is shown read-only.
      if (obj instanceof String) {
        accessPanel.setAccessList((AccessControlList) null, readOnly);
      } else {
        accessPanel.setAccessList((FieldACL) obj, true);
      }
    }
  }

  /**
   * Listens to all actions performed on this dialog subclass
   */
  @Override
  public void actionPerformed( ActionEvent evt )
  {
    if ( ( evt.getSource() == editButton ) && ( node != null ) )
    {
      NamedItemListDialog dlg = new NamedItemListDialog( sandbox, bundle.getString( "Access_Manager_title" ),
          getAclList(), null );
      dlg.setHelpPage( "dlgAccessManager" );
      dlg.show();
      this.repaint();
      if ( dlg.isOkPressed() || dlg.isDirty() )
      {
        // The map marks each edited item with FALSE and each deleted item with TRUE. cls is the
        // class of the first item, so it stays null when nothing was edited or deleted.
        HashMap map = new HashMap();
        Class cls = null;
        if ( dlg.isDirty() )
        {
          reloadAclItems();
          List nlist = dlg.getEditedItems();
          if ( nlist.size() > 0 )
          {
            cls = nlist.get( 0 ).getClass();
            for ( NamedItem item : (List<NamedItem>) nlist )
            {
              map.put( (SerializableReferenceProvider) item, Boolean.FALSE );
            }
          }
        }
        // get the selected ACL
        MutableNamedItem target = dlg.getSelectedItem();
        if ( target instanceof FieldACL )
        {
          aclComboBox.setSelectedItem( target );
          // reset the access list with the current selected acl
          accessPanel.setAccessList( (FieldACL) target, true );
        }
        if ( dlg.isDeleted() )
        {
          // Select the null entry at index 0, so no ACL stays selected.
          aclComboBox.setSelectedIndex( 0 );
          accessPanel.setAccessList( (FieldACL) aclComboBox.getSelectedItem(), true );
          List nlist = dlg.getDeletedItems();
          if ( nlist.size() > 0 )
          {
            cls = nlist.get( 0 ).getClass();
            for ( NamedItem item : (List<NamedItem>) nlist )
            {
              map.put( (SerializableReferenceProvider) item, Boolean.TRUE );
            }
          }
        }
        sandbox.notifyItemsChanged( cls, map );
      }
    }
  }

  /**
   * Save the changes from the UI to its model.
   */
  @Override
  public boolean save() {
    boolean ok = true;
    if (null != node) {
      // if the combo box's selected item is a string then the custom
      // item has been chosen. In that case, we want to save off the
      // settings that have been defined...
      // otherwise, the item chosen is an ACL so save that off.
      Object obj = aclComboBox.getSelectedItem();
      WorkFlowACL acl = null;
      // The custom entry is validated and copied into a new unnamed WorkFlowACL. If the custom
      // list is empty the ACL stays null, which stores no access at all.
      if (obj instanceof String) {

        // if no privilege is set, then the acl is null, which means no access
        // privileges for this operation.
        ok = accessPanel.validateAndSave();
        if (!ok) {
          // A failed validation returns before setCurrentAcl, so the node keeps its previous ACL
          // and the caller's card switch is refused.
          return false;
        }
        AccessControlList mylist = accessPanel.getAccessList();
        if (mylist.size() > 0) {
          acl = new WorkFlowACL("", workFlowItem.kind, mode);
          acl.copyFrom(mylist);
        }
      } else {
        // remember the selected ACL item
        acl = (WorkFlowACL) obj;
      }

      setCurrentAcl(acl);
    }
    return ok;
  }
}
