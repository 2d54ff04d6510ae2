package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.framework.ACL;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeModel;

/**
 * Dialog listing who may act on one issue or forum file, as a tree built from that item's field
 * ACL; exactly one of issue and forumFile is expected to be set by the constructor.
 */
public class ResponsiblePeopleDialog extends ExtJDialog
{
  /**
   * Stores the resource bundle strings from the PropertyResourceBundle.
   */
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.ResponsiblePeopleDialog");

  /**
   * Defines the main panel for the dialog.
   */
  public JPanel mainPanel = new JPanel();

  /**
   * Defines grid bag layout manager for the main panel.
   */
  public ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();

  /**
   * Defines a label that describes the type of combo box item selected.
   */
  public ExtJLabel displayTypeLabel = new ExtJLabel(false);

  /**
   * The display type combo box.
   */
  public ExtJComboBox displayTypeCombo = new ExtJComboBox();

  /**
   * Defines the scroll pane for the responsible people tree.
   */
  public JScrollPane treeScrollPane = new JScrollPane();

  /**
   * Defines the Responsible Person(s) tree for this file.
   */
  public ExtJTree responsibleTree = new ExtJTree();

  /**
   * The Responsible People tree model.
   */
  public DefaultTreeModel treeModel = null;

  /**
   * Defines the empty border for the main panel of the dialog.
   */
  public Border emptyBorder;

  /**
   * Defines the panel for help and ok buttons.
   */
  public JPanel buttonPanel = new JPanel();

  /**
   * The help button.
   */
  public ExtJButton helpButton = new ExtJButton();

  /**
   * The OK button.
   */
  public ExtJButton okButton = new ExtJButton();

  /**
   * Unused
   */
  public long fileID = 0;

  /**
   * Unused
   */
  public long projectID = 0;

  /**
   * Unused
   */
  public long origUserID = 0;

  /**
   * Unused
   */
  public long pendingUserID = 0;

  /**
   * Unused
   */
  public boolean approverChanged = false;

  /**
   * Set if this is a Forum File.
   */
  public ForumFile forumFile = null;

  /**
   * Set if this is a Issue or Support Request.
   */
  public IssueObject issue = null;

  /**
   * The layout for buttons is a grid layout.
   */
  public GridLayout buttonLayout = new GridLayout();

  /**
   * If true and the third display choice is available, the Display
   * choice defaults to it.
   */
  private boolean preferOrganizations = false;

  /**
   * Constructor
   */
  public ResponsiblePeopleDialog(IssueObject item, boolean preferOrganizations)
  {
    super(Client.getMainFrame());
    setName("dlgResponsiblePeople");
    try
    {
      setLocalizedTitle(resourceBundle, "Responsible_Person_s_");
      issue = item;
      this.preferOrganizations = preferOrganizations;
      getFieldData();
      initComponents();
    }
    catch(Throwable e)
    {
      ErrorProcessing.report(e);
    }
  }

  /**
   * Constructor
   */
  public ResponsiblePeopleDialog(ForumFile f, boolean preferOrganizations)
  {
    super(Client.getMainFrame());
    setName("dlgResponsiblePeople");

    try
    {
      setLocalizedTitle(resourceBundle, "Responsible_Person_s_");
      forumFile = f;
      this.preferOrganizations = preferOrganizations;

      getFieldData();
      initComponents();
    }
    catch(Throwable e)
    {
      ErrorProcessing.report(e);
    }
  }

  /**
   * true when populating
   */
  private boolean populating = false;

  /**
   * Fill the display type choices and build the tree.
   */
  public void getFieldData()
  {
    // Selecting an index fires the combo's action listener; the flag keeps onDisplayTypeChanged
    // from rebuilding the tree mid-population, and refreshTree runs once below instead.
    populating = true;
    // Loads the display type choices.
    displayTypeCombo.addItem(resourceBundle.getString("Individual_names_only"));
    displayTypeCombo.addItem(resourceBundle.getString("Organizations_and_individuals"));
    if (!hasEditRights())
    {
      // The third choice, with permission warnings, is only offered when the current person lacks
      // edit rights on the item.
      displayTypeCombo.addItem(resourceBundle.getString("Organizations_and_individuals1"));
      // Index 2 exists only inside this branch, so the preference is ignored when the third choice
      // is absent.
      if (preferOrganizations)
        displayTypeCombo.setSelectedIndex(2);
    }
    refreshTree();
    populating = false;
  }

