/*
 * Builds and runs the resources tab of the client. populateToolbarMap fills an id-to-action map
 * with generic actions, resource view actions, status panels and filter controls. The menu bar,
 * the ordered view list and the fallback layout then pick actions out by those ids. Inherited
 * state (sandbox, mainPanel, instanceId, itemMap) is shared across the methods and the non-static
 * inner action classes. Selected resources are published by copying each one onto its counterpart
 * and saving both in one batch, either from the Publish action or through this manager's own
 * client-command entry.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.actions.AboutPSNextAction;
import com.selsaza.psnext.actions.CopyAction;
import com.selsaza.psnext.actions.CutAction;
import com.selsaza.psnext.actions.ExitAction;
import com.selsaza.psnext.actions.ExportSnapshotToClipboardAction;
import com.selsaza.psnext.actions.ExportSnapshotToFileAction;
import com.selsaza.psnext.actions.HelpGeneralAction;
import com.selsaza.psnext.actions.HelpSupportAction;
import com.selsaza.psnext.actions.LayoutsAction;
import com.selsaza.psnext.actions.MultiFormsAction;
import com.selsaza.psnext.actions.NavBarToggleAction;
import com.selsaza.psnext.actions.PDFPageSetupAction;
import com.selsaza.psnext.actions.PageSetupAction;
import com.selsaza.psnext.actions.PasteAction;
import com.selsaza.psnext.actions.PasteSpecialAction;
import com.selsaza.psnext.actions.PrintAction;
import com.selsaza.psnext.actions.PrintHTMLAction;
import com.selsaza.psnext.actions.PrintPDFAction;
import com.selsaza.psnext.actions.PrintPreviewAction;
import com.selsaza.psnext.actions.PrinterPageSetupAction;
import com.selsaza.psnext.actions.SelectAllAction;
import com.selsaza.psnext.actions.SplitViewAction;
import com.selsaza.psnext.actions.ViewControlAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.docking.DockingControl;
import com.selsaza.psnext.docking.SplitPier;
import com.selsaza.psnext.framework.CargoFormProvider;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.MasterReportCargoProvider;
import com.selsaza.psnext.framework.OrganizedPOMgr;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ScrollIntoViewAction;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.ZoomInAction;
import com.selsaza.psnext.framework.ZoomOutAction;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.framework.customize.CustomCommandEditDialog;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.importexport.ExportXML;
import com.selsaza.psnext.importexport.ImportXML;
import com.selsaza.psnext.projectplanner.ProjectStatusPanel;
import com.selsaza.psnext.projectplanner.TaskStatusPanel;
import com.selsaza.psnext.projectplanner.actions.AllFiltersOffAction;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.projectplanner.actions.ResourceDistrAction;
import com.selsaza.psnext.projectplanner.actions.ViewAction;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Collection;
import java.util.Collections;

/**
 * Tab manager for resources. The inherited OrganizedPOMgr plumbing calls the populate methods,
 * saveState, isDirty and onMessage, and the ClientCommandProvider side routes execute to
 * publishResources.
 */
public class ResourceMgr extends OrganizedPOMgr implements ClientCommandProvider
{
   /***
   * Logger for application.
   */
   public  static Log log = Log.getLoggerFor(ResourceMgr.class);

   /**
    * Resource bundle for menu tags.
    */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("resourcemgr.ResourceMgr");

    /**
     * Initialize the resource manager.
     */
    public ResourceMgr()
    {
        // The view-state id 1L passed here is the same one given to the organisation, job-class,
        // skill, resource and contract view actions in populateToolbarMap.
        super(1L);
        // Prefixes getName3, so the component is named "tabResources".
        this.setName("tab" + getName3());
    }

    /**
     * "Resources" is spliced into every menu component name built in populateMenuBar; for example,
     * the File menu becomes "mResourcesFile".
     */
    @Override
    public String getName3()
    {
        return "Resources";
    }

    /**
     * Attempt to find a view action for a link using a name.
     * @param psNextView string used in html
     * @return the matching view action, or null if none matches
     */
    public ViewAction findViewAction(String psNextView)
    {
        // Compares psNextView against LinkData.viewNames entries 15 to 21 in turn, and the first
        // equal entry picks the action id. The result is also null when itemMap has no entry for
        // the chosen id, for example when the re-org tree view was never registered.
        ViewAction action = null;
        if (Util.stringEquals(psNextView, LinkData.viewNames[15]))
            action = (ViewAction) itemMap.get(ExtActionIDs.RESOURCE_VIEW);
        else if (Util.stringEquals(psNextView, LinkData.viewNames[16]))
            action = (ViewAction) itemMap.get(ExtActionIDs.RAC_VIEW);
        else if (Util.stringEquals(psNextView, LinkData.viewNames[17]))
            action = (ViewAction) itemMap.get(ExtActionIDs.RESOURCE_DISTR);
        else if (Util.stringEquals(psNextView, LinkData.viewNames[18]))
            action = (ViewAction) itemMap.get(ExtActionIDs.ORG_TREE_VIEW);
        else if (Util.stringEquals(psNextView, LinkData.viewNames[19]))
            action = (ViewAction) itemMap.get(ExtActionIDs.RE_ORG_TREE_VIEW);
        else if (Util.stringEquals(psNextView, LinkData.viewNames[20]))
            action = (ViewAction) itemMap.get(ExtActionIDs.JOB_CLASS_TREE_VIEW);
        else if (Util.stringEquals(psNextView, LinkData.viewNames[21]))
            action = (ViewAction) itemMap.get(ExtActionIDs.SKILL_TREE_VIEW);
        return action;
    }

    /**
     * Map a link target to a view id.
     * @param psNextView name as it appears in a link.
     * @return a view id if one could be determined.
     */
    @Override
   public String mapLinkTarget(String psNextView)
    {
      // For example, viewNames[15] selects the RESOURCE_VIEW action. If that action is a
      // ResourceViewAction, its id "RESDEFINITION_VIEW" is the returned view id.
      CargoViewAction action = (CargoViewAction) findViewAction(psNextView);
      // Returns null when findViewAction finds no match, and throws ClassCastException if
      // the matched action is not a CargoViewAction.
      return action == null ? null : (String)action.getId(); //return string from id
    }

