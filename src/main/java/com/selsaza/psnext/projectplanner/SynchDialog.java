package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.client.OfflineClientSession;
import com.selsaza.psnext.client.PersistentClientSession;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.LockIdInfo;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.spreadsheet.GridOutlineModel;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorProvider;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.KeyProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NestedIterator;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * This class represents a Synchronize dialog box
 * used to sync projects and tasks between two different
 * sessions.
 */
public class SynchDialog extends ExtJDialog implements ActionListener {

  public static ResourceBundle bundle = ExtResourceBundle.forBaseName(
    "projectplanner.SynchDialog");

  private SynchDialog.Options options = null;

  public Sandbox sandbox = null;
  public long userSessionId = 0;
  public OpenSaveGrid.OSRowDataModel onlineModel = null;
  public OpenSaveGrid.OSRowDataModel offlineModel = null;
  public GridOutlineModel onlineOutline = null;
  public GridOutlineModel offlineOutline = null;
  public OpenSaveGrid onlineGrid = null;
  public OpenSaveGrid offlineGrid = null;
  private PersistentClientSession persistentSession = null;
  private ClientSession onlineSession = null;
  private ClientSession offlineSession = null;
  private ExtActionList actionList = new ExtActionList();
  private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();


  private BorderLayout borderLayout = new BorderLayout();
  private JPanel contentPanel = new JPanel();
  public ExtJToolBar toolBar = new ExtJToolBar();
  private GridLayout buttonGridLayout = new GridLayout();
  private JPanel buttonPanel = new JPanel();
  private ExtJButton closeButton = new ExtJButton();
  private ExtJButton helpButton = new ExtJButton();
  private ExtJButton getButton = new ExtJButton();
  private ExtJButton checkOutButton = new ExtJButton();
  private ExtJButton checkInButton = new ExtJButton();
  private ExtJButton undoCheckOutButton = new ExtJButton();
  private ExtJButton deleteButton = new ExtJButton();
  public ExtJCheckBox openOnCheckOutBox = new ExtJCheckBox();

  /** Creates a new instance of SynchDialog
   *  @param sb is the sandbox the dialog works in
   *  @param userSessionId is the id passed on to the open actions
   */
  public SynchDialog(Sandbox sb, long userSessionId) throws ExtException {

    // Modal dialog owned by the main frame; the title comes from the "SynTitle" key of this
    // class's bundle.
    super(Util.getMainFrame(), bundle, "SynTitle", true);

    this.sandbox = sb;
    this.userSessionId = userSessionId;
    setName("dlgSynchronize");

    CursorMgr.startWait();

    getFieldData();

    try {

      // Both sessions are fetched before any grid is built, so a missing session ends construction
      // with NullSessionException before any widget is laid out; the finally block still ends the
      // wait cursor.
      getOfflineSession();
      getOnlineSession();
      options = sb.getPreferences().getSynchOptions();
      // Each grid gets its own column model from the saved synch options, so column settings are
      // kept separately for the online and offline sides.
      onlineGrid = new OpenSaveGrid(sb, options.onlineColumns, getOnlineSession(), 
        ProjectAccess.TableDef.allowPlannerReadCol, true);
      onlineGrid.setGridName("gridSyncOnline");
      onlineGrid.setPreferredSize(Util.getCharDimension(80, 15));
      onlineModel = (OpenSaveGrid.OSRowDataModel) onlineGrid.getFilteredRowModel();
      // Each model gets its own cache map, so rows from the two sessions never share cached
      // entries.
      onlineModel.setCache(new HashMap());
      onlineModel.applySettings(onlineGrid.getColumnModel().getSettings());
      onlineOutline = onlineGrid.getOutlineModel();
      offlineGrid = new OpenSaveGrid(sb, options.offlineColumns,
        getOfflineSession(), ProjectAccess.TableDef.allowPlannerReadCol, true);
      offlineGrid.setGridName("gridSyncOffline");
      offlineGrid.setPreferredSize(Util.getCharDimension(80, 15));
      offlineModel = (OpenSaveGrid.OSRowDataModel) offlineGrid.getFilteredRowModel();
      offlineModel.setCache(new HashMap());
      offlineModel.applySettings(offlineGrid.getColumnModel().getSettings());
      offlineOutline = offlineGrid.getOutlineModel();
      buildLayout();

      // Without a server connection, opening projects after check out is not possible, so the box
      // is cleared and greyed out.
      if (!Util.getSessionManager().getPersistentSession().hasServerConnection()) {
        openOnCheckOutBox.setSelected(false);
        openOnCheckOutBox.setEnabled(false);
      }

      closeButton.addActionListener(this);
      helpButton.addActionListener(this);
      // Actions are registered in buildLayout, so activation must come after it.
      actionList.activate();
      pack();
    } finally {
      CursorMgr.endWait();
    }    
  }

