/*
 * Shows a members tree of organizations, their users and an all-users node, and turns the chosen
 * nodes into entries of an access control list. Depending on the access level, the tree also holds
 * generic user and organization fields of each matching field provider. getFieldData builds the
 * organization tree with the all-users node, buildTree adds the generic field nodes and swaps the
 * inherited OK button for mode-specific buttons, and onTreeSelectionChanged enables those buttons.
 * Each button maps to a result code for handleResult, which inserts access items sorted into the
 * list before the dialog closes; callers read the list through getAccessList. buildAccessItems
 * builds a comparable flat list without a dialog.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class AddAccessDialog extends GetMembersDialog  {
   /** Resource bundle from which labels and buttons are extracted. */
   public static ResourceBundle messages = ExtResourceBundle.forBaseName("framework.AddAccessDialog");

   /**
    * The all-users node built in getFieldData; selection handling compares nodes to it by identity
    * to recognise the all-users entry.
    */
   public DefaultMutableTreeNode rootNode;

   /**
    * Replaces the inherited OK button in modes 1 to 3; its result code depends on mode, as set in
    * onOkClicked2.
    */
   public ExtJButton okButton2 = null;

   /**
    * Placed in the button panel only in mode 3, but created, enabled and disabled in every mode.
    */
   public ExtJButton subOrgsButton = null;

   // mode 1: organizations, 2: users, 3: organizations and users (decides the buttons shown)
   public int mode = 1;

   // access level used to list generic user and organization fields, -1 for none
   public int accessType = -1;

   /**
    * Set from filterByAccessLevel: when true with accessType -1, no generic fields are listed, and
    * it also decides whether flagged fields are excluded.
    */
   public boolean restrictFilter = true;

   /**
    * Created in buildTree and filled by handleResult; stays null if buildTree throws before it is
    * created.
    */
   private AccessControlList accessList = null;

   /** Constructor.*/
   public AddAccessDialog(final Frame parent, ResourceBundle aMstrBundle, String aTitle, boolean modal,
         boolean filterUsers, int mode, int accessType) {
      this(parent, aMstrBundle, aTitle, modal, filterUsers, mode, accessType, true);
   }

   /** Constructor
     * @param parent
     * @param aMstrBundle
     * @param aTitle
     * @param modal
     * @param filterUsers - restrict the selection to user nodes
     * @param mode 1 -> organizations, 2 -> users, 3 -> organizations and users
     * @param accessType access level used to list generic user and organization fields, or -1
     * @param filterByAccessLevel - passed to the field filter to exclude flagged fields
    */
   public AddAccessDialog(final Frame parent, ResourceBundle aMstrBundle, String aTitle, boolean modal,
         boolean filterUsers, int mode, int accessType, boolean filterByAccessLevel) {
      super(parent, aMstrBundle, aTitle, modal);
      this.mode = mode;
      this.accessType = accessType;
      this.restrictFilter = filterByAccessLevel;
      
      

      // A failure while building the tree is reported and construction continues with whatever was
      // built.
      try {
         // build tree view
         buildTree();
         pack();

         if (filterUsers) {
            // restrict selection to user nodes
            getMembersTree().setSelectionModel(new UsersOnlySelectionModel());
         }

      }
      catch (Exception ex) {
         ErrorProcessing.reportWithContext(ex, "Initialization error in AddAccessDialog");
      }

      setLocalizedMessage(messages, "Users_");

      // get the first selection ready
      getMembersTree().setSelectionRow(0);
   }

   /** Returns list of selected access items.*/
   public AccessControlList getAccessList() {
      return accessList;
   }

   /** Query to extract list of defined users/orgs.*/
   static class UserProviderFilter implements Criteria {
      public Criteria criteria;

      /**
       * Stored and passed on by clone but not read by accepts.
       */
      public int accessType;

      /**
       * When true, fields carrying the flag bit tested in accepts are rejected before the wrapped
       * criteria is asked.
       */
      public boolean excludeFlagged = true;

      public UserProviderFilter(int accessType, int type, boolean excludeFlagged) {
         // The int form wraps a field type in a type criteria; buildTree pairs 512 with the
         // generic users node and 16384 with the generic organizations node.
         this.criteria = new DefaultFieldListProvider.FieldTypeCriteria(type);
         this.accessType = accessType;
         this.excludeFlagged = excludeFlagged;
      }

      public UserProviderFilter(int accessType, Criteria criteria, boolean excludeFlagged) {
         this.accessType = accessType;
         this.criteria = criteria;
         this.excludeFlagged = excludeFlagged;
      }

      @Override
      public boolean accepts(Object o) {
         // Only Field objects can pass; anything else, null included, is rejected.
         if (o instanceof Field) {
            Field field = (Field) o;
            if (excludeFlagged && (field.hasFlags(67108864))) {
               return false;
            }
            return criteria.accepts(o);
         }
         else {
            return false;
         }
      }

      @Override
      public Object clone() {
         // The clone shares the same criteria object rather than a copy of it.
         return new UserProviderFilter(accessType, criteria, excludeFlagged);
      }
   }

   public void buildTree() throws Exception {

      // add the generic user and organization fields of each provider to the tree

      if ( !(accessType == -1 && restrictFilter == true)) {

         // Generic fields are skipped only when accessType is -1 and restrictFilter is true.
         // Example: accessType -1 with restrictFilter false lists them at level 0 and keeps
         // flagged fields, because the filter's excludeFlagged is restrictFilter.
         if (restrictFilter == false && accessType == -1) {
            // This overwrites the accessType field itself, not just a local value.
            accessType = 0;
         }

         HierarchicalCategory orgH = null;

         Sandbox sb = Util.getSandbox();
         // Provider ids 0 to 33 are scanned; a provider is used when its relation to the access
         // level is 1, or for provider 7 at level 1 whatever the relation.
         for (int p_id = 0; p_id < 34; p_id++) {
            if (sb.getProviderRelation(accessType, p_id) == 1
                  || (accessType == 1 && p_id == 7)) {

               ExtIterator it = new CriteriaExtIterator(sb.getFieldListProvider(p_id).getFields(),
                     new UserProviderFilter(accessType, 512, restrictFilter));

               it.start();
               // A provider's group node is created only when at least one field passes the
               // filter, so providers with no matching fields add no node.
               if (it.hasNext()) {
                  DefaultMutableTreeNode rbsH = new DefaultMutableTreeNode(MessageFormat.format(
                        messages.getString("Generic_Users_Node"), FieldListProvider.PROVIDER_NAMES[p_id]));
                  while (it.hasNext()) {
                     rbsH.add(new DefaultMutableTreeNode(it.next()));
                  }
                  // The tree root is fetched lazily when the first group node is added and is cast
                  // to HierarchicalCategory.
                  if (orgH == null) {
                     orgH = (HierarchicalCategory) getMembersTree().getModel().getRoot();
                  }
                  orgH.addLinkedChild(rbsH);
               }

               ExtIterator itGroups = new CriteriaExtIterator(sb.getFieldListProvider(p_id).getFields(),
                     new UserProviderFilter(accessType, 16384, restrictFilter));

               itGroups.start();
               if (itGroups.hasNext()) {
                  DefaultMutableTreeNode rbsH = new DefaultMutableTreeNode(MessageFormat.format(
                        messages.getString("Generic_Orgs_Node"), FieldListProvider.PROVIDER_NAMES[p_id]));
                  while (itGroups.hasNext()) {
                     rbsH.add(new DefaultMutableTreeNode(itGroups.next()));
                  }
                  if (orgH == null) {
                     orgH = (HierarchicalCategory) getMembersTree().getModel().getRoot();
                  }
                  orgH.addLinkedChild(rbsH);
               }

            }

         }

         // One structure-change event after all additions makes the tree model reload the root's
         // children; nothing is fired when no node was added.
         if (orgH != null) {
            ((DefaultTreeModel) getMembersTree().getModel()).nodeStructureChanged(orgH);
         }
      }

      // ==============================================================

      okButton2 = new ExtJButton();
      // Both buttons and the access list are created in every mode; for a mode other than 1 to 3,
      // neither button is placed and the inherited OK button stays.
      subOrgsButton = new ExtJButton();
      accessList = new AccessControlList();

      // ==============================================================
      if (mode == 1) {
         // Modes 1 and 2 differ only in tooltip: the new button becomes the default button and
         // takes the inherited OK button's slot at index 0.
         okButton2.setBundleText(messages, "OK");
         getRootPane().setDefaultButton(okButton2);
         okButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               onOkClicked2(e);
            }
         });
         okButton2.setEnabled(false);
         okButton2.setMargin(new Insets(2, 4, 2, 4));
         okButton2.setToolTipText(messages.getString("Add_Selected_Org_s_and_or"));

         getButtonPanel().remove(getOkButton());
         getButtonPanel().add(okButton2, 0);
      }
      else if (mode == 2) {
         okButton2.setBundleText(messages, "OK");
         getRootPane().setDefaultButton(okButton2);
         okButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               onOkClicked2(e);
            }
         });
         okButton2.setEnabled(false);
         okButton2.setMargin(new Insets(2, 4, 2, 4));
         okButton2.setToolTipText(messages.getString("Add_Selected_User_s_"));

         getButtonPanel().remove(getOkButton());
         getButtonPanel().add(okButton2, 0);
      }
      else if (mode == 3) {
         // Mode 3 sets no default button and shows two buttons: this one adds organizations with
         // their direct users, and the second adds them with their sub-organizations.
         okButton2.setBundleText(messages, "Orgs");
         okButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               onOkClicked2(e);
            }
         });
         okButton2.setEnabled(false);
         okButton2.setMargin(new Insets(2, 4, 2, 4));
         okButton2.setToolTipText(messages.getString("Add_Selected_Org_s_and_User_s_"));

         subOrgsButton.setBundleText(messages, "Orgs_SubOrgs");
         subOrgsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               onSubOrgsClicked(e);
            }
         });
         subOrgsButton.setEnabled(false);
         subOrgsButton.setMargin(new Insets(2, 4, 2, 4));
         subOrgsButton.setToolTipText(messages.getString("Add_Selected_Org_s_and_User_s_1"));

         getButtonPanel().remove(getOkButton());
         getButtonPanel().add(okButton2, 0);
         getButtonPanel().add(subOrgsButton, 1);
      }
   }

   /**
    * override to return the top node of information in the MembersTree.
    */
   @Override
   public MutableTreeNode getFieldData() {
      Organization organization = null;
      rootNode = null;

      // now get the orgtree.
      organization = new Organization();
      // A fresh organization is built for the current sandbox; a load failure is reported and the
      // tree is built from whatever loaded.
      organization.setSandbox(Util.getSandbox());
      try {
         Organization.saveOrganization(organization);
         organization.load();
      }
      catch (Throwable t) {
         ErrorProcessing
               .reportWithContext(t, "Error loading orgs in AddAccessDialog.createTreeNodes():");
      }
      rootNode = new DefaultMutableTreeNode(AccessItem.allUsersName());

      // Each user gets two separate node objects: one always under the all-users node and, when
      // the user's organization is found, another linked under that organization.
      for (Iterator iter = Util.getSandbox().getUserList().usersIterator(); iter.hasNext();) {
         BasicUser usr = (BasicUser) iter.next();

         DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(usr);

         //put the user in their respective place in the organization hierarchy
         BasicHierarchicalCategory TheirOrg = organization.getChildById(usr.getOrgID(), false);
         if (TheirOrg != null) {

            DefaultMutableTreeNode t = new DefaultMutableTreeNode(usr);
            TheirOrg.addLinkedChild(t);
         }
         rootNode.add(dmtn);
      }

      // attach the all-users node to the organization tree
      organization.addLinkedChild(rootNode);
      // The all-users node is linked under the organization after all users are placed, and the
      // organization is returned as the top node.
      return organization;
   }

   /**
    * Enables the OK and sub-organization buttons when a user, a generic field,
    * the all-users node or an organization is selected.
    */
   @Override
   public void onTreeSelectionChanged(TreeSelectionEvent treeevent) {
      boolean enabl = false;
      ExtJTree treeview = getMembersTree();

      TreePath[] tp = treeview.getSelectionPaths();
      // Any selection enables the buttons by default; the type check below overrides this only
      // when the lead path is visible.
      if (tp != null && tp.length > 0)
         enabl = true;

      // must be visible! the selection is either an Organization, or a
      // DefaultMutableTreeNode containing a BasicUser, a Field or the all-users entry.

      if (treeview.isVisible(treeview.getLeadSelectionPath())) {
         Object selectedOne = treeview.getLastSelectedPathComponent();

         if (selectedOne instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) selectedOne;
            Object usrobj = dmtn.getUserObject();
            // Users, generic fields, the all-users node and organizations enable the buttons;
            // anything else disables them, such as a provider's group node, whose user object is a
            // formatted label string.
            if ((usrobj instanceof BasicUser) || (usrobj instanceof Field)
                  || selectedOne == rootNode) {
               enabl = true;
            }
            else {
               enabl = false;
            }
         }
         else if (selectedOne instanceof Organization) {
            enabl = true;
         }
         else {
            enabl = false;
         }
      }

      // Both buttons always share one state, even in modes where the sub-organization button is
      // not shown.
      okButton2.setEnabled(enabl);
      subOrgsButton.setEnabled(enabl);
   }

   /**
    * Adds the selected organizations, users and generic fields to the access list.
    * A result of 2 also adds the users of selected organizations, 1 their sub-organizations.
    */
   @Override
   public void handleResult(int result) {
      TreePath[] selectednodes;
      selectednodes = getMembersTree().getSelectionPaths();
      // With nothing selected, a message is shown and the access list is left as it was.
      if (selectednodes == null) {
         // Error message
         MessageDialog.showMessage(messages.getString("Must_select_a_member"), 0);
         return;
      }

      for (int i = 0; i < selectednodes.length; i++) {
         if (selectednodes[i].getLastPathComponent() instanceof Organization) {
            Organization rbs = (Organization) (selectednodes[i]).getLastPathComponent();
            int rbs_type = 0;
            boolean hasSubOrganizations = false;
            // An organization without a parent category becomes a type 1 item; any other becomes a
            // type 2 item that also records whether it has children.
            if (rbs.getParentCategory() == null) {
               rbs_type = 1;
            }
            else {
               rbs_type = 2;
               if (rbs.hasChildren()) {
                  hasSubOrganizations = true;
               }
            }

            // Add RBS (top level and sub level)
            if (rbs_type == 1) {
               AccessItem at = new AccessItem(rbs_type, rbs.getInternalId(), rbs.getName());
               // Organization items are inserted without the contains check used for users and
               // fields.
               accessList.insertSorted(at);
            }
            else {
               AccessItem at = new AccessItem(rbs_type, rbs.getInternalId(), rbs.getName(),
                     hasSubOrganizations);
               accessList.insertSorted(at);
            }

            // Add Users
            if (result == 2) // Add only users under the current rbs node
            {
               // Only the organization's direct linked children are scanned; nodes whose user
               // object is not a BasicUser are passed over, and users already listed are not added
               // twice.
               ExtIterator users = rbs.getLinkedChildIterator();
               while (users.hasNext()) {
                  TreeNode child = (TreeNode) users.next();
                  Object userob = ((DefaultMutableTreeNode) child).getUserObject();
                  if (userob instanceof BasicUser) {
                     BasicUser user = (BasicUser) ((DefaultMutableTreeNode) child).getUserObject();

                     AccessItem at = new AccessItem(3, user
                           .getPersonID(), user.getDisplayName2());
                     if (!accessList.contains(at)) {
                        accessList.insertSorted(at);
                     }
                  }
               }
            }

            // Add sub-organizations of the current rbs node
            if (result == 1) {
               // Every descendant that is an Organization is added as type 2 with its own children
               // flag; result 1 adds no users.
               ExtIterator children = rbs.getDescendants();
               AccessItem at = null;
               while (children.hasNext()) {
                  HierarchicalCategory oc = (HierarchicalCategory) children.next();
                  if (oc instanceof Organization) {
                     Organization org = (Organization) oc;
                     hasSubOrganizations = false;
                     if (org.hasChildren()) {
                        hasSubOrganizations = true;
                     }
                     at = new AccessItem(2, org.getInternalId(), org.getName(),
                           hasSubOrganizations);
                     accessList.insertSorted(at);
                  }
               }

            }

         }
         else // User
         {

            // Check if user or field
            if (((DefaultMutableTreeNode) selectednodes[i].getLastPathComponent())
                  .getUserObject() instanceof BasicUser) {
               // Users become type 3 items keyed by person id with their display name, and
               // duplicates are skipped.
               BasicUser user = (BasicUser) ((DefaultMutableTreeNode) selectednodes[i]
                     .getLastPathComponent()).getUserObject();
               AccessItem at = new AccessItem(3, user.getPersonID(),
                     user.getDisplayName2());
               if (!accessList.contains(at)) {
                  accessList.insertSorted(at);
               }
            }
            else if (((DefaultMutableTreeNode) selectednodes[i].getLastPathComponent()) == rootNode) {
               // The all-users node is recognised by identity and stored with -99 as both type and
               // id.
               AccessItem at = new AccessItem(-99, -99L,
                     AccessItem.allUsersName());
               if (!accessList.contains(at)) {
                  accessList.insertSorted(at);
               }

            }
            else if (((DefaultMutableTreeNode) selectednodes[i].getLastPathComponent())
                  .getUserObject() instanceof Field) {
               // A generic field becomes its own item; any other node, such as a provider's group
               // node, matches none of these branches and adds nothing.
               Field f = (Field) ((DefaultMutableTreeNode) selectednodes[i].getLastPathComponent())
                     .getUserObject();
               AccessItem at = new AccessItem(f);
               if (!accessList.contains(at)) {
                  accessList.insertSorted(at);
               }

            }
         }
      }

   }

   /**
    * Adds the selection and closes the dialog.
    */
   public void onOkClicked2(ActionEvent event) {
      // Mode 1 maps to result 3, which adds only the selected organizations and no users; modes 2
      // and 3 map to result 2, which adds organizations with their direct users. Selected users,
      // fields and the all-users node are added for every result.
      int buttonNumber = 2;
      if (mode == 1) {
         buttonNumber = 3;
      }
      handleResult(buttonNumber);
      dispose();
   }

   /**
    * Adds the selection with its sub-organizations and closes the dialog.
    */
   public void onSubOrgsClicked(ActionEvent event) {
      // Result 1 adds the selected organizations and all their descendant organizations.
      handleResult(1);
      dispose();
   }

   /**
    * TreeSelection Model that only accepts nodes holding users or user providers
    */
   static class UsersOnlySelectionModel extends DefaultTreeSelectionModel {
      public UsersOnlySelectionModel() {
         super();
      }

      @Override
      public void addSelectionPath(TreePath t) {
         // Only paths ending in a DefaultMutableTreeNode holding a BasicUser or a
         // BasicUserProvider are added; others are silently ignored.
         Object last = t.getLastPathComponent();
         if (last instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) last;
            Object usr = dmtn.getUserObject();
            if (usr instanceof BasicUser
                  || usr instanceof BasicUserProvider) {
               super.addSelectionPath(t);
            }
            // else ignore the failed add
         }
      }

      @Override
      public void setSelectionPath(TreePath t) {
         // The same rule applies when replacing the selection; a rejected path leaves the existing
         // selection unchanged.
         Object last = t.getLastPathComponent();
         if (last instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) last;
            Object usr = dmtn.getUserObject();
            if (usr instanceof BasicUser
                  || usr instanceof BasicUserProvider)
               super.setSelectionPath(t);
         }
      }
   }

   @Override
   public boolean isSelectableObject(Object o) {
      return false;
   }

   public static List buildAccessItems(int id, boolean fullpath) {
      List l = new ArrayList();

      AccessItem ri = null;
      String RBSPath = null;

      Organization top = null;

      // Organizations are listed first, then the all-users entry, then users, then generic fields,
      // each appended in iteration order.
      top = Util.getSandbox().getTopOrganization();

      ExtIterator it = Organization.iterateOrganizationTree(top);


      it.start();
      while (it.hasNext()) {
         Organization rbs = (Organization) it.next();
         // fullpath chooses the full name at the sandbox's current date, otherwise the short name;
         // the top organization becomes type 1 and every other one type 2 with its children flag.
         if (fullpath)
            RBSPath = rbs.getFullName(Util.getSandbox().getCurrentDate());
         else
            RBSPath = rbs.getShortName();
         if (rbs.equals(top))
            l.add(new AccessItem(1, top.getInternalId(), RBSPath));
         else
            l.add(new AccessItem(2, rbs.getInternalId(), RBSPath, rbs
                  .hasChildren()));
      }
      // add All Users
      l.add(new AccessItem(-99, -99L, AccessItem
            .allUsersName()));
      // add users
      String usrName;
      for (Iterator iter = Util.getSandbox().getUserList().usersIterator(); iter.hasNext();) {
         BasicUser usr = (BasicUser) iter.next();

         usrName = (fullpath ? usr.getDisplayNameWithEmail() : usr.getName());
         // Users whose chosen name is null or empty are left out.
         if (usrName != null && usrName.length() > 0)
            l.add(new AccessItem(3, usr.getPersonID(), usrName));
      }

      int accessLevel = id;
      // Generic fields are listed unless id is -1 and fullpath is false; with fullpath the level
      // is forced to 0 whatever id is. Example: id 2 scans providers at level 0 with fullpath
      // true, and at level 2 with fullpath false.
      if (accessLevel != -1 || fullpath == true) {

         if (fullpath == true) {
            accessLevel = 0;
         }

         Sandbox sb = Util.getSandbox();
         for (int p_id = 0; p_id < 34; p_id++) {
            if (sb.getProviderRelation(accessLevel, p_id) == 1
                  || (accessLevel == 1 && p_id == 7)) {

               // Fields are read from each matching provider.
               ExtIterator it1 = new CriteriaExtIterator(Util.getSandbox().getFieldListProvider(p_id).getFields(),
                     new UserProviderFilter(0,
                           512, true));

               it1.start();
               if (it1.hasNext()) {
                  while (it1.hasNext()) {
                     Object next = it1.next();
                     if (next instanceof Field) {
                        Field field = (Field) next;
                        ri = new AccessItem(field);
                        if (fullpath) {
                           // With fullpath, the name is formatted from the field name and its
                           // provider's name; otherwise the plain field name is used.
                           ri.setName(MessageFormat.format(messages.getString("0_1_Generic_User"),
                                 field.getName(), FieldListProvider.PROVIDER_NAMES[field.getProviderId()]));
                        }
                        else {
                           ri.setName(field.getName());
                        }
                        l.add(ri);
                     }
                  }
               }
               ExtIterator itGroups = new CriteriaExtIterator(Util.getSandbox().getFieldListProvider(p_id).getFields(),
                     new UserProviderFilter(0,
                           16384, true));

               itGroups.start();
               if (itGroups.hasNext()) {
                  while (itGroups.hasNext()) {
                     Object next = itGroups.next();
                     if (next instanceof Field) {
                        Field field = (Field) next;
                        ri = new AccessItem(field);
                        if (fullpath) {
                           // Organization fields get the same naming, formatted with the generic
                           // organization label.
                           ri.setName(MessageFormat.format(messages.getString("0_1_Generic_Org"),
                                 field.getName(), FieldListProvider.PROVIDER_NAMES[field.getProviderId()]));
                        }
                        else {
                           ri.setName(field.getName());
                        }
                        l.add(ri);
                     }
                  }
               }
            }
         }
      }
      return l;
   }
}