   /**
    * Adds the action only when the id is mapped. Views left out of the map, such as the re-org
    * tree when populateToolbarMap skipped it, then leave no null slot in the list.
    */
   private void addIfPresent(Object id, HashMap idToActions, ArrayList matching)
   {
      Object action = idToActions.get(id);
      if (action != null) matching.add(action);
   }


   /**
    * Populate the supplied array list with view items.
    * @param operations a map of ids to view actions
    * @param operationGroup will be filled with ordered view actions.
    */
   @Override
   public void populateItems(HashMap operations, ArrayList operationGroup)
   {
      // Clearing first lets the caller reuse the same list without piling up duplicate entries on
      // repeated calls.
      operationGroup.clear();

      // This order is the order of the resulting list: the four tree views first, then resource,
      // contract and distribution. The View menu uses the same order.
      addIfPresent(ExtActionIDs.ORG_TREE_VIEW, operations, operationGroup);
      addIfPresent(ExtActionIDs.RE_ORG_TREE_VIEW, operations, operationGroup);
      addIfPresent(ExtActionIDs.JOB_CLASS_TREE_VIEW, operations, operationGroup);
      addIfPresent(ExtActionIDs.SKILL_TREE_VIEW, operations, operationGroup);
      addIfPresent(ExtActionIDs.RESOURCE_VIEW, operations, operationGroup);
      addIfPresent(ExtActionIDs.RAC_VIEW, operations, operationGroup);
      addIfPresent(ExtActionIDs.RESOURCE_DISTR, operations, operationGroup);
      // Report providers always follow the fixed views. Each report the sandbox returns for 6 and
      // this instanceId is wrapped with those same arguments plus 2.
      Iterator reports = sandbox.getReports(6, instanceId);
      while (reports.hasNext())
      {
        MasterReport rep = (MasterReport)reports.next();
        operationGroup.add(new MasterReportCargoProvider(sandbox, rep, 6, instanceId, 2));
      }
   }