  /**
   * Linked items (project id above zero) check rightBit45Set; unlinked issues check rightBit68Set
   * and unlinked forum files rightBit67Set.
   */
  private boolean hasEditRights()
  {
    int linkStatus = 0;

    if(issue != null && issue.getProjectId() > 0)
      linkStatus = 1;
    if(forumFile != null && forumFile.getProjectId() > 0)
      linkStatus = 1;

    if(linkStatus != 0)
    { // then file is linked
      if(Client.getUser().getPerson().getRights().hasSubRight(Rights.rightBit45Set))
        return true;
    }
    else
    {
      if(issue != null && Client.getUser().getPerson().getRights().hasSubRight(Rights.rightBit68Set))
        return true;
      if(forumFile != null && Client.getUser().getPerson().getRights().hasSubRight(Rights.rightBit67Set))
        return true;
    }

    return false;
  }

  /**
   * refresh the tree on the screen based on the most recently selected
   * display type.
   */
  public void refreshTree()
  {
    int selectionIndex = displayTypeCombo.getSelectedIndex();
    // The root is hidden (setRootVisible(false)), so its type and label never show; every visible
    // node hangs below it.
    ResponsiblePeopleTreeNode rootNode = new ResponsiblePeopleTreeNode(5, "Hidden");
    treeModel = new DefaultTreeModel(rootNode);

    // Index 0 lists names only, index 1 adds organizations and groups, index 2 also adds red
    // warning entries for users lacking an upper-level permission.
    if (selectionIndex == 0)
      addAllResponsibleNodes();
    else if (selectionIndex == 1)
      buildAccessTree(false);
    else if (selectionIndex == 2)
      buildAccessTree(true);

    responsibleTree.setModel(treeModel);
    expandTreeRoots();
  }

  private FieldACL getFieldAcl()
  {
    if (issue != null)
      return issue.getFieldAcl(Util.getSandbox());
    else if (forumFile != null)
      return forumFile.getBaseACL(Util.getSandbox());
    return null;
  }

  private ACL getWorkAcl()
  {
    if (issue != null)
      return issue.getSecondaryAcl();
    else if (forumFile != null)
      return forumFile.getNodeAccessACL();
    return null;
  }

  private ACL getParentAcl()
  {
    if (issue != null)
      return issue.getAcl();
    else if (forumFile != null)
      return forumFile.getTypeAccessACL();
    return null;
  }

  private long getParentId()
  {
    if (issue != null)
      return issue.getParentId();
    else if (forumFile != null)
      return forumFile.getProjectId();
    return 0;
  }

  /**
   * Expands the tree fully.
   */
  public void expandTreeRoots()
  {
    responsibleTree.expandAll();
  }