  private void buildLayout() {
    contentPanel.setLayout(gridBagLayout);
    getContentPane().setLayout(borderLayout);
    getContentPane().add(contentPanel, BorderLayout.CENTER);

    // toolbar and images
    toolBar.addAction(new RefreshAction());

    // Buttons
    buttonGridLayout.setColumns(2);
    // Two equal columns hold the Close and Help buttons with a 12 pixel gap between them.
    buttonGridLayout.setHgap(12);
    buttonPanel.setLayout(buttonGridLayout);
    closeButton.setResourceText(bundle, "CloseBtn");
    closeButton.setName("bClose");
    helpButton.setResourceText(bundle, "HelpBtn");
    buttonPanel.add(closeButton);
    buttonPanel.add(helpButton);

    // CheckBox
    openOnCheckOutBox.setResourceText(bundle, "OpenOnCheckOut");

    // buttons
    getButton.setExtAction(actionList.register(new GetAction()));
    checkOutButton.setExtAction(actionList.register(new CheckOutAction()));
    checkInButton.setExtAction(actionList.register(new CheckInAction()));
    deleteButton.setExtAction(actionList.register(new DeleteAction()));
    undoCheckOutButton.setExtAction(actionList.register(new UndoCheckOutAction()));

    // Panel -- top part
    ExtJTitledPanel titledPanelFrom = new ExtJTitledPanel();
    titledPanelFrom.setTitleResource(bundle, "From_online");
    titledPanelFrom.setLayout(new ExtGridBagLayout());
    // The grid spans two rows (Get and Check Out) and takes all spare space; the buttons sit in
    // column 1 and only fill horizontally.
    titledPanelFrom.add(onlineGrid, new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 0, 6), 0, 0));
    titledPanelFrom.add(getButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
    titledPanelFrom.add(checkOutButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
    // The check box spans both columns below the grid and buttons.
    titledPanelFrom.add(openOnCheckOutBox, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));

    // Panel -- bottom part
    ExtJTitledPanel titledPanelTo = new ExtJTitledPanel();
    titledPanelTo.setTitleResource(bundle, "From_offline");
    titledPanelTo.setLayout(new ExtGridBagLayout());
    // The offline grid spans four rows, one more than its three buttons, so the buttons stay
    // packed at the top.
    titledPanelTo.add(offlineGrid, new GridBagConstraints(0, 0, 1, 4, 1.0, 1.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 0, 6), 0, 0));
    titledPanelTo.add(checkInButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
    titledPanelTo.add(undoCheckOutButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
    titledPanelTo.add(deleteButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));

    // Split Pane
    ExtJSplitPane splitPane = new ExtJSplitPane(JSplitPane.VERTICAL_SPLIT);
    splitPane.add(titledPanelFrom, "top");
    splitPane.add(titledPanelTo, "bottom");

    // layout
    contentPanel.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
    contentPanel.add(splitPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 6, 0, 6), 0, 0));
    // Grid row 2 is left unused, so the button row sits directly under the split pane and aligns
    // to the east edge.
    contentPanel.add(buttonPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
      GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
  }

  @Override
  public void dispose() {

    // restore the sandbox
    User user = Client.getUser();

    // An action may have switched the user's sandbox while the dialog was open; closing puts back
    // the application sandbox.
    if ((user != null) && (user.getSandbox() != Util.getSandbox())) {
      user.setSandbox(Util.getSandbox());
    }
    super.dispose();
    // Actions are released only after the window is disposed.
    actionList.release();
  }

  /**
   * Despite its name, this returns the persistent session and caches it on first use; it is never
   * null-checked afterwards.
   */
  public PersistentClientSession getFieldData() {
    // retrieve the session
    if (persistentSession == null) {
      persistentSession = Util.getSessionManager().getPersistentSession();
    }

    return persistentSession;
  }

  /**
   * Lazily cached; throws NullSessionException rather than returning null when no offline session
   * is available.
   */
  public ClientSession getOfflineSession() throws ExtException {
    if (offlineSession == null) {
      offlineSession = Util.getSessionManager().getOfflineSession();
      if (offlineSession == null) {
        throw new NullSessionException(bundle.getString("OfflineNotAccessible"));
      }
    }

    return offlineSession;
  }

  /**
   * Lazily cached; throws NullSessionException rather than returning null when no online session
   * is available.
   */
  public ClientSession getOnlineSession() throws ExtException {
    // retrieve the session
    if (onlineSession == null) {
      onlineSession = Util.getSessionManager().getOnlineSession();
      if (onlineSession == null) {
        throw new NullSessionException(bundle.getString("OnlineNotAccessible"));
      }
    }

    return onlineSession;
  }

  /** Implementation of the ActionListener interface
   *  @param e is the event to handle
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == closeButton) {
      dispose();
    } else if (e.getSource() == helpButton) {
      openHelp("dlgSynchronize");
    }
  }

  /**
   * sync locks of the given nodes, then deactivate and purge them
   * in the offline session
   */
  public void syncNodes(LinkedNodeList objectList, 
    boolean forceUnlock) throws Exception {
    // Nodes whose lock cannot be synced are removed from objectList in place, so the attribute and
    // user-access passes below only see nodes that passed.
    ExtIterator it = objectList.nodeIterator();
    it.reset();
    while (it.hasNext()) {
      ProjectOpenNode n = (ProjectOpenNode) it.next();
      // The project cache is only touched when a server connection exists.
      if (getFieldData().hasServerConnection()) {
        Project p = sandbox.getProjectCache().findProject(n.getId2(), n.getVersion3());
  
        if (p != null) {
          // unload the project from memory and notify the desktop
          sandbox.getProjectCache().unloadProject(p);
          // Event 104 is sent to the desktop after the cached project is unloaded.
          sandbox.getDesktopNotifier().fireEvent(this, 104);
        }
      }

      // a checked-out copy is still locked offline by its user: a forced sync lets that lock go
      if (forceUnlock && !(n instanceof WPProjSyncNode)) {
        Project copy = new Project(sandbox);
        copy.setInternalId3(n.getInternalId8());
        copy.setVersion(n.getVersion3());
        copy.unlockAll(getOfflineSession(), false);
      }

      if (!ProjectSystemLockProcessor.requestSystemLock(getOfflineSession(),
        n.getInternalId8(), n.getVersion3(), forceUnlock && (n instanceof WPProjSyncNode))) {
        it.remove();
      }
    }
    ProjectProcessor.deactivateProjects(getOfflineSession(), objectList.nodeIterator());
    ProjectProcessor.purgeProjects(getOfflineSession(), objectList.nodeIterator(), true, true);
  }

  /**
   * Borrows the offline session id so the online unlock runs as that session; the finally block
   * always restores the online session's own id, even if the unlock throws.
   */
  public boolean openProject(long projectId, int version) throws Exception {

    try {
      getOnlineSession().setSessionId(getOfflineSession().getSessionID());
      Project p = new Project(sandbox);
      p.setInternalId3(projectId);
      p.setVersion(version);

      return p.unlockAll(getOnlineSession(), true);
    } finally {
      getOnlineSession().restoreSessionId();
    }
  }

  /**
   * Same session id swap as openProject, but this unlocks a single task of the project.
   */
  public void openTask(long projectId, long taskId, int version) throws Exception {
    // get the task
    try {
      getOnlineSession().setSessionId(getOfflineSession().getSessionID());
      Project p = new Project(sandbox);
      p.setInternalId3(projectId);
      p.setVersion(version);
      Task t = new Task(sandbox, p);
      t.setInternalId(taskId);
      p.unlockTask(getOnlineSession(), t, true, true);
    } finally {
      getOnlineSession().restoreSessionId();
    }
  }

  /**
   * The outline expansion is saved before the model refresh and put back after it, so the user's
   * tree stays open the way it was; cs is not used.
   */
  private void refreshGrid(ClientSession cs, OpenSaveGrid.OSRowDataModel rmodel, 
    GridOutlineModel om, OpenSaveGrid grid) {
    HashMap expansionStates = om.getExpansionStates();
    rmodel.refresh();
    om.setExpansionStates(expansionStates);
    grid.repaint();
  }

  /**
   * Collects all known information about the projects
   * and redisplays the grids by applying the filters
   */
  public void refresh() {
    try {
      refreshGrid(getOnlineSession(), onlineModel, onlineOutline, onlineGrid);
      refreshGrid(getOfflineSession(), offlineModel, offlineOutline, offlineGrid);
    } catch (ExtException ex) {
      // nothing to do, throw away exception.
    }

    // update the buttons
    actionList.updateEnabled();
  }

  /**
   * Expands portfolio nodes into their children, then keeps only the nodes that meet c.
   */
  public ExtIterator filterProjects(ExtIterator it, Criteria c) {
    NestedIterator projectIt = 
      new NestedIterator(it, new ProjFromPortfolioIteratorProvider(), true);
    return new CriteriaExtIterator(projectIt, c);
  }

  /**
   * Queues the field data of the project for saving with the project.
   */
  public void saveFieldData(Project project) throws ExtException {
    FieldIteratorProvider fieldProvider = new FieldIteratorProvider(sandbox);
    fieldProvider.setParameter(1, (Object) project);
    Iterator it = sandbox.getViewFieldListProviders();
    while (it.hasNext()) {
      ViewFieldListProvider listProvider = (ViewFieldListProvider) it.next();
      if (listProvider.isEnabled() && listProvider.viewDefinition.isPersisted()) {
        ExtIterator dataIt = fieldProvider.iteratorFor(listProvider.getFieldDataProviderId(),
          (FieldIteratorProvider.FieldIteratorFilterProvider) null);
        dataIt.reset();
        DynamicPersistentObject projectObject = new DynamicPersistentObject(sandbox,
          listProvider.getFieldDataProviderId(), 4);
        projectObject.setValue(listProvider.idField,
          new FieldDoubleData(sandbox, project.getInternalId()));
        projectObject.setValue(listProvider.versionField,
          new FieldIntegerData(sandbox, project.getVersion()));
        project.getDelayedSave().addObject(projectObject);
        while (dataIt.hasNext()) {
          ViewFieldDataProvider dataProvider = (ViewFieldDataProvider) dataIt.next();
          DynamicPersistentObject dataObject = new DynamicPersistentObject(sandbox, dataProvider, 2);
          project.getDelayedSave().addObject(dataObject);
        }
      }
    }
  }

  // Standard action for refreshing data
  class RefreshAction extends ExtAction {

    public RefreshAction() {
      super(bundle, "_F5", "Refresh", ImageUtil.getIcon("refresh.png"), null);
      setResourceKey("Refresh");
    }

    public void actionPerformed(ActionEvent e) {
      CursorMgr.startWait(SynchDialog.this);
      SynchDialog.this.refresh();
      CursorMgr.endWait(SynchDialog.this);
    }
  }

  class CheckOutAction extends ExtAction {

    // If true, then the resources will be synched without 
    // changing the locks (otherwise, the locks will be forced 
    // to the other session).
    public boolean getOnly = false;
    private OpenAction openAction = null;

    public CheckOutAction() {
      this(bundle, "CheckOutBtn", "CheckOutBtnDesc");
      setResourceKey("CheckOut");
    }

    public CheckOutAction(ResourceBundle bundle, String name, String toolTip) {
      super(bundle, name, toolTip, null, null);
      setKeepFocus(true);
      openAction = new OpenAction(sandbox, false, userSessionId);
    }

    /**
     * A project that is already loaded in the cache cannot be checked out; the user is warned and
     * false is returned.
     */
    private boolean canCheckOut(long projectId, int version, String name) {
      // look for the project in memory
      Project p = sandbox.getProjectCache().findProject(projectId, version);
      if (p != null) {
        // in memory.
        MessageDialog.showWarning(SynchDialog.this, bundle, "CheckOutProjInMem",
          new Object[]{name});
        return false;
      }

      return true;
    }

    /**
     * Drops nodes that may not be checked out, changing the list in place. It returns false only
     * when the user cancels the workpackage prompt, which is shown once per call.
     */
    private boolean filterCheckOutNodes(ExtIterator it) throws Exception {
      HashSet secondWarn = new HashSet();
      boolean firstTime = true;
      it.reset();
      while (it.hasNext()) {
        ProjectOpenNode node = (ProjectOpenNode) it.next();

        // determine if it is a project node or a workpackage node
        if (node.getType() == 2) {
          if (canCheckOut(node.getInternalId8(), node.getVersion3(), node.getDisplayName())) {
            // make sure the project is not checked out in the offline server
            if (GetProjectLockIdReqProcessor.requestLockIdValue(getOfflineSession(),
              node.getInternalId8(), node.getVersion3()) != -1) {
              // Answer 1 means the user declined the overwrite, so the node is dropped; other
              // answers keep it.
              if (MessageDialog.askQuestion(SynchDialog.this, bundle,
                "Proj0ExistsOverwrite", new Object[]{node.getDisplayName()}) == 1) {
                it.remove();
              }
            }
          } else {
            it.remove();
          }
        } else if (node.getType() == 3) {
          BasicWorkPackage bwp = (BasicWorkPackage) node.getObject();
          // Key is the parent project id and version; after one refusal, later workpackages of the
          // same project are dropped without a further message.
          IdVerKeyProvider key = new IdVerKeyProvider(bwp.projectId, bwp.version);
          if (firstTime) {
            firstTime = false;
            if (MessageDialog.askOkCancel(SynchDialog.this, bundle,
              "CheckOutAllWPSameTime", "dlgWhenCheckingOutWPs") !=
              0) {
              return false;
            }

          }

          // have we already checked out this workpackage?
          if (secondWarn.contains(key)) {
            it.remove();
          } else if (canCheckOut(bwp.projectId, bwp.version, bwp.taskName)) {

            // check out of workpackage not allowed when the project to which it
            // belongs is checked out.
            long lockid = GetProjectLockIdReqProcessor.requestLockIdValue(
              getOfflineSession(), bwp.projectId, bwp.version);
            // A lock id other than -1 means the parent project is already checked out offline,
            // which blocks checking out its workpackage.
            if (lockid != -1) {
              MessageDialog.showError(bundle, "Proj0ExistsCheckOutFailed",
                new Object[]{bwp.projectName});
              it.remove();
              secondWarn.add(key);
            }
          }
        }
      }

      return true;
    }

    /**
     ** load the parent project of each workpackage from the db.
     */
    private void loadWorkPackageProjects(KeyProvider kp,
      HashMap projectMap, HashMap workPackageMap) throws Exception {

      // build the list of workpackages
      HashSet<Object> failed = new HashSet<Object>();
      Iterator it = workPackageMap.entrySet().iterator();

      while (it.hasNext()) {

        // get the workpackage and extract the parent
        Map.Entry entry = (Map.Entry) it.next();
        WorkPackage wp = (WorkPackage) entry.getValue();
        Project parentProject = wp.getProject();

        // need to fetch the project from the db?
        Object key = kp.getKey(parentProject);
        if (failed.contains(key)) {
          it.remove();
          continue;
        }

        Project p = (Project) projectMap.get(key);
        if (p == null) {
          p = Project.load(getOnlineSession(), sandbox,
            parentProject.getInternalId(), parentProject.getVersion(), false);
          if (p == null) {
            failed.add(key);
            MessageDialog.showError(bundle, "CantLoadProjForWP0",
              new Object[]{wp.getTask().getDisplayName()});
          } else {
            // A save lock of Long.MAX_VALUE marks a project that was loaded only to hold
            // workpackages; later steps test for this value.
            p.setSaveLock(Long.MAX_VALUE);
            projectMap.put(key, p);
          }
        }

        if (p == null) {
          it.remove();
        } else {
          if (!getOnly) {
            Task t = p.findTask(wp.getInternalId());
            if (t != null) {
              // When checking out, the workpackage task's lock is cleared in its parent copy; a
              // missing task fails the Verify check.
              t.setInternalLock(0);
            } else {
              Verify.check(false);
            }
          }
        }
      }
    }

    /**
     * Get saves with lock Long.MAX_VALUE. Check out clears the internal lock of workpackage-only
     * projects and otherwise clears the save lock. Returns false after an error message when the
     * offline save fails.
     */
    private boolean saveProjectForCheckOut(Project p) throws ExtException {
      if (getOnly) {
        p.setSaveLock(Long.MAX_VALUE);
      } else {
        if (p.getInternalLock() == Long.MAX_VALUE) {
          // force when checking out to a new project
          p.setInternalLock(0);
        } else {
          // if the project was previously selected in the
          // SynchFilterDialog, this prevents the lock from
          // going to the offline server.
          p.setSaveLock(0);
        }
      }

      saveFieldData(p);

      // save the project in the offline database
      if (!p.save(getOfflineSession(), p.getVersion(), null, 4)) {
        MessageDialog.showError(bundle, "Proj0SaveFailed",
          new Object[]{p.getName()});
        return false;
      }

      return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

      // when checking out, ensure that all selected projects/workpackages
      // are not checked out in the local server.  If they are, prompt
      // the user to overwrite them.  Also, if both a workpackage and
      // associated project are selected, then do not allow check out of
      // the workpackage if a copy of the same project already exists
      CursorMgr.startWait(SynchDialog.this);

      // get the list of nodes
      ExtIterator nodeListIt = onlineGrid.getSelectedNodes().nodeIterator();
      if (nodeListIt != null) {
        // filter the set to just projects
        ExtIterator it = filterProjects(nodeListIt, new ProjWPCriteria());

        // copy over the list since we want to be able to modifiy it without
        // affecting the original
        LinkedNodeList objectList = new LinkedNodeList();
        it.reset();
        while (it.hasNext()) {
          objectList.add((ProjectOpenNode) it.next());
        }
        it = objectList.nodeIterator();

        try {
          if (filterCheckOutNodes(it)) {

            KeyProvider kp = new IdVerKeyProvider();
            HashMap progressMap = new HashMap();

            // make sure to close all old projects since they will be over-written in cache
            HashMap projectMap = new LinkedHashMap();

            // make sure to unload all workpackages for the given project since
            // they will be discarded when the project is unloaded.
            HashMap workPackageMap = new LinkedHashMap();

            try {
              // use the session Id of the offline session on the online session
              long sessionId = getOfflineSession().getSessionID();
              // The loads below run on the online server under the offline session's id, and the
              // finally block further down restores it.
              getOnlineSession().setSessionId(sessionId);
              // get the list of all projects to check out from the online session
              openAction.loadNodes(getOnlineSession(), it, kp, progressMap, -1,
                !getOnly, projectMap, workPackageMap, null);

              // load from the db the parent projects of the workpackages
              loadWorkPackageProjects(kp, projectMap, workPackageMap);

              //
              // Read in all workpackages associated with those projects.
              //
              class WorkPackageOpenType implements OpenType {

                WorkPackageOpenType() {
                }

                @Override
                public boolean accepts5(Object obj) {
                  if (obj instanceof WorkPackage) {
                    WorkPackage workPackage = (WorkPackage) obj;
                    // Workpackages are opened only for check out, and not when they are marked
                    // with Long.MAX_VALUE.
                    return !getOnly && (workPackage.getInternalLock() != Long.MAX_VALUE);
                  } else {
                    return false;
                  }
                }
              }

              WorkPackage.normalizeLoad(getOnlineSession(), sandbox,
                new CollectionExtIterator(workPackageMap.values()),
                new WorkPackageOpenType(), true);

              // filter list to just what is open
              Iterator wit = workPackageMap.entrySet().iterator();
              while (wit.hasNext()) {
                Map.Entry entry = (Map.Entry) wit.next();
                WorkPackage workPackage = (WorkPackage) entry.getValue();
                // Read-only workpackages cannot be checked out and are dropped with a warning; Get
                // keeps them.
                if (!getOnly && workPackage.isReadOnly()) {
                  // return access permission error
                  MessageDialog.showWarning(SynchDialog.this, bundle,
                    "WP0ROCheckOutFailed",
                    new Object[]{workPackage.getTask().getDisplayName()});
                  wit.remove();
                }
              }

              // go through the list of projects to open and remove all
              // those w/ no projects opened
              class ProjectOpenType implements OpenType {

                ProjectOpenType() {
                }

                @Override
                public boolean accepts5(Object obj) {
                  if (obj instanceof Project) {
                    Project project = (Project) obj;
                    return !getOnly && (project.getInternalLock() != Long.MAX_VALUE);
                  } else {
                    return false;
                  }
                }
              }

              Project.loadAll(sandbox,
                new CollectionExtIterator(projectMap.values()),
                new ProjectOpenType(), 2);

              Iterator pit = projectMap.entrySet().iterator();
              while (pit.hasNext()) {
                Map.Entry entry = (Map.Entry) pit.next();
                Project p = (Project) entry.getValue();
                p.setSession(getOnlineSession());
                boolean keepProject = true;
                // check for Write access on project and Read Write on WPs
                if (p.getInternalLock() == Long.MAX_VALUE) {
                  // for the workpackage case, we need to ensure that
                  // one of the project's workpackages is being checked out
                  if (!getOnly) {
                    boolean hasSP = false;
                    ExtIterator taskIt = p.getTasks();

                    taskIt.reset();
                    while (taskIt.hasNext()) {
                      Task t = (Task) taskIt.next();
                      if (t.isWorkPackage() && workPackageMap.containsKey(kp.getKey(t))) {
                        // task is open
                        hasSP = true;
                        break;
                      }
                    }

                    if (!hasSP) {
                      keepProject = false;
                    }
                  }
                } else if (getOnly || p.canWrite()) {
                  // Just need Read Access on project.
                } else {
                  MessageDialog.showWarning(SynchDialog.this, bundle,
                    "Proj0ROCheckOutFailed", new Object[]{p.getName()});
                  keepProject = false;
                }

                if (!keepProject) {
                  pit.remove();
                }
              }

            } catch (Throwable e2) {
              ErrorProcessing.handle(e2);
              projectMap.clear();
              workPackageMap.clear();
            } finally {
              getOnlineSession().restoreSessionId();
            }

            if (!projectMap.isEmpty()) {
              // save all the projects to the offline session
              try {
                OfflineClientSession offlineCs = Util.getSessionManager().getOfflineClientSession();
                if (offlineCs != null) {
                  offlineCs.commit();
                }
              } catch (Throwable e2) {
                ErrorProcessing.handle(e2);
              } finally {
                // The persistent session is always reinstated after the commit, whether or not it
                // succeeds; without a server connection the client is switched to offline mode.
                Util.getSessionManager().setPersistentSession(getFieldData());

                if (!getFieldData().hasServerConnection()) {    // offline mode
                  Util.setOfflineMode(true);
                }
              }

              Iterator pit = projectMap.entrySet().iterator();
              while (pit.hasNext()) {
                Map.Entry entry = (Map.Entry) pit.next();
                Project p = (Project) entry.getValue();
                // Workpackage-only projects, and projects whose offline save failed, are removed
                // so they are not opened below.
                boolean removeFromApp = (p.getInternalLock() == Long.MAX_VALUE);

                if (!saveProjectForCheckOut(p)) {
                  removeFromApp = true;
                }

                if (removeFromApp) {
                  pit.remove();
                }
              }

              // the copies loaded for the check out leave memory, as syncNodes does after a
              // check in, so that they can be checked in or opened again
              for (Iterator loaded = projectMap.values().iterator(); loaded.hasNext(); ) {
                sandbox.getProjectCache().unloadProject((Project) loaded.next());
              }

              // on done, make sure to open the projects and workpackages
              // here if selected
              if (getFieldData().hasServerConnection()) {
                if (openOnCheckOutBox.isSelected()) {
                  ExtIterator projectIt =
                    new IndirectExtIterator(new CollectionExtIterator(projectMap.values())) {
                      @Override
                      public Object map(Object obj) {
                        Project p = (Project) obj;
                        // Node type 2 is a project and 3 is a workpackage, as tested by
                        // ProjWPCriteria.
                        return new ProjectOpenSave(2,
                          p.getInternalId(), p.getVersion());
                      }
                    };
                  ExtIterator wpIt =
                    new IndirectExtIterator(new CollectionExtIterator(
                    workPackageMap.values())) {
                      @Override
                      public Object map(Object obj) {
                        WorkPackage wp = (WorkPackage) obj;
                        return new ProjectOpenSave(3,
                          wp.getInternalId(), wp.getProject().getVersion());
                      }
                    };
                  ExtIterator[] projectLists = new ExtIterator[2];
                  projectLists[0] = projectIt;
                  projectLists[1] = wpIt;

                  SerialIterator it2 = new SerialIterator(projectLists);
                  // open all the projects
                  openAction.openProjects(it2, -1, true, false);
                }
              }

            }

            // refresh both grids
            refresh();
          }
        } catch (Exception e2) {
          ErrorProcessing.handle(e2);
        }
      }
      CursorMgr.endWait(SynchDialog.this);
    }

    /**
     * Enables the action when a project or workpackage is selected.
     */
    @Override
    public void applyEnabled(ExtAction a) {
      // Enabled when at least one project or workpackage node is selected in the online grid.
      ExtIterator nodeListIt = onlineGrid.getSelectedNodes().nodeIterator();
      if (nodeListIt != null) {
        ExtIterator it = filterProjects(nodeListIt, new ProjWPCriteria());
        it.reset();
        if (it.hasNext()) {
          setEnabled(true);
          return;
        }
      }

      setEnabled(false);
    }
  }

  class GetAction extends CheckOutAction {

    public GetAction() {
      super(bundle, "GetBtn", "GetBtnDesc");
      setResourceKey("Get");

      // Get reuses check out with getOnly set, so the copy is made without taking the locks.
      getOnly = true;
    }
  }

  static class NullSessionException extends ExtException {

    public NullSessionException(String s) {
      super(s);
    }
  }

  class CheckInAction extends ExtAction {

    private OpenAction openAction = null;

    public CheckInAction() {
      super(bundle, "CheckInBtn", "CheckInBtnDesc", null, null);
      setResourceKey("CheckIn");
      setKeepFocus(true);
      openAction = new OpenAction(sandbox, false, userSessionId);
    }

    private boolean canCheckIn(long projectId, long workPackageId,
      int projectVersion, String name) throws ExtException {
      // look for the project in memory
      Project p = sandbox.getProjectCache().findProject(
        projectId, projectVersion);
      if (p != null) {
        // in memory.
        MessageDialog.showWarningWithHelp(SynchDialog.this,
          bundle, "Proj0Exists",
          new Object[]{name},
          "dlgCloseProjTryAgain");
        return false;
      }

      // A lock id of -1 means no lock, and for workpackages it is mapped to 0. The item passes
      // when the lock is -1 or equals the current user's id.
      long lockId = 0;
      if (workPackageId != 0) {
        // get the workpackage lock in the online session
        lockId = GetWPLockIdReqProcessor.requestWPLockIdValue(getOnlineSession(),
          workPackageId, projectVersion);

        if (lockId == -1) {
          // workpackage is not checked out
          lockId = 0;
        }
      } else {
        lockId = GetProjectLockIdReqProcessor.requestLockIdValue(
          getOnlineSession(), projectId, projectVersion);
      }

      // the lock must either be absent or held by the current user
      if ((lockId != -1) && (lockId !=
        getFieldData().getBasicUser().getInternalId())) {
        MessageDialog.showWarning(SynchDialog.this, bundle,
          "0NoLongerLockedByUser", new Object[]{name});
        return false;
      }

      return true;
    }

    private boolean filterCheckInNodes(ExtIterator it) throws Exception {
      boolean firstTime = true;
      it.reset();
      while (it.hasNext()) {
        ProjectOpenNode node = (ProjectOpenNode) it.next();

        // determine if it is a project node or a workpackage node
        if (node.getType() == 2) {
          if (!canCheckIn(node.getInternalId8(), 0, node.getVersion3(), node.getDisplayName())) {
            it.remove();
          }
        } else if (node.getType() == 3) {
          BasicWorkPackage bwp = (BasicWorkPackage) node.getObject();
          if (!canCheckIn(bwp.projectId, bwp.workPackageId,
            bwp.version, bwp.taskName)) {
            it.remove();
          } else if (firstTime) {
            firstTime = false;
            if (MessageDialog.askOkCancel(SynchDialog.this, bundle,
              "CheckInAllWPSameTime",
              "dlgWhenCheckingInWPs") != 0) {
              return false;
            }
          }
        }
      }

      return true;
    }

    /**
     * If the project itself is not checked out, only its workpackage tasks are saved through the
     * filter. After a successful save, a full check in unlocks everything offline; otherwise the
     * workpackage locks are set back to Long.MAX_VALUE offline. Returns false if the online save
     * fails.
     */
    private boolean checkInProject(Project p) throws Exception {

      // keep a set of all the saved workpackages since they are 
      // already part of this project.
      HashSet<Task> savedWorkPackages = new HashSet<Task>();

      p.setSaveLock(0);

      if (!p.isCheckedOut()) {
        // if project is not checked out then only the workpackages are saved
        ExtIterator it = p.getTasks();
        it.reset();
        while (it.hasNext()) {
          Task t = (Task) it.next();
          if (t.isWorkPackage()) {
            savedWorkPackages.add(t);
          }
        }
        p.setFilter(2, savedWorkPackages);
      }

      saveFieldData(p);

      if (p.save(getOnlineSession(), p.getVersion(), null, 4)) {
        if (p.isCheckedOut()) {
          // Check in:  Local lock is not kept while user is downstream; the save took the
          // server's lock for the online session, which lets it go as well
          p.unlockAll(getOfflineSession(), false);
          p.unlockAll(getOnlineSession(), false);
        } else {
          // keep the workpackage lock while a user is checked out downstream
          Iterator it3 = savedWorkPackages.iterator();
          while (it3.hasNext()) {
            Task t = (Task) it3.next();
            WorkPackageLockReqProcessor.lock(getOfflineSession(), t.getInternalId(),
              p.getVersion(), Long.MAX_VALUE);
          }
        }
      } else {
        return false;
      }

      return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      CursorMgr.startWait(SynchDialog.this);

      ExtIterator nodeListIt = offlineGrid.getSelectedNodes().nodeIterator();
      if (nodeListIt != null) {
        ExtIterator it = filterProjects(nodeListIt, new ProjWPCriteria());
        // copy over the list since we want to be able to modifiy it without
        // affecting the original
        LinkedNodeList objectList = new LinkedNodeList();
        it.reset();
        while (it.hasNext()) {
          objectList.add((ProjectOpenNode) it.next());
        }

        try {
          it = objectList.nodeIterator();
          if (filterCheckInNodes(it)) {
            KeyProvider kp = new IdVerKeyProvider();
            HashMap progressMap = new HashMap();

            // make sure to close all old projects since they will be over-written in cache
            HashMap projectMap = new LinkedHashMap();

            // make sure to unload all workpackages for the given project since
            // they will be discarded when the project is unloaded.
            HashMap workPackageMap = new LinkedHashMap();

            openAction.loadNodes(getOfflineSession(), it, kp, progressMap, -1, false,
              projectMap, workPackageMap, null);

            // normalize the list of workpackage nodes
            ExtIterator wpIt = new CollectionExtIterator(workPackageMap.values());
            // Workpackages are loaded before projects so they can be merged into full projects
            // loaded from the same offline session.
            WorkPackage.normalizeLoad(getOfflineSession(), sandbox, wpIt, false, true);

            ExtIterator projIt = new CollectionExtIterator(projectMap.values());
            Project.loadAll(sandbox, projIt, false, 2);

            //now absorb the workpackage into the real project.
            wpIt.reset();
            while (wpIt.hasNext()) {
              WorkPackage wp = (WorkPackage) wpIt.next();

              Object key = kp.getKey(wp.getProject());

              // do we already have this wp in the projectMap?
              Project p = (Project) projectMap.get(key);
              // A workpackage with no loaded project becomes the project entry itself; otherwise
              // its tasks are merged into it and the structure is rebuilt.
              if (p == null) {
                // no, so put a project there
                Project wpProject = wp.getProject();
                wpProject.markModified();
                projectMap.put(key, wpProject);
              } else {
                p.absorbTasks(wp.getProject());
                p.rebuildStructure();
                p.markModified();
              }
            }

            // check in all the projects
            LinkedNodeList projList = new LinkedNodeList();
            projIt = new CollectionExtIterator(projectMap.values());
            projIt.reset();
            while (projIt.hasNext()) {
              Project p = (Project) projIt.next();
              // create the node
              ProjectOpenSave projSync = null;
              if (p.isCheckedOut()) {
                projSync = new ProjSyncNode(p.getInternalId(),
                  p.getVersion(), p.getName());
              } else {
                projSync = new WPProjSyncNode(p.getInternalId(),
                  p.getVersion(), p.getName());
              }

              // Only projects that checked in successfully have their locks and attributes synced.
              if (checkInProject(p)) {
                projList.add(projSync);
              }
              // the copies loaded for the check in leave memory, as after a check out
              sandbox.getProjectCache().unloadProject(p);
            }
            syncNodes(projList, true);

            // and refresh the display
            refresh();
          }
        } catch (Throwable e2) {
          ErrorProcessing.handle(e2);
        }
      }
      CursorMgr.endWait(SynchDialog.this);
    }

    /**
     * Enables the action when a project or workpackage is selected.
     */
    @Override
    public void applyEnabled(ExtAction a) {
      ExtIterator nodeListIt = offlineGrid.getSelectedNodes().nodeIterator();
      if (nodeListIt != null) {
        ExtIterator it = filterProjects(nodeListIt, new ProjWPCriteria());
        it.reset();
        if (it.hasNext()) {
          setEnabled(true);
          return;
        }
      }

      setEnabled(false);
    }
  }

  /**
   * This class handles unchecking out a project or workpackage
   *
   */
  class UndoCheckOutAction extends ExtAction {

    public UndoCheckOutAction() {
      super(bundle, "UndoCheckOutBtn", "UndoCheckOutBtnDesc", null, null);
      setResourceKey("UndoCheckOut");
      setKeepFocus(true);
    }

    private boolean canUndoCheckOut(long projectId, long workPackageId,
      int version, String name) throws ExtException {
      // look for the project in memory
      if (getFieldData().hasServerConnection()) {
        Project p = sandbox.getProjectCache().findProject(projectId, version);
        if (p != null) {
          // in memory.
          MessageDialog.showWarningWithHelp(SynchDialog.this,
            bundle, "Proj0Exists",
            new Object[]{name},
            "dlgCloseProjTryAgain");
          return false;
        }
      }

      // search the onlineSession for the project/workpackage lock
      LockIdInfo lockInfo = null;
      if (workPackageId != 0) {
        lockInfo = GetWPLockIdReqProcessor.requestWPLockId(getOnlineSession(),
          workPackageId, version);
      } else {
        lockInfo = GetProjectLockIdReqProcessor.requestLockId(
          getOnlineSession(), projectId, version);
      }

      // is the lock held by the current user?
      if (lockInfo.primaryId !=
        getFieldData().getBasicUser().getInternalId()) {
        MessageDialog.showWarning(SynchDialog.this, bundle,
          "0NoLongerLockedByUser", new Object[]{name});
        return false;
      }

      // check to see whether it is checked out in the onlineSession
      if (lockInfo.secondaryId > 0) {
        MessageDialog.showWarning(SynchDialog.this, bundle,
          "0LockedButNotCheckedOut", new Object[]{name});
        return false;
      }

      // in the same session?
      if (lockInfo.secondaryId !=
        getOfflineSession().getSessionID()) {
        // checked out in a different session..warn the user
        if (MessageDialog.askQuestion(SynchDialog.this, bundle,
          "0CheckedOutButDiffSession", new Object[]{name}) != 0) {
          return false;
        }
      }

      return true;
    }

    /**
     * Adds a sync node to list and returns true on success. A workpackage always gets a
     * WPProjSyncNode for its parent project.
     */
    public boolean undoCheckOutNode(ProjectOpenNode n,
      LinkedNodeList list) throws Exception {
      if (n.getType() == 2) {
        if (canUndoCheckOut(n.getInternalId8(), 0, n.getVersion3(), n.getDisplayName())) {
          // unlock the project in the online session
          if (openProject(n.getInternalId8(), n.getVersion3())) {
            // this was successful
            list.add(n);
            return true;
          }
        }
      } else if (n.getType() == 3) {
        // get the object that represents it
        BasicWorkPackage bwp = (BasicWorkPackage) n.getObject();

        if (canUndoCheckOut(bwp.projectId, bwp.workPackageId,
          bwp.version, bwp.taskName)) {
          // unlock the task in the online session
          openTask(bwp.projectId, n.getInternalId8(), n.getVersion3());

          // set the workpackage lock in the local database as well
          WorkPackageLockReqProcessor.lock(getOfflineSession(),
            n.getInternalId8(), n.getVersion3(), Long.MAX_VALUE);

          list.add(new WPProjSyncNode(bwp.projectId, bwp.version, bwp.projectName));
          return true;
        }
      }

      return false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      CursorMgr.startWait(SynchDialog.this);

      ExtIterator nodeListIt = offlineGrid.getSelectedNodes().nodeIterator();
      if (nodeListIt != null) {
        // discard edits for the nodes selected
        try {
          // normalize list of nodes from multi-selection
          HashSet projectsUndoCheckout = new HashSet();
          LinkedNodeList objectList = new LinkedNodeList();

          ExtIterator it = filterProjects(nodeListIt, new ProjWPCriteria());
          it.reset();
          while (it.hasNext()) {
            ProjectOpenNode n = (ProjectOpenNode) it.next();

            if (n.getType() == 3) {
              BasicWorkPackage bwp = (BasicWorkPackage) n.getObject();

              // has the check out of this project already been undone?
              Object key = new IdVerKeyProvider(bwp.projectId, bwp.version);
              // Once a whole project has been undone, its workpackage nodes are skipped.
              if (projectsUndoCheckout.contains(key)) {
                continue;
              }
            }

            //
            // undo check out the project/workpackage (and add to success
            // list if needed)
            //
            if (undoCheckOutNode(n, objectList)) {
              if (n.getType() == 2) {
                projectsUndoCheckout.add(
                  new IdVerKeyProvider(n.getInternalId8(),
                    n.getVersion3()));
              }
            }

          }

          // ensure that we have the same local and remote locks
          syncNodes(objectList, true);
        } catch (Exception e2) {
          ErrorProcessing.handle(e2);
        }

        // refresh both grids
        refresh();
      }

      CursorMgr.endWait(SynchDialog.this);
    }

    /**
     * Enables the action when a project or workpackage is selected.
     */
    @Override
    public void applyEnabled(ExtAction a) {
      ExtIterator nodeListIt = offlineGrid.getSelectedNodes().nodeIterator();
      if (nodeListIt != null) {
        ExtIterator it = filterProjects(nodeListIt, new ProjWPCriteria());
        it.reset();
        if (it.hasNext()) {
          setEnabled(true);
          return;
        }
      }

      setEnabled(false);
    }
  }

  class DeleteAction extends ExtAction {

    public DeleteAction() {
      super(bundle, "DelBtn", "DelBtnDesc", null, null);
      setResourceKey("Delete");
      setKeepFocus(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Any answer other than 0 (yes) cancels before the wait cursor starts.
      if (MessageDialog.askYesNo(SynchDialog.this, bundle,
        "ContinueWithDel",
        "dlgDeletingOfflineProjs") != 0) {
        return;
      }

      CursorMgr.startWait(SynchDialog.this);

      ExtIterator nodeListIt = offlineGrid.getSelectedNodes().nodeIterator();
      if (nodeListIt != null) {
        try {
          ExtIterator it = filterProjects(nodeListIt, new ProjWPCriteria());
          LinkedNodeList objectList = new LinkedNodeList();
          it.reset();
          while (it.hasNext()) {
            ProjectOpenNode n = (ProjectOpenNode) it.next();
            if (n.getType() == 2) {
              // unlock the project in the online session; it is purged whatever the answer
              openProject(n.getInternalId8(), n.getVersion3());
              objectList.add(n);
            } else if (n.getType() == 3) {
              BasicWorkPackage bwp = (BasicWorkPackage) n.getObject();
              // A workpackage is represented by its parent project node, so syncNodes can force
              // the unlock.
              objectList.add(new WPProjSyncNode(bwp.projectId,
                bwp.version, bwp.projectName));
              // update workpackage locks in local database
              WorkPackageLockReqProcessor.lock(getOfflineSession(), n.getInternalId8(), n.getVersion3(),
                Long.MAX_VALUE);
            }
          }

          // ensure that we have the same local and remote locks
          syncNodes(objectList, true);
        } catch (Throwable e2) {
          ErrorProcessing.handleWithMessage(e2, "Error..cannot delete projects in SynchDialog");
        }

        // refresh both grids
        refresh();
      }

      CursorMgr.endWait(SynchDialog.this);
    }

    /**
     * Enables the action when a project or workpackage is selected.
     */
    @Override
    public void applyEnabled(ExtAction a) {
      ExtIterator nodeListIt = offlineGrid.getSelectedNodes().nodeIterator();
      if (nodeListIt != null) {
        ExtIterator it = filterProjects(nodeListIt, new ProjWPCriteria());
        it.reset();
        if (it.hasNext()) {
          setEnabled(true);
          return;
        }
      }

      setEnabled(false);
    }
  }

  // checks a predicate for being a project or workpackage node
  class ProjWPCriteria implements Criteria {

    public boolean accepts(Object obj) {
      ProjectOpenNode node = (ProjectOpenNode) obj;
      return ((node.getType() == 2) ||
        (node.getType() == 3));
    }

    public Object clone() {
      return new ProjWPCriteria();
    }
  }

  static class ProjSyncNode extends ProjectOpenSave {

    public ProjSyncNode(long internalId3, int version, String name) {
      super(2,
        new BasicProject(internalId3, version));

      ((BasicProject) getObject()).setName(name);
    }
  }

  /**
   * Built the same way as ProjSyncNode; syncNodes tells them apart by type when deciding whether
   * to force an unlock.
   */
  static class WPProjSyncNode extends ProjectOpenSave {

    public WPProjSyncNode(long internalId3, int version, String name) {
      super(2,
        new BasicProject(internalId3, version));

      ((BasicProject) getObject()).setName(name);
    }
  }

  static class ProjFromPortfolioIteratorProvider implements ExtIteratorProvider {

    public ProjFromPortfolioIteratorProvider() {
    }

    // function invoked to get an ExtIterator for obj
    @Override
    public ExtIterator iteratorFor(Object obj) {
      if (obj instanceof ProjectOpenNode) {
        ProjectOpenNode po = (ProjectOpenNode) obj;
        // Only node types 0 and 1 that have children are expanded; every other object yields null.
        if (((po.getType() == 0) ||
          (po.getType() == 1)) &&
          po.hasChildren()) {
          return po.getChildren();
        } else {
          return null;
        }

      } else {
        return null;
      }
    }
  }

  /**
   * Used to save the options
   */
  public static class Options
    implements Externalizable {

    public static final long serialVersionUID = 1L;

    public OpenSaveGrid.OSColumnModel onlineColumns;
    public OpenSaveGrid.OSColumnModel offlineColumns;

    /**
     * Constructor used to build options.
     * This is used only for reading from disk
     */
    public Options() {
    }

    public Options(Sandbox sandbox) {
      onlineColumns = new OpenSaveGrid.OSColumnModel(sandbox);
      offlineColumns = new OpenSaveGrid.OSColumnModel(sandbox);
    }

    /**
     * Externalize this class (for serialization)
     * @param out is the stream to write to
     * @throws java.io.IOException
     */
    public void writeExternal(ObjectOutput out) throws IOException {
      // A leading int is written first and skipped on read; changing the field order breaks
      // options already saved.
      out.writeInt(0);

      out.writeObject(onlineColumns);
      out.writeObject(offlineColumns);
    }

    /**
     * Externalize this class (for serialization)
     * @param in is the stream to read from
     * @throws java.io.IOException
     */
    public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {
      in.readInt();

      onlineColumns = (OpenSaveGrid.OSColumnModel) in.readObject();
      offlineColumns = (OpenSaveGrid.OSColumnModel) in.readObject();
    }

    /**
     * Column models read from disk must be bound to a sandbox before use.
     */
    public boolean applySandbox(Sandbox sandbox) {
      onlineColumns.resolve(sandbox);
      offlineColumns.resolve(sandbox);
      return true;
    }
  }
}