   /**
    * Rebuilds the complete id-to-action table for this tab. Every call creates fresh action
    * objects, so items built from an earlier map are not reused.
    */
   @Override
   public void populateToolbarMap(MasterToolbarItemMap idToActions, boolean forceNativeLook)
   {
      // Emptying the map first means ids registered by an earlier call, such as a conditional
      // view, disappear unless they are added again.
      idToActions.clear();
      idToActions.put(ExtActionIDs.DYNAMIC_SPACER, new ExtJToolBar.DynamicSpacer());
      idToActions.put(ExtActionIDs.SEPARATOR, new ExtJToolBar.Separator());
      idToActions.put(ExtActionIDs.FULL_SPACER, new ExtJToolBar.FullSpacer());
      idToActions.put(ExtActionIDs.PRINT, new PrintAction());
      idToActions.put(ExtActionIDs.PAGE_SETUP, new PageSetupAction());
      idToActions.put(ExtActionIDs.PRINTER_PAGE_SETUP, new PrinterPageSetupAction());
      idToActions.put(ExtActionIDs.PDF_PAGE_SETUP, new PDFPageSetupAction());
      idToActions.put(ExtActionIDs.PRINT_PREVIEW, new PrintPreviewAction());
      idToActions.put(ExtActionIDs.PRINT_PDF, new PrintPDFAction());
      idToActions.put(ExtActionIDs.PRINT_HTML, new PrintHTMLAction());
      idToActions.put(ExtActionIDs.EXPORT_SNAPSHOT_TO_CLIPBOARD, new ExportSnapshotToClipboardAction());
      idToActions.put(ExtActionIDs.EXPORT_SNAPSHOT_TO_FILE, new ExportSnapshotToFileAction());
      // Permissions, Delete, Cancel and Publish are the only actions here whose default enabled
      // state is set to false.
      PermissionsAction sa = new PermissionsAction();
       sa.setDefaultEnabled(false);
      idToActions.put(ExtActionIDs.PERMISSIONS, sa);
      idToActions.put(ExtActionIDs.REFRESH, new RefreshAction(sandbox));
      idToActions.put(ExtActionIDs.EXIT, new ExitAction());
      idToActions.put(ExtActionIDs.IMPORT_FROM_USERS, new ImportFromUsersAction());
      idToActions.put(ExtActionIDs.IMPORT_XML, new ImportXMLAction());
      idToActions.put(ExtActionIDs.EXPORT_XML, new ExportXMLAction());
      idToActions.put(ExtActionIDs.SAVE, new SaveAction());
      idToActions.put(ExtActionIDs.CUT, new CutAction());
      idToActions.put(ExtActionIDs.COPY, new CopyAction());
      idToActions.put(ExtActionIDs.PASTE, new PasteAction());
      idToActions.put(ExtActionIDs.PASTE_SPECIAL, new PasteSpecialAction());
      idToActions.put(ExtActionIDs.SELECT_ALL, new SelectAllAction());
      idToActions.put(ExtActionIDs.INSERT_AFTER, new InsertAfterAction());
      DeleteAction da = new DeleteAction();
      da.setDefaultEnabled(false);
      idToActions.put(ExtActionIDs.DELETE, da);
      CancelAction ca = new CancelAction();
      ca.setDefaultEnabled(false);
      idToActions.put(ExtActionIDs.CANCEL, ca);
      idToActions.put(ExtActionIDs.ZOOM_IN, new ZoomInAction());
      idToActions.put(ExtActionIDs.ZOOM_OUT, new ZoomOutAction());
      idToActions.put(ExtActionIDs.SCROLL_INTO_VIEW, new ScrollIntoViewAction());
      // Split view, view control and the view actions are bound to mainPanel, which is the
      // container they dock into.
      idToActions.put(ExtActionIDs.SPLIT_VIEW, new SplitViewAction(mainPanel));
      // The navigation toggle is tied to this manager, its leftStrip and its tab id.
      idToActions.put(ExtActionIDs.NAV_BAR_TOGGLE, new NavBarToggleAction(this, leftStrip, getTabId()));
      idToActions.put(ExtActionIDs.VIEW_CONTROL, new ViewControlAction(sandbox, mainPanel));
      // Tree, resource and contract views share view-state id 1L. The distribution view below uses
      // instanceId instead.
      idToActions.put(ExtActionIDs.ORG_TREE_VIEW, new OrgTreeViewAction(sandbox, mainPanel, this, 1L));
      // The re-org tree is registered unless both re-org is disabled and forceNativeLook is true.
      // For example, disabled and false still registers it, while disabled and true leaves
      // RE_ORG_TREE_VIEW out of the map.
      if (Client.isReOrgEnabled() || !forceNativeLook)
      {
         idToActions.put(ExtActionIDs.RE_ORG_TREE_VIEW, new ReOrgTreeViewAction(sandbox, mainPanel, this, 1L));
      }
      idToActions.put(ExtActionIDs.JOB_CLASS_TREE_VIEW, new JobClassTreeViewAction(sandbox, mainPanel, this, 1L));
      idToActions.put(ExtActionIDs.SKILL_TREE_VIEW, new SkillTreeViewAction(sandbox, mainPanel, this, 1L));
      idToActions.put(ExtActionIDs.RESOURCE_VIEW, new ResourceViewAction(sandbox, mainPanel, this, 1L));
      idToActions.put(ExtActionIDs.RAC_VIEW, new RACViewAction(sandbox, mainPanel, this, 1L));
      idToActions.put(ExtActionIDs.RESOURCE_DISTR, new ResourceDistrAction(sandbox, mainPanel, this, instanceId));
      idToActions.put(ExtActionIDs.TREE_VIEWS, new TreeViewsAction(sandbox, mainPanel, this, 1L));
      idToActions.put(ExtActionIDs.LAYOUTS, new LayoutsAction(sandbox, instanceId));
      idToActions.put(ExtActionIDs.RESORT_ALL, new ResortAllAction());
      idToActions.put(ExtActionIDs.OPTIONS, new DockableComponent.OptionsAction(this, mainPanel));
      PublishAction pa = new PublishAction();
      pa.setDefaultEnabled(false);
      idToActions.put(ExtActionIDs.PUBLISH, pa);
      idToActions.put(ExtActionIDs.LOG_CAPTURE, new LogCaptureAction());
      idToActions.put(ExtActionIDs.UNDO, new UndoAction(sandbox));
      idToActions.put(ExtActionIDs.UNDO_LIST, new UndoActionList(sandbox));
      idToActions.put(ExtActionIDs.REDO, new RedoAction(sandbox));
      idToActions.put(ExtActionIDs.REDO_LIST, new RedoActionList(sandbox));
      idToActions.put(ExtActionIDs.HELP_GENERAL, new HelpGeneralAction());
      idToActions.put(ExtActionIDs.HELP_SUPPORT, new HelpSupportAction());
      idToActions.put(ExtActionIDs.ABOUT, new AboutPSNextAction());
      idToActions.put(ExtActionIDs.VIEW_PREF_LIST, new DockableComponent.ViewPrefListCombo(sandbox, this, instanceId));
      // These three status panels are the objects saveState and isDirty add to and remove from the
      // sandbox message manager.
      idToActions.put(ExtActionIDs.RESOURCE_STATUS, new ResourceStatusPanel(sandbox));
      // Previous and next navigation get null for their third argument. Set-filter and filter-off
      // do not take that argument.
      idToActions.put(ExtActionIDs.RESOURCE_STATUS_PREVIOUS, new ResourceStatusPanel.PreviousAction(sandbox, this, null, instanceId));
      idToActions.put(ExtActionIDs.RESOURCE_STATUS_NEXT, new ResourceStatusPanel.NextAction(sandbox, this, null, instanceId));
      idToActions.put(ExtActionIDs.RESOURCE_SET_FILTER, new ResourceStatusPanel.SetFilterAction(sandbox, this, instanceId));
      idToActions.put(ExtActionIDs.RESOURCE_FILTER_OFF, new ResourceStatusPanel.FilterOffAction(sandbox, this, instanceId));
      idToActions.put(ExtActionIDs.RESOURCE_REQUEST_STATUS, new ResourceRequestStatusPanel(sandbox));
      idToActions.put(ExtActionIDs.RESOURCE_REQUEST_PREVIOUS, new ResourceRequestStatusPanel.PreviousAction(sandbox, this, null, instanceId));
      idToActions.put(ExtActionIDs.RESOURCE_REQUEST_NEXT, new ResourceRequestStatusPanel.NextAction(sandbox, this, null, instanceId));
      idToActions.put(ExtActionIDs.RESOURCE_REQUEST_SET_FILTER, new ResourceRequestStatusPanel.SetFilterAction(sandbox, this, instanceId));
      idToActions.put(ExtActionIDs.RESOURCE_REQUEST_FILTER_OFF, new ResourceRequestStatusPanel.FilterOffAction(sandbox, this, instanceId));
      idToActions.put(ExtActionIDs.RESOURCE_COMMITMENT_STATUS, new ResourceCommitmentStatusPanel(sandbox));
      idToActions.put(ExtActionIDs.RESOURCE_COMMITMENT_SET_FILTER, new ResourceCommitmentStatusPanel.SetFilterAction(sandbox, this, instanceId));
      idToActions.put(ExtActionIDs.RESOURCE_COMMITMENT_FILTER_OFF, new ResourceCommitmentStatusPanel.FilterOffAction(sandbox, this, instanceId));
      idToActions.put(ExtActionIDs.PROJECT_SET_FILTER, new ProjectStatusPanel.SetFilterAction(sandbox, this, instanceId));
      idToActions.put(ExtActionIDs.PROJECT_FILTER_OFF, new ProjectStatusPanel.FilterOffAction(sandbox, this, instanceId));
      idToActions.put(ExtActionIDs.TASK_SET_FILTER, new TaskStatusPanel.SetFilterAction(sandbox, this, instanceId));
      idToActions.put(ExtActionIDs.TASK_FILTER_OFF, new TaskStatusPanel.FilterOffAction(sandbox, this, instanceId));
      idToActions.put(ExtActionIDs.ALL_FILTERS_OFF, new AllFiltersOffAction(sandbox, this, instanceId));
      // Five filter controls use ids 6, 20, 21, 1 and 2. The first three are exactly the ids
      // getFilterIds reports for this tab.
      idToActions.put(ExtActionIDs.RESOURCE_FILTER_CONTROL, new FilterControl(this, instanceId, 6));
      idToActions.put(ExtActionIDs.REQUEST_FILTER_CONTROL, new FilterControl(this, instanceId, 20));
      idToActions.put(ExtActionIDs.COMMITMENT_FILTER_CONTROL, new FilterControl(this, instanceId, 21));
      idToActions.put(ExtActionIDs.PROJECT_FILTER_CONTROL, new FilterControl(this, instanceId, 1));
      idToActions.put(ExtActionIDs.TASK_FILTER_CONTROL, new FilterControl(this, instanceId, 2));
      // After the map is filled, the view-control and distribution actions read from itemMap get
      // resource-specific label keys: a primary text for both, plus text slot 1 for view control.
      ExtAction ac = (ExtAction) itemMap.get(ExtActionIDs.VIEW_CONTROL);
      ac.setPrimaryText("tbactionViewControl_Resources");
      ac.setTextAt(1, "dlgViewControl.Resources");
      ac = (ExtAction) itemMap.get(ExtActionIDs.RESOURCE_DISTR);
      ac.setPrimaryText("tbactionResourceUtilizationView");
   }