  private void addAllResponsibleNodes()
  {
    ResponsiblePeopleTreeNode treeRootNode = (ResponsiblePeopleTreeNode)treeModel.getRoot();
    // Add the head level node.
    ResponsiblePeopleTreeNode parentNode = new ResponsiblePeopleTreeNode(0, resourceBundle.getString("All_Responsible_People"));
    treeModel.insertNodeInto(parentNode, treeRootNode, 0);

    // The Access Control Manager used to evaluate access control rows.
    AccessControlManager acm = AccessControlManager.getDefault();

    // Get the ACL logic for the file.
    FieldACL acl = getFieldAcl();

    // With no field ACL, only the issue's responsible person, or a "none" entry, is shown, and the
    // empty "All responsible people" heading is taken back out.
    if(acl == null)
    {
      ResponsiblePeopleTreeNode node;
      if(issue != null && issue.responsible != null)
        node = new ResponsiblePeopleTreeNode(3, issue.responsible.getDisplayName2());
      else
        node = new ResponsiblePeopleTreeNode(4, resourceBundle.getString("No_responsible_persons_no"));
      treeModel.insertNodeInto(node, treeRootNode, treeRootNode.getChildCount());
      treeModel.removeNodeFromParent(parentNode);
      return;
    }
    // Create a duplicated ACL logic so we can modify it.
    FieldACL generatedFAcl = (FieldACL)(acl.clone());

    // Modify our duplicated ACL logic to represent the ACL logic in our Work Package context.
    // If we're in a forum, use the forum file.
    if(forumFile != null)
    {
      acm = AccessControlManager.getDefault();
      generatedFAcl.applyForumFile(forumFile, Util.getSandbox());   // modify our duplicated ACL based on the state of the original forum
    }
    else
      generatedFAcl.applyFieldAccess(issue, Util.getSandbox());   // modify our duplicated ACL based on the state of the original project

    // Retrieve the File's Field type ACL for the information we want to check permissions on.
    generatedFAcl.applyUserItems(Util.getSandbox());   // access the ACL based on Users/Organizations

    if(generatedFAcl != null)
    {
      // Enumerate the areas of the ACL Field Engine.
      Iterator enumeration = generatedFAcl.indexedIterator();
      // Sorted set of the nodes to insert.
      TreeSet sortedNodes = new TreeSet();
      ResponsiblePeopleTreeNode node;
      AccessItem areaInfo;

      // Enumerate the area's of our ACL logic in order to find the desired information.
      while(enumeration.hasNext())
      {
        areaInfo = (AccessItem)enumeration.next();
        // Check the collaboration area for entries.  When we find one and the
        // user is allowed perform permissions on that area/operation, track
        // the element in the sorted set.
        if(areaInfo.getType() == 3)
        { // then individual user found
          if(acm.isAllowed(areaInfo, "Perform"))
          {
            node = new ResponsiblePeopleTreeNode(3, areaInfo.getName());
            sortedNodes.add(node);
          }
        }
        // Type 5 entries carry an access id rather than a name; ids not found in the sandbox user
        // list are skipped.
        if(areaInfo.getType() == 5)
        { // then individual user found
          if(acm.isAllowed(areaInfo, "Perform"))
          {
            BasicUser user = Util.getSandbox().getUserList().getUser(areaInfo.getAccessId());
            if(user != null)
            {
              node = new ResponsiblePeopleTreeNode(3, user.getDisplayName2());
              sortedNodes.add(node);
            }
          }
        }
      }

      // Now go through the set and insert everything in the tree in sorted order.
      Iterator itr = sortedNodes.iterator();
      while(itr.hasNext())
      {
        node = (ResponsiblePeopleTreeNode)itr.next();
        treeModel.insertNodeInto(node, parentNode, parentNode.getChildCount());
      }
    }
  }

