/*
 * Builds and runs a modal-style Swing options dialog: a tree on the left lists option groups and a
 * content panel on the right shows whatever panel the selected node produces. buildTree fills the
 * tree from the client's rights, the sandbox type and the user's view preferences, then prunes
 * nodes the workspace profile forbids. Selecting a node goes through the tree selection listener
 * to showNodeFor and displayNode, which first asks the previously shown node to deactivate and
 * restores the old selection if it refuses. OK and Apply push tree-model changes and save them on
 * a background thread. Cancel only saves if Apply ran earlier, and window location, size and
 * divider position are stored in the client's user options.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SubTreeExtIterator;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class UserOptionsMasterDialog extends ExtJDialog
{
   /**
    * Shared by every instance; supplies the localized title, button labels and tree group labels
    * looked up by key in this class.
    */
   public static ResourceBundle bundle = ExtResourceBundle.load("framework.UserOptionsMasterDialog");

   /**
    * Its sandboxType decides which component group buildTree adds, and it also supplies the active
    * component, instance state and workspace profile used later.
    */
   public Sandbox                sandbox;

   /**
    * Root is hidden in the tree (see initComponents), so its children show as top-level groups;
    * applyChanges on it is what OK and Apply commit.
    */
   public UserOptionsTreeModel   treeModel                = new UserOptionsTreeModel();

   /**
    * Group and option nodes are assigned by buildTree only when their branch is built, so any of
    * them may stay null for a given sandbox type or set of rights.
    */
   public UserOptionsTreeNode    defaultNode              = null;
   public UserOptionsTreeNode    projectsNode             = null;
   public UserOptionsTreeNode    portfolioNode            = null;
   public UserOptionsTreeNode    resourcesNode            = null;
   public UserOptionsTreeNode    costItemsNode            = null;
   public UserOptionsTreeNode    usersNode                = null;
   public UserOptionsTreeNode    reportsNode              = null;
   public UserOptionsTreeNode    documentsNode            = null;
   public UserOptionsTreeNode    collaborationNode        = null;
   public UserOptionsTreeNode    myWorkNode               = null;
   public UserOptionsTreeNode    approvalNode             = null;
   public UserOptionsTreeNode    globalNode               = null;

   public UserOptionsTreeNode    tasksNode                = null;
   public UserOptionsTreeNode    documentsFolderNode      = null;
   public UserOptionsTreeNode    auditNode                = null;
   public UserOptionsTreeNode    collaborationFolderNode  = null;
   public UserOptionsTreeNode    rolesNode                = null;
   public UserOptionsTreeNode    scheduleNode             = null;
   public UserOptionsTreeNode    securityNode             = null;
   public UserOptionsTreeNode    favoritesNode            = null;
   public UserOptionsTreeNode    settingsNode             = null;
   public UserOptionsTreeNode    globalOptionsNode        = null;
   public UserOptionsTreeNode    emailNode                = null;
   public UserOptionsTreeNode    helpNode                 = null;
   public UserOptionsTreeNode    headersNode              = null;
   public UserOptionsTreeNode    footersNode              = null;
   public UserOptionsTreeNode    pageSetupNode            = null;

   /**
    * Panel displayed when no options are offered for a particular selected node
    */
   private UserOptionsNoOptionsPanel   noOptionsPanel   = new UserOptionsNoOptionsPanel();

   /**
    * Node whose panel is currently shown; it is asked to deactivate before another node is shown
    * and before OK or Apply commit.
    */
   private UserOptionsTreeNode activeNode        = null;
   private ExtGridBagLayout    contentLayout     = new ExtGridBagLayout();
   private JPanel      splitHostPanel    = new JPanel();
   private JPanel      footerPanel       = new JPanel();
   private JPanel      buttonBarPanel    = new JPanel();
   private ExtJButton         okButton          = new ExtJButton();
   private ExtJButton         cancelButton      = new ExtJButton();
   private ExtJButton         applyButton       = new ExtJButton();
   private ExtGridBagLayout    footerLayout      = new ExtGridBagLayout();
   private JSplitPane  splitPane         = new JSplitPane();
   private ExtJButton         helpButton        = new ExtJButton();
   private Border              panelBorder;

   /**
    * Right side of the split pane; holds exactly one child at a time, either the selected node's
    * panel or noOptionsPanel.
    */
   private internalContentPanel contentPanel      = new internalContentPanel();
   private ExtGridBagLayout    splitLayout       = new ExtGridBagLayout();
   private JPanel      treePanel         = new JPanel();
   private JScrollPane scrollPane        = new JScrollPane();

   public ExtJTree      tree              = new ExtJTree();

   private ExtGridBagLayout   treeLayout   = new ExtGridBagLayout();

   private ExtGridBagLayout   optionsLayout       = new ExtGridBagLayout();

   /**
    * One-shot flag: set when displayNode re-selects the previous node, so the selection event that
    * re-selection fires is ignored and then cleared.
    */
   private boolean suppressSelection = false;

   /**
    * Becomes true only after OK or Apply got past canDeactivateCurrent; onCancel uses it to decide
    * whether applied changes still need saving.
    */
   private boolean confirmed = false;

   /**
    * Lets the caller learn after the dialog closes whether OK or Apply succeeded at least once.
    */
   public boolean getFieldData() 
   {
      return confirmed;
   }

   /**
    * Uses the sandbox current when the dialog is created.
    */
   public UserOptionsMasterDialog() 
   {
      this(Util.getCurrentSandbox());
   }

   /**
    * Parented to the client's main frame. Any exception during setup is handed to ErrorProcessing
    * rather than thrown, so the dialog can exist in a partly built state.
    */
   public UserOptionsMasterDialog( Sandbox parentSandbox) 
   {
      super(Client.getMainFrame());

      sandbox = parentSandbox;

      setName("dlgMasterUserOptions");
      tree.setName("trMasterUserOptions");

      try 
      {
         initComponents();
         initLayout();
         setBundleTitle(bundle, "Options");

         splitPane.setContinuousLayout(true);
         // Initial divider position only; restoreWindowState replaces it with the saved sidebar
         // width when the dialog is shown.
         splitPane.setDividerLocation(200);
         tree.setShowsRootHandles(true);
         // The renderer is given the active component as it is at construction time, not when a
         // row is painted.
         tree.setCellRenderer(new UserOptionsTreeCellRenderer(sandbox.getActiveComponent()));
         tree.setRowHeight(20);
         // Double clicks change the active item of a view; single clicks are left to the selection
         // listener.
         tree.addMouseListener(new internalTreeDoubleClickListener());
      } 
      catch( Exception e) 
      {
         ErrorProcessing.handleException(e, "Initialization error in UserOptionsMasterDialog");
      }
   }

   /**
    * Shows the given title (the shown plugin's) after the dialog's own title; the dialog's own
    * title alone when it is null or empty.
    */
   public void updateTitle(String title)
   {
      // With base text B and title "Gantt" the result is "B - Gantt"; with null or "" it is just
      // B.
      String base = bundle.getString("Options");
      setTitle(title == null || title.length() == 0 ? base : base + " - " + title);
   }

   /**
    * Makes the given help page (the shown plugin's selected tab) the one the dialog's help opens.
    */
   public void setHelpKey(String helpKey)
   {
      setHelpPage(helpKey);
   }

   /** Shows this dialog where the user last left it (see {@link #restoreWindowState()}). */
   public void showDialog()
   {
      // Showing is done entirely inside restoreWindowState, which calls show or showCentered
      // itself.
      restoreWindowState();
   }

   /**
    * Positions this dialog to the last saved user window state and shows it.
    */
   public void restoreWindowState()
   {
      // The divider is restored before the window is sized so the saved sidebar width applies
      // whichever branch runs below.
      splitPane.setDividerLocation(Client.getUserOptions().getSidebarWidth());

      UserOptions.WindowState savedWindowState = Client.getUserOptions().getSavedWindowState();

      // A saved state reuses the exact previous location and size; otherwise a scaled default size
      // is centred over the main frame.
      if (savedWindowState != null) 
      {
         setLocation(savedWindowState.getLocation());
         setSize(savedWindowState.getSize());
         show();
      } 
      else 
      {
         setSize(Util.getScaledDimension(111, 35));
         showCentered(Client.getMainFrame().getBounds());
         // pack runs after the dialog is centred, so the final size is the layout's preferred size
         // rather than the scaled default.
         pack();
      }
   }

   @Override
   public void dispose() 
   {
      // Keeps the divider position in the StaticContainer user options before the window goes
      // away; the null checks skip this when those options are absent.
      if (StaticContainer.getUserOptions() != null && splitPane != null) 
      {
         StaticContainer.getUserOptions().dividerLocation = splitPane.getDividerLocation();
      }
      super.dispose();
   }

   @Override
   public void hide() 
   {
      // Same divider bookkeeping as dispose, because hiding the dialog also ends the user's
      // session with it.
      if (StaticContainer.getUserOptions() != null && splitPane != null)
      {
         StaticContainer.getUserOptions().dividerLocation = splitPane.getDividerLocation();
      }
      super.hide();
   }

   /*---+---------+---------+---------+---------+---------+---------+---------+
   | selectNode | Given a node, make it the currently selected node in the  |
   |            |   options tree.                                           |
   +------------+---------+---------+---------+---------+---------+---------+*/
   public void selectNode(UserOptionsTreeNode node) 
   {
      // Nodes with no path are skipped. Setting the selection fires the tree selection listener,
      // so this leads on to displayNode and may be reverted if the current node refuses to
      // deactivate.
      if (node != null) 
      {
         if (node.getPath() != null) 
         {
            TreePath path = new TreePath(node.getPath());
            // Expanding first makes sure the selected row is visible even when its parent group
            // was collapsed.
            tree.expandPath(path);
            tree.setSelectionPath(path);
         }
      }
   }

   /*---+---------+---------+---------+---------+---------+---------+---------+
   | findNodeByPrefList - Given a preference list, return the node in this
   |    tree which is associated with that list.  If no such node is found,
   |    then null is returned.
   +------------+---------+---------+---------+---------+---------+---------+*/
   public UserOptionsTreeNode findNodeByPrefList(PreferenceList prefList) 
   {
      // Matches by reference, not equals, and returns the first match in the iterator's visiting
      // order; a null argument matches the first visited node whose list is null.
      ExtIterator i = new SubTreeExtIterator((UserOptionsTreeNode) treeModel.getRoot());

      i.reset();
      while (i.hasNext()) 
      {
         UserOptionsTreeNode node = (UserOptionsTreeNode) i.next();
         if (node.mPrefList == prefList) 
         {
            return node;
         }
      }
      return null;
   }

   /*---+---------+---------+---------+---------+---------+---------+---------+
   | selectNodeByPrefList  - Given a preference list, select the node in this
   |    tree which is associated with that list.  If no such node is found,
   |    then null is returned.
   +------------+---------+---------+---------+---------+---------+---------+*/
   public UserOptionsTreeNode selectNodeByPrefList( PreferenceList prefList) 
   {
      // Selection only happens when a node was found; the found node is returned even if
      // selectNode later has no path to select.
      UserOptionsTreeNode node = findNodeByPrefList(prefList);
      if (node != null) 
      {
         selectNode(node);
      }
      return node;
   }

   /*---+---------+---------+---------+---------+---------+---------+---------+
   | findNodeByItem - Given a node to search and an option item, return the 
   |    node in the this tree which is associated with that optionItem.  If
   |    no such node is found, then null is returned.
   +------------+---------+---------+---------+---------+---------+---------+*/
   public UserOptionsTreeNode findNodeByItem( TreeNode parent, PreferenceItem optionItem) 
   {
      // Search is limited to the subtree under parent and compares option items by reference, so
      // an equal but distinct item is not found.
      ExtIterator i = new SubTreeExtIterator(parent);

      i.reset();
      while (i.hasNext()) 
      {
         UserOptionsTreeNode node = (UserOptionsTreeNode) i.next();
         if (node.mOptionItem == optionItem) 
         {
            return node;
         }
      }
      return null;
   }

   /*---+---------+---------+---------+---------+---------+---------+---------+
   | findNodeByItem - Given an option item, return the node in the this tree
   |    which is associated with that optionItem.  If no such node is found,
   |    then null is returned.
   +------------+---------+---------+---------+---------+---------+---------+*/
   public UserOptionsTreeNode findNodeByItem(PreferenceItem optionItem) 
   {
      // Whole-tree form of the search above, starting at the hidden root.
      return findNodeByItem((UserOptionsTreeNode) treeModel.getRoot(), optionItem);
   }

   /*---+---------+---------+---------+---------+---------+---------+---------+
   | selectNodeByItem  - Given an option item, select the node in this
   |    tree which is associated with that optionItem.  If no such node is 
   |    found, then null is returned.
   +------------+---------+---------+---------+---------+---------+---------+*/
   public UserOptionsTreeNode selectNodeByItem( PreferenceItem optionItem) 
   {
      UserOptionsTreeNode node = findNodeByItem(optionItem);
      if (node != null) 
      {
         selectNode(node);
      }
      return node;
   }

   /*---+---------+---------+---------+---------+---------+---------+---------+
   | selectActiveChild- Given a node in this tree, if it is an active item
   |    node, then select the child of this node which represents the active 
   |    child.  If not an active node, this method does nothing. If an active 
   |    node, but the active item is not available, then this method selects 
   |    the node itself.
   +------------+---------+---------+---------+---------+---------+---------+*/

   public UserOptionsTreeNode selectActiveChild( UserOptionsTreeNode node) 
   {
      // Returns the selected node: the matching child, or the node itself when there is no active
      // item. Returns null for a null or non-active node, and also when the active item matches
      // none of the children, in which case nothing is selected.
      if (node == null)
      {
         return null;
      }

      if (node.isOptionActiveNode()) 
      {
         PreferenceItem activeItem = null;
         //look to the presets for a forced setting
         InstanceState presets = sandbox.getInstanceState();
         // When the sandbox has instance state and the node has a view id, the preset preference
         // for that view id takes priority. Otherwise, including when presets exist but mViewId is
         // -1, the node's own active-item list decides.
         if (presets != null && node.mViewId != -1)
         {
            activeItem = presets.getPreference(node.mViewId);
         }
         else
         {
            activeItem = node.getActiveItemPrefList().getActiveItem();
         }

         // No active item: the parent node itself is selected so the user still lands in that
         // view.
         if (activeItem == null) 
         {
            selectNode(node);
            return node;
         }
         Enumeration enm = node.children();
         while (enm.hasMoreElements()) 
         {
            // Children are compared by reference with the active item; the first match wins.
            UserOptionsTreeNode child = (UserOptionsTreeNode) enm.nextElement();
            if (child.mOptionItem == activeItem) 
            {
               selectNode(child);
               return child;
            }
         }
      }
      return null;
   }

   /*---+---------+---------+---------+---------+---------+---------+---------+
   | initComponents - initialize GUI components.
   +------------+---------+---------+---------+---------+---------+---------+*/
   private void initComponents() 
   {
      // The tree is built into the model before it is attached, so the tree first appears with its
      // full, already-pruned structure.
      buildTree();
      tree.setModel(treeModel);
      tree.setRootVisible(false);

      // Single selection guarantees getLastSelectedPathComponent below is the one selected node.
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      tree.addTreeSelectionListener(new TreeSelectionListener() 
      {
         public void valueChanged(TreeSelectionEvent event) 
         {
            UserOptionsTreeNode node = (UserOptionsTreeNode) tree.getLastSelectedPathComponent();
            // Clearing the selection produces a null node; the current panel is then left as it
            // is.
            if (node == null)
            {
               return;
            }

            showNodeFor(UserOptionsMasterDialog.this, node); 
         } 
      });
   }  

   /**
    * Swaps the content panel to the given node's panel. The previous node can veto the switch, in
    * which case the old selection is restored and nothing changes.
    */
   private void displayNode( UserOptionsTreeNode node)
   {
      // ignore the selection event caused by restoring the previous node below
      if (suppressSelection) 
      {
         suppressSelection = false;
         return;
      }

      if (activeNode != null) 
      {
         // If the current node refuses to deactivate, the tree is put back on it. The flag makes
         // the resulting re-entrant call return immediately, leaving the old panel showing.
         if (!activeNode.onDeactivate()) 
         {
            suppressSelection = true;
            tree.setSelectionPath(new TreePath(activeNode.getPath()));
            return;
         }
      }

      // Help is cleared first so a node without a panel ends up with no help page at all.
      setHelpPage(null);
      contentPanel.removeAll();

      boolean redrawNeeded = false;
      // Records whether the node's option item was invisible before onSelect, so its panel can be
      // refreshed once added.
      if (node.mOptionItem != null)
      {
         if (!node.mOptionItem.isVisible())
         {
            redrawNeeded = true;
         }
      }
      // The node builds its panel here; a null result means the node offers no options.
      Component panel = node.onSelect(sandbox, this, node);

      if (panel == null)
      {
         /*
          * No panel above so display a simple panel with a blank label.  This will fill
          * the content panel and avoid messing up the layout.  Also, register as the active
          * node so we get control when it is deactivated.
          */
         contentPanel.add(noOptionsPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,  GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

         noOptionsPanel.repaint();
      }
      else
      {
         // The general options help page is the fallback; a node-specific help id replaces it.
         setHelpPage("dlgOptions");
         String helpPageId = node.getHelpID();
         if (helpPageId != null)
         {
            setHelpPage(helpPageId);
         }
         // onActivate is only called when a panel exists, yet activeNode is assigned in both
         // branches, so onDeactivate is still called later for a no-options node.
         node.onActivate();

         contentPanel.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,  GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

         panel.validate();
         panel.repaint();

         // Only containers can be refreshed; a plain component panel gets just the validate and
         // repaint above.
         if (redrawNeeded && (panel instanceof Container))
         {
            Util.refreshContainer((Container) panel);
         }
      }

      // Becomes the node asked by canDeactivateCurrent and the next displayNode call.
      activeNode = node;
      contentPanel.repaint();
      contentPanel.validate();        
   }

   /*---+---------+---------+---------+---------+---------+---------+---------+
   | initLayout - initialize GUI components.
   +------------+---------+---------+---------+---------+---------+---------+*/
   private void initLayout() throws Exception 
   {
      // Lowered bevel used only for the footer that holds the button bar.
      panelBorder    = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.white,  new Color(103, 101, 98), new Color(148, 145, 140));

      this.getContentPane().setLayout(contentLayout);
      // buttonLayout is declared at the end of the class but is initialized with the other field
      // initializers before the constructor body runs, so it is already set here.
      buttonBarPanel.setLayout(buttonLayout);
      okButton.setBundleText(bundle, "OK");
      okButton.setName("bOK");
      okButton.addActionListener(new  ActionListener() { public void actionPerformed(ActionEvent e) { onOk(e); } });

      // Pressing Enter in the dialog triggers onOk.
      this.getRootPane().setDefaultButton(okButton);

      cancelButton.setBundleText(bundle, "Cancel");                                                                
      cancelButton.addActionListener(new  ActionListener() { public void actionPerformed(ActionEvent e) { onCancel(e); } });
      applyButton.setBundleText(bundle, "Apply");                                                                  
      applyButton.addActionListener(new  ActionListener() { public void actionPerformed(ActionEvent e) { onApply(e); } });
      footerPanel.setLayout(footerLayout);
      helpButton.setBundleText(bundle, "_Help");                                                                        
      helpButton.addActionListener(new  ActionListener() { public void actionPerformed(ActionEvent e) { onHelp(e); } });
      footerPanel.setBorder(panelBorder);
      splitHostPanel.setLayout(splitLayout);

      treePanel.setLayout(treeLayout);
      contentPanel.setLayout(optionsLayout);
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      // One row with 8-pixel gaps keeps OK, Cancel, Apply and Help side by side at equal widths.
      buttonLayout.setHgap(8);
      buttonLayout.setRows(1);
      buttonLayout.setVgap(8);
      // Row 0 (the split pane host) takes all extra space; row 1 (footer) has zero vertical weight
      // and only stretches horizontally.
      this.getContentPane().add(splitHostPanel,         new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      splitHostPanel.add(splitPane,                           new GridBagConstraints(0, 0, 1, 1, 1.0 ,1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      this.getContentPane().add(footerPanel,                                       new GridBagConstraints( 0,  1,  1,  1, 1.0 ,0.0 ,GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0,  0,  0,  0),  0,  0));
      // EAST anchor with no fill keeps the button bar right-aligned at its preferred size however
      // wide the footer grows.
      footerPanel.add(buttonBarPanel,                                                                new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(8, 4, 8, 4), 0, 0));
      buttonBarPanel.add(okButton,                                                                                                 null);
      buttonBarPanel.add(cancelButton,                                                                                          null);
      buttonBarPanel.add(applyButton,                                                                                             null);
      buttonBarPanel.add(helpButton, null);
      // Options content goes on the right, the tree on the left.
      splitPane.add(contentPanel, JSplitPane.RIGHT);

      splitPane.add(treePanel, JSplitPane.LEFT);
      treePanel.add(scrollPane,                                    new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 0, 3), 0, 0));
      // The tree scrolls inside the viewport; horizontal scrolling appears only when needed.
      scrollPane.getViewport().add(tree,         null);
   }

   /**
    * Freezes the Cancel button's current size as minimum and preferred before relabelling, so the
    * new label does not resize the button bar. Called after a successful Apply.
    */
   public void switchToCloseButton() 
   {
      Dimension s = cancelButton.getSize(); 
      cancelButton.setMinimumSize(s);
      cancelButton.setPreferredSize(s);
      cancelButton.setBundleText(bundle, "Close");
      closeButtonMode = true;
   }

   /**
    * True while the Cancel button reads Close, that is after an Apply with no later change
    * reported through markModified.
    */
   private boolean closeButtonMode = false;

   /**
    * Marks the options as changed since the last apply: after an apply the Close button becomes
    * Cancel again. The item may be null when the change is not tied to one option item.
    */
   public void markModified(UserOptionItem item)
   {
      // The item argument is not consulted; only the button mode changes.
      if (closeButtonMode) {
         cancelButton.setBundleText(bundle, "Cancel");
         closeButtonMode = false;
      }
   }

   public boolean isCloseButtonMode() 
   {
      return closeButtonMode;
   }

   /**
    * Each component group needs both a specific right and an exact sandboxType match. The type
    * constants checked are all different, so at most one component group is built, and the Global
    * group is always added. Children are added in display order, and createNode fails its Verify
    * check if a view type has no preference list for that tab.
    */
   public void buildTree()
   {
      ViewPreferences vpl  = Client.getUserOptions().getViewPreferences();

      UserOptionsTreeNode root = (UserOptionsTreeNode) treeModel.getRoot();

      Rights rights = Client.getRights();

      if (rights.hasRight(0) && (sandbox.sandboxType == 1L)) 
      {
         // RESOURCES
         resourcesNode  = new UserOptionsTreeNode(0, bundle.getString("Resources"), 1L);
         root.add(resourcesNode);

         resourcesNode.add(createNode(vpl, 9,  1L));
         resourcesNode.add(createNode(vpl, 8,  1L));
         resourcesNode.add(createNode(vpl, 20, 1L));
         // This view is offered only when the client allows reorganizing.
         if(Client.isReorgAllowed())
            resourcesNode.add(createNode(vpl, 23, 1L));
         resourcesNode.add(createNode(vpl, 21, 1L));
         resourcesNode.add(createNode(vpl, 22, 1L));
         resourcesNode.add(createNode(vpl, 17, 1L));
         resourcesNode.add(createNode(vpl, 18, 1L));
         resourcesNode.add(createNode(vpl, 4,  1L));
         resourcesNode.add(createNode(vpl, 14, 1L));
      }

      if (rights.hasRight(3) && (sandbox.sandboxType == 8L)) 
      {
         // COST ITEMS
         costItemsNode = new UserOptionsTreeNode(0, bundle.getString("Cost_Items"), 8L);
         root.add(costItemsNode);

         costItemsNode.add(createNode(vpl, 9,  8L));
         costItemsNode.add(createNode(vpl, 8,  8L));
         costItemsNode.add(createNode(vpl, 20, 8L));
         if(Client.isReorgAllowed())
            costItemsNode.add(createNode(vpl, 23, 8L));
         costItemsNode.add(createNode(vpl, 24, 8L));
         costItemsNode.add(createNode(vpl, 5,  8L));
         costItemsNode.add(createNode(vpl, 14, 8L));
      }

      if (rights.hasRight(2) && (sandbox.sandboxType == 4L)) 
      {
         // PM
         projectsNode = new UserOptionsTreeNode(0, bundle.getString("Projects"), 4L);
         root.add(projectsNode);

         projectsNode.add(createNode(vpl, 9,  4L));
         projectsNode.add(createNode(vpl, 8,  4L));
         projectsNode.add(createNode(vpl, 0,  4L));
         projectsNode.add(createNode(vpl, 1,  4L));
         projectsNode.add(createNode(vpl, 2,  4L));
         projectsNode.add(createNode(vpl, 3,  4L));
         projectsNode.add(createNode(vpl, 7,  4L));
         projectsNode.add(createNode(vpl, 4,  4L));
         projectsNode.add(createNode(vpl, 5,  4L));
         projectsNode.add(createNode(vpl, 6,  4L));
         projectsNode.add(createNode(vpl, 19, 4L));
         projectsNode.add(createNode(vpl, 11, 4L));
         projectsNode.add(createNode(vpl, 12, 4L));
         projectsNode.add(createNode(vpl, 10, 4L));
         projectsNode.add(createNode(vpl, 13, 4L));
         projectsNode.add(createNode(vpl, 30, 4L));
         projectsNode.add(createNode(vpl, 20, 4L));
         projectsNode.add(createNode(vpl, 21, 4L));
         projectsNode.add(createNode(vpl, 22, 4L));
         projectsNode.add(createNode(vpl, 14, 4L));
      }

      if (rights.hasRight(4) && (sandbox.sandboxType == 16L))
      {
         // APPROVAL
         approvalNode = new UserOptionsTreeNode(0, bundle.getString("Approval"), 16L);
         root.add(approvalNode);

         approvalNode.add(createNode(vpl, 9,  16L));
         approvalNode.add(createNode(vpl, 8,  16L));
         approvalNode.add(createNode(vpl, 26, 16L));   
         approvalNode.add(createNode(vpl, 27, 16L));
         approvalNode.add(createNode(vpl, 14, 16L));
      }

      if (rights.hasRight(5) && (sandbox.sandboxType == 32L)) 
      {
         // MYWORK
         myWorkNode = new UserOptionsTreeNode(0, bundle.getString("My_Work"), 32L);
         root.add(myWorkNode);

         myWorkNode.add(createNode(vpl, 9,  32L));
         myWorkNode.add(createNode(vpl, 8,  32L));
         myWorkNode.add(createNode(vpl, 28, 32L));
         myWorkNode.add(createNode(vpl, 29, 32L));
         myWorkNode.add(createNode(vpl, 1,  32L));
         myWorkNode.add(createNode(vpl, 14, 32L));
      }

      if (rights.hasRight(17) && (sandbox.sandboxType == 131072L)) 
      {
         // Documents
         documentsNode = new UserOptionsTreeNode(0, bundle.getString("Documents"), 131072L);
         root.add(documentsNode);

         documentsNode.add(createNode(vpl, 9, 131072L));
         documentsNode.add(createNode(vpl, 8, 131072L));

         ActiveItemPreferenceList aaVPL = Client.getUserOptions().getViewPreferences().forumDocumentPrefs;

         // This folder node is built directly from the forum document preferences rather than
         // through createNode, with its own view type.
         documentsFolderNode = new UserOptionsTreeNode(aaVPL.getName(), aaVPL, 15, 131072L);
         documentsNode.add(documentsFolderNode);

         documentsNode.add(createNode(vpl, 30, 131072L));
         documentsNode.add(createNode(vpl, 20, 131072L));
         documentsNode.add(createNode(vpl, 14, 131072L));
      }

      if (rights.hasRight(6) && (sandbox.sandboxType == 64L)) 
      {
         // Collaboration
         collaborationNode = new UserOptionsTreeNode(0, bundle.getString("Collaboration"), 64L);
         root.add(collaborationNode);

         collaborationNode.add(createNode(vpl, 9, 64L));
         collaborationNode.add(createNode(vpl, 8, 64L));

         ActiveItemPreferenceList ccVPL = Client.getUserOptions().getViewPreferences().forumIssuePrefs;
         collaborationFolderNode = new UserOptionsTreeNode(ccVPL.getName(), ccVPL, 16, 64L); 
         collaborationNode.add(collaborationFolderNode);

         collaborationNode.add(createNode(vpl, 30, 64L));
         collaborationNode.add(createNode(vpl, 20, 64L));
         collaborationNode.add(createNode(vpl, 14, 64L));
      }

      // Either of two rights is enough for the reports group, which holds only the favorites node
      // with no view id or tab.
      if ((rights.hasRight(7) || rights.hasRight(11)) && (sandbox.sandboxType == 128L)) 
      {
         reportsNode = new UserOptionsTreeNode(0, bundle.getString("Reports"), 128L);
         root.add(reportsNode);

         favoritesNode  = new UserOptionsTreeNode(1, bundle.getString("Favorites"), 
               Client.getUserOptions().getReportsOptions(), -1, -1L);

         reportsNode.add(favoritesNode);
      }

      if (rights.hasRight(9) && (sandbox.sandboxType == 512L)) 
      {
         usersNode = new UserOptionsTreeNode(0, bundle.getString("Users"), 512L);
         root.add(usersNode);

         usersNode.add(createNode(vpl, 9,  512L));
         usersNode.add(createNode(vpl, 8,  512L));
         usersNode.add(createNode(vpl, 20, 512L));
         if(Client.isReorgAllowed())
            usersNode.add(createNode(vpl, 23, 512L));
         usersNode.add(createNode(vpl, 25, 512L));
         usersNode.add(createNode(vpl, 14, 512L));
      }

      // The Global group has no preference list and is flagged as the global options node; its
      // children use -1 for view id and tab.
      globalNode = new UserOptionsTreeNode(0, bundle.getString("Global"), null, -1, -1L);
      globalNode.setGlobalOptionsNode(true);
      root.add(globalNode);

      globalOptionsNode = new UserOptionsTreeNode(1, bundle.getString("Global_Options"), 
            Client.getUserOptions().getGlobalOptions(), -1, -1L);
      globalNode.add(globalOptionsNode);   

      emailNode = new UserOptionsTreeNode(1, bundle.getString("Email"), 
            Client.getUserOptions().getGlobalOptions().getEmailOptions(), -1, -1L);
      globalNode.add(emailNode);

      helpNode = new UserOptionsTreeNode(1, bundle.getString("Help"), 
            Client.getUserOptions().getGlobalOptions().getHelpOptions(), -1, -1L);
      globalNode.add(helpNode);

      globalNode.add(new UserOptionsTreeNode(1, bundle.getString("Default_time_scales"), 
            Client.getUserOptions().getTimeScaleOptions(), -1, -1L));

      globalNode.add(new UserOptionsTreeNode(1, bundle.getString("Assignment_options"), 
            Client.getUserOptions().getAssignmentOptions(), -1, -1L));

      // Headers, footers and page setup use the view-type constructor with tab -1, so canShowNode
      // treats them as view nodes.
      headersNode = new UserOptionsTreeNode(bundle.getString("Headers"), 
            Client.getUserOptions().getHeaderPreferenceList(), 
            32, -1L);
      globalNode.add(headersNode);

      footersNode = new UserOptionsTreeNode(bundle.getString("Footers"), 
            Client.getUserOptions().getSecondaryHeaderPreferenceList(), 
            33, -1L);
      globalNode.add(footersNode);

      pageSetupNode = new UserOptionsTreeNode(bundle.getString("Page_Setup"), 
            Client.getUserOptions().getPageSetupPreferenceList(), 
            34, -1L);
      globalNode.add(pageSetupNode);

      // now, based on the user profile, check if particular nodes and tabs are invisible.
      Workspace workspace = sandbox.getWorkspace();
      // Pruning runs last so it sees every node just added, component and global branches alike.
      pruneNodes(workspace, root);
   }

   /**
    * Return true if the corporate profile enables access to the associated view or option.  The view name is
    * built from the view id and tab id of the node.
    */
   private boolean canShowNode(Workspace profile, UserOptionsTreeNode node) {
      // A null profile shows everything. View nodes are checked by their view name, and option
      // nodes are checked only if their item is a corporate preference. Anything else, including a
      // view node whose name is null or empty, is shown.
      if (profile != null) {
         /** Is it a view node? */
         if (node.getPrefList() != null) {
            String viewName = ViewPreferences.getViewName(node.mViewId, node.tabId);
            if (viewName != null && viewName.length() > 0) {
               return profile.isAllowed(0, Workspace.toKey((Object) viewName));
            }
         }
         /** Or is it a preventable option? */
         else if (node.getOptionItem() instanceof PreferenceItem) {
            // Option items directly under a tree node whose tree-derived tab id is 0 are always
            // shown, without consulting the profile.
            if ((node.getParent() instanceof UserOptionsTreeNode) && node.getTabIdFromTree() == 0L) {
               return true;
            }
            PreferenceItem pItem = (PreferenceItem) node.getOptionItem();
            if (Client.getPreferenceManager().getCorporatePreferenceItemIdSet().containsId(pItem))
               return profile.isAllowed(0, Workspace.toKey(pItem));

         }
      }
      return true;
   }

   /*
    * Recursively removes the child nodes that the profile does not allow.
    */
   private void pruneNodes(Workspace profile, UserOptionsTreeNode parentNode) {
      // Iterating from the last child backwards means removing child i never shifts children not
      // yet visited. With children A, B, C and B denied: C is kept and recursed into, B is
      // removed, then A is checked. Denied nodes are removed with their whole subtree, without
      // recursion.
      for (int i = parentNode.getChildCount() - 1; i >= 0; i--) {
         UserOptionsTreeNode node = (UserOptionsTreeNode) parentNode.getChildAt(i);
         if (canShowNode(profile, node)) {
            pruneNodes(profile, node);
         } else {
            parentNode.remove(i);
         }
      }
   }

   /**
    * No shown node means there is nothing to veto; otherwise the shown node decides.
    */
   private boolean canDeactivateCurrent() 
   {
      if (activeNode != null) 
         return activeNode.onDeactivate();

      return true;
   }

   public void onOk(ActionEvent e) 
   {
      // Window state is saved even when the current node then vetoes and the dialog stays open.
      saveWindowState();
      if (canDeactivateCurrent()) 
      {
         confirmed = true;
         // Changes are committed to the model before saving starts; dispose only follows a
         // successful deactivation.
         treeModel.applyChanges();
         saveOptions();
         dispose();
      }
   }

   /** Handle "Cancel" button on master user options dialog.
    * Note: if "Apply" has been pressed, any changes made thru
    * Apply are permanent. Cancel does not change anything.
    */
   public void onCancel(ActionEvent e) 
   {
      // Cancel neither asks the current node to deactivate nor applies pending edits; it only
      // persists what an earlier Apply committed.
      saveWindowState();
      if (confirmed) // apply was pressed at least once
         saveOptions();  // save the data after apply
      dispose();
   }   

   /**
    * Same commit as onOk without closing; on success the Cancel button turns into Close.
    */
   public void onApply(ActionEvent e) 
   {
      saveWindowState();
      if( canDeactivateCurrent()) {
         treeModel.applyChanges();
         switchToCloseButton();
         confirmed = true;
      }
   }

   public void onHelp(ActionEvent e) 
   {
      // Always opens the general options page regardless of the selected node, and leaves that
      // page set afterwards.
      setHelpPage("dlgOptions");
      showHelp();
   }

   public void saveOptions()
   {
      // A new save thread is started on every call and not waited for, so the dialog can close
      // while saving continues.
      UserOptionsObject.UserOptionSaveThread thread = new UserOptionsObject.UserOptionSaveThread();
      thread.start();
   }

   /**
    * Records the current window state: location, size, and divider location.
    */
   public void saveWindowState()
   {
      // The divider position is passed alongside the window state rather than inside it.
      UserOptions.WindowState savedWindowState = new  UserOptions.WindowState(0, getLocation(), getSize());

      Client.getUserOptions().setSavedWindowState(savedWindowState, splitPane.getDividerLocation());
   }

   public UserOptionsTreeNode createNode(ViewPreferences vPrefs, int viewType, long tabId) 
   {
      // Verify.check asserts that the view preferences define a list for this view type and tab.
      PreferenceList currentVPL = vPrefs.getPreferenceList(viewType, tabId);
      Verify.check(currentVPL != null);
      return new UserOptionsTreeNode(currentVPL, viewType, tabId);
   }

   /*---+---------+---------+---------+---------+---------+---------+---------+
   | createSiblingModel - Given a PreferenceList for a node in this tree,
   |   create a UserOptionTreeModel for all the other nodes in this tree whose
   |   preference list is of the same class, grouped under their component
   |   nodes.  Groups without any such node are left out.  Returns null if
   |   there is no such node.
   +------------+---------+---------+---------+---------+---------+---------+*/
   public UserOptionsTreeModel createSiblingModel( PreferenceList basePrefList) 
   {
      // Relies on each component node being visited before the option nodes beneath it. Until the
      // first match, sibGroup just remembers the latest component node; the first match creates
      // the model and copies that group; after that, every component node visited gets a copy.
      // Example: Resources holds R1 and R2, Projects holds P1; with base R1 and R2 of the same
      // class, the model gets Resources with R2 and an empty Projects, which the cleanup below
      // removes.
      UserOptionsTreeModel sibTreeModel = null;
      UserOptionsTreeNode sibParent     = null;
      UserOptionsTreeNode sibGroup      = null;

      ExtIterator i = new SubTreeExtIterator((UserOptionsTreeNode) treeModel.getRoot());

      i.reset();
      while (i.hasNext()) 
      {
         UserOptionsTreeNode node = (UserOptionsTreeNode) i.next();

         if (node.isComponentNode()) 
         {
            if (sibTreeModel == null) 
            {
               // stub in parent for later (and save group node)
               sibGroup = node;
            } 
            else 
            {
               sibGroup = new UserOptionsTreeNode(0, node.mLabel, null, node.mViewId, node.tabId);
               sibParent.add(sibGroup);
            }
         } 
         else if (node.isOptionActiveNode() || node.isOptionNode()) 
         {
            PreferenceList prefList = node.getPrefList();
            // The base list itself is excluded, and class equality is exact, so subclasses of the
            // base list's class do not count as siblings.
            if ((prefList != basePrefList) && (prefList.getClass().equals(basePrefList.getClass()))) 
            {
               if (sibTreeModel == null) 
               {
                  // lazy creation of sibling model
                  sibTreeModel = new UserOptionsTreeModel();
                  sibParent = (UserOptionsTreeNode)sibTreeModel.getRoot();
                  sibGroup = new UserOptionsTreeNode(0, sibGroup.mLabel, null, node.mViewId, node.tabId);
                  sibParent.add(sibGroup);
               }
               // Copies are built with the four-argument constructor passing false, not by reusing
               // the original node.
               sibGroup.add(new UserOptionsTreeNode(node.getPrefList(), node.mViewId, node.tabId, false));
            }
         }
      }

      if (sibTreeModel != null)
      {
         /* Now remove any empty nodes but skip the root node */
         for (int c = sibParent.getChildCount() - 1; c >= 0; c--) 
         {
            if (((UserOptionsTreeNode) sibParent.getChildAt(c)).getChildCount() == 0)
               sibParent.remove(c);
         }
      }
      return sibTreeModel;
   }

   /**
    * Content panel whose minimum size is kept small so the split pane divider can move freely.
    */
   private class internalContentPanel extends JPanel
   {
      /**
       * Return the minimum size allowed for this <code>internalContentPanel</code> window.
       * @return the real minimum size of the content panel. Could be smaller than the preferred size.
       */
      @Override
      public Dimension getMinimumSize()
      {
         return UserOptionsMasterDialog.getMinimumContentSize();
      }
   }

   /**
    * On a double click on an option item row (type 4) under an active-item view node (type 3),
    * makes the clicked item the active item of that view and tells the tree to redraw the rows
    * involved.
    */
   private class internalTreeDoubleClickListener extends MouseAdapter
   {
      @Override
      public void mouseClicked(MouseEvent mouseEvent)
      {
         // Single clicks return here and are handled by the selection listener.
         if (mouseEvent.getClickCount() <= 1)
         {
            return;
         }
         
         TreePath path = tree.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
         if (path == null || (!(path.getLastPathComponent() instanceof UserOptionsTreeNode)))
         {
            return;
         }
         else
         {
            UserOptionsTreeNode optionsTreeNode = (UserOptionsTreeNode) path.getLastPathComponent();
            if (optionsTreeNode.mType != 4)
            {
               // only option item nodes are handled
               return;
            }
            
            UserOptionsTreeNode viewNode = (UserOptionsTreeNode) optionsTreeNode.getParent();
            if (viewNode.mType != 3)
            {
               return;
            }
            else
            {
               ActiveItemPreferenceList activeItemPrefList = viewNode.getActiveItemPrefList();
               PreferenceItem preferenceItem = (PreferenceItem) optionsTreeNode.mOptionItem;
               UserOptionsTreeNode newViewNode = null;
               // Tab-specific items that supply an index are applied to the live instance state of
               // the active component instead of only to the stored preference list.
               if (optionsTreeNode.tabId > 0L && preferenceItem instanceof ViewPreferences.IndexProvider)
               {
                  DockableComponent dockableComponent  = sandbox.getActiveComponent(); 

                  // The change is ignored unless the active component is on the same tab as the
                  // clicked node.
                  if (dockableComponent == null || dockableComponent.getTabId() != optionsTreeNode.tabId)
                  {
                     return;
                  }

                  InstanceState presets = dockableComponent.getInstanceState();
                  int index = preferenceItem.getIndex();
                  // The currently live item is read before it is overwritten, so its node can be
                  // found and redrawn.
                  PreferenceItem liveRuntimeItem = presets.getPreference(index);

                  newViewNode = findNodeByItem(viewNode, liveRuntimeItem);

                  presets.setPreference(index, preferenceItem);
                  activeItemPrefList.setActiveItem(preferenceItem);
                  viewNode.getActiveItemPrefList().notifyListeners();
               }
               else
               {
                  // Verify flags a standard item reaching this branch; processing continues either
                  // way.
                  Verify.checkWithMessage(!ViewPreferences.isStandardItem(preferenceItem),
                  "Processing as if not a tab specific preference");
                  PreferenceItem activePreferenceItem = activeItemPrefList.getActiveItem();

                  // The node of the previous active item is found before the active item is
                  // replaced.
                  newViewNode = findNodeByItem(viewNode, activePreferenceItem);
                  activeItemPrefList.setActiveItem(preferenceItem);
                  viewNode.getActiveItemPrefList().notifyListeners();
               }

               // When the previous item has no node under this view node, neither row is
               // refreshed.
               if (newViewNode  != null)
               {
                  treeModel.nodeChanged(newViewNode);
                  treeModel.nodeChanged(optionsTreeNode);
               }
            }
         }
      }
   }

   /**
    * Returns the minimum size allowed for the content panel. Could be smaller than main window's size.
    * @return the content panel's allowed size.
    */
   public static Dimension getMinimumContentSize() {
      // Returns the same Dimension instance on every call.
      return minimumContentSize;
   }

   /**
    * Minimum reported by internalContentPanel: 5 by 5 pixels.
    */
   private static final Dimension minimumContentSize = new Dimension(5, 5);

   /*---+---------+---------+---------+---------+---------+---------+---------+
    | showNodeFor - show panel for specified node.
    |
    +------------+---------+---------+---------+---------+---------+---------+*/
   public static void showNodeFor(UserOptionsMasterDialog dialog, UserOptionsTreeNode node) 
   {
      dialog.displayNode(node);
   }

   /**
    * Used by initLayout for the button bar; laid out as one row with 8-pixel horizontal and
    * vertical gaps.
    */
   public GridLayout buttonLayout = new GridLayout();
}