   /**
    * Rebuilds the whole bar from the action ids: File, Edit, View, Tools and Help. Each
    * addMenuItem or addMenu call passes pref along with the id it looks up.
    */
   @Override
   public void populateMenuBar(ExtJMenuBar menuBar, MenuBarPreference pref)
   {
       menuBar.removeAll();
       ExtJMenu fileMenu;
       ExtJMenu editMenu;
       ExtJMenu viewMenu;
       ExtJMenu helpMenu;
       ExtJMenu toolsMenu;

       // The page-setup, print and snapshot submenus are built first so they can be nested into
       // File as whole submenus further down.
       ExtJMenu fileSetupMenu = PagePrinter.createPageSetupMenu();
       fileSetupMenu.setName("m" + this.getName3() + "FilePageSetup");
       addMenuItem(pref, fileSetupMenu, (Object) ExtActionIDs.PAGE_SETUP);
       addMenuItem(pref, fileSetupMenu, (Object) ExtActionIDs.PRINTER_PAGE_SETUP);
       addMenuItem(pref, fileSetupMenu, (Object) ExtActionIDs.PDF_PAGE_SETUP);
       ExtJMenu filePrintMenu = PagePrinter.createPrintMenu();
       filePrintMenu.setName("m" + this.getName3() + "FilePrint");
       addMenuItem(pref, filePrintMenu, (Object) ExtActionIDs.PRINT_PREVIEW);
       addMenuItem(pref, filePrintMenu, (Object) ExtActionIDs.PRINT);
       addMenuItem(pref, filePrintMenu, (Object) ExtActionIDs.PRINT_PDF);
       addMenuItem(pref, filePrintMenu, (Object) ExtActionIDs.PRINT_HTML);
       ExtJMenu fileSnapMenu = PagePrinter.createSnapshotMenu();
       fileSnapMenu.setName("m" + this.getName3() + "FileSnapshot");
       addMenuItem(pref, fileSnapMenu, (Object) ExtActionIDs.EXPORT_SNAPSHOT_TO_CLIPBOARD);
       addMenuItem(pref, fileSnapMenu, (Object) ExtActionIDs.EXPORT_SNAPSHOT_TO_FILE);

// File Menu ---------------------------------------------------------------------------
      fileMenu = new ExtJMenu(bundle, "_File");
      fileMenu.setName("m" + this.getName3() + "File");
      addMenuItem(pref, fileMenu, (Object) ExtActionIDs.SAVE);
      addMenuItem(pref, fileMenu, (Object) ExtActionIDs.IMPORT_FROM_USERS);
      fileMenu.addSeparator();
      addMenuItem(pref, fileMenu, (Object) ExtActionIDs.IMPORT_XML);
      addMenuItem(pref, fileMenu, (Object) ExtActionIDs.EXPORT_XML);
      fileMenu.addSeparator();
      addMenuItem(pref, fileMenu, (Object) ExtActionIDs.PERMISSIONS);
      fileMenu.addSeparator();
      fileMenu.add(fileSetupMenu);
      fileMenu.add(filePrintMenu);
      fileMenu.add(fileSnapMenu);
      fileMenu.addSeparator();
      // A separator is added only when addCustomCommands returns true. When it returns false, the
      // separator already placed above it is the only one before Exit.
      if (this.addCustomCommands(pref, fileMenu, CustomCommandEditDialog.fileMenuText, false))
      {
        fileMenu.addSeparator();
      }
      addMenuItem(pref, fileMenu, (Object) ExtActionIDs.EXIT);

// Edit Menu ---------------------------------------------------------------------------
      editMenu = new ExtJMenu(bundle, "_Edit");
      editMenu.setName("m" + this.getName3() + "Edit");
      addMenuItem(pref, editMenu, (Object) ExtActionIDs.UNDO);
      addMenuItem(pref, editMenu, (Object) ExtActionIDs.REDO);
      editMenu.addSeparator();
      addMenuItem(pref, editMenu, (Object) ExtActionIDs.CUT);
      addMenuItem(pref, editMenu, (Object) ExtActionIDs.COPY);
      addMenuItem(pref, editMenu, (Object) ExtActionIDs.PASTE);
      addMenuItem(pref, editMenu, (Object) ExtActionIDs.PASTE_SPECIAL);
      addMenuItem(pref, editMenu, (Object) ExtActionIDs.SELECT_ALL);
      editMenu.addSeparator();
      addMenuItem(pref, editMenu, (Object) ExtActionIDs.DELETE);
      addMenuItem(pref, editMenu, (Object) ExtActionIDs.INSERT_AFTER);
      addMenuItem(pref, editMenu, (Object) ExtActionIDs.CANCEL);

// View Menu ----------------------------------------------------------------------------------------
      viewMenu = new ExtJMenu(bundle, "_View");
      viewMenu.setName("m" + this.getName3() + "View");
      addMenuItem(pref, viewMenu, (Object) ExtActionIDs.REFRESH);
      viewMenu.addSeparator();
      addMenuItem(pref, viewMenu, ExtActionIDs.ORG_TREE_VIEW);
      addMenuItem(pref, viewMenu, ExtActionIDs.RE_ORG_TREE_VIEW);
      addMenuItem(pref, viewMenu, ExtActionIDs.JOB_CLASS_TREE_VIEW);
      addMenuItem(pref, viewMenu, ExtActionIDs.SKILL_TREE_VIEW);
      addMenuItem(pref, viewMenu, ExtActionIDs.RESOURCE_VIEW);
      addMenuItem(pref, viewMenu, ExtActionIDs.RAC_VIEW);
      addMenuItem(pref, viewMenu, ExtActionIDs.RESOURCE_DISTR);
      viewMenu.addSeparator();
      addMenuItem(pref, viewMenu, (Object) ExtActionIDs.SPLIT_VIEW);
      addMenuItem(pref, viewMenu, (Object) ExtActionIDs.NAV_BAR_TOGGLE);
// ----
      viewMenu.addSeparator();
      addMenuItem (pref, viewMenu, (Object) ExtActionIDs.VIEW_CONTROL);
      // The layouts submenu is keyed by instanceId, attached through addMenu under the LAYOUTS id,
      // and then filled from the sandbox.
      LayoutsAction.LayoutsMenu layoutsMenu = new LayoutsAction.LayoutsMenu(instanceId);
      layoutsMenu.setName("m" + this.getName3() + "ViewLayout");
      this.addMenu(pref, viewMenu, layoutsMenu,ExtActionIDs.LAYOUTS);
      layoutsMenu.populate(sandbox);
// -----
      viewMenu.addSeparator();
      addMenuItem(pref, viewMenu, (Object) ExtActionIDs.ZOOM_IN);
      addMenuItem(pref, viewMenu, (Object) ExtActionIDs.ZOOM_OUT);
// ---
      viewMenu.addSeparator();
      addMenuItem(pref, viewMenu, (Object) ExtActionIDs.SCROLL_INTO_VIEW);
      // Unlike the other menus, the View menu passes true here and ignores the result, so no
      // separator follows its custom commands.
      this.addCustomCommands(pref, viewMenu, CustomCommandEditDialog.viewMenuText, true);

// Tools Menu ---------------------------------------------------------------------------------------
      toolsMenu = new ExtJMenu(bundle, "_Tools");
      toolsMenu.setName("m" + this.getName3() + "Tools");
      addMenuItem(pref, toolsMenu, (Object) ExtActionIDs.RESORT_ALL);
      toolsMenu.addSeparator();
      addMenuItem(pref, toolsMenu, (Object) ExtActionIDs.PUBLISH);
      addMenuItem(pref, toolsMenu, (Object) ExtActionIDs.LOG_CAPTURE);
      toolsMenu.addSeparator();
      if (this.addCustomCommands(pref, toolsMenu, CustomCommandEditDialog.toolsMenuText, false))
      {
        toolsMenu.addSeparator();
      }
      addMenuItem(pref, toolsMenu, (Object) ExtActionIDs.OPTIONS);

// Help Menu ---------------------------------------------------------------------------------------
      helpMenu = new ExtJMenu(bundle,"_Help");
      helpMenu.setName("m" + this.getName3() + "Help");
      if (this.addCustomCommands(pref, helpMenu, CustomCommandEditDialog.helpMenuText, false))
      {
         helpMenu.addSeparator();
      }
      addMenuItem(pref, helpMenu, (Object) ExtActionIDs.HELP_CONTENTS);
      addMenuItem(pref, helpMenu, (Object) ExtActionIDs.HELP_GENERAL);
      addMenuItem(pref, helpMenu, (Object) ExtActionIDs.HELP_SUPPORT);
      helpMenu.addSeparator();
      addMenuItem(pref, helpMenu, (Object) ExtActionIDs.ABOUT);

// Master Menu ---------------------------------------------------------------------------------------
      menuBar.removeAll();
      menuBar.add(fileMenu);
      menuBar.add(editMenu);
      menuBar.add(viewMenu);
      menuBar.add(toolsMenu);
      menuBar.add(helpMenu);
    }