  public void buildAccessTree(boolean showWarnings)
  {
    // Get the root of the tree model.
    ResponsiblePeopleTreeNode treeRootNode = (ResponsiblePeopleTreeNode)treeModel.getRoot();

    StringBuffer userName = new StringBuffer();

    // The Access Control Manager used to evaluate access control rows.
    AccessControlManager acm = AccessControlManager.getDefault();
    AccessControlManager acmProject = AccessControlManager.getProjectManager();
    AccessControlManager acmOrg = AccessControlManager.getOrganizationManager();
    AccessControlManager acmFileOrg = AccessControlManager.getFileOrganizationManager();
    // Hierarchy organization manager.
    AccessControlManager acmHierOrg = AccessControlManager.getHierarchyManager();

    AccessControlManager.getHierarchyManager();

    Iterator enumeration;
    TreeSet sortedItems;
    TreeSet sortedNodes = new TreeSet();
    ResponsiblePeopleTreeNode node;
    AccessItem areaInfo;
    AccessItem individual;
    String label;
    String missingLevel;
    int index = 0;
    boolean containsUsers;
    boolean containsIncomplete;
    boolean onFile = false;

    BitSet bitSet = Rights.rightBit68Set;

    // Get the ACL logic for the file.
    FieldACL acl = getFieldAcl();

    // Unlike addAllResponsibleNodes, the entry goes directly under the root with no heading.
    if(acl == null)
    {
      ResponsiblePeopleTreeNode nodeNoACL;

      if((issue != null) && (issue.responsible != null))
        nodeNoACL = new ResponsiblePeopleTreeNode(3, issue.responsible.getDisplayName2());
      else
        nodeNoACL = new ResponsiblePeopleTreeNode(4, resourceBundle.getString("No_responsible_persons_no"));

      treeModel.insertNodeInto(nodeNoACL, treeRootNode, treeRootNode.getChildCount());
      return;
    }

    FieldACL generatedFAcl = (FieldACL)(acl.clone());

    // Modify our duplicated ACL based on the state of the original FORUM

    if(forumFile != null)
    {
      onFile = true;
      acm = AccessControlManager.getDefault();
      generatedFAcl.applyForumFile(forumFile, Util.getSandbox());   // The modified duplicated ACL
      // Forum files check rightBit67Set as the fallback right at organization level; issues keep
      // rightBit68Set.
      bitSet = Rights.rightBit67Set;
    }
    else
    {
      // For issues, the parent-level check uses the hierarchy manager in place of the file
      // organization manager.
      acmFileOrg = acmHierOrg;
      generatedFAcl.applyFieldAccess(issue, Util.getSandbox());       // The modified duplicated ACL
    }

    // Retrieve the File's Field type ACL for the information we want to check permissions on.
    if(generatedFAcl != null)
    {

      enumeration = generatedFAcl.indexedIterator();
      sortedItems = new TreeSet();
      TreeSet sortedSetItems = new TreeSet();

      // Enumerate the areas of the ACL Field Engine.
      while(enumeration.hasNext())
      {
        areaInfo = (AccessItem)enumeration.next();
        // Check the collaboration area for entries.  When we find one and the
        // user is allowed perform permissions on that area/operation, track
        // the element in the sorted set.
        if(areaInfo.getType() == -99)
        { // then set of users found
          if(!acm.isAllowed(areaInfo, "Perform"))
            continue;

          label = AccessItem.getSetOfUsersLabel();
          // Generate the expanded users form.

          AccessControlList individualGenerated = new AccessControlList();
          // A clone is expanded, so applyUserItems on the temporary list leaves the entry in
          // generatedFAcl unchanged.
          individualGenerated.addItem((AccessItem)areaInfo.clone());
          individualGenerated.applyUserItems(Util.getSandbox());
          Iterator userIterator = individualGenerated.indexedIterator();

          // Check the logic of the individualGenerated access.
          containsUsers = false;
          containsIncomplete = false;
          sortedSetItems = new TreeSet();
          while(userIterator.hasNext())
          {
            individual = (AccessItem)userIterator.next();
            if(individual.isUser())
            {
              // Without warnings every expanded user passes; with warnings a user must pass the
              // work package check or the parent check below.
              boolean ok = true; //approve on file
              if(showWarnings)
                ok = false;

              missingLevel = "";

              if(showWarnings)
              {
                //Check Required Work Package
                if(getWorkAcl() != null)
                {
                  ok = acmOrg.hasAccess(Util.getSandbox(), individual, getWorkAcl().getAccessControlList(Util.getSandbox()), ForumTreeNode.getAccessKey(1, onFile, true));
                  missingLevel = resourceBundle.getString("Work_Package_or_Project");
                }
                // The parent check runs only if the work package check failed or there was no work
                // ACL; missingLevel keeps the name of the last level tried.
                if(!ok && (getParentAcl() != null))
                {
                  if(getParentId() != 0)
                  {
                    ok = acmFileOrg.hasAccess(Util.getSandbox(), individual, getParentAcl().getAccessControlList(Util.getSandbox()), ForumTreeNode.getAccessKey(1, onFile, false));
                    missingLevel = resourceBundle.getString("Organization");
                    if(!ok)
                    {
                      BasicUser user = Util.getSandbox().getUserList().getMasterUser(individual.getAccessId());
                      if(user != null)
                      {
                        // Failing the ACL check is overruled when the user holds the right chosen
                        // for this item type.
                        if(user.hasRight(bitSet))
                          ok = true;
                      }
                      else
                        Verify.check(false, "Expected to find user in master user list.");
                    }
                  }
                  else
                  {
                    ok = acmProject.hasAccess(Util.getSandbox(), individual, getParentAcl().getAccessControlList(Util.getSandbox()), ForumTreeNode.getAccessKey(1, onFile, true));
                    missingLevel = resourceBundle.getString("Project");
                    if(!ok)
                    {
                      BasicUser user = Util.getSandbox().getUserList().getMasterUser(individual.getAccessId());
                      if(user != null)
                      {
                        if(user.hasRight(Rights.rightBit45Set))
                          ok = true;
                      }
                      else
                        Verify.check(false, "Expected to find user in master user list.");
                    }
                  }
                }
              }

              if(!ok)
              {
                if(showWarnings)
                {
                  node = new ResponsiblePeopleTreeNode(4, resourceBundle.getString("_HTML_FONT_COLOR_FF0000_") + individual.getName() + resourceBundle.getString("_Missing") + missingLevel + resourceBundle.getString("Permission_FONT_HTML_"));
                  sortedSetItems.add(node);
                }
                containsIncomplete = true;
                continue;
              }
              containsUsers = true;
              sortedSetItems.add(new ResponsiblePeopleTreeNode(3, individual.getName()));
            }
          }

          // Four outcomes: some pass and some fail gives "partial", all pass gives a plain label,
          // all fail shows a group only with warnings, and nothing expanded gives "empty".
          if(containsUsers == true && containsIncomplete == true)
            node = new ResponsiblePeopleTreeNode(0, label + resourceBundle.getString("_Partial_"));
          else if(containsUsers == true && containsIncomplete == false)
            node = new ResponsiblePeopleTreeNode(0, label);
          else if(containsUsers == false && containsIncomplete == true)
          {
            if(showWarnings)
              node = new ResponsiblePeopleTreeNode(0, label + resourceBundle.getString("_No_permitted_users_"));
            else
              continue;
          }
          else
            node = new ResponsiblePeopleTreeNode(0, label + resourceBundle.getString("_Empty_organization_"));

          // Set-of-users groups always go in at index 0 of the root, so several groups end up in
          // reverse encounter order, ahead of organizations and individuals.
          treeModel.insertNodeInto(node, (ResponsiblePeopleTreeNode)treeModel.getRoot(), 0);

          // Now go through the set and insert everything in the tree in sorted order.
          Iterator it = sortedSetItems.iterator();
          while(it.hasNext())
          {
            ResponsiblePeopleTreeNode child = (ResponsiblePeopleTreeNode)it.next();
            treeModel.insertNodeInto(child, node, node.getChildCount());
          }
        }


        if(areaInfo.isOrg())
        { // then organization found
          if(!acm.isAllowed(areaInfo, "Perform"))
            continue;

          label = areaInfo.getName();

          Organization org = Util.getSandbox().getOrganization(areaInfo.getAccessId());
          if(org != null)
            label = org.getDisplayName();
          // Generate the expanded users form.
          AccessControlList individualGenerated = new AccessControlList();
          // Type 6 entries are copied and changed to type 2 before expansion, so the entry held in
          // generatedFAcl is not altered.
          if(areaInfo.getType() == 6)
          {
            areaInfo = new AccessItem(areaInfo);   // byte copy
            areaInfo.setType(2);
          }
          individualGenerated.addItem(areaInfo);

          // forumFile is null for issues; it is passed through to applyForumFile as it is.
          individualGenerated.applyForumFile(forumFile, Util.getSandbox());
          individualGenerated.applyUserItems(Util.getSandbox());
          Iterator userIterator = individualGenerated.indexedIterator();

          // Check the logic of the individualGenerated access.
          containsUsers = false;
          containsIncomplete = false;
          sortedSetItems = new TreeSet();

          while(userIterator.hasNext())
          {
            individual = (AccessItem)userIterator.next();
            if(individual.isUser())
            {
              boolean ok = true;  //passes no work packages and no parent
              if(showWarnings)
                ok = false;

              missingLevel = "";

              if(showWarnings)
              {
                //Check Required Work Package
                if(getWorkAcl() != null)
                {
                  ok = acmOrg.hasAccess(Util.getSandbox(), individual, getWorkAcl().getAccessControlList(Util.getSandbox()), ForumTreeNode.getAccessKey(1, onFile, true));
                  missingLevel = resourceBundle.getString("Work_Package_or_Project");
                }
                if(!ok && (getParentAcl() != null))
                {
                  if(getParentId() != 0)
                  {
                    ok = acmFileOrg.hasAccess(Util.getSandbox(), individual, getParentAcl().getAccessControlList(Util.getSandbox()), ForumTreeNode.getAccessKey(1, onFile, false));
                    missingLevel = resourceBundle.getString("Organization");
                    if(!ok)
                    {
                      BasicUser user = Util.getSandbox().getUserList().getMasterUser(individual.getAccessId());
                      if(user != null)
                      {
                        if(user.hasRight(bitSet))
                          ok = true;
                      }
                      else
                        Verify.check(false, "Expected to find user in master user list.");
                    }
                  }
                  else
                  {
                    ok = acmProject.hasAccess(Util.getSandbox(), individual, getParentAcl().getAccessControlList(Util.getSandbox()), ForumTreeNode.getAccessKey(1, onFile, true));
                    missingLevel = resourceBundle.getString("Project");
                    if(!ok)
                    {
                      BasicUser user = Util.getSandbox().getUserList().getMasterUser(individual.getAccessId());
                      if(user != null)
                      {
                        if(user.hasRight(Rights.rightBit45Set))
                          ok = true;
                      }
                      else
                        Verify.check(false, "Expected to find user in master user list.");
                    }
                  }
                }

              }
              if(!ok)
              {
                if(showWarnings)
                {
                  node = new ResponsiblePeopleTreeNode(4, resourceBundle.getString("_HTML_FONT_COLOR_FF0000_") + individual.getName() + resourceBundle.getString("_Missing") + missingLevel + resourceBundle.getString("Permission_FONT_HTML_"));
                  sortedSetItems.add(node);
                }
                containsIncomplete = true;
                continue;
              }
              containsUsers = true;
              sortedSetItems.add(new ResponsiblePeopleTreeNode(3, individual.getName()));
            }
          }

          if(containsUsers == true && containsIncomplete == true)
            node = new ResponsiblePeopleTreeNode(2, label + resourceBundle.getString("_Partial_"));
          else if(containsUsers == true && containsIncomplete == false)
            node = new ResponsiblePeopleTreeNode(2, label);
          else if(containsUsers == false && containsIncomplete == true)
          {
            if(showWarnings)
              node = new ResponsiblePeopleTreeNode(2, label + resourceBundle.getString("_No_permitted_users_"));
            else
              continue;
          }
          else
            node = new ResponsiblePeopleTreeNode(2, label + resourceBundle.getString("_Empty_organization_"));

          insertOrganizationNode(node);

          // Now go through the set and insert everything in the tree in sorted order.
          Iterator it = sortedSetItems.iterator();
          while(it.hasNext())
          {
            ResponsiblePeopleTreeNode child = (ResponsiblePeopleTreeNode)it.next();
            treeModel.insertNodeInto(child, node, node.getChildCount());
          }
        }

        // Runs after the organization branch too, but isOrg entries are presumably not of type 3
        // or 5, so an item is handled only once here.
        if(areaInfo.getType() == 3 || areaInfo.getType() == 5)
        { // then individual user found
          if(!acm.isAllowed(areaInfo, "Perform"))
            continue;
          boolean ok = true;  //passes no work packages
          if(showWarnings)
            ok = false;
          missingLevel = "";

          if(showWarnings)
          {
            if(getWorkAcl() != null)
            {
              ok = acmOrg.hasAccess(Util.getSandbox(), areaInfo, getWorkAcl().getAccessControlList(Util.getSandbox()), ForumTreeNode.getAccessKey(1, onFile, true));
              missingLevel = resourceBundle.getString("Work_Package_or_Project1");
            }
            if(!ok && (getParentAcl() != null))
            {
              if(getParentId() != 0)
              {
                // Unlike the group and organization branches, individual entries use the
                // project-style access key (true) at organization level.
                ok = acmFileOrg.hasAccess(Util.getSandbox(), areaInfo, getParentAcl().getAccessControlList(Util.getSandbox()), ForumTreeNode.getAccessKey(1, onFile, true));
                missingLevel = resourceBundle.getString("Organization1");
                if(!ok)
                {
                  BasicUser user = Util.getSandbox().getUserList().getMasterUser(areaInfo.getAccessId());
                  if(user != null)
                  {
                    if(user.hasRight(bitSet))
                      ok = true;
                  }
                  else
                    Verify.check(false, "Expected to find user in master user list.");
                }
              }
              else
              {
                ok = acmProject.hasAccess(Util.getSandbox(), areaInfo, getParentAcl().getAccessControlList(Util.getSandbox()), ForumTreeNode.getAccessKey(1, onFile, true));
                missingLevel = resourceBundle.getString("Project1");
                if(!ok)
                {
                  BasicUser user = Util.getSandbox().getUserList().getMasterUser(areaInfo.getAccessId());
                  if(user != null)
                  {
                    if(user.hasRight(Rights.rightBit45Set))
                      ok = true;
                  }
                  else
                    Verify.check(false, "Expected to find user in master user list.");
                }
              }
            }
          }

          if(ok)
          {
            if(areaInfo.getType() == 5)
            {
              // This repeats the isAllowed check already passed above, so it always holds here.
              if(acm.isAllowed(areaInfo, "Perform"))
              {
                BasicUser user = Util.getSandbox().getUserList().getUser(areaInfo.getAccessId());
                if(user != null)
                {
                  node = new ResponsiblePeopleTreeNode(3, user.getDisplayName2());
                  sortedNodes.add(node);
                }
              }
            }
            else
            {
              node = new ResponsiblePeopleTreeNode(3, areaInfo.getName());
              sortedNodes.add(node);
            }
          }
          else
          {
            if(showWarnings)
            {
              if(areaInfo.getType() == 5)
              {
                BasicUser user = Util.getSandbox().getUserList().getUser(areaInfo.getAccessId());
                if(user != null)
                {
                  label = user.getDisplayName2() + resourceBundle.getString("_Missing1") + missingLevel + resourceBundle.getString("Permission_FONT_HTML_1");
                  node = new ResponsiblePeopleTreeNode(4, resourceBundle.getString("_HTML_FONT_COLOR_FF0000_1") + label);
                  sortedNodes.add(node);

                }
              }
              else
              {
                label = areaInfo.getName() + resourceBundle.getString("_Missing1") + missingLevel + resourceBundle.getString("Permission_FONT_HTML_1");
                node = new ResponsiblePeopleTreeNode(4, resourceBundle.getString("_HTML_FONT_COLOR_FF0000_1") + label);
                sortedNodes.add(node);
              }
            }

          }
        }

      }
      // Now go through the set and insert everything in the tree in sorted order.
      Iterator it = sortedNodes.iterator();
      index = 0;
      while(it.hasNext())
      {
        node = (ResponsiblePeopleTreeNode)it.next();
        // Individuals are inserted from index 0 upward after all groups and organizations are
        // placed, so they end up at the top of the root, in TreeSet order.
        treeModel.insertNodeInto(node, treeRootNode, index++);
      }
    }
  }

