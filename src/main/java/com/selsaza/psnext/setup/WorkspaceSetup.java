/*
 * Provides the setup panel for editing workspaces: a split pane with a workspace tree on the left
 * and a definition panel on the right, plus New, Copy and Delete commands on both the toolbar and
 * the menus. Selecting a tree node loads that workspace into the definition panel, and the new,
 * copy and delete commands change the sandbox's workspace list and mark the panel edited. The host
 * drives editing through the plugin callbacks: onRemove locks and reloads the workspaces and
 * corporate view preferences, onApply and onDiscard save them through saveWorkspaces, and onFinish
 * drops the lock and reloads. buildMenus has to run first, because it creates the definition
 * panel, the tree and the actions that most other methods use without a null check.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.WorkspaceTree;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.framework.layout.WorkspaceBasicsPanel;
import com.selsaza.psnext.framework.layout.WorkspaceDefinitionPanel;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.ParamDlg;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Setup plugin panel that keeps the workspace tree, the definition panel and the corporate view
 * preferences in step during an edit session.
 */
public class WorkspaceSetup
   extends JPanel
   implements SetupPlugin, PagePrinter.ActivePanelProvider, MessageListener {

   //GUI vars
   private ExtJToolBar toolBar = new ExtJToolBar();
   private JMenuBar menuBar = new JMenuBar();
   /**
    * Host component that supplies the shared toolbar, the menu bar and the edit-mode state.
    */
   private SetupComponent setupComponent = null;

   /**
    * Guards buildUi so that the components are created only once per panel.
    */
   private boolean initialized = false;
   private ExtJButton newButton = new ExtJButton();
   private ExtJButton deleteButton = new ExtJButton();
   private ExtJButton copyButton = new ExtJButton();
   /**
    * Holds the three menu actions; buildMenus starts its listening, and updateActions and onCreate
    * stop it.
    */
   private ExtActionList actionList;
   private ExtAction newAction;
   private ExtAction deleteAction;
   private ExtAction copyAction;
   private ExtActionListener newCommand;
   private ExtActionListener deleteCommand;
   private ExtActionListener copyCommand;

   /**
    * Workspaces deleted during the current edit, each mapped to true; saveWorkspaces passes the
    * map to the sandbox's change notifier, and onEdited(false) empties it.
    */
   private HashMap<SerializableReferenceProvider, Boolean> changedWorkspaces =
         new HashMap<SerializableReferenceProvider, Boolean>();

   /**
    * Corporate preference set mapped to FALSE once any workspace's preference sync changes it;
    * savePreferences passes the map to the change notifier.
    */
   private HashMap<SerializableReferenceProvider, Boolean> corpPrefChanges =
         new HashMap<SerializableReferenceProvider, Boolean>();

   /**
    * Shared help entry; its title also serves as the panel's toString, which is the text passed to
    * the edit-mode and read-only messages.
    */
   private static final HelpEditInfo helpInfo = new HelpEditInfo(WorkspaceBasicsPanel.resourceBundle, "Workspaces");

   public String setupId = null;
   private Sandbox sandbox;
   public WorkspaceDefinitionPanel definitionPanel;
   public WorkspaceTree workspaceTree;
   public Map attributes = new HashMap();
   public List items = new ArrayList();
   /**
    * Pending flag returned by isPending and set by setPending.
    */
   public boolean modified = false;

   /**
    * Corporate view preferences as last loaded from or saved to the server; their version and lock
    * are copied into each save.
    */
   public ViewPreferences currentPreferences = null;
   /**
    * Sandbox copy of the preferences that workspace syncs write into; loadPreferences rebuilds it
    * on every load.
    */
   public ViewPreferences workingPreferences = null;

   /**
    * Only stores its collaborators; no component is built until buildMenus runs.
    */
   public WorkspaceSetup(Sandbox sandbox, SetupComponent setupComponent, String setupId) {
      this.setupId = setupId;
      setName("panelSystemWorkspaces");
      this.setupComponent = setupComponent;
      this.sandbox = sandbox;
   }

   @Override
   public void buildMenus() {

      //Create the UI
      try {
         // Failures are reported rather than thrown, so the host's toolbar and menus are still
         // installed after a failed build.
         buildUi();
      }
      catch (Throwable t) {
         ErrorProcessing.report(t);
      }

      //Build out the toolbar and menu
      toolBar = setupComponent.getToolBar();
      menuBar = setupComponent.getMenuBar();
      setupComponent.installControls(toolBar, menuBar);

      toolBar.addSeparator();
      toolBar.add(newButton);
      toolBar.add(copyButton);
      toolBar.add(deleteButton);
      setupComponent.addExtraTools(toolBar);

      ((ExtJMenu) menuBar.getComponent(0)).insertActionItem(newAction, 0);
      ((ExtJMenu) menuBar.getComponent(1)).setEnabled(true);
      ((ExtJMenu) menuBar.getComponent(1)).addActionItem(copyAction);
      ((ExtJMenu) menuBar.getComponent(1)).addActionItem(deleteAction);

      setupComponent.showBars(toolBar, menuBar);
      // definitionPanel is null only when buildUi failed before creating it, so these calls are
      // skipped in that case.
      if (definitionPanel != null) {
         // Marks the panel editable, clears the dirty state and the recorded deletions, then
         // disables the three buttons until enterEditMode enables them again.
         setChanged(true);
         onEdited(false);
         setEditMode(true);
      }

      repaint();
      // Menu actions respond only once listening starts; updateActions stops it again when the
      // panel is left.
      actionList.startListening();
      SetupComponent.showReadOnlyMessage(this.toString());
   }

   private void buildUi()
         throws Exception {

      // A panel that was already built is not rebuilt; only the shown workspace is reloaded into
      // the existing components.
      if (initialized) {
         definitionPanel.reloadWorkspace();
         return;
      }

      // The flag is set before the components are created, so any later call takes the reload
      // branch.
      initialized = true;
      JSplitPane splitPane = new JSplitPane();

      //Create the sub components for the tree
      setLayout(new BorderLayout());

      definitionPanel = new WorkspaceDefinitionPanel(sandbox,this);
      splitPane.add(definitionPanel, JSplitPane.RIGHT);

      JPanel panel = new JPanel(new ExtGridBagLayout());
      panel.setBorder(BorderFactory.createEtchedBorder());

      workspaceTree = new WorkspaceTree(sandbox, true);
      // A click count of Integer.MAX_VALUE means clicking never expands or collapses a node, so
      // clicks only change the selection.
      workspaceTree.setToggleClickCount(Integer.MAX_VALUE);
      // Single selection matches the listener, which reads only the first selected path.
      workspaceTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      workspaceTree.addTreeSelectionListener(new TreeSelectionListener() {
         @Override
         public void valueChanged(TreeSelectionEvent event) {
            TreePath[] selectionPaths = workspaceTree.getSelectionPaths();
            if (selectionPaths != null && selectionPaths.length > 0) {
               TreePath selectPath = selectionPaths[0];
               Object node = selectPath.getLastPathComponent();
               if (node instanceof DefaultMutableTreeNode) {
                  Object curObject = ((DefaultMutableTreeNode) node).getUserObject();

                  if (curObject instanceof LayoutItem) {
                     // A plain layout item is wrapped in a new Workspace so that the definition
                     // panel can load it like any other workspace.
                     curObject = new Workspace((LayoutItem) curObject);
                  }

                  if (curObject instanceof Workspace) {
                     // The node is reselected only when the definition panel reports that the load
                     // succeeded.
                     if (definitionPanel.loadWorkspace((Workspace) curObject)) {
                        selectNode(curObject);
                     }
                  }
                  else {
                     // Any other node, such as a tab folder, clears the definition panel.
                     definitionPanel.loadWorkspace(null);
                  }
               }
            }
         }
      });

      panel.add(new JScrollPane(workspaceTree),
                new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(0, 5, 0, 5), 0, 0));

      splitPane.add(panel, JSplitPane.LEFT);
      splitPane.setDividerLocation(222);

      add(splitPane, BorderLayout.CENTER);

      //Event handlers
      newCommand = new NewCommand();
      deleteCommand = new DeleteCommand();
      copyCommand = new CopyCommand();

      //Workspace specific new button
      ExtAction anotherAction = new ExtAction(WorkspaceBasicsPanel.resourceBundle,"Insert", "Add_Current_Format", ImageUtil.loadMenuIcon("insertafter.png")) { 
         @Override
         public void actionPerformed(ActionEvent event) {
            newWorkspace(event);
         }
      }; 
      anotherAction.setResourceKey("newWorkSpace"); 
      anotherAction.setPrimaryText("tbactionSystemNewWorkSpace"); 
      newButton.installAction(anotherAction); 

      //Workspace specific delete button
      anotherAction = new ExtAction(WorkspaceBasicsPanel.resourceBundle, "Delete", "Delete_Currency_Format", ImageUtil.loadMenuIcon("delete.png")) {
         @Override
         public void actionPerformed(ActionEvent event) {
            deleteSelected(event);
         }
      }; 
      anotherAction.setResourceKey("deleteWorkSpace"); 
      anotherAction.setPrimaryText("tbactionSystemDeleteWorkSpace");
      deleteButton.installAction(anotherAction); 

      //Workspace specific copy button
      anotherAction = new ExtAction(WorkspaceBasicsPanel.resourceBundle, "Copy_ctrlC", "Copy_an_Existing_Job", ImageUtil.loadMenuIcon("copy.png")) { 
         @Override
         public void actionPerformed(ActionEvent event) {
            copyWorkspace(event);
         }
      }; 
      anotherAction.setResourceKey("copyWorkSpace");
      anotherAction.setPrimaryText("tbactionSystemCopyWorkSpace");
      copyButton.installAction(anotherAction); 

      // Menu actions carry no icon; their command listeners copy the enabled state of the matching
      // toolbar button, so menu items follow the buttons.
      actionList = new ExtActionList();
      newAction = actionList.addAction(new NewAction());
      deleteAction = actionList.addAction(new DeleteAction());
      copyAction = actionList.addAction(new CopyAction());
      newAction.addListener(newCommand);
      deleteAction.addListener(deleteCommand);
      copyAction.addListener(copyCommand);
   }

   public void reloadTree() {
      workspaceTree.rebuild();
   }

   /**
    * Reselects the workspace shown in the definition panel, and rebuilds the tree first only when
    * forced or when that object can no longer be found. For example, with force false and the
    * workspace still in the tree, nothing is rebuilt.
    */
   public void refresh(boolean force) {

      //Reload up the selections if available
      Object selectItem = definitionPanel.getWorkspace();

      if (force || !selectNode(selectItem)) {
         reloadTree();
         selectNode(selectItem);
      }

      workspaceTree.repaint();
   }

   /**
    * Message 109 (the corporate view preferences changed, e.g. by an import): the workspace tree is
    * rebuilt, keeping the selection. Other sandbox messages are ignored.
    */
   @Override
   public void onMessage(Object source, int type) {
      if (type == 109)
         refresh(true);
   }

   /**
    * Selects and scrolls to the first Workspace node met in depth-first (postorder) order; the
    * selection stays as it was when the tree holds no workspace.
    */
   public void selectFirstWorkspace() {

      Enumeration childrenEnum;
      DefaultMutableTreeNode workspaceSetupNode = null;
      DefaultMutableTreeNode childNode = null;
      TreePath curItem;

      //Get the setup node
      workspaceSetupNode = (DefaultMutableTreeNode) workspaceTree.getModel().getRoot();

      //Walk down it's children and select the first workspace
      childrenEnum = workspaceSetupNode.depthFirstEnumeration();
      while (childrenEnum.hasMoreElements()) {
         childNode = (DefaultMutableTreeNode) childrenEnum.nextElement();
         if ((childNode.getUserObject() instanceof Workspace)) {
            // The path is built as root, parent, node, so this assumes each workspace sits
            // directly under a child of the root.
            curItem = new TreePath(workspaceSetupNode).pathByAddingChild(childNode.getParent()).pathByAddingChild(childNode);
            workspaceTree.setSelectionPath(curItem);
            workspaceTree.scrollPathToVisible(curItem);
            break;
         }
      }
   }

   /**
    * Finds the node whose user object is the same instance (==, not equals) as the argument,
    * selects it and scrolls to it; returns false when no node matches, which refresh uses to
    * decide on a rebuild.
    */
   public boolean selectNode(Object savedSelectItem) {

      Enumeration childEnum;
      DefaultMutableTreeNode workspaceSetupNode;
      DefaultMutableTreeNode childNode;
      TreeNode parentNode;
      TreePath curItem;

      //Get the setup node
      workspaceSetupNode = (DefaultMutableTreeNode) workspaceTree.getModel().getRoot();

      //Walk down it's children until the keys match
      childEnum = workspaceSetupNode.depthFirstEnumeration();
      while (childEnum.hasMoreElements()) {
         childNode = (DefaultMutableTreeNode) childEnum.nextElement();
         if ((childNode.getUserObject() == savedSelectItem)) {
            parentNode = childNode.getParent();
            curItem = new TreePath(workspaceSetupNode).pathByAddingChild(parentNode).pathByAddingChild(childNode);
            workspaceTree.setSelectionPath(curItem);
            workspaceTree.scrollPathToVisible(curItem);
            return true;
         }
      }

      return false;
   }

   @Override
   public boolean updateActions() {

      // While in edit mode, deactivation is refused when promptSaveChanges returns false, and
      // nothing below runs.
      if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges()) {
         return false;
      }

      // On leaving the panel, menu actions stop listening, the pending flag is cleared, and the
      // sandbox drops its transient data and template setup.
      actionList.stopListening();
      setPending(false);
      sandbox.clearTransientData();
      sandbox.setTemplateSetup((TemplateSetup) null);

      return true;
   }

   @Override
   public boolean canDeactivate() {
      // Checking whether the panel can be left has the same side effects as updateActions.
      return updateActions();
   }

   @Override
   public boolean isPending() {
      return modified;
   }

   @Override
   public void setPending(boolean modified) {
      this.modified = modified;
      // Pending state is also pushed to the definition panel, so this needs the panel to be built.
      definitionPanel.refreshPanels(modified );
   }

   @Override
   public Component getPanel() {
      return this;
   }

   @Override
   public String getTitleFor(PersistentObject curObject) {
      return getTitle();
   }

   @Override
   public String getTitle() {
      return WorkspaceBasicsPanel.resourceBundle.getString("Workspace");
   }
   
   /**
    * Whether the current user has the right to edit workspaces.
    * @return boolean
    */
   public boolean canEdit()
   {
      return Client.getRights().hasLicenseRight(14);
   }
   
   @Override
   public void enterEditMode() {

      SetupComponent.showEditModeMessage(this.toString());
      // Enabling the buttons also enables the menu items, through each command's applyEnabled.
      definitionPanel.onInit();

      //enable toolbar actions
      newButton.setEnabled(true);
      copyButton.setEnabled(true);
      deleteButton.setEnabled(true);
   }

   @Override
   public void exitEditMode() {

      SetupComponent.showReadOnlyMessage(this.toString());
      // Disables the buttons and asks the host to allow editing only when the user holds the edit
      // right.
      setEditMode(false);
      setupComponent.setAllowEdit(canEdit());
   }

   /**
    * The three buttons are disabled whatever the mode is; the mode is passed only to the
    * definition panel's refresh.
    */
   public void setEditMode(boolean mode) {
      newButton.setEnabled(false);
      copyButton.setEnabled(false);
      deleteButton.setEnabled(false);
      definitionPanel.onRefresh(mode);
   }

   /**
    * Returns the live map itself, so callers see, and can change, the recorded deletions.
    */
   public Map<SerializableReferenceProvider, Boolean> getChangedWorkspaces() {
      return changedWorkspaces;
   }

   @Override
   public void onEdited(boolean modified) {
      if (definitionPanel != null) {
         definitionPanel.setDirty(modified);
      }

      // Clearing the edit state also drops the recorded deletions, so they are no longer passed to
      // the next change notification.
      if (!modified) {
         changedWorkspaces.clear();
      }
   }

   /**
    * Called by the workspace panels when they change a workspace: marks the definition changed.
    */
   public void setModified(boolean modified) {
      onEdited(modified);
   }

   @Override
   public boolean hasChanges() {
      return definitionPanel.isDirty();
   }

   @Override
   public boolean isReadOnly() {
      return definitionPanel.isEditable();
   }

   @Override
   public void setChanged(boolean modified) {
      definitionPanel.setEditable(modified);
   }

   @Override
   public void refresh()
   {
      try
      {
         // Outside edit mode the workspaces are reloaded without a lock before the panel's
         // workspace is reset; errors are reported, not thrown.
         if (!setupComponent.isEditMode())
         {
            this.lockAndLoad(false);
         }
         definitionPanel.resetWorkspace();
      }
      catch (Throwable t)
      {
         ErrorProcessing.report(t);
      }
      this.repaint();
   }

   @Override
   public String getKey() {
      return setupId;
   }

   @Override
   public HelpEditInfo getHelpInfo() {
      return helpInfo;
   }

   @Override
   public String toString() {
      return helpInfo.title;
   }

   //Frees the resources that are no longer required.
   @Override
   public void onCreate() {
      // Each release is null-guarded because buildMenus, and so buildUi, may never have run.
      Util.disposeMenuBar(menuBar);
      if (definitionPanel != null) {
         definitionPanel.onClose();
      }

      if (actionList != null) {
         actionList.stopListening();
         actionList.clearActions();
      }

      if (newAction != null) {
         newAction.clearListeners();
      }

      if (deleteAction != null) {
         deleteAction.clearListeners();
      }

      if (copyAction != null) {
         copyAction.clearListeners();
      }
   }

   //For PagePrinter.ActivePanelProvider
   @Override
   public Component getActivePanel() {
      // Printing uses the definition panel's component, not this whole split panel.
      return definitionPanel.asComponent();
   }

   /**
    * Reloads the workspaces, locking them first when doLock is set.
    * @param doLock boolean True if the workspaces are to be locked
    * @throws Throwable
    */
   public void lockAndLoad(boolean doLock) throws Throwable
   {
      // When the workspace set's internal version is -1, no reload or lock request is sent; a lock
      // request then only sets the set's own lock flag.
      if (sandbox.getWorkspaceSet().getInternalVersion() != -1)
      {
         if (!doLock)
         {
            sandbox.reloadItems( 0x80000000000000l );
         }
         else
         {
            sandbox.lockItems( 0x80000000000000l );
         }
      }
      else if (doLock)
      {
         sandbox.getWorkspaceSet().setMyLock(true);
      }
      // The selected user object is captured before reloadTree, because the rebuild replaces the
      // tree's nodes.
      Object selectItem = null;
      TreePath curSelect = workspaceTree.getSelectionPath();
      if (curSelect != null)
      {
         Object curItem = curSelect.getLastPathComponent();
         if (curItem instanceof DefaultMutableTreeNode)
         {
            selectItem = ((DefaultMutableTreeNode) curItem).getUserObject();
         }
      }
      this.reloadTree();
      if (selectItem instanceof Workspace)
      {
         // The selection is matched by internal id in the reloaded list, so it still works when
         // that list holds a different instance than the old node did.
         Workspace selectWS = (Workspace) sandbox.getWorkspaceSet().getItemList().findByInternalId(((Workspace) selectItem).getInternalId());
         workspaceTree.selectWorkspace(selectWS);
      }
      int[] selectRow = workspaceTree.getSelectionRows();
      // Falls back to the first workspace when nothing is selected or only row 0, the root, is
      // selected.
      if ((selectRow == null) || (selectRow.length == 0) || (selectRow[0] == 0))
      {
         this.selectFirstWorkspace();
      }
      // If loading the preferences fails after a lock request, the workspace set's own lock flag
      // is cleared before the error is rethrown.
      try
      {
         this.loadPreferences(doLock);
      }
      catch (Throwable t)
      {
         if (doLock)
         {
            sandbox.getWorkspaceSet().setMyLock(false);
         }
         throw t;
      }
   }
   
   /** Loads the corporate view preferences, locking them when doLock is set.
    * @throws Throwable
    */
   private void loadPreferences(boolean doLock) throws Throwable
   {
      // A fresh working copy is made on every load, so any earlier unsaved preference edits are
      // replaced.
      workingPreferences = sandbox.getPreferences().createViewPreferences();
      try
      {
         // When the load returns null, the sandbox keeps its previous view preferences and the new
         // working copy is never installed.
         currentPreferences = ViewPreferences.loadCorporateRemote(doLock);
         if (currentPreferences != null)
         {
            workingPreferences.loadCorporateSets(currentPreferences.getCorporateSets().getItems());
            // A locked load merges every corporate set item; a read-only load merges only from the
            // client's current corporate preference set.
            if (doLock)
            {
               workingPreferences.mergeFrom(sandbox, currentPreferences, currentPreferences.getCorporateSets().createAllSetItemIdSet());
            }
            else
            {
               workingPreferences.mergeFromSet(sandbox, currentPreferences, Client.getPreferenceManager().getCorporatePreferenceSet(false));
            }
            workingPreferences.refreshAll(sandbox, true);
            sandbox.setViewPreferences(workingPreferences);
         }
         StaticContainer.getCurrentContainer().updating = false;
         // A lock was requested but the loaded preferences are not locked by this user; the copy
         // is already installed in the sandbox when the exception is thrown.
         if (doLock && currentPreferences != null && !currentPreferences.isLockedByCurrentUser())
         {
            throw new LockException(currentPreferences);
         }
      }
      catch (Throwable t)
      {
         throw t;
      }
      // The sandbox flags and the message-109 listener are set only after a successful load, so
      // onMessage starts receiving refreshes from this point.
      sandbox.setFlags(8796093022208L);
      sandbox.getChangeNotifier().addListener(this, 109);
   }

   /**
    * Saves the working preferences, restricted to the corporate set items, as a new
    * ViewPreferences. It carries over the loaded version and lock, zeroes the lock when freeLock
    * is set, and passes true to saveRemote when nothing was loaded before. The saved copy then
    * becomes currentPreferences.
    */
   private void savePreferences(boolean freeLock)
   {
      if (workingPreferences != null)
      {
         ViewPreferences p = new ViewPreferences(workingPreferences, new PreferenceList.CorpCriteria(workingPreferences.getCorporateSets().createAllSetItemIdSet()), true, true);
         if (currentPreferences != null)
         {
            p.setInternalVersion(currentPreferences.getInternalVersion());
            p.setInternalLock(currentPreferences.getInternalLock());
         }
         sandbox.invalidate(PreferenceItem.class);
         if (freeLock)
         {
            p.setInternalLock( 0x0L );
         }
         if (p.saveRemote((currentPreferences==null)))
         {
            // The container's updating flag is cleared only when saveRemote returns true.
            StaticContainer.getCurrentContainer().updating = false;
         }
         currentPreferences = p;
         sandbox.notifyChanges(CorporatePreferenceSet.class, corpPrefChanges);
      }
   }
   
   /** Locks the workspaces and reloads them for editing.
    */
   @Override
   public void onRemove()  throws Throwable {
      // Editing is refused with a message while the container reports an open dialog.
      if (StaticContainer.getCurrentContainer().dialogOpen  )
      {
         throw new ExtException(WorkspaceBasicsPanel.resourceBundle.getString("CorpPrefEditMsg"));
      }
      // Both the workspace set and the preferences are locked here; lockAndLoad undoes the
      // workspace lock when the preferences cannot be locked.
      lockAndLoad(true);
   }

   /** Saves the workspaces and frees the lock.
   */
   @Override
   public void onApply()  throws Throwable {
      saveWorkspaces(true);
   }

   /** Frees the lock and reloads the workspaces.
   */
   @Override
   public void onFinish()  throws Throwable {
      // Clears this user's workspace lock and reloads read-only; preferences still holding a lock
      // are then updated remotely and their lock is zeroed locally.
      if (!isReadOnly())
      {
         sandbox.getWorkspaceSet().setMyLock(false);
         lockAndLoad(false);
         if ((currentPreferences != null) && (currentPreferences.getInternalLock() != 0))
         {
            currentPreferences.updateRemote();
            currentPreferences.setInternalLock(0);
         }
      }
   }

   /**
    * Resolves every workspace's commands using one cache shared across the whole save, and syncs
    * each workspace into the working preferences. The workspace set is saved before any
    * preferences. For example, with three workspaces where only the second sync reports a change,
    * the workspace set is saved and savePreferences then runs once.
    */
   public void saveWorkspaces(boolean doLock ) throws Throwable
   {
      boolean changed = false;
      CorporatePreferenceSet corpPrefSet = Client.getPreferenceManager().getCorporatePreferenceSet(true);
      HashSet cache = new HashSet();
      for (Object obj : sandbox.getWorkspaceSet().getItemList())
      {
         Workspace workspace = (Workspace) obj;
         
         workspace.resolveCommands( sandbox, cache );
         if(workspace.syncPreferences(workingPreferences, corpPrefSet))
         {
            corpPrefChanges.put(corpPrefSet, Boolean.FALSE);
            changed = true;
         }

      }
      
      sandbox.getWorkspaceSet().saveRemote(doLock);

      if (changed)
      {
         savePreferences(doLock);
      }
      else if (doLock && (currentPreferences != null) && (currentPreferences.getInternalLock() != 0))
      {
         currentPreferences.updateRemote();
         currentPreferences.setInternalLock(0);
      }

      // Listeners are told about the workspaces recorded in changedWorkspaces, which
      // deleteSelected fills.
      sandbox.notifyChanges(Workspace.class, changedWorkspaces);
   }
   /** Saves the workspaces without freeing the lock.
   */
   @Override
   public void onDiscard()  throws Throwable {
      saveWorkspaces(false);
   }

   /**
    * Joins the user roles that reference the workspace, using the field-list separator and a
    * space. Two roles A and B give "A", the separator, " B"; no role gives an empty string, which
    * confirmDelete uses to pick its dialog.
    */
   public String describeUsage(Workspace selectWorkspace) {
      StringBuffer usageStr = new StringBuffer();

      for (UserRoleObject userRole : (Iterable<UserRoleObject>) this.sandbox.getUserRoleObjects()) {
         if (userRole.referencesItem(selectWorkspace)) {
            if (usageStr.length() != 0) {
               usageStr.append(FieldListData.SEPARATOR);
               usageStr.append(" ");
            }
            usageStr.append(userRole);
         }
      }

      return usageStr.toString();
   }

   public boolean confirmDelete(Workspace delWorkspace) {

      String usageStr = describeUsage(delWorkspace);
      if (usageStr.length() > 0) {
         Object[] args = new Object[]{delWorkspace.getName(), usageStr};
         // A workspace still used by roles gets a scrollable dialog that lists them, and counts as
         // confirmed only when the dialog returns 0.
         return ScrollableMsgDlg.showMessage(this,
                                             MessageFormat.format(WorkspaceBasicsPanel.resourceBundle.getString("DelWorkspaceUsedByMsg"), args),
                                             WorkspaceBasicsPanel.resourceBundle.getString("DelWorkspaceUsedByTitle"),
                                             0,
                                             3, null, null, null, false, "", false ) == 0;
      }
      else {
         // An unused workspace gets a plain confirmation that shows the workspace itself, and
         // counts as confirmed only on result 0.
         return MessageDialog.showConfirm(this,
                                          MessageFormat.format(WorkspaceBasicsPanel.resourceBundle.getString(
               "DeleteWorkspacePrompt"), delWorkspace)) == 0;
      }
   }

   /**
    * Deletes the selected workspace after confirmation, removing it from the tree model and the
    * workspace list and recording it in changedWorkspaces. Because the tree allows only single
    * selection, the loop handles at most one path.
    */
   public void deleteSelected(ActionEvent event) {
      TreePath[] selections = workspaceTree.getSelectionPaths();
      int selectedIndex = workspaceTree.getMinSelectionRow();

      if (selections != null && selections.length > 0) {
         DefaultTreeModel model = (DefaultTreeModel) workspaceTree.getModel();
         for (int i = 0; i < selections.length; i++) {
            MutableTreeNode treeNode = (MutableTreeNode) selections[i].getLastPathComponent();
            if (treeNode instanceof DefaultMutableTreeNode) {
               Object curObject = ((DefaultMutableTreeNode) treeNode).getUserObject();

               if (curObject instanceof Workspace) {
                  // Do not allow delete of referenced object
                  if (sandbox.isReferenced(curObject) ){
                     MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution", 0);
                     return;
                  }
                  if (confirmDelete((Workspace) curObject)) {
                     model.removeNodeFromParent(treeNode);
                     sandbox.getWorkspaceList().getItemList().remove(curObject);
                     changedWorkspaces.put((Workspace) curObject, true);
                  }
               }
            }
         }
         // Reselecting the old minimum row moves the selection onto the row that now takes the
         // deleted node's place.
         workspaceTree.setSelectionRow(selectedIndex);
      }
      // Reached even when nothing was selected or deleted, so the panel is still marked edited.
      onEdited(true);
   }

   /**
    * Adds a workspace with a unique default name under the tab of the selected node, then rebuilds
    * the tree and selects it. Nothing happens without a selection, and nothing is added when no
    * tab id of 0 or more can be found.
    */
   public void newWorkspace(ActionEvent event) {

      String workspaceName = sandbox.getWorkspaceList().getItemList().makeUniqueName(WorkspaceBasicsPanel.resourceBundle.getString(
            "DefaultWorkspaceName"));

      //Get the selected item
      long parentId = -1;

      TreePath selectItem = workspaceTree.getSelectionPath();
      if (selectItem == null) {
         return;
      }
      MutableTreeNode treeNode = (MutableTreeNode) selectItem.getLastPathComponent();

      if (treeNode instanceof DefaultMutableTreeNode) {
         Object curObject = ((DefaultMutableTreeNode) treeNode).getUserObject();

         if (curObject instanceof Workspace) {
            // A selected workspace gives its own tab id, so the new workspace becomes its sibling;
            // a tab folder string is turned into an id by Client.getTabFlag.
            parentId = ((Workspace)curObject).getTabId();
         }
         else if (curObject instanceof String) {
            parentId = Client.getTabFlag( (String) curObject );
         }
      }
      if( parentId >= 0 )
      {
         Workspace workspace = new Workspace(workspaceName, parentId);
         // Internal id -1 is set on both new and copied workspaces before they are added.
         workspace.setInternalId(-1L);
         sandbox.getWorkspaceList().addWorkspace(workspace);
         this.reloadTree();
         workspaceTree.selectWorkspace(workspace);
         onEdited(true);
      }
   }

   /**
    * Clones the selected workspace under a unique name and id -1, adds it and selects it; when no
    * workspace is selected, the method only marks the panel edited.
    */
   public void copyWorkspace(ActionEvent event) {
      //Clone original workspace and rename it
      DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) workspaceTree.getLastSelectedPathComponent();
      Object curObject = (treeNode == null) ? null : treeNode.getUserObject();
      if (curObject instanceof Workspace) {
         Workspace workspace = (Workspace) ((Workspace) curObject).clone();
         workspace.setName(sandbox.getWorkspaceList().getItemList().makeUniqueName(workspace.getName()));

         workspace.setInternalId(-1L);
         //Also update the first command that points to this workspace
         for (Iterator i = (workspace.getCommandList()).iterator(); i.hasNext(); ) {
            WFActionCmdInfo cmdInfo = (WFActionCmdInfo) i.next();
            Object cmdSetup = cmdInfo.getCommandProvider();
            if (!(cmdSetup instanceof ParamDlg.SetComponentItem)) {
               continue;
            }
            ParamDlg.SetComponentItem info = (ParamDlg.SetComponentItem) cmdSetup;
            if (info.getWorkspaceId() == workspace.getTabId()) {
               if (info.isWorkspaceTarget()) {
                  info.setWorkspace(workspace);
                  break;
               }
            }
         }

         // Localizable texts are reset on the copy before it is added to the list.
         workspace.resetLocalizables();
         sandbox.getWorkspaceList().addWorkspace(workspace);

         this.reloadTree();
         workspaceTree.selectWorkspace(workspace);
      }
      onEdited(true);
   }

   /**
    * Menu action for New; it has no icon and belongs to the host setup component, and NewCommand
    * handles its events.
    */
   class NewAction extends ExtAction {
      public NewAction() {
         super(WorkspaceBasicsPanel.resourceBundle, "_New", "Create_a_new_workspace", null, getSetupComponent(WorkspaceSetup.this));
      }
   }

   class DeleteAction extends ExtAction {
      public DeleteAction() {
         super(WorkspaceBasicsPanel.resourceBundle, "_Delete", "Delete_an_existing_workspace", null, getSetupComponent(WorkspaceSetup.this));
      }
   }

   class CopyAction extends ExtAction {
      public CopyAction() {
         super(WorkspaceBasicsPanel.resourceBundle, "Copy_ctrlC", "Copy_an_Existing_Workspace", null, getSetupComponent(WorkspaceSetup.this));
      }
   }

   /**
    * Sends menu New to newWorkspace, and enables the menu item exactly when the toolbar New button
    * is enabled.
    */
   class NewCommand extends ExtActionListenerAdapter {
      public NewCommand() {
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         newWorkspace(event);
      }

      @Override
      public Component getFocusComponent() {
         return WorkspaceSetup.this;
      }

      @Override
      public Container getContainer() {
         return WorkspaceSetup.this;
      }

      @Override
      public void applyEnabled(ExtAction action) {
         action.setEnabled(getNewButton(WorkspaceSetup.this).isEnabled());
      }
   }

   /**
    * Sends menu Delete to deleteSelected, and keeps the menu item's enabled state equal to the
    * Delete button's.
    */
   class DeleteCommand extends ExtActionListenerAdapter {
      public DeleteCommand() {
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         deleteSelected(event);
      }

      @Override
      public Component getFocusComponent() {
         return WorkspaceSetup.this;
      }

      @Override
      public Container getContainer() {
         return WorkspaceSetup.this;
      }

      @Override
      public void applyEnabled(ExtAction action) {
         action.setEnabled(getDeleteButton(WorkspaceSetup.this).isEnabled());
      }
   }

   /**
    * Sends menu Copy to copyWorkspace, and keeps the menu item's enabled state equal to the Copy
    * button's.
    */
   class CopyCommand extends ExtActionListenerAdapter {
      public CopyCommand() {
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         copyWorkspace(event);
      }

      @Override
      public Component getFocusComponent() {
         return WorkspaceSetup.this;
      }

      @Override
      public Container getContainer() {
         return WorkspaceSetup.this;
      }

      @Override
      public void applyEnabled(ExtAction action) {
         action.setEnabled(getCopyButton(WorkspaceSetup.this).isEnabled());
      }
   }

   /**
    * Static accessors that read the private fields of the given instance; the action and command
    * classes use them.
    */
   public static SetupComponent getSetupComponent(WorkspaceSetup instance) {
      return instance.setupComponent;
   }

   public static ExtJButton getCopyButton(WorkspaceSetup instance) {
      return instance.copyButton;
   }

   public static ExtJButton getNewButton(WorkspaceSetup instance) {
      return instance.newButton;
   }

   public static ExtJButton getDeleteButton(WorkspaceSetup instance) {
      return instance.deleteButton;
   }
}