   /**
    * Runs the inherited save first, then saves the resource data pool and then the resource pool.
    */
   @Override
   public void saveState()
   {
      super.saveState();
      try
      {
         getSandbox().getResourceDataPool().save();
         getSandbox().getResourcePool().save();
      }
      catch (Throwable t)
      {
         // Any Throwable from either save is reported and swallowed. The listener registration
         // below therefore still runs after a failed save.
         ErrorProcessing.reportWithContext(t, "Error when saving resources in ResourceMgr.messageNotify():");
      }
      // The resource, request and commitment status panels are cast to MessageListener and added
      // to the sandbox message manager.
      sandbox.getMessageManager().addListener((MessageListener)itemMap.get(ExtActionIDs.RESOURCE_STATUS));
      sandbox.getMessageManager().addListener((MessageListener)itemMap.get(ExtActionIDs.RESOURCE_REQUEST_STATUS));
      sandbox.getMessageManager().addListener((MessageListener)itemMap.get(ExtActionIDs.RESOURCE_COMMITMENT_STATUS));
   }

   /**
    * Returns the inherited dirty flag unchanged. When that flag is true, the three status panels
    * are taken off the message manager first.
    */
   @Override
   public boolean isDirty()
   {
       boolean dirty = super.isDirty();
       if (dirty)
       {
           sandbox.getMessageManager().removeListener((MessageListener)itemMap.get(ExtActionIDs.RESOURCE_STATUS));
           sandbox.getMessageManager().removeListener((MessageListener)itemMap.get(ExtActionIDs.RESOURCE_REQUEST_STATUS));
           sandbox.getMessageManager().removeListener((MessageListener)itemMap.get(ExtActionIDs.RESOURCE_COMMITMENT_STATUS));
       }
       return dirty;
   }

   /**
    * Adds nothing to the inherited close check.
    */
   @Override
   public boolean canClose()
   {
      boolean result = super.canClose();
      return result;
   }

   /**
    * These filter ids are the resource, request and commitment ids also used by the first three
    * FilterControls.
    */
   @Override
   public int[] getFilterIds()
   {
       return new int[]{6, 20, 21};
   }

   /**
    * When the inherited layout is not applied, this method docks a fallback: the resource view,
    * with the organisation tree split beside it.
    */
   @Override
   public boolean applyDefaultLayout()
   {
      boolean applied = super.applyDefaultLayout();
      if (!applied)
      {
        // Both views are taken from itemMap by id and cast to their concrete action types, and
        // each getCargo call creates a new view component.
        ResourceViewAction rda = (ResourceViewAction) itemMap.get(ExtActionIDs.RESOURCE_VIEW);
        Cargo resView = rda.getCargo();
        // The resource view is docked first with a null anchor. The tree is then docked relative
        // to it.
        mainPanel.dock(null, resView, 0);

        OrgTreeViewAction treeAction = (OrgTreeViewAction) itemMap.get(ExtActionIDs.ORG_TREE_VIEW);
        Cargo treeViewCargo = treeAction.getCargo();

        // The split size is the tree component's preferred width. For example, a tree preferring
        // 240 pixels gives a split constraint of 240, so the tree opens at its natural width.
        DockingControl control = new DockingControl(4, false, new SplitPier.SplitConstraint(4, treeViewCargo.getComponent().getPreferredSize().width));

        mainPanel.dock(resView, treeViewCargo, control);
        return true;
      }

      return false;
   }