  /**
   * Inserts an organization node under the root, before the first organization
   * node whose label sorts after it, or at the end.
   *
   * @param node
   */
  private void insertOrganizationNode(ResponsiblePeopleTreeNode node)
  {
    // Non-organization children are passed over but counted, so position stays a real child index
    // of the root.
    Enumeration enumeration = ((ResponsiblePeopleTreeNode)treeModel.getRoot()).children();
    int position = 0;
    while(enumeration.hasMoreElements())
    {
      ResponsiblePeopleTreeNode child = (ResponsiblePeopleTreeNode)enumeration.nextElement();
      if(child.nodeType != 2)
      {
        position++;
        continue;
      }

      // Organizations are kept in label order among themselves; the first one sorting after the
      // new node marks the insertion point.
      if(Util.compareStrings(node.label, child.label) < 0)
      {
        treeModel.insertNodeInto(node, (ResponsiblePeopleTreeNode)treeModel.getRoot(), position);
        return;
      }
      position++;
    }
    treeModel.insertNodeInto(node, (ResponsiblePeopleTreeNode)treeModel.getRoot(), ((ResponsiblePeopleTreeNode)treeModel.getRoot()).getChildCount());
  }


  /**
   * Show the dialog.
   */
  public void show()
  {
    setSize(new Dimension(500, 600));
    if(Client.getMainFrame() != null)
    {
      showCentered(Client.getMainFrame().getBounds());
    }
    else
      super.show();
  }

