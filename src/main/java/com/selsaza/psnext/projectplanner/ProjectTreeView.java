/*
 * Shows the open projects as a tree grid and puts open, read-only open, close, save, publish,
 * activate and deactivate commands on the grid's popup menu; which commands appear depends on the
 * mode passed in. Each command decides whether it is enabled by scanning the grid's selected nodes
 * and looking up their projects in the sandbox's project cache. When run, a command hands the
 * selection to a planner action and then rebuilds the grid. Dispatcher messages refresh the rows
 * or re-apply column settings, and grid selection or a double-click changes the sandbox's current
 * project. The grid field stays null until init runs.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.FieldDataProviderTreeGrid;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.ProjectTreeGrid;
import com.selsaza.psnext.framework.ProjectTreePanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.actions.ActivateProjectAction;
import com.selsaza.psnext.projectplanner.actions.CloseAction;
import com.selsaza.psnext.projectplanner.actions.DeactivateProjectAction;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.projectplanner.actions.SavePublishAction;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/** This view allows the user to browse through the open projects
 *
 */
public class ProjectTreeView extends JPanel 
    implements ActiveItemPreferenceListProvider, ViewPreferences.IndexProvider, MessageListener, MessageListener.NotifyMeFirst, Plugin, PortUtilities.BestFocusableComponentProvider {
  /**
   * Loaded once for the class and shared by every instance; the actions read their menu text and
   * tooltips from it by key.
   */
  public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("projectplanner.ProjectTreeView");
  public Sandbox         sandbox;
  public ExtActionDelegator actionDelegator;
  public long mode;
  /**
   * Popup entries in display order, mixing ExtAction objects with separator components;
   * createPopupMenu walks this list every time a menu is built.
   */
  public ArrayList menuItems;
  public ExtActionList actionList;
  /**
   * Stays null until init fetches it from the panel, so the applyEnabled methods check for null
   * before using it.
   */
  public MyTreeGrid grid;
  public ProjectTreePanel panel;
  
  /** Editor construction
   * 
   * @param sandbox Environment info
   * @param actionDelegator Top level component object
   * @param mode Mode flags
   */
  public ProjectTreeView(Sandbox sandbox,
                       ExtActionDelegator actionDelegator,
                       long mode)
  {
    this.sandbox = sandbox;
    this.actionDelegator = actionDelegator;
    this.mode = mode;
    this.actionList = new ExtActionList();
    this.menuItems = new ArrayList();

    // The order of these calls fixes the popup order. Mode 4 gives Open, Open read-only,
    // separator, Close, separator, Save, Save and Publish, separator, Publish, Activate,
    // Deactivate. Mode 32768 drops Save and Publish and Publish. Any other mode stops after Save.
    addAction(new TreeOpenAction());
    addAction(new TreeOpenReadOnlyAction());
    menuItems.add(new JPopupMenu.Separator());
    addAction(new TreeCloseAction());
    menuItems.add(new JPopupMenu.Separator());
    addAction(new TreeSaveAction());
    if ( mode == 4L )
      addAction(new TreeSaveAndPublishAction());
    if ( mode == 4L || mode == 32768L )
      menuItems.add(new JPopupMenu.Separator());
    if ( mode == 4L )
      addAction(new TreePublishAction());
    if ( mode == 4L || mode == 32768L )
    {
      addAction(new TreeActivateAction());
      addAction(new TreeDeactivateAction());
    }
    
    // The anonymous subclass makes the panel build a MyTreeGrid instead of a plain
    // ProjectTreeGrid; init relies on this when it casts the panel's grid back to MyTreeGrid.
    this.panel = new ProjectTreePanel(sandbox, (DockableComponent)actionDelegator, ProjectAccess.TableDef.allowPlannerReadCol, -1, mode) {
      @Override
      public ProjectTreeGrid createGrid(Sandbox sandbox, ClientSession session, DefaultFieldGridColumnModel columnModel, ColDef rowIndexCol, ProjectTreePanel panel) {
        return new MyTreeGrid(sandbox, session, columnModel, rowIndexCol, panel);
      }
    };

    //=================================================================================
    // setup
    //=================================================================================
    setLayout(new BorderLayout());
    add(panel, BorderLayout.CENTER);
  }

  /**
   * Each action is kept in two places: the action list, and the ordered popup list that
   * createPopupMenu reads.
   */
  private void addAction(ExtAction action) {
    actionList.addAction(action);
    menuItems.add(action);
  }

  @Override
  public void init() {
    sandbox.getMessageDispatcher().addMessageListener(this);
    grid = (MyTreeGrid)panel.getTreeGrid();
    getFocusComponent().requestFocus();
  }
  
  @Override
  public boolean isEnabled3( ) {
    return true;
  }

  @Override
  public void start() {
    sandbox.getMessageDispatcher().removeMessageListener(this);
  }
  
  @Override
  public boolean isActive( ) {
    return true;
  }

  @Override
  public void stop() {
  }

  @Override
  public void unload() {
  }

  @Override
  public Component getFocusComponent( ) { return panel.getFocusComponent(); }

  @Override
  public ActiveItemPreferenceList getPreferenceList() {
    // Returns null while there is no panel, rather than failing.
    if ( panel == null ) return null;
    return panel.getPreferenceList();
  }

  @Override
  public int getIndex( ) { return panel.getIndex(); }

  ///////////////////////////////////////////
  // message listener implementation
  ////////////////////////////////////////////
  @Override
  public void onMessage(Object sender, int messageType) {
    switch ( messageType ) {
      case 104:
      case 113:
        grid.refresh();
        grid.repaint();
        break;

      case 102:
        ((OpenSaveGrid.OSRowDataModel)grid.getFilteredRowModel()).listBuilder.invalidate();
        grid.getFilteredRowModel().reset();
        grid.repaint();
        break;
        
      case 110:
        panel.refreshFilterControl();
        grid.refresh();
        grid.repaint();
        break;

      case 109:
      case 186:
      case 187:
        // Takes the column model, selected index, sort column and sort order from the active
        // preference item. The row cache is cleared first so rows are not drawn with values cached
        // under the old columns.
        ProjectTreePanel.PrefItem pi = (ProjectTreePanel.PrefItem)grid.getActivePreferenceItem();
        ((DefaultGridRowModel)grid.getRowModel()).invalidateCache();
        grid.setColumnModel((GridColumnModel)pi.getColumnModel());
        grid.setSelectedIndex(pi.getColumnModel().getSelectedIndex());
        grid.setSortColumn(pi.getColumnModel().getSortColumn());
        grid.setSortOrder(pi.getColumnModel().getSortOrder());

        repaint();
        break;
    }
  }

  /**
   * Base class for the view's commands; it reports the view itself as the focus component and
   * container for each action.
   */
  class ViewAction extends ExtAction {
    public ViewAction(ResourceBundle rBundle, String s, Icon icon) { super(rBundle, s, icon); }
    @Override
    public Component getFocusComponent() { return ProjectTreeView.this;  }
    @Override
    public Container getContainer() { return ProjectTreeView.this; }
  }

  class TreeOpenAction extends ViewAction {
    /**
     * This constructor ignores the bundle argument and always uses the view's bundle and the
     * open-file icon, so the read-only subclass gets the same icon and bundle.
     */
    public TreeOpenAction(ResourceBundle rBundle, String s) { super(ProjectTreeView.resourceBundle, s, ImageUtil.loadMenuIcon("openfile.png")); }
    public TreeOpenAction() { this(ProjectTreeView.resourceBundle, "Open"); }

    @Override
    public void applyEnabled(ExtAction action) {
      boolean enabled = false;

      if ( grid != null ) {
        ExtIterator it = grid.getNodeIterator();
        it.reset();
        while ( it.hasNext() && enabled == false ) {
          ProjectOpenNode pon = (ProjectOpenNode)it.next();
          // type 2: project node, type 3: project object node
          if ( pon.getType() == 2 ) {
            if ( sandbox.getProjectCache().findProject(pon.getInternalId8(), pon.getVersion3()) == null ) {
              enabled = true;
            }
          } else if ( pon.getType() == 3 ) {
            if ( pon instanceof ProjectOpenSave ) {
              Object o = ((ProjectOpenSave)pon).getObject();
              if ( o instanceof BasicWorkPackage ) {
                Project p = sandbox.getProjectCache().findProject(((BasicWorkPackage)o).projectId, pon.getVersion3());
                if ( p == null ) {
                  enabled = true;
                } else if ( !p.isFullyOpen() ) {
                  Task t = p.findTaskById(pon.getInternalId8());
                  if ( t == null )
                    enabled = true;
                }
              } else {
                Verify.check(false, "bad pon object class: " + o.getClass().getName());
                enabled = true;
              }
            } else {
              Verify.check(false, "bad pon class: " + pon.getClass().getName());
              enabled = true;
            }
          }
        }
      }
      // The label and tooltip are reset on every enablement check, which also replaces the plain
      // "Open" text given to the constructor.
      action.setLocalizedText(resourceBundle, "Open_Selected");
      action.setLocalizedToolTip(resourceBundle, "Open_Selected_Tip");

      action.setEnabled(enabled);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Launches with true as the third argument, where the read-only subclass passes false. The
      // target version comes from the panel, and the currently selected nodes are passed as the
      // iterator. Any exception is swallowed, so a failed open leaves no message.
      OpenAction action = new OpenAction(sandbox, true, mode);
      
      try {
        OpenAction.launch(sandbox, action, true, panel.getSelectedVersion(), grid.getNodeIterator());
      } catch (Exception ex) {
        // do nothing if an exception is thrown
      }
    }
  }

  class TreeOpenReadOnlyAction extends TreeOpenAction {
    public TreeOpenReadOnlyAction() { super(ProjectTreeView.resourceBundle, "Open_for_readonly"); }

    @Override
    public void applyEnabled(ExtAction action) {
      // Reuses the parent's enablement test, then swaps in the read-only label and tooltip.
      super.applyEnabled(action);
      action.setLocalizedText(resourceBundle, "Open_for_readonly");
      action.setLocalizedToolTip(resourceBundle, "Open_for_readonly_Tip");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      OpenAction action = new OpenAction(sandbox, true, mode);

      try {
        OpenAction.launch(sandbox, action, false, panel.getSelectedVersion(), grid.getNodeIterator());
      } catch (Exception ex) {
        // do nothing if an exception is thrown
      }
    }
  }

  class TreeSaveAction extends ViewAction {
    /**
     * Selects both the menu text in applyEnabled and the flag passed to SaveAction.saveProject.
     * The no-argument constructor sets it false; the save-and-publish subclass sets it true after
     * calling the three-argument constructor, which leaves it unset.
     */
    public boolean publishMode;
    public TreeSaveAction() { this(ProjectTreeView.resourceBundle, "Save", ImageUtil.loadMenuIcon("save.png")); publishMode = false; }

    public TreeSaveAction(ResourceBundle rBundle, String s, Icon icon) { super(rBundle, s, icon); }

    @Override
    public void applyEnabled(ExtAction action) {
      boolean enabled = false;

      if ( grid != null ) {
        ExtIterator it = grid.getNodeIterator();
        it.reset();
        while ( it.hasNext() && enabled == false ) {
          ProjectOpenNode pon = (ProjectOpenNode)it.next();
          if ( pon.getType() == 2 ) {
            Project p = sandbox.getProjectCache().findProject(pon.getInternalId8(), pon.getVersion3());
            if ( p != null && !p.isReadOnly() ) {
              enabled = true;
            }
          } else if ( pon.getType() == 3 ) {
            if ( pon instanceof ProjectOpenSave ) {
              Object o = ((ProjectOpenSave)pon).getObject();
              if ( o instanceof BasicWorkPackage ) {
                Project p = sandbox.getProjectCache().findProject(((BasicWorkPackage)o).projectId, pon.getVersion3());
                if ( p != null && !p.isFullyOpen() ) {
                  Task t = p.findTaskById(pon.getInternalId8());
                  if ( t != null && !t.isReadOnly() )
                    enabled = true;
                }
              } else {
                Verify.check(false, "bad pon object class: " + o.getClass().getName());
                enabled = true;
              }
            } else {
              Verify.check(false, "bad pon class: " + pon.getClass().getName());
              enabled = true;
            }
          }
        }
      }

      action.setLocalizedText(resourceBundle, publishMode ? "Save_and_Publish_Selected" : "Save_Selected");
      action.setLocalizedToolTip(resourceBundle, publishMode ? "Save_and_Publish_Selected_Tip" : "Save_Selected_Tip");

      action.setEnabled(enabled);
    }

    /**
     * Collects the distinct cached projects behind the selection. Both project nodes and
     * work-package object nodes map to their project, and the HashSet keeps one entry per project.
     * For example, two tasks and the project node of one project give a set of size one. Nodes
     * whose project is not cached are skipped. An exception ends the scan, and the projects found
     * so far are returned.
     */
    public HashSet getSelectedProjects() {
      HashSet projs = null;

      try {
        projs = new HashSet();
        ExtIterator it = grid.getNodeIterator();
        it.reset();
        while ( it.hasNext() ) {
          ProjectOpenNode pon = (ProjectOpenNode)it.next();
          if ( pon.getType() == 2 ) {
            Project p = sandbox.getProjectCache().findProject(pon.getInternalId8(), pon.getVersion3());
            if ( p != null ) {
              projs.add(p);
            }
          } else if ( pon.getType() == 3 ) {
            if ( pon instanceof ProjectOpenSave ) {
              Object o = ((ProjectOpenSave)pon).getObject();
              if ( o instanceof BasicWorkPackage ) {
                Project p = sandbox.getProjectCache().findProject(((BasicWorkPackage)o).projectId, pon.getVersion3());
                if ( p != null ) {
                  projs.add(p);
                }
              }
            }
          }
        }
      } catch (Exception ex) {

      }
      return projs;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        // get selected projects
        HashSet projs = getSelectedProjects();

        Iterator it = projs.iterator();
        while ( it.hasNext() ) {
          Project p = (Project)it.next();
          // save and/or publish selected projects
          SaveAction.saveProject(p, null, publishMode, mode);
        }
        grid.refresh();
      } catch (Exception ex) {
        // do nothing if an exception is thrown
      }
    }
  }
  class TreeSaveAndPublishAction extends TreeSaveAction {
    /**
     * The parent constructor has already run when publishMode is set here, so applyEnabled shows
     * the save-and-publish text for this action.
     */
    public TreeSaveAndPublishAction() { super(ProjectTreeView.resourceBundle, "Save_and_Publish", ImageUtil.loadMenuIcon("savepublish.png")); publishMode = true; }

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        // get selected projects
        HashSet projs = getSelectedProjects();

        SavePublishAction action = new SavePublishAction(sandbox, mode);
        Iterator it = projs.iterator();
        while ( it.hasNext() ) {
          Project p = (Project)it.next();
          // save and publish selected projects
          SavePublishAction.publishProject(sandbox, action, mode, p);
        }
        grid.refresh();
      } catch (Exception ex) {
        // do nothing if an exception is thrown
      }
    }
  }

  class TreeCloseAction extends ViewAction {
    public TreeCloseAction() { super(ProjectTreeView.resourceBundle, "Close", ImageUtil.loadMenuIcon("closefile.png")); }

    @Override
    public void applyEnabled(ExtAction action) {
      boolean enabled = false;

      if ( grid != null ) {
        ExtIterator it = grid.getNodeIterator();
        it.reset();
        while ( it.hasNext() && enabled == false ) {
          ProjectOpenNode pon = (ProjectOpenNode)it.next();
          if ( pon.getType() == 2 ) {
            if ( sandbox.getProjectCache().findProject(pon.getInternalId8(), pon.getVersion3()) != null ) {
              enabled = true;
            }
          } else if ( pon.getType() == 3 ) {
            if ( pon instanceof ProjectOpenSave ) {
              Object o = ((ProjectOpenSave)pon).getObject();
              if ( o instanceof BasicWorkPackage ) {
                Project p = sandbox.getProjectCache().findProject(((BasicWorkPackage)o).projectId, pon.getVersion3());
                if ( p != null && !p.isFullyOpen() ) {
                  Task t = p.findTaskById(pon.getInternalId8());
                  if ( t != null )
                    enabled = true;
                }
              } else {
                Verify.check(false, "bad pon object class: " + o.getClass().getName());
                enabled = true;
              }
            } else {
              Verify.check(false, "bad pon class: " + pon.getClass().getName());
              enabled = true;
            }
          }
        }
      }
      action.setLocalizedText(resourceBundle, "Close_Selected");
      action.setLocalizedToolTip(resourceBundle, "Close_Selected_Tip");

      action.setEnabled(enabled);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      CloseAction action = new CloseAction(sandbox, mode);
      try {
        action.closeNodes(grid.getNodeIterator());
        grid.refresh();
      } catch (Exception ex) {
        ErrorProcessing.report(ex);
        grid.refresh();
      }
    }
  }

  class TreePublishAction extends ViewAction {
    public TreePublishAction() { super(ProjectTreeView.resourceBundle, "Publish", ImageUtil.loadMenuIcon("publish.png")); }

    @Override
    public void applyEnabled(ExtAction action) {
      boolean enabled = false;

      if ( grid != null ) {
        ExtIterator it = grid.getNodeIterator();
        it.reset();
        while ( it.hasNext() && enabled == false ) {
          ProjectOpenNode pon = (ProjectOpenNode)it.next();
          if ( pon.getType() == 2 ) {
            if ( pon.getVersion3() == 1 && pon.getInternalId8() >= 0 ) {
              Object o = pon.getObject();
              if ( o instanceof BasicProject ) {
                BasicProject p = (BasicProject)o;
                if ( p.active && p.hasPermission(1) )
                  enabled = true;
              }
            }
          }
        }
      }

      action.setLocalizedText(resourceBundle, "Publish_Selected");
      action.setLocalizedToolTip(resourceBundle, "Publish_Selected_Tip");
      action.setEnabled(enabled);

    }

    @Override
    public void actionPerformed(ActionEvent e) {
      PublishAction action = new PublishAction(sandbox);
      try {
        action.publishProjects(grid.getNodeIterator());
        grid.refresh();
      } catch (Exception ex) {
        // do nothing
      }
    }
  }

  class TreeActivateAction extends ViewAction {
    public TreeActivateAction() { super(ProjectTreeView.resourceBundle, "Activate", ImageUtil.loadMenuIcon("projactivate.png")); }

    @Override
    public void applyEnabled(ExtAction action) {
      boolean enabled = false;

      if ( grid != null ) {
        ExtIterator it = grid.getNodeIterator();
        it.reset();
        while ( it.hasNext() && enabled == false ) {
          ProjectOpenNode pon = (ProjectOpenNode)it.next();
          if ( pon.getType() == 2 ) {
            if ( pon instanceof ProjectOpenSave ) {
              Object o = ((ProjectOpenSave)pon).getObject();
              if ( o instanceof BasicProject ) {
                if ( !((BasicProject)o).active && ((BasicProject)o).hasPermission(1) )
                  enabled = true;
              } else {
                Verify.check(false, "bad pon object class: " + o.getClass().getName());
                enabled = true;
              }
            } else {
              Verify.check(false, "bad pon class: " + pon.getClass().getName());
              enabled = true;
            }
          }
        }
      }
      action.setLocalizedText(resourceBundle, "Activate_Selected");
      action.setLocalizedToolTip(resourceBundle, "Activate_Selected_Tip");

      action.setEnabled(enabled);

    }

    @Override
    public void actionPerformed(ActionEvent e) {
      ActivateProjectAction action = new ActivateProjectAction(sandbox, mode);
      try {
        action.activateProjects(grid.getNodeIterator());
        grid.refresh();
      } catch (Exception ex) {
        // do nothing
      }
    }
  }
  class TreeDeactivateAction extends ViewAction {
    public TreeDeactivateAction() { super(ProjectTreeView.resourceBundle, "Deactivate", ImageUtil.loadMenuIcon("projicon1deac.png")); }

    @Override
    public void applyEnabled(ExtAction action) {
      boolean enabled = false;

      if ( grid != null ) {
        ExtIterator it = grid.getNodeIterator();
        it.reset();
        while ( it.hasNext() && enabled == false ) {
          ProjectOpenNode pon = (ProjectOpenNode)it.next();
          if ( pon.getType() == 2 ) {
            if ( pon instanceof ProjectOpenSave ) {
              ProjectOpenSave pos = (ProjectOpenSave)pon;
              if(pos.getInternalId8()>=0){
                Object o = pos.getObject();
                if ( o instanceof BasicProject )
                {
                  if ( ((BasicProject)o).active && ((BasicProject)o).hasPermission(1) ) {
                    enabled = true;
                  }
                } else {
                  Verify.check(false, "bad pon object class: " + o.getClass().getName());
                  enabled = true;
                }
              }
            } else {
              Verify.check(false, "bad pon class: " + pon.getClass().getName());
              enabled = true;
            }
          }
        }
      }
      action.setLocalizedText(resourceBundle, "Deactivate_Selected");
      action.setLocalizedToolTip(resourceBundle, "Deactivate_Selected_Tip");

      action.setEnabled(enabled);

    }

    @Override
    public void actionPerformed(ActionEvent e) {
      DeactivateProjectAction action = new DeactivateProjectAction(sandbox, mode);
      try {
        action.deactivateProjects(grid.getNodeIterator());
        grid.refresh();
      } catch (Exception ex) {
        // do nothing
      }
    }
  }

  /**
   * Tree grid that adds double-click handling, a selection listener that changes the current
   * project, the view's popup entries, and a refresh that keeps nodes expanded or collapsed as
   * they were.
   */
  class MyTreeGrid extends ProjectTreeGrid {
    /** the view's mode flags, given to the grid when it is made */
    long modeFlags = ProjectTreeView.this.mode;

    public MyTreeGrid(Sandbox sandbox,
                       ClientSession clientSession,
                       DefaultFieldGridColumnModel allColumnModel,
                       ColDef rowIndexField,
                       ProjectTreePanel panel) {
      // The value 31 and the view's mode are passed straight to the base grid. The mode is read
      // from the outer view because modeFlags is not set until the base constructor returns.
      super(sandbox, (DockableComponent)ProjectTreeView.this.actionDelegator, clientSession, allColumnModel, rowIndexField, 
            31, 
            ProjectTreeView.this.mode);

      getGridComponent().addMouseListener(new MyMouseListener());
      // The grid was registered as its own selection listener; that registration is removed, and
      // MyGridSelectionListener handles selection instead.
      removeGridSelectionListener((GridSelectionListener) this);
      addGridSelectionListener(new MyGridSelectionListener());
    }

    public ExtIterator getNodeIterator() {
      // Wraps the filtered model's selected nodes. Because the set is a LinkedHashSet, the
      // iteration order matches the order the nodes were added to the set, with no duplicates.
      LinkedHashSet temp = ((OpenSaveGrid.OSRowDataModel)getFilteredRowModel()).getSelectedNodes();
      return new CollectionExtIterator(temp);
    }

    // MyGridSelectionListener
    class MyGridSelectionListener implements GridSelectionListener
    {
      @Override
      public void onSelectionChanged(GridSelectionEvent e)
      {
        if (e.type == 1 )
        {
          ProjectOpenNode node = (ProjectOpenNode)getFilteredRowModel().getRowData(e.row);
          if (node != null)
          {
            if (node.getType() == 2)
            {
		          Project borProject =
		            getSandbox().getProjectCache().findProject(node.getInternalId8(), node.getVersion3());
		          if(borProject != null && 
		             getSandbox().getCurrentProject(getDefaultFlags(MyTreeGrid.this))!=borProject){
		            getSandbox().setCurrentProject(getViewFlags(MyTreeGrid.this), borProject);
              	getSandbox().getMessageDispatcher().sendMessage(ProjectTreeView.this, 107);		            		            
		          }
            }
          }
        }
      }
    }



    // called when popup menu is built for the grid
    @Override
    public GridPopupMenu createPopupMenu(Grid grid, GridDataModel rowModel, int row, int column) {
      // Rows below zero keep the base menu unchanged. A separator is added only when the base menu
      // already has items, so the view's entries never begin with a lone separator.
      GridPopupMenu menu = (GridPopupMenu)super.createPopupMenu(grid, rowModel, row, column);
      // if a valid row is under the mouse then add our popup menu items
      if ( row >= 0 ) {
        if ( menu.getComponentCount() > 0 )
          menu.add(new JPopupMenu.Separator());
        Iterator it = menuItems.iterator();
        while ( it.hasNext() ) {
          Object obj = it.next();
          if ( obj instanceof ExtAction )
          {
            ExtAction action = (ExtAction)obj;
            ExtJMenuItem jmenuitem = new ExtJMenuItem(action);
            // Each action gets a new menu item and has its enabled state recomputed against the
            // current selection just before it is shown.
            action.applyEnabled(action);
            menu.add(jmenuitem);
          }
          else if ( obj instanceof Component )
            menu.add((Component)obj);
        }
      }

      return menu;
    }

    class MyMouseListener extends MouseAdapter {
      @Override
      public void mouseReleased(MouseEvent e) {
        if ( e.getClickCount() >= 2 ) {

          int row = rowAtPoint(e.getPoint());
          if ( row >= 0 && row < getDataModel().getNumRows() ) {
            // get selected row and row data
            ExtIterator it = ProjectTreeView.this.grid.getNodeIterator();
            ProjectOpenNode pon = null;
            int count = 0;
            it.reset();
            // Counts at most two nodes; that is enough to tell a single selection from several,
            // and pon holds the first node when only one was selected.
            while ( it.hasNext() && count < 2 ) {
              pon = (ProjectOpenNode)it.next();
              count++;
            }
            if ( count == 1 && pon != null && pon.getType() == 2 ) {
              Project borProject = getSandbox().getProjectCache().findProject(pon.getInternalId8(), pon.getVersion3());
              if ( borProject != null ) {
                getSandbox().setCurrentProject(getSelectionFlags(MyTreeGrid.this), borProject);
                getSandbox().getMessageDispatcher().sendMessage(ProjectTreeView.this, 107);
                return;
              }
            }
            // The iterator passed on is the one already advanced by the counting loop above.
            // Errors are reported rather than swallowed.
            OpenAction action = new OpenAction(getSandbox(), true, getOpenFlags(MyTreeGrid.this));
            try {
              OpenAction.launch(getSandbox(), action, true, ProjectTreeView.this.panel.getSelectedVersion(), it);
              refresh();
            } catch (Exception ex) {
              ErrorProcessing.report(ex);
            }
          }
        }
      }
    }

    /**
     * Expansion states are saved before the rows are rebuilt and restored afterwards, so
     * rebuilding does not change which nodes are expanded or collapsed.
     */
    public void refresh( ) {
      HashMap expanded = getOutlineModel().getExpansionStates();
      ((OpenSaveGrid.OSRowDataModel)getFilteredRowModel()).listBuilder.invalidate();
      getFilteredRowModel().reset();
      getOutlineModel().setExpansionStates(expanded);
      repaint();
    }
  };
  
  /**
   * Each of these four getters returns the same modeFlags value that the grid copied from the
   * view.
   */
  public static long getDefaultFlags( MyTreeGrid grid ) { return grid.modeFlags; }
  public static long getViewFlags( MyTreeGrid grid ) { return grid.modeFlags; }
  public static long getSelectionFlags( MyTreeGrid grid ) { return grid.modeFlags; }
  public static long getOpenFlags( MyTreeGrid grid ) { return grid.modeFlags; }
  /**
   * Reads the sandbox field through the FieldDataProviderTreeGrid cast.
   */
  public static Sandbox getSandbox( MyTreeGrid grid ) { return ((FieldDataProviderTreeGrid)grid).sandbox3; }
  
  /**
   * Criteria that accepts an object only when its runtime class equals targetClass exactly;
   * subclasses are rejected.
   */
  static class ClassCriteria implements Criteria
  {
    public Class targetClass;
    public ClassCriteria(Class targetClass)
    {
      this.targetClass = targetClass;
    }

    @Override
    public Object clone()
    {
      // Builds a new criteria with the same target class.
      return new ClassCriteria(targetClass);
    }

    @Override
    public boolean accepts(Object obj)
    {
      // A null object throws here, because getClass is called on it.
      return targetClass.equals(obj.getClass());
    }
  }


}