   /**
    * A fixed value regardless of state.
    */
   @Override
   public int refreshToolbars()
   {
       return 6;
   }

   /**
    * Handles messages 23 and 106 here and passes every other message on to the inherited handler.
    */
   @Override
   public void onMessage(Object sender, int message)
   {
        switch (message)
        {
            // Both pools are saved and the sandbox refreshed inside one try. If a save throws, the
            // refresh is skipped and the error is only reported.
            case 23:
                try
                {
                    getSandbox().getResourceDataPool().save();
                    getSandbox().getResourcePool().save();
                    getSandbox().refresh(false, true);
                }
                catch (Throwable t)
                {
                    ErrorProcessing.reportWithContext(t, "Error when saving resources in ResourceMgr.messageNotify():");
                }
                break;
            case 106:
            {
                // Refreshes just the resource the message concerns, or nothing when
                // getMessageObjects returns an empty list.
                refreshObjects(true, getMessageObjects(sender));
            }
            break;
            default:
                super.onMessage(sender, message);
        }
    }

    /**
     * The resources a selection message is about: the sender when it is a resource, else the
     * sandbox's current resource (the one the sender made current).
     */
    private Collection getMessageObjects(Object sender)
    {
        // Uses the sender itself when it is a LaborResource. Otherwise it falls back to the
        // sandbox's current object for 6, and a null result becomes an empty list.
        Object resource = (sender instanceof LaborResource) ? sender : getSandbox().getCurrent(6);
        return resource == null ? Collections.emptyList() : Collections.singletonList(resource);
    }

    /**
     * The client-command entry: it publishes exactly as the Publish action does and returns the
     * count from publishResources.
     */
    @Override
    public Object execute(Sandbox sb, Object data) throws ExtException
    {
        return publishResources(sb, data);
    }

    /**
     * Both this manager and PublishAction report the PUBLISH_RESOURCE command.
     */
    @Override
    public ClientCommand getCommand()
    {
        return ClientCommands.getCommand(ClientCommands.PUBLISH_RESOURCE);
    }

    /**
     * Defines only labels, icon and resource key from the bundle, and adds no action handler of
     * its own here.
     */
    class ImportFromUsersAction extends ExtAction
    {
        public ImportFromUsersAction()
        {
            super(bundle, "Create_Resources_From", "Create_Resources_From1",
                    ImageUtil.loadMenuIcon("importusers.png"), null);
            this.setResourceKey("CreateResFromUsers");
        }
    }
   /**
    * Opens an XML import dialog for the sandbox and reloads the tab when the import reports
    * success.
    */
   class ImportXMLAction extends ExtAction
   {
      public ImportXMLAction()
      {
         super(bundle,
               "_Open_XML_",
               "Open_an_XML_file",
               ImageUtil.loadMenuIcon("importxml.png"),
               null);
         this.setResourceKey("ImportFile");
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         // The wait cursor is pushed before the import and popped in finally, so an exception from
         // the dialog still restores the cursor.
         CursorMgr.pushWaitCursor();
         try
         {
            int result = ImportXML.importFromDialog(getSandbox(), 1182L);
            // A result of 0 triggers a refresh of the manager through the outer instance. Any
            // other result leaves the view as it was.
            if (result == 0)
            {
                ResourceMgr.this.refresh();
            }
         }
         finally
         {
            CursorMgr.popCursor();
         }
      }
   }
/**
 * Exports through ExportXML with the same 1182L argument the import uses, without changing the
 * cursor.
 */
class ExportXMLAction extends ExtAction
{
    public ExportXMLAction()
    {
        super(bundle,
              "Save_As_XML_",
              "Save_as_an_XML_file",
              ImageUtil.loadMenuIcon("exportxml.png"),
              null);
       this.setResourceKey("ExportFile");
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        ExportXML.exportXML(getSandbox(), 1182L);
    }
}


/**
 * Carries only bundle labels, icon and resource key.
 */
class InsertAfterAction extends ExtAction
{
   public InsertAfterAction()
   {
        super(bundle, "Insert_After", "Insert_After_Tip",
        ImageUtil.loadMenuIcon("insertafter.png"), null);
        this.setResourceKey("InsertAfter");
   }

}

/**
 * Registered with its default enabled state set to false in populateToolbarMap.
 */
class DeleteAction extends ExtAction
{
    public DeleteAction()
    {
        super(bundle,
              "_Delete_DEL",
              "Delete",
              ImageUtil.loadMenuIcon("delete.png"),
              null);
       this.setResourceKey("Delete");
    }



}
/**
 * Also created with its default enabled state set to false, and placed in the File menu between
 * separators.
 */
class PermissionsAction extends ExtAction
{
    public PermissionsAction()
    {
        super(bundle,
              "Permissions_",
              "Set_permissions_on",
              ImageUtil.loadMenuIcon("key.png"),
              null);
       this.setResourceKey("Permissions");
    }
}

/**
 * Describes the publish-resource client command. Its code matches getCommand, and it has one
 * reference field labelled from the bundle.
 */
public static class PublishResourceCommand extends ClientCommand
{
    @Override
   public Long getCommandCode()
    {
        return ClientCommands.PUBLISH_RESOURCE;
    }

    @Override
   public String getCommandName()
    {
        return ResourceMgr.bundle.getString("PubResName");
    }

    /**
     * Adds a single CommandReferenceField bound to the sandbox, with index 0 and the bundle key
     * for its default name.
     */
    @Override
   public void initialize(Sandbox sb)
    {
        addField(new CommandReferenceField(sb, 0,
                bundle, "defaultPubResRefFieldName"));
    }

