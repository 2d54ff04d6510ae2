/*
 * Lets the user pick one person from a tree that lists every matching user under an all-users root
 * and also files each user under their organization's category. getFieldData builds that tree and
 * returns the organization object as its model. The criteria passed to the constructor filter
 * which users are added. Selection is limited to a single path, and the replacement OK button is
 * enabled only while a user node is selected. Clicking OK copies that user into selectedUser
 * through handleResult and disposes the dialog; getSelectedUser then returns the choice.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SelectUserFromOrgsDialog extends GetMembersDialog
{
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.SelectUserFromOrgsDialog");
   /**
    * Root of the user tree; getFieldData clears it and builds it again on each call.
    */
   public DefaultMutableTreeNode rootNode;

//======================================================
   public SelectUserFromOrgsDialog(Frame parent, ResourceBundle bundle,
                                 String bundleKeyTitle, boolean isModal, BasicUser user,
                                 Criteria criteria)
   {
      // The base dialog is built before anything here, so its tree and button panel already exist
      // when initComponents3 swaps the OK button.
      super(parent, bundle, bundleKeyTitle, isModal, false, criteria);
      try
      {
         // Assigned before initComponents3 runs so that its search can highlight the user passed
         // in.
         selectedUser = user;
         hintLabel.setText("");
         initComponents3();
         pack();
      }
      catch (Exception e)
      {
         ErrorProcessing.reportWithContext(e, "Initialization error in SelectUserFromOrgsDialog");
      }
      // Sits outside the try, so the message is set even when component setup threw and was only
      // reported.
      setLocalizedMessage(SelectUserFromOrgsDialog.bundle, "Users_");
   }

//======================================================
   public BasicUser getSelectedUser()
   {
      return selectedUser;
   }

   /**
    * Searches the tree for the preselected user's display name before the base class changes
    * state, then shows or hides the custom OK button to match the enabled flag.
    */
   public void setEnabled(boolean isEnabled)
   {
      // Locate the selected user in the tree
      if (selectedUser != null)
      {
         FindTextDialog.JTreeFinder finder = new FindTextDialog.JTreeFinder(getMembersTree());
         finder.find(selectedUser.getDisplayName2(), 0, false);
      }
      super.setEnabled(isEnabled);
      okButton3.setVisible(isEnabled);
   }

//======================================================
   private BasicUser selectedUser = null;
   public ExtJButton okButton3 = null;
   public ExtJButton cancelButton2 = null;
   /**
    * Must run after the base constructor, because it removes the base OK button from the button
    * panel and puts okButton3 in its place.
    */
   public void initComponents3() throws Exception
   {
      setName("dlgSelectUsersFromOrgs");
// Set up Buttons

      // Add the Ok button and its handler
      okButton3 = new ExtJButton();
      okButton3.setBundleText(SelectUserFromOrgsDialog.bundle, "OK");
      // Pressing Enter in the dialog fires okButton3 and goes through the same onOkClicked3 path
      // as a click.
      getRootPane().setDefaultButton(okButton3);
      okButton3.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onOkClicked3(e);
         }
      });

      // Initially, disable button since there is no selection
      okButton3.setEnabled(false);

      okButton3.setMargin(new Insets(2, 4, 2, 4));

      getButtonPanel().remove(getOkButton());
      // Index 0 puts the replacement button first in the panel, where the removed base button was.
      getButtonPanel().add(okButton3, 0);

      // Single selection means handleResult and onTreeSelectionChanged only need the one path
      // returned by getSelectionPath.
      getMembersTree().getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      if (selectedUser != null)
      {
         FindTextDialog.JTreeFinder finder = new FindTextDialog.JTreeFinder(getMembersTree());
         finder.find(selectedUser.getDisplayName2(), 0, false);
      }
   }

//-----------------------------------------------------------------
   @Override
   public MutableTreeNode getFieldData()
   {
      // The organization model is saved and initialized before users are placed, because
      // findCategory looks up categories in it.
      rootNode = null;

      Organization orgs = new Organization();
      orgs.setSandbox(Util.getSandbox());
      try
      {
         Organization.save(orgs);
         orgs.initialize();
      }
      catch (Throwable p)
      {
         // Failures are reported but not rethrown, so the tree is still built from whatever state
         // orgs is in.
         ErrorProcessing.reportWithContext(p, "Error loading orgs in SelectUserFromOrgsDialog.createTreeNodes():");
      }

      // Create root categoey and tree node for all users
      rootNode = new DefaultMutableTreeNode(AccessItem.allUsersName());
      //  Fill orgs node with  users
      PersonList users = Util.getSandbox().getPersonList();

      ExtIterator matchingUsers = users.extIterator();
      if (criteria != null)
      {
         // Without criteria, every user in the sandbox person list goes into the tree.
         matchingUsers = new CriteriaExtIterator(matchingUsers, criteria);
      }
      // Resets the iterator so iteration starts from the first user.
      matchingUsers.reset();
      while (matchingUsers.hasNext())
      {
         BasicUser user = (BasicUser) matchingUsers.next();
         DefaultMutableTreeNode userNode = new DefaultMutableTreeNode(user);
         // Each user gets one node under the all-users root. A separate node is linked under their
         // organization's category only when findCategory finds one for the user's org ID;
         // otherwise the user appears only under the root.
         HierarchicalCategory parent = (HierarchicalCategory)orgs.findCategory(user.getOrgID(), false);
         if (parent != null)
         {
            parent.addLinkedChild(new DefaultMutableTreeNode(user));
         }
         rootNode.add(userNode);
      }
      // The all-users branch is attached to the organization tree, which is the node the method
      // returns.
      orgs.attachTree(rootNode);
      return orgs;
   }

   @Override
   public void onTreeSelectionChanged(TreeSelectionEvent e)
   {
      // Starts disabled, so an empty selection, the root node or an organization node all leave OK
      // disabled.
      boolean enableOkButton = false;
      // If any selected nodes are users, enable OK button
      TreePath selectionPath = getMembersTree().getSelectionPath();
      if (selectionPath != null)
      {
         Object lastPathComponent = selectionPath.getLastPathComponent();
         if (lastPathComponent instanceof DefaultMutableTreeNode)
         {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)lastPathComponent;
            Object uo = treeNode.getUserObject();
            if (uo instanceof BasicUser)
            {
               enableOkButton = true;
            }
         }
      }
      okButton3.setEnabled(enableOkButton);
   }

   @Override
   public void handleResult(int result)
   {
      // Get last selected node
      TreePath selectionPath = getMembersTree().getSelectionPath();
      // Make sure user is a selectable person
      Object obj = ((DefaultMutableTreeNode)selectionPath.getLastPathComponent()).getUserObject();
      // A non-user selection returns early and leaves the earlier selectedUser in place. The
      // result code passed in is not looked at.
      if (!(obj instanceof BasicUser))
      {
         return;
      }
      selectedUser = (BasicUser)((DefaultMutableTreeNode)selectionPath.getLastPathComponent()).getUserObject();
   }

//======================================================
   public void onOkClicked3(java.awt.event.ActionEvent e)
   {
      // Records the selection before disposing, so getSelectedUser returns the new choice once the
      // dialog closes.
      this.handleResult(JOptionPane.OK_OPTION);
      dispose();
   }

   @Override
   public boolean isSelectableObject(Object uo)
   {
      // Only the node whose user equals the current selectedUser counts as selectable; any object
      // that is not a BasicUser returns false.
      if (uo instanceof BasicUser)
      {
         return ((BasicUser)uo).equals(selectedUser);
      }
      else
      {
         return false;
      }
   }

}