  /**
   * Init Components
   */
  private void initComponents() throws Exception
  {
    //
    // Create objects that need to be named
    //

    responsibleTree.setName("trResponsiblePeople");
    displayTypeLabel.setName("labelDisplayType");
    helpButton.setName("bHelp");
    displayTypeCombo.setName("cbDisplayType");

    //
    // Create objects that don't need to be named
    //

    emptyBorder = BorderFactory.createEmptyBorder(6, 6, 6, 6);
    //
    // Initialize the components on the dialog
    //
    mainPanel.setLayout(gridBagLayout);

    displayTypeLabel.setLocalizedText(resourceBundle, "Display_");
    displayTypeLabel.setLabelFor(displayTypeCombo);

    responsibleTree.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    responsibleTree.setRootVisible(false);
    responsibleTree.setShowsRootHandles(true);
    responsibleTree.setRowHeight(19);
    responsibleTree.setEditable(false);
    responsibleTree.setCellRenderer(new IconProvider.IconProviderTreeCellRenderer());

    mainPanel.setBorder(emptyBorder);

    // Assign a listener to the combo box for display type changes.
    displayTypeCombo.addActionListener(
      new ActionListener() {
      public void actionPerformed(ActionEvent e) {onDisplayTypeChanged(e);}
    });

    helpButton.setLocalizedText(resourceBundle, "Help");
    helpButton.setMinimumSize(new Dimension(79, 27));
    helpButton.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {onHelpClicked(e);}});

    // Enter closes the dialog through OK.
    this.getRootPane().setDefaultButton(okButton);
    okButton.setLocalizedText(resourceBundle, "OK");
    okButton.setMinimumSize(new Dimension(79, 27));
    okButton.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {onOkClicked(e);}});

    buttonPanel.setLayout(buttonLayout);
    buttonLayout.setHgap(12);
    buttonLayout.setVgap(12);
    buttonPanel.add(okButton, null);
    buttonPanel.add(helpButton, null);

    this.getContentPane().add(mainPanel, BorderLayout.CENTER);

    layoutComponents();
  }

  /**
   * Layout the components.
   */
  private void layoutComponents()
  {
    mainPanel.removeAll();
    mainPanel.add(displayTypeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    mainPanel.add(displayTypeCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 6, 6), 0, 0));
    this.treeScrollPane.getViewport().removeAll();
    this.treeScrollPane.getViewport().add(responsibleTree);
    mainPanel.add(treeScrollPane, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
    mainPanel.add(buttonPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
  }

  /**
   * Event handler for the display type combo box.
   * @param e
   */
  public void onDisplayTypeChanged(ActionEvent e)
  {
    // Ignore events fired while the combo box is being populated.
    if(populating)
      return;
    refreshTree();
  }

  /**
   * okButton ActionListener
   * @param e
   */
  public void onOkClicked(ActionEvent e)
  {
    this.dispose();
  }

  /**
   * helpButton ActionListener
   * @param e
   */
  public void onHelpClicked(ActionEvent e)
  {
    openHelp("dlgCollaborationResponsible");
  }
}