    /**
     * Returns 6, the same id used for the resource filter and for the current-object lookup in
     * getMessageObjects.
     */
    @Override
   public int getFieldDataProviderId()
    {
        return 6;
    }
}

/**
 * The Cancel entry, initially disabled, sits last in the Edit menu.
 */
class CancelAction extends ExtAction
{
    public CancelAction()
    {
        super(bundle,
              "Cancel_ESC",
              "Cancel_edit_of_this_resource",
              ImageUtil.loadMenuIcon("rednot.png"),
              null);
       this.setResourceKey("Cancel");
    }
}

/**
 * Publish entry in the Tools menu, initially disabled. As a ClientCommandProvider, it runs the
 * same publishResources routine as the manager.
 */
class PublishAction extends ExtAction implements ClientCommandProvider
{
    public PublishAction()
    {
        super(bundle,
              "_Publish_F9",
              "Publish_the_selected",
              ImageUtil.loadMenuIcon("publish.png"),
              null);
        this.setResourceKey("Publish");
    }

    @Override
    public Object execute (Sandbox sb, Object data) throws ExtException
    {
        return publishResources(sb, data);
    }

    @Override
    public ClientCommand getCommand()
    {
        return ClientCommands.getCommand(ClientCommands.PUBLISH_RESOURCE);
    }
}

/**
 * Copy selected resources to their counterpart resources.
 * If the counterpart already exists then over write it.
 * @param sb sandbox that receives newly created counterparts
 * @param data iterator of LaborResource or a single resource
 * @return number of resources published
 */
public static Object publishResources (Sandbox sb, Object data) throws ExtException
{
    // Counts each resource taken from the iterator. The count is returned as an Integer.
    int count = 0;

    // All counterparts and originals are collected here so they are saved in one batch call at the
    // end.
    LinkedNodeList data2Save = new LinkedNodeList();

    ExtIterator iterator;
    // A single LaborResource is wrapped in a one-element iterator. Any other value is cast to
    // ExtIterator, so it throws ClassCastException when it is neither.
    if (data instanceof LaborResource)
    {
        iterator = new OneObjectExtIterator(data);
    }
    else
    {
        iterator = (ExtIterator) data;
    }
    // reset is called before the loop, so a reused iterator is walked from its start.
    for (iterator.reset(); iterator.hasNext();)
    {
        LaborResource resource = (LaborResource) iterator.next();
        count++;

        // get other resource, to just update data
        LaborResource otherResource = (LaborResource) resource.getOtherMe();

        // An existing counterpart has its base resource overwritten from the source, its DB state
        // set to 3 and its version set to 0.
        if (otherResource != null)
        {
            otherResource.getBaseResource().copyFrom(resource.getBaseResource());
            otherResource.getBaseResource().setDBstate(3);
            otherResource.setVersion(0);
        }
        else
        {
            // the counterpart does not exist, create a new one
            otherResource = new LaborResource(resource, true);
            // A new counterpart built from the source gets DB state 2 and is added to the sandbox
            // resource pool before saving.
            otherResource.getBaseResource().setDBstate(2);
            sb.getResourcePool().add(otherResource);
        }

        // strip data bound to the other parent before saving
        otherResource.prepareForSerialization();
        // Every counterpart, new or existing, has its internal lock set to 0 before it joins the
        // batch.
        otherResource.setInternalLock(0);

        data2Save.addLast(otherResource);

        // The source is marked with state 3 and queued after its counterpart. Three published
        // resources therefore put six entries into data2Save, in pairs.
        resource.setDBstate(3);
        data2Save.addLast(resource);
    }
    // One save call sends the whole batch over the client connection and session. An exception
    // from it propagates and skips the return.
    ResourceProcessor.saveLaborResources(Client.getConnection(), Client.getSessionData(), data2Save);
    return new Integer(count);
}


/**
 * Show a capture log.
 */
class LogCaptureAction extends ExtAction
{
    /**
     * Labels and icon come from the bundle. This constructor passes no trailing argument, unlike
     * the other ExtAction subclasses here.
     */
    public LogCaptureAction()
    {
        super(bundle,
              "Log_Capture_",
              "Log_Capture_Tip",
              ImageUtil.loadMenuIcon("log.png"));
        this.setResourceKey("LogCapture");
    }

}
/**
 * Offers the job-classification tree as a dockable view, with id "JOBCLASSTREE_VIEW" and index 21.
 * It shares the "Tree" docking affinity with the skill tree and the tree-forms action.
 */
public class JobClassTreeViewAction extends CargoViewAction implements CargoFormProvider, ViewPreferences.IndexProvider
{
    public JobClassTreeViewAction(Sandbox sandbox, CargoProviderPort cargoClient, ExtActionDelegator delegator, long viewStateId)
    {
       super(sandbox, cargoClient, delegator, viewStateId, bundle,
             "Job_Classifications",
             "Show_the_Job_Classification",
             ImageUtil.loadMenuIcon("jobclassparent.png"),
             "_HTML_Job_br_Classifications_HTML_",
             ImageUtil.loadToolbarIcon("navjobclass.png"),
             ImageUtil.loadToolbarIcon("snavjobclass.png")
             );

        // Relabels the action with its own toolbar text key, while its resource key stays the
        // inherited one.
        setPrimaryText("tbactionJCTreeView");
    }

    @Override
    public Object getId()
    {
        return "JOBCLASSTREE_VIEW";
    }

    @Override
    public String getCode()
    {
        return getPlainName();
    }

    @Override
    public int getIndex()
    {
        return 21;
    }

    /**
     * Each call builds a new JobClassTreeView with view state 1L and the delegator, so the cargo
     * never holds a shared instance.
     */
    @Override
    public Cargo getCargo()
    {
        return new DefaultCargo(getId(),
                                bundle,
                                "Job_Classifications",
                                new JobClassTreeView(1L, delegator));
    }

    /**
     * A cargo matches only when the generic provider match holds and its component is a
     * JobClassTreeView. Another view that happens to share the id does not match.
     */
    @Override
    public boolean matchesCargo(Cargo cargo)
    {
        return CargoProvider.Utilities.matches(this, cargo)
            && cargo.getComponent() instanceof JobClassTreeView;
    }

    @Override
    public int getAffinityIndex()
    {
        return 6;
    }

    /**
     * The docking affinity pairs the bundle's "Tree" label with 4, the same pair the skill tree
     * and TreeViewsAction use.
     */
    @Override
    public CargoFormProvider.DockingAffinity getDockingAffinity()
    {
        return new CargoFormProvider.DockingAffinity(bundle.getString("Tree"), 4);
    }

}
/**
 * Skill tree view with id "SKILLTREE_VIEW" and index 22. It is built like the job-class tree,
 * except that its primary text is cleared to null.
 */
public class SkillTreeViewAction extends CargoViewAction implements CargoFormProvider, ViewPreferences.IndexProvider
{
    public SkillTreeViewAction(Sandbox sandbox, CargoProviderPort cargoClient, ExtActionDelegator delegator, long viewStateId)
    {
       super(sandbox, cargoClient, delegator, viewStateId, bundle,
             "Skills",
             "Show_the_Skill_Tree",
             ImageUtil.loadMenuIcon("miniskills.png"),
             "_HTML_Skills_HTML_",
             ImageUtil.loadToolbarIcon("navskills.png"),
             ImageUtil.loadToolbarIcon("snavskills.png")
             );

        setResourceKey("SkillTreeView");
        setPrimaryText(null);
    }

    @Override
    public Object getId()
    {
        return "SKILLTREE_VIEW";
    }

    @Override
    public String getCode()
    {
        return getPlainName();
    }

    @Override
    public int getIndex()
    {
        return 22;
    }

    /**
     * Creates a fresh SkillTreeView with view state 1L on every call.
     */
    @Override
    public Cargo getCargo()
    {
        return new DefaultCargo(getId(), bundle, "Skills", new SkillTreeView(1L, delegator));
    }

    @Override
    public boolean matchesCargo(Cargo cargo)
    {
        return CargoProvider.Utilities.matches(this, cargo)
            && cargo.getComponent() instanceof SkillTreeView;
    }

    @Override
    public int getAffinityIndex()
    {
        return 6;
    }

    @Override
    public CargoFormProvider.DockingAffinity getDockingAffinity()
    {
        return new CargoFormProvider.DockingAffinity(bundle.getString("Tree"), 4);
    }

}
/**
 * Resource list view with id "RESDEFINITION_VIEW" and index 17. applyDefaultLayout docks it first.
 */
public class ResourceViewAction extends CargoViewAction implements ViewPreferences.IndexProvider
{
    public ResourceViewAction(Sandbox sandbox, CargoProviderPort cargoClient, ExtActionDelegator delegator, long viewStateId)
    {
       super(sandbox, cargoClient, delegator, viewStateId, bundle,
             "Resource", "Show_the_Resource_view",
             ImageUtil.loadMenuIcon("miniresources.png"),
             "Resource",
             ImageUtil.loadToolbarIcon("navresources.png"),
             ImageUtil.loadToolbarIcon("snavresources.png")
             );

        setResourceKey("ResourceView");
        setPrimaryText("tbactionResourceView");
    }

    @Override
    public Object getId()
    {
        return "RESDEFINITION_VIEW";
    }

    @Override
    public String getCode()
    {
        return getPlainName();
    }

    @Override
    public int getIndex()
    {
        return 17;
    }

    /**
     * The view is given the outer ResourceMgr rather than the delegator, so it works against this
     * manager directly.
     */
    @Override
    public Cargo getCargo()
    {
        return new DefaultCargo(getId(), bundle, "Resource", new ResourceDefinitionView(ResourceMgr.this));
    }

    @Override
    public boolean matchesCargo(Cargo cargo)
    {
        return CargoProvider.Utilities.matches(this, cargo)
            && cargo.getComponent() instanceof ResourceDefinitionView;
    }
}

/**
 * Resource contract view with id "RAC_VIEW" and index 18. Its component is a RacContractView bound
 * to the outer manager.
 */
public class RACViewAction extends CargoViewAction implements ViewPreferences.IndexProvider
{
    public RACViewAction(Sandbox sandbox, CargoProviderPort cargoClient, ExtActionDelegator delegator, long viewStateId)
    {
       super(sandbox, cargoClient, delegator, viewStateId, bundle,
             "Resource_Contract",
             "Show_the_Resource_Contract",
             ImageUtil.loadMenuIcon("rescommit.png"),
             "_HTML_Resource_br_Contract_HTML_",
             ImageUtil.loadToolbarIcon("navrescontract.png"),
             ImageUtil.loadToolbarIcon("snavrescontract.png")
             );

        setResourceKey("ResContractView");
        setPrimaryText("tbactionResourceContractView");
    }

    @Override
    public Object getId()
    {
        return "RAC_VIEW";
    }

    @Override
    public String getCode()
    {
        return getPlainName();
    }

    @Override
    public int getIndex()
    {
        return 18;
    }

    @Override
    public Cargo getCargo()
    {
        // A new RacContractView is built per call. matchesCargo recognises it by this component
        // type.
        return new DefaultCargo(getId(),
                                bundle,
                                "Resource_Contract",
                                new RacContractView(ResourceMgr.this));
    }

    @Override
    public boolean matchesCargo(Cargo cargo)
    {
        return CargoProvider.Utilities.matches(this, cargo)
            && cargo.getComponent() instanceof RacContractView;
    }
}

/**
 * Groups the tree forms under one entry, using the same "Tree" affinity as the individual tree
 * views so they dock in the same area.
 */
public class TreeViewsAction extends MultiFormsAction
{
    public TreeViewsAction(Sandbox sandbox, CargoProviderPort cargoClient, ExtActionDelegator delegator, long viewStateId)
   {
      super(sandbox, bundle,
            "Tree_Forms",
            "Tree_Forms_Tip",
            ImageUtil.loadMenuIcon("miniresorgtree.png"),
            "Tree_Forms",
            ImageUtil.loadToolbarIcon("navresorgtree.png"),
            ImageUtil.loadToolbarIcon("snavresorgtree.png"),
            cargoClient,
            delegator,
            new CargoFormProvider.DockingAffinity(bundle.getString("Tree"), 4)
            );

       this.setResourceKey("ResOrgTreeView");
       // Clears the primary text, as the skill tree action does, while keeping the ResOrgTreeView
       // resource key.
       setPrimaryText(null);
   }
}
/**
 * The re-sort entry in the Tools menu, defined only by bundle labels, icon and the "Resort" key.
 */
class ResortAllAction extends ExtAction
{
    public ResortAllAction()
    {
        super(bundle,
              "Re_sort_all_CtrlR",
              "Re_sort_all1",
              ImageUtil.loadMenuIcon("sort.png"),
              null);
       this.setResourceKey("Resort");
    }
}

}
