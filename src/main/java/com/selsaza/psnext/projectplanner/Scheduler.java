/*
 * Builds the planner's dockable component. It registers each toolbar action, status panel and
 * filter form in an item map keyed by id, then lays out the File, Edit, View, Insert, Format,
 * Tools and Help menus by those ids, and lists the cargo providers that create the views docked in
 * the main panel. Framework messages drive the status-bar text, the workflow refresh and the
 * rebuilding of portfolio rankings. A ranking data map shared by all instances is created lazily
 * and consulted before closing. ViewMetrics stores layout bytes, an enabled flag and per-view
 * display states, and still reads an older field-by-field layout that applyDefaultLayout can
 * replay.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.actions.AboutPSNextAction;
import com.selsaza.psnext.actions.AutoFitColsAction;
import com.selsaza.psnext.actions.AutoFitRowsAction;
import com.selsaza.psnext.actions.ClearAction;
import com.selsaza.psnext.actions.CopyAction;
import com.selsaza.psnext.actions.CutAction;
import com.selsaza.psnext.actions.DeleteAction;
import com.selsaza.psnext.actions.ExitAction;
import com.selsaza.psnext.actions.ExportSnapshotToClipboardAction;
import com.selsaza.psnext.actions.ExportSnapshotToFileAction;
import com.selsaza.psnext.actions.HelpGeneralAction;
import com.selsaza.psnext.actions.HelpPlannerAction;
import com.selsaza.psnext.actions.HelpSupportAction;
import com.selsaza.psnext.actions.LayoutsAction;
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
import com.selsaza.psnext.actions.RedoAction;
import com.selsaza.psnext.actions.RedoActionList;
import com.selsaza.psnext.actions.SelectAllAction;
import com.selsaza.psnext.actions.SplitViewAction;
import com.selsaza.psnext.actions.UndoAction;
import com.selsaza.psnext.actions.UndoActionList;
import com.selsaza.psnext.actions.ViewControlAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.criticalchain.actions.AddCritChainResLinksAction;
import com.selsaza.psnext.criticalchain.actions.DissolveBuffersAction;
import com.selsaza.psnext.criticalchain.actions.IdentifyCritChainAction;
import com.selsaza.psnext.criticalchain.actions.InsertBuffersAction;
import com.selsaza.psnext.criticalchain.actions.PlanningModeAction;
import com.selsaza.psnext.criticalchain.actions.RemoveCritChainResLinksAction;
import com.selsaza.psnext.criticalchain.actions.ResolveResContentionAction;
import com.selsaza.psnext.criticalchain.actions.SaveCritChainBudgetAction;
import com.selsaza.psnext.criticalchain.actions.SynchronizeProjectsAction;
import com.selsaza.psnext.criticalchain.actions.TrackingModeAction;
import com.selsaza.psnext.criticalchain.actions.UpdateBuffersAction;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.docking.Port;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.CargoFormProvider;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.MasterReportCargoProvider;
import com.selsaza.psnext.framework.OrgTreeView;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ScrollIntoViewAction;
import com.selsaza.psnext.framework.UserOptions;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.ZoomInAction;
import com.selsaza.psnext.framework.ZoomOutAction;
import com.selsaza.psnext.framework.customize.CustomCommandEditDialog;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.portfoliocontrol.PortfolioRankView;
import com.selsaza.psnext.portfoliocontrol.RankingDataMap;
import com.selsaza.psnext.portfoliocontrol.actions.PortFolderViewAction;
import com.selsaza.psnext.portfoliocontrol.actions.PortfolioRankAction;
import com.selsaza.psnext.projectplanner.actions.ActivateProjectAction;
import com.selsaza.psnext.projectplanner.actions.AddLinksAction;
import com.selsaza.psnext.projectplanner.actions.AllFiltersOffAction;
import com.selsaza.psnext.projectplanner.actions.AllocSearchAction;
import com.selsaza.psnext.projectplanner.actions.AssignAction;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.projectplanner.actions.ChainDelinkAction;
import com.selsaza.psnext.projectplanner.actions.ChainLinkAction;
import com.selsaza.psnext.projectplanner.actions.CloseAction;
import com.selsaza.psnext.projectplanner.actions.CloseAllAction;
import com.selsaza.psnext.projectplanner.actions.CloseTasksAction;
import com.selsaza.psnext.projectplanner.actions.CostItemDistrAction;
import com.selsaza.psnext.projectplanner.actions.DeactivateProjectAction;
import com.selsaza.psnext.projectplanner.actions.DissolveAction;
import com.selsaza.psnext.projectplanner.actions.FileOpenAction;
import com.selsaza.psnext.projectplanner.actions.FileSaveAsAction;
import com.selsaza.psnext.projectplanner.actions.FindReplaceAction;
import com.selsaza.psnext.projectplanner.actions.FulfillAction;
import com.selsaza.psnext.projectplanner.actions.GanttOverrideAction;
import com.selsaza.psnext.projectplanner.actions.GenerateOutlineCodeAction;
import com.selsaza.psnext.projectplanner.actions.GraphViewAction;
import com.selsaza.psnext.projectplanner.actions.IndentAction;
import com.selsaza.psnext.projectplanner.actions.InsertAfterAction;
import com.selsaza.psnext.projectplanner.actions.InsertBeforeAction;
import com.selsaza.psnext.projectplanner.actions.InsertRecurringAction;
import com.selsaza.psnext.projectplanner.actions.InsertTemplateAction;
import com.selsaza.psnext.projectplanner.actions.InterLinkEditAction;
import com.selsaza.psnext.projectplanner.actions.InterLinkUpdateAction;
import com.selsaza.psnext.projectplanner.actions.LogCaptureAction;
import com.selsaza.psnext.projectplanner.actions.NetworkViewAction;
import com.selsaza.psnext.projectplanner.actions.NewAction;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.projectplanner.actions.OutdentAction;
import com.selsaza.psnext.projectplanner.actions.OutlineViewAction;
import com.selsaza.psnext.projectplanner.actions.PermissionAction;
import com.selsaza.psnext.projectplanner.actions.PooledRiskAction;
import com.selsaza.psnext.projectplanner.actions.ProjectAction;
import com.selsaza.psnext.projectplanner.actions.ProjectInfoAction;
import com.selsaza.psnext.projectplanner.actions.ProjectTreeAction;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.RearrangeAction;
import com.selsaza.psnext.projectplanner.actions.RefreshAction;
import com.selsaza.psnext.projectplanner.actions.RemoveActualsAction;
import com.selsaza.psnext.projectplanner.actions.RemoveBaselineAction;
import com.selsaza.psnext.projectplanner.actions.RemoveDelaysAction;
import com.selsaza.psnext.projectplanner.actions.RenumberTasksAction;
import com.selsaza.psnext.projectplanner.actions.ReopenAction;
import com.selsaza.psnext.projectplanner.actions.ResourceDistrAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.projectplanner.actions.SaveAllAction;
import com.selsaza.psnext.projectplanner.actions.SaveAsAction;
import com.selsaza.psnext.projectplanner.actions.SaveBaselineAction;
import com.selsaza.psnext.projectplanner.actions.SavePublishAction;
import com.selsaza.psnext.projectplanner.actions.SetCurrBaselineAction;
import com.selsaza.psnext.projectplanner.actions.SortAction;
import com.selsaza.psnext.projectplanner.actions.SummarizeAction;
import com.selsaza.psnext.projectplanner.actions.SummarizeLevelAction;
import com.selsaza.psnext.projectplanner.actions.SynchAction;
import com.selsaza.psnext.projectplanner.actions.TaskDistrViewAction;
import com.selsaza.psnext.projectplanner.actions.TaskGanttAction;
import com.selsaza.psnext.projectplanner.actions.TaskTemplateAction;
import com.selsaza.psnext.projectplanner.actions.ToggleShowNonSummarizedAction;
import com.selsaza.psnext.projectplanner.actions.TrackingOptionsAction;
import com.selsaza.psnext.projectplanner.actions.UnsummarizeAction;
import com.selsaza.psnext.projectplanner.actions.UpdateProgressAction;
import com.selsaza.psnext.projectplanner.actions.ViewAction;
import com.selsaza.psnext.projectplanner.actions.WorkModeAction;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.resourcemgr.JobClassTreeView;
import com.selsaza.psnext.resourcemgr.ResourceCommitmentStatusPanel;
import com.selsaza.psnext.resourcemgr.ResourceRequestStatusPanel;
import com.selsaza.psnext.resourcemgr.SkillTreeView;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.io.Serializable;

import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The planner's dockable component: its views, toolbar items and menus.
 */
@SuppressWarnings("unchecked")
public class Scheduler extends DockableComponent {

    /**
     * Resources for the planner's texts.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.Scheduler");

    /**
     * Used by activate to record a project that matched a link request but failed to open, so the
     * loop can go on without reporting an error.
     */
    private static Log log = Log.getLoggerFor(Scheduler.class);

    /**
     * Static, so every Scheduler instance shares one map. It stays null until refreshToolbars
     * first builds it. Until then, canClose skips its save check and the handlers for messages 52,
     * 110 and 159 skip their portfolio work.
     */
    private static RankingDataMap rankingData = null;

    /**
     * Holds the Reopen submenu from the last populateMenuBar call, so the next rebuild can detach
     * that older submenu from the recent-projects list before it registers the new one.
     */
    public ExtJMenu fileMenu;

    public PortfolioRankView.Selections selections = new PortfolioRankView.Selections();

    /**
     * Instantiate a new instance with the planner id
     */
    public Scheduler() {
        // Passes 4, the id that getFilterIds marks as the planner and that applyDefaultLayout
        // requires before it replays old-format metrics.
        this(4);
    }

    /**
     * Instantiate a new instance
     */
    public Scheduler(long id) {
        // The id goes unchanged to the DockableComponent constructor. The no-argument form
        // supplies 4.
        super(id);
    }

    /**
     * A fixed short name used as the middle part of each menu's component name built in
     * populateMenuBar, between the "m" prefix and the section suffix.
     */
    @Override
    public String getName3() {
        return "Planner";
    }

    /**
     * Open a project requested by the symbol link mechanism.
     *
     * @param linkData specifies which project to load.
     */
    @Override
    public void activate(LinkData linkData, boolean adding) {
        // Any Throwable from the whole lookup, including the project server query, goes to
        // ErrorProcessing.report and is not passed back to the linking mechanism.
        try {
            if (linkData != null) {
                // Links aimed at another component are ignored. Base activation and the project
                // search run only when the link's target name equals this component's name.
                if (linkData.getTargetComponent().equals(getName())) {
                    super.activate(linkData, adding);
                    String projectId = linkData.getProjectId();
                    // A null or empty project id stops after base activation, and no project is
                    // opened.
                    if (projectId != null && projectId.length() > 0) {
                        int version = linkData.getProjectVersion();
                        // Asks the project server for projects, with the session and fixed
                        // arguments, and scans the returned set for a match. The unchecked cast
                        // assumes that each element is a BasicProject.
                        for (BasicProject p : (Set<BasicProject>) Client.getProjectServer().findProjects(Util.getSession(), "Read", -5000, 0, new TreeSet(), true, false)) {
                            // A project matches only when both its id and its version equal the
                            // link's. For example, a link to version 3 passes over version 2 of
                            // the same project.
                            if (Util.isEqual(p.mID, projectId) && p.mVersion == version) {
                                // The OPEN entry is the OpenAction that populateToolbarMap
                                // registers, and the cast on the following lines relies on that
                                // registration.
                                ExtAction action = (ExtAction) super.itemMap.get(ExtActionIDs.OPEN);
                                try {
                                    ((OpenAction) action).openProject(p, version, true);
                                    // Stops at the first project that opens. A failed open is only
                                    // logged, and the loop goes on to any later entry with the
                                    // same id and version.
                                    break;
                                } catch (Throwable t) {
                                    log.info("Failed to load project for link request, Project Id: " + linkData.getDisplayId());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            ErrorProcessing.report(t);
        }
    }

    /**
     * Maps a link view name to its view action by its position in LinkData.viewNames: index 0
     * gives the project view, 1 task Gantt, 2 network, 3 outline, 4 task distribution, 5 resource
     * distribution, 6 cost item distribution, 7 graph and 8 portfolio rank. The first index for
     * which Util.isEqual holds wins, and a name that matches none of the nine returns null.
     */
    public ViewAction getViewAction(String viewName) {
        ViewAction viewAction = null;
        if (Util.isEqual(viewName, LinkData.viewNames[0])) {
            viewAction = (ViewAction) super.itemMap.get(ExtActionIDs.PROJECT_VIEW);
        } else if (Util.isEqual(viewName, LinkData.viewNames[1])) {
            viewAction = (ViewAction) super.itemMap.get(ExtActionIDs.TASK_GANTT_VIEW);
        } else if (Util.isEqual(viewName, LinkData.viewNames[2])) {
            viewAction = (ViewAction) super.itemMap.get(ExtActionIDs.NETWORK_VIEW);
        } else if (Util.isEqual(viewName, LinkData.viewNames[3])) {
            viewAction = (ViewAction) super.itemMap.get(ExtActionIDs.OUTLINE_VIEW);
        } else if (Util.isEqual(viewName, LinkData.viewNames[4])) {
            viewAction = (ViewAction) super.itemMap.get(ExtActionIDs.TASK_DISTR_VIEW);
        } else if (Util.isEqual(viewName, LinkData.viewNames[5])) {
            viewAction = (ViewAction) super.itemMap.get(ExtActionIDs.RESOURCE_DISTR_VIEW);
        } else if (Util.isEqual(viewName, LinkData.viewNames[6])) {
            viewAction = (ViewAction) super.itemMap.get(ExtActionIDs.COST_ITEM_DISTR_VIEW);
        } else if (Util.isEqual(viewName, LinkData.viewNames[7])) {
            viewAction = (ViewAction) super.itemMap.get(ExtActionIDs.GRAPH_VIEW);
        } else if (Util.isEqual(viewName, LinkData.viewNames[8])) {
            viewAction = (ViewAction) super.itemMap.get(ExtActionIDs.PORTFOLIO_RANK_VIEW);
        }
        return viewAction;
    }

    /**
     * Map view link target names to cargo IDs.
     *
     * @param target the view name, must be one of the constants in LinkData. Returns the cargo ID for use by
     *        linking system in framework.
     */
    @Override
    public String mapLinkTarget(String target) {
        String id = null;
        // The cast assumes that each action getViewAction can return is a CargoViewAction. An
        // unknown target gives null from getViewAction and therefore a null cargo id.
        CargoViewAction viewAction = (CargoViewAction) getViewAction(target);
        if (viewAction != null) {
            id = (String) viewAction.getId();
        }
        return id;
    }

    /**
     * Used to assemble cargo providers.
     */
    @Override
    public void populateItems(HashMap map, ArrayList items) {
        // Clears the list first, so it ends up holding only this call's entries, in a fixed order:
        // eleven view actions from the map, three tree providers, the report groups and panel
        // providers, and then the remaining report groups. map.get gives null for an id the map
        // lacks, and that null is added as it is.
        items.clear();
        items.add(map.get(ExtActionIDs.PROJECT_VIEW));
        items.add(map.get(ExtActionIDs.TASK_GANTT_VIEW));
        items.add(map.get(ExtActionIDs.NETWORK_VIEW));
        items.add(map.get(ExtActionIDs.OUTLINE_VIEW));
        items.add(map.get(ExtActionIDs.TASK_DISTR_VIEW));
        items.add(map.get(ExtActionIDs.RESOURCE_DISTR_VIEW));
        items.add(map.get(ExtActionIDs.COST_ITEM_DISTR_VIEW));
        items.add(map.get(ExtActionIDs.GRAPH_VIEW));
        items.add(map.get(ExtActionIDs.PROJECT_TREE_VIEW));
        items.add(map.get(ExtActionIDs.PORTFOLIO_RANK_VIEW));
        items.add(map.get(ExtActionIDs.PORT_FOLDER_VIEW));
        // Each tree provider receives the sandbox, the main panel as its port, this component as
        // the action delegator and the instance id as its mode.
        items.add(new OrgTreeViewCargoProvider(super.sandbox, mainPanel, this, super.instanceId));
        items.add(new JobClassTreeViewCargoProvider(super.sandbox, mainPanel, this, super.instanceId));
        items.add(new SkillTreeViewCargoProvider(super.sandbox, mainPanel, this, super.instanceId));
        // Master reports are added in groups by report type: first the type 2 reports, then after
        // the panel providers the types 1, 19 and 0. Each group also passes a fixed final
        // argument. The order of these blocks sets the order of the providers in the list.
        Iterator itr = super.sandbox.getMasterReports(2, super.instanceId);
        while (itr.hasNext()) {
            items.add(new MasterReportCargoProvider(super.sandbox, (MasterReport) itr.next(), 2, super.instanceId, 2));
        }
        // The labour assignment, cost assignment, links and task step providers sit between the
        // type 2 and type 1 report groups.
        items.add(new LaborAssignCargoProvider(super.sandbox, mainPanel, this, super.instanceId));
        items.add(new CostAssignCargoProvider(super.sandbox, mainPanel, this, super.instanceId));
        items.add(new LinksCargoProvider(super.sandbox, mainPanel, this, super.instanceId));
        items.add(new TaskStepCargoProvider(super.sandbox, mainPanel, this, super.instanceId));
        // The iterator variable is reused. Each while loop drains its iterator before the next
        // getMasterReports call replaces it.
        itr = super.sandbox.getMasterReports(1, super.instanceId);
        while (itr.hasNext()) {
            items.add(new MasterReportCargoProvider(super.sandbox, (MasterReport) itr.next(), 1, super.instanceId, 1));
        }
        itr = super.sandbox.getMasterReports(19, super.instanceId);
        while (itr.hasNext()) {
            items.add(new MasterReportCargoProvider(super.sandbox, (MasterReport) itr.next(), 19, super.instanceId, 2));
        }
        itr = super.sandbox.getMasterReports(0, super.instanceId);
        while (itr.hasNext()) {
            items.add(new MasterReportCargoProvider(super.sandbox, (MasterReport) itr.next(), 0, super.instanceId, 1));
        }
    }

    /**
     * Used to assemble toolbar items.
     */
    @Override
    public void populateToolbarMap(MasterToolbarItemMap map, boolean global) {

        // Clearing first means each call rebuilds every entry as a new object. A reference kept to
        // an entry from an earlier call then points to an object that is no longer in the map.
        map.clear();

        // The spacer and separator items are stored under ids like any action, so they are rebuilt
        // with the rest on each call.
        map.put(ExtActionIDs.DYNAMIC_SPACER, new ExtJToolBar.DynamicSpacer());
        map.put(ExtActionIDs.SEPARATOR, new ExtJToolBar.Separator());
        map.put(ExtActionIDs.FULL_SPACER, new ExtJToolBar.FullSpacer());

        // Most file actions receive the sandbox and the instance id. WorkModeAction and
        // PublishAction get only the sandbox, and ExitAction gets nothing.
        map.put(ExtActionIDs.NEW, new NewAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.OPEN, new OpenAction(super.sandbox, true, super.instanceId));
        map.put(ExtActionIDs.REOPEN, new ReopenAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.CLOSE, new CloseAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.CLOSE_ALL, new CloseAllAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.SAVE, new SaveAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.WORK_MODE, new WorkModeAction(super.sandbox));
        map.put(ExtActionIDs.SYNCH, new SynchAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.SAVE_PUBLISH, new SavePublishAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.PUBLISH, new PublishAction(super.sandbox));
        map.put(ExtActionIDs.DEACTIVATE_PROJECT, new DeactivateProjectAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.ACTIVATE_PROJECT, new ActivateProjectAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.SAVE_AS, new SaveAsAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.SAVE_ALL, new SaveAllAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.PERMISSIONS, new PermissionAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.FILE_OPEN, new FileOpenAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.FILE_SAVE_AS, new FileSaveAsAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.EXIT, new ExitAction());

        map.put(ExtActionIDs.PROJECT_INFO, new ProjectInfoAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.SPLIT_VIEW, new SplitViewAction(mainPanel));
        // The navigation bar toggle receives this component, its left strip and its tab id, and
        // the options action receives this component and the main panel.
        map.put(ExtActionIDs.NAV_BAR_TOGGLE, new NavBarToggleAction(this, leftStrip, getTabId()));
        map.put(ExtActionIDs.OPTIONS, new DockableComponent.OptionsAction(this, mainPanel));
        map.put(ExtActionIDs.SORT, new SortAction());
        map.put(ExtActionIDs.RENUMBER_TASKS, new RenumberTasksAction(super.sandbox, super.instanceId));
        // ResLevelAction is the nested class further down. It receives the main panel as its view
        // provider and this scheduler for the leveling dialog.
        map.put(ExtActionIDs.RES_LEVEL, new ResLevelAction(super.sandbox, mainPanel, this, super.instanceId));
        map.put(ExtActionIDs.SAVE_BASELINE, new SaveBaselineAction(super.sandbox, mainPanel, super.instanceId));
        map.put(ExtActionIDs.REMOVE_BASELINE, new RemoveBaselineAction(super.sandbox, mainPanel, super.instanceId));
        map.put(ExtActionIDs.SET_CURR_BASELINE, new SetCurrBaselineAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.GENERATE_OUTLINE_CODE, new GenerateOutlineCodeAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.TRACKING_OPTIONS, new TrackingOptionsAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.ADD_LINKS, new AddLinksAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.UPDATE_PROGRESS, new UpdateProgressAction(super.sandbox, mainPanel, super.instanceId));
        map.put(ExtActionIDs.ASSIGN, new AssignAction(super.sandbox, mainPanel, super.instanceId));
        map.put(ExtActionIDs.FULFILL, new FulfillAction(super.sandbox, mainPanel, super.instanceId));
        map.put(ExtActionIDs.INTER_LINK_EDIT, new InterLinkEditAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.INTER_LINK_UPDATE, new InterLinkUpdateAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.REFRESH, new RefreshAction(super.sandbox));
        map.put(ExtActionIDs.LOG_CAPTURE, new LogCaptureAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.UNDO, new UndoAction(super.sandbox));
        map.put(ExtActionIDs.UNDO_LIST, new UndoActionList(super.sandbox));
        map.put(ExtActionIDs.REDO, new RedoAction(super.sandbox));
        map.put(ExtActionIDs.REDO_LIST, new RedoActionList(super.sandbox));
        // The clipboard, insert, fit, outline, print and help actions are built without arguments,
        // so they hold no reference to this component or its sandbox.
        map.put(ExtActionIDs.CUT, new CutAction());
        map.put(ExtActionIDs.COPY, new CopyAction());
        map.put(ExtActionIDs.PASTE, new PasteAction());
        map.put(ExtActionIDs.PASTE_SPECIAL, new PasteSpecialAction());
        map.put(ExtActionIDs.INSERT_BEFORE, new InsertBeforeAction());
        map.put(ExtActionIDs.INSERT_AFTER, new InsertAfterAction());
        map.put(ExtActionIDs.INSERT_RECURRING, new InsertRecurringAction());
        map.put(ExtActionIDs.INSERT_TEMPLATE, new InsertTemplateAction());
        map.put(ExtActionIDs.AUTO_FIT_COLS, new AutoFitColsAction());
        map.put(ExtActionIDs.AUTO_FIT_ROWS, new AutoFitRowsAction());

        map.put(ExtActionIDs.REMOVE_DELAYS, new RemoveDelaysAction());
        map.put(ExtActionIDs.REMOVE_ACTUALS, new RemoveActualsAction());
        map.put(ExtActionIDs.CLOSE_TASKS, new CloseTasksAction());
        map.put(ExtActionIDs.TOGGLE_SHOW_NON_SUMMARIZED, new ToggleShowNonSummarizedAction());
        map.put(ExtActionIDs.CLEAR, new ClearAction());
        map.put(ExtActionIDs.SELECT_ALL, new SelectAllAction());
        map.put(ExtActionIDs.DELETE, new DeleteAction());
        map.put(ExtActionIDs.DISSOLVE, new DissolveAction());

        map.put(ExtActionIDs.FIND_REPLACE, new FindReplaceAction(super.sandbox, mainPanel, super.instanceId));
        map.put(ExtActionIDs.ZOOM_IN, new ZoomInAction());
        map.put(ExtActionIDs.ZOOM_OUT, new ZoomOutAction());
        map.put(ExtActionIDs.REARRANGE, new RearrangeAction());
        map.put(ExtActionIDs.GANTT_OVERRIDE, new GanttOverrideAction());
        map.put(ExtActionIDs.SCROLL_INTO_VIEW, new ScrollIntoViewAction());
        map.put(ExtActionIDs.INDENT, new IndentAction());
        map.put(ExtActionIDs.OUTDENT, new OutdentAction());
        map.put(ExtActionIDs.SUMMARIZE_LEVEL, new SummarizeLevelAction());
        map.put(ExtActionIDs.SUMMARIZE, new SummarizeAction());
        map.put(ExtActionIDs.UNSUMMARIZE, new UnsummarizeAction());

        map.put(ExtActionIDs.PRINT, new PrintAction());
        map.put(ExtActionIDs.PAGE_SETUP, new PageSetupAction());
        map.put(ExtActionIDs.PRINTER_PAGE_SETUP, new PrinterPageSetupAction());
        map.put(ExtActionIDs.PDF_PAGE_SETUP, new PDFPageSetupAction());
        map.put(ExtActionIDs.PRINT_PREVIEW, new PrintPreviewAction());
        map.put(ExtActionIDs.PRINT_PDF, new PrintPDFAction());
        map.put(ExtActionIDs.PRINT_HTML, new PrintHTMLAction());
        map.put(ExtActionIDs.EXPORT_SNAPSHOT_TO_CLIPBOARD, new ExportSnapshotToClipboardAction());
        map.put(ExtActionIDs.EXPORT_SNAPSHOT_TO_FILE, new ExportSnapshotToFileAction());
        map.put(ExtActionIDs.ALLOC_SEARCH, new AllocSearchAction());

        map.put(ExtActionIDs.HELP, new HelpPlannerAction());
        map.put(ExtActionIDs.HELP_GENERAL, new HelpGeneralAction());
        map.put(ExtActionIDs.HELP_SUPPORT, new HelpSupportAction());
        map.put(ExtActionIDs.ABOUT, new AboutPSNextAction());

        map.put(ExtActionIDs.CHAIN_LINK, new ChainLinkAction());
        map.put(ExtActionIDs.CHAIN_DELINK, new ChainDelinkAction());

        // The view preference combo is the one toolbar item here built from a nested
        // DockableComponent class other than the options action.
        map.put(ExtActionIDs.VIEW_PREF_LIST, new DockableComponent.ViewPrefListCombo(super.sandbox, this, super.instanceId));

        // Each status panel is registered together with its set-filter, filter-off, previous and
        // next actions. saveState and isDirty later look up the four panels by id and cast them to
        // MessageListener, so these entries must stay message listeners.
        map.put(ExtActionIDs.PROJECT_STATUS, new ProjectStatusPanel(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.PROJECT_SET_FILTER, new ProjectStatusPanel.SetFilterAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.PROJECT_FILTER_OFF, new ProjectStatusPanel.FilterOffAction(super.sandbox, this, super.instanceId));
        // The previous and next actions get null as their third argument, here and for the task,
        // resource and cost panels.
        map.put(ExtActionIDs.PROJECT_PREVIOUS, new ProjectStatusPanel.PreviousAction(super.sandbox, this, null, super.instanceId));
        map.put(ExtActionIDs.PROJECT_NEXT, new ProjectStatusPanel.NextAction(super.sandbox, this, null, super.instanceId));

        map.put(ExtActionIDs.TASK_STATUS, new TaskStatusPanel(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.TASK_SET_FILTER, new TaskStatusPanel.SetFilterAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.TASK_FILTER_OFF, new TaskStatusPanel.FilterOffAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.TASK_PREVIOUS, new TaskStatusPanel.PreviousAction(super.sandbox, this, null, super.instanceId));
        map.put(ExtActionIDs.TASK_NEXT, new TaskStatusPanel.NextAction(super.sandbox, this, null, super.instanceId));

        // The resource and cost status panels are built with the sandbox alone, while the project
        // and task panels also receive the instance id.
        map.put(ExtActionIDs.RESOURCE_STATUS, new ResourceStatusPanel(super.sandbox));
        map.put(ExtActionIDs.RESOURCE_SET_FILTER, new ResourceStatusPanel.SetFilterAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.RESOURCE_FILTER_OFF, new ResourceStatusPanel.FilterOffAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.RESOURCE_PREVIOUS, new ResourceStatusPanel.PreviousAction(super.sandbox, this, null, super.instanceId));
        map.put(ExtActionIDs.RESOURCE_NEXT, new ResourceStatusPanel.NextAction(super.sandbox, this, null, super.instanceId));

        map.put(ExtActionIDs.COST_STATUS, new CostStatusPanel(super.sandbox));
        map.put(ExtActionIDs.COST_SET_FILTER, new CostStatusPanel.SetFilterAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.COST_FILTER_OFF, new CostStatusPanel.FilterOffAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.COST_PREVIOUS, new CostStatusPanel.PreviousAction(super.sandbox, this, null, super.instanceId));
        map.put(ExtActionIDs.COST_NEXT, new CostStatusPanel.NextAction(super.sandbox, this, null, super.instanceId));

        map.put(ExtActionIDs.ALL_FILTERS_OFF, new AllFiltersOffAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.POOLED_RISK, new PooledRiskAction(super.sandbox, super.instanceId));
        // Resource request, resource commitment and the labour and non-labour assignment filters
        // get only set-filter and filter-off actions, with no panel or previous/next pair.
        map.put(ExtActionIDs.RESOURCE_REQUEST_SET_FILTER, new ResourceRequestStatusPanel.SetFilterAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.RESOURCE_REQUEST_FILTER_OFF, new ResourceRequestStatusPanel.FilterOffAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.RESOURCE_COMMITMENT_SET_FILTER, new ResourceCommitmentStatusPanel.SetFilterAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.RESOURCE_COMMITMENT_FILTER_OFF, new ResourceCommitmentStatusPanel.FilterOffAction(super.sandbox, this, super.instanceId));

        map.put(ExtActionIDs.VIEW_CONTROL, new ViewControlAction(super.sandbox, mainPanel));
        map.put(ExtActionIDs.LAYOUTS, new LayoutsAction(super.sandbox, super.instanceId));

        map.put(ExtActionIDs.LABOR_ASSIGNMENT_SET_FILTER, new LaborAssignmentStatusPanel.SetFilterAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.LABOR_ASSIGNMENT_FILTER_OFF, new LaborAssignmentStatusPanel.FilterOffAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.NON_LABOR_ASSIGNMENT_SET_FILTER, new NonLaborAssignmentStatusPanel.SetFilterAction(super.sandbox, this, super.instanceId));
        map.put(ExtActionIDs.NON_LABOR_ASSIGNMENT_FILTER_OFF, new NonLaborAssignmentStatusPanel.FilterOffAction(super.sandbox, this, super.instanceId));

        // getViewAction, populateItems and OldViewMetricData read these view entries back by id
        // and cast them to ViewAction or CargoViewAction, so each of these ids must keep mapping
        // to a view action.
        map.put(ExtActionIDs.PROJECT_VIEW, new ProjectAction(super.sandbox, mainPanel, this, super.instanceId));
        map.put(ExtActionIDs.TASK_GANTT_VIEW, new TaskGanttAction(super.sandbox, mainPanel, this, super.instanceId));
        map.put(ExtActionIDs.NETWORK_VIEW, new NetworkViewAction(super.sandbox, mainPanel, this, super.instanceId));
        map.put(ExtActionIDs.OUTLINE_VIEW, new OutlineViewAction(super.sandbox, mainPanel, this, super.instanceId));
        map.put(ExtActionIDs.TASK_DISTR_VIEW, new TaskDistrViewAction(super.sandbox, mainPanel, this, super.instanceId));
        map.put(ExtActionIDs.RESOURCE_DISTR_VIEW, new ResourceDistrAction(super.sandbox, mainPanel, this, super.instanceId));
        map.put(ExtActionIDs.COST_ITEM_DISTR_VIEW, new CostItemDistrAction(super.sandbox, mainPanel, this, super.instanceId));
        map.put(ExtActionIDs.GRAPH_VIEW, new GraphViewAction(super.sandbox, mainPanel, this, super.instanceId));
        // applyLayout casts this entry to TaskTemplateAction to find the split pane and the tabbed
        // pane around its view.
        map.put(ExtActionIDs.TASK_TEMPLATE, new TaskTemplateAction(super.sandbox, mainPanel, this));
        map.put(ExtActionIDs.PROJECT_TREE_VIEW, new ProjectTreeAction(super.sandbox, mainPanel, this, super.instanceId));
        map.put(ExtActionIDs.PORTFOLIO_RANK_VIEW, new PortfolioRankAction(super.sandbox, mainPanel, this, super.instanceId));
        map.put(ExtActionIDs.PORT_FOLDER_VIEW, new PortFolderViewAction(super.sandbox, mainPanel, this, super.instanceId));

        // One FilterControl per form number. The numbers are those getFilterIds returns for the
        // planner, namely 1, 2, 5, 6, 11, 12 and 20, plus 21.
        map.put(ExtActionIDs.FILTER_FORM_6, new FilterControl(this, super.instanceId, 6));
        map.put(ExtActionIDs.FILTER_FORM_20, new FilterControl(this, super.instanceId, 20));
        map.put(ExtActionIDs.FILTER_FORM_21, new FilterControl(this, super.instanceId, 21));
        map.put(ExtActionIDs.FILTER_FORM_11, new FilterControl(this, super.instanceId, 11));
        map.put(ExtActionIDs.FILTER_FORM_2, new FilterControl(this, super.instanceId, 2));
        map.put(ExtActionIDs.FILTER_FORM_1, new FilterControl(this, super.instanceId, 1));
        map.put(ExtActionIDs.FILTER_FORM_5, new FilterControl(this, super.instanceId, 5));
        map.put(ExtActionIDs.FILTER_FORM_12, new FilterControl(this, super.instanceId, 12));

        // critical chain project related
        map.put(ExtActionIDs.RESOLVE_RES_CONTENTION, new ResolveResContentionAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.IDENTIFY_CRIT_CHAIN, new IdentifyCritChainAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.INSERT_BUFFERS, new InsertBuffersAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.DISSOLVE_BUFFERS, new DissolveBuffersAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.UPDATE_BUFFERS, new UpdateBuffersAction(super.sandbox, mainPanel, super.instanceId));
        map.put(ExtActionIDs.SAVE_CRIT_CHAIN_BUDGET, new SaveCritChainBudgetAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.ADD_CRIT_CHAIN_RES_LINKS, new AddCritChainResLinksAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.REMOVE_CRIT_CHAIN_RES_LINKS, new RemoveCritChainResLinksAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.SYNCHRONIZE_PROJECTS, new SynchronizeProjectsAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.PLANNING_MODE, new PlanningModeAction(super.sandbox, super.instanceId));
        map.put(ExtActionIDs.TRACKING_MODE, new TrackingModeAction(super.sandbox, super.instanceId));

        // Runs once every entry is in. The two adjustments that follow read super.itemMap rather
        // than the map argument, so they change entries of this call's map only when the framework
        // passes itemMap itself.
        map.assignItemIds();

        ((ExtAction) super.itemMap.get(ExtActionIDs.VIEW_CONTROL)).setTextAt(1, "dlgViewControl.Planner");
        ((ExtAction) super.itemMap.get(ExtActionIDs.INSERT_AFTER)).setPrimaryText("tbactionInsertRowAfterPlanner");
    }

    /**
     * Used to assemble menu items.
     */
    @Override
    public void populateMenuBar(ExtJMenuBar menuBar, MenuBarPreference mbp) {
        // Clears the bar first. It is cleared again just before the menus are attached, so the
        // final bar holds only the seven top-level menus built here.
        menuBar.removeAll();

        // various sub-menus
        ExtJMenu psm = PagePrinter.createPageSetupMenu();
        // The page setup, print and snapshot submenus are filled first and attached near the end
        // of File. Each item goes through addMenuItem with the menu bar preference and an item-map
        // id.
        addMenuItem(mbp, psm, ExtActionIDs.PAGE_SETUP); // Page Setup...
        addMenuItem(mbp, psm, ExtActionIDs.PRINTER_PAGE_SETUP); // Printer Page Setup...
        addMenuItem(mbp, psm, ExtActionIDs.PDF_PAGE_SETUP); // PDF Page Setup...
        ExtJMenu pm = PagePrinter.createPrintMenu();
        addMenuItem(mbp, pm, ExtActionIDs.PRINT_PREVIEW); // Print Preview
        addMenuItem(mbp, pm, ExtActionIDs.PRINT); // Print..
        addMenuItem(mbp, pm, ExtActionIDs.PRINT_PDF); // PDF..
        addMenuItem(mbp, pm, ExtActionIDs.PRINT_HTML); // HTML..
        ExtJMenu sm = PagePrinter.createSnapshotMenu();
        addMenuItem(mbp, sm, ExtActionIDs.EXPORT_SNAPSHOT_TO_CLIPBOARD);
        addMenuItem(mbp, sm, ExtActionIDs.EXPORT_SNAPSHOT_TO_FILE);

        /**** FILE *****/
        ExtJMenu m = new ExtJMenu(bundle, "File"); //$NON-NLS-1$
        // With the name pattern "m" + getName3() + section, this menu is named "mPlannerFile". The
        // other menus below follow the same pattern.
        m.setName("m" + getName3() + "File"); //$NON-NLS-1$ //$NON-NLS-2$
        // NewAction may build a submenu of project types. When it returns null, the plain New item
        // is added. Otherwise the submenu is attached under the NEW id.
        ExtJMenu newMenu = (ExtJMenu) NewAction.addTypeMenuItems(super.sandbox, super.instanceId, new ExtJMenu());
        if (newMenu == null) {
            addMenuItem(mbp, m, ExtActionIDs.NEW); // New
        } else {
            addMenu(mbp, m, newMenu, ExtActionIDs.NEW); // New (sub-menu)
        }
        addMenuItem(mbp, m, ExtActionIDs.OPEN); // Open
        // A new Reopen submenu is made on every rebuild.
        ReopenAction.ReopenMenu rom = new ReopenAction.ReopenMenu(super.instanceId);
        ProjectMRUList list = super.sandbox.getPreferences().getRecentProjects();
        // Must run before the next line reassigns fileMenu, so that the list is given the previous
        // submenu rather than the new one.
        list.removeMenu(fileMenu);
        fileMenu = (ExtJMenu) addMenu(mbp, m, rom, ExtActionIDs.REOPEN); // the mru map
        list.addMenu(fileMenu);
        // Fills the recent-project entries for this instance only after the new submenu has been
        // registered with the list.
        list.rebuildAll(super.instanceId);

        m.addSeparator();
        addMenuItem(mbp, m, ExtActionIDs.CLOSE); // Close
        addMenuItem(mbp, m, ExtActionIDs.CLOSE_ALL); // Close All

        m.addSeparator();
        addMenuItem(mbp, m, ExtActionIDs.SAVE); // Save
        addMenuItem(mbp, m, ExtActionIDs.SAVE_PUBLISH); // Save and Publish
        addMenuItem(mbp, m, ExtActionIDs.SAVE_AS); // Save As
        addMenuItem(mbp, m, ExtActionIDs.SAVE_ALL); // Save All

        m.addSeparator();
        addMenuItem(mbp, m, ExtActionIDs.PROJECT_INFO); // Project Info
        addMenuItem(mbp, m, ExtActionIDs.PUBLISH); // Publish
        addMenuItem(mbp, m, ExtActionIDs.DEACTIVATE_PROJECT); // Deactivate Project
        addMenuItem(mbp, m, ExtActionIDs.ACTIVATE_PROJECT); // Activate Project

        m.addSeparator();
        addMenuItem(mbp, m, ExtActionIDs.FILE_OPEN); // File Open
        addMenuItem(mbp, m, ExtActionIDs.FILE_SAVE_AS); // File Save As

        m.addSeparator();
        addMenuItem(mbp, m, ExtActionIDs.PERMISSIONS); // Permissions...

        m.addSeparator();
        addMenuItem(mbp, m, ExtActionIDs.SYNCH); // Synch/Load Master
        addMenuItem(mbp, m, ExtActionIDs.WORK_MODE); // Work Mode...

        m.addSeparator();

        // The three submenus built at the top sit between separators, after the work-mode items
        // and before the custom commands and Exit.
        m.add(psm);
        m.add(pm);
        m.add(sm);

        m.addSeparator();
        // A separator follows the custom commands only when addCustomCommands returns true. With
        // no custom commands, only one separator stands above Exit.
        if (addCustomCommands(mbp, m, CustomCommandEditDialog.fileMenuText, false)) {
            m.addSeparator();
        }
        addMenuItem(mbp, m, ExtActionIDs.EXIT); // Exit

        /**** EDIT ****/
        ExtJMenu edit = new ExtJMenu(bundle, "Edit"); //$NON-NLS-1$
        edit.setName("m" + getName3() + "Edit"); //$NON-NLS-1$ //$NON-NLS-2$
        addMenuItem(mbp, edit, ExtActionIDs.UNDO); // Undo
        addMenuItem(mbp, edit, ExtActionIDs.REDO); // Redo
        edit.addSeparator();
        addMenuItem(mbp, edit, ExtActionIDs.CUT); // Cut
        addMenuItem(mbp, edit, ExtActionIDs.COPY); // Copy
        addMenuItem(mbp, edit, ExtActionIDs.PASTE); // Paste
        addMenuItem(mbp, edit, ExtActionIDs.PASTE_SPECIAL); // Paste Special...
        addMenuItem(mbp, edit, ExtActionIDs.SELECT_ALL); // Select All
        edit.addSeparator();
        addMenuItem(mbp, edit, ExtActionIDs.CLEAR); // Clear
        addMenuItem(mbp, edit, ExtActionIDs.DELETE); // Delete
        addMenuItem(mbp, edit, ExtActionIDs.DISSOLVE); // Dissolve
        edit.addSeparator();
        addMenuItem(mbp, edit, ExtActionIDs.FIND_REPLACE); // Find

        /**** VIEW ****/
        ExtJMenu view = new ExtJMenu(bundle, "View"); //$NON-NLS-1$
        view.setName("m" + getName3() + "View"); //$NON-NLS-1$ //$NON-NLS-2$
        // Refresh is a plain item. The docked views below are checkbox items, added through
        // addCheckBoxMenuItem.
        addMenuItem(mbp, view, ExtActionIDs.REFRESH); // Refresh
        view.addSeparator();
        addCheckBoxMenuItem(mbp, view, ExtActionIDs.PROJECT_VIEW); // Project View
        addCheckBoxMenuItem(mbp, view, ExtActionIDs.TASK_GANTT_VIEW); // Task Gantt View
        addCheckBoxMenuItem(mbp, view, ExtActionIDs.NETWORK_VIEW); // Network View
        addCheckBoxMenuItem(mbp, view, ExtActionIDs.OUTLINE_VIEW); // Outline View
        addCheckBoxMenuItem(mbp, view, ExtActionIDs.TASK_DISTR_VIEW); // Task Distribution View
        addCheckBoxMenuItem(mbp, view, ExtActionIDs.RESOURCE_DISTR_VIEW); // Labor Distrib View
        addCheckBoxMenuItem(mbp, view, ExtActionIDs.COST_ITEM_DISTR_VIEW); // Non Labor Distrib View
        addCheckBoxMenuItem(mbp, view, ExtActionIDs.GRAPH_VIEW); // Graph View
        addCheckBoxMenuItem(mbp, view, ExtActionIDs.PORTFOLIO_RANK_VIEW); // Portfolio Rank View
        addCheckBoxMenuItem(mbp, view, ExtActionIDs.PORT_FOLDER_VIEW); // Portfolio Folder View
        view.addSeparator();
        // TASK_TEMPLATE is set apart by separators. Its view is also the one applyLayout uses to
        // locate the split and tabbed panes.
        addCheckBoxMenuItem(mbp, view, ExtActionIDs.TASK_TEMPLATE); // Details View
        view.addSeparator();
        addMenuItem(mbp, view, ExtActionIDs.SPLIT_VIEW); // Enabled Split View
        addMenuItem(mbp, view, ExtActionIDs.NAV_BAR_TOGGLE); // Navigation Bar
        view.addSeparator();
        addMenuItem(mbp, view, ExtActionIDs.VIEW_CONTROL); // View Control Panels
        // add layouts component as sub-menu
        LayoutsAction.LayoutsMenu layoutMenu = new LayoutsAction.LayoutsMenu(super.instanceId);
        // The layouts submenu is attached to View first and filled from the sandbox afterwards.
        addMenu(mbp, view, layoutMenu, ExtActionIDs.LAYOUTS); // "Layouts"
        layoutMenu.populate(super.sandbox);
        view.addSeparator();
        addMenuItem(mbp, view, ExtActionIDs.ZOOM_IN); // Zoom In
        addMenuItem(mbp, view, ExtActionIDs.ZOOM_OUT); // Zoom Out
        view.addSeparator();
        addMenuItem(mbp, view, ExtActionIDs.SCROLL_INTO_VIEW); // Scroll into view
        // Unlike the File, Tools and Help calls, this one passes true as its last argument, and
        // its result is ignored because the custom commands end the View menu.
        addCustomCommands(mbp, view, CustomCommandEditDialog.viewMenuText, true); // custom commands

        /**** INSERT ****/
        ExtJMenu insert = new ExtJMenu(bundle, "Insert"); //$NON-NLS-1$
        insert.setName("m" + getName3() + "Insert"); //$NON-NLS-1$ //$NON-NLS-2$
        addMenuItem(mbp, insert, ExtActionIDs.INSERT_BEFORE); // Insert Before
        addMenuItem(mbp, insert, ExtActionIDs.INSERT_AFTER); // Insert After
        insert.addSeparator();
        addMenuItem(mbp, insert, ExtActionIDs.INSERT_RECURRING); // Insert Recurring...
        insert.addSeparator();
        addMenuItem(mbp, insert, ExtActionIDs.INSERT_TEMPLATE); // Insert from Template..

        /**** FORMAT ****/
        ExtJMenu format = new ExtJMenu(bundle, "Format"); //$NON-NLS-1$
        format.setName("m" + getName3() + "Format"); //$NON-NLS-1$ //$NON-NLS-2$
        addMenuItem(mbp, format, ExtActionIDs.AUTO_FIT_COLS); // Auto fit cols
        addMenuItem(mbp, format, ExtActionIDs.AUTO_FIT_ROWS); // Auto fit rows
        format.addSeparator();
        addMenuItem(mbp, format, ExtActionIDs.REARRANGE); // Rearrange View Blocks
        addMenuItem(mbp, format, ExtActionIDs.GANTT_OVERRIDE); // Gantt Override

        /**** TOOLS ****/
        ExtJMenu tfm = new ExtJMenu(bundle, "TaskFuncsMnu"); //$NON-NLS-1$
        // The Tools submenus for task functions, resources, outline, baseline and inter-project
        // links are each built and named here, then attached to Tools further down.
        tfm.setName("m" + getName3() + "TaskFuncs"); //$NON-NLS-1$ //$NON-NLS-2$
        addMenuItem(mbp, tfm, ExtActionIDs.RENUMBER_TASKS); // Renumber Tasks
        addMenuItem(mbp, tfm, ExtActionIDs.ADD_LINKS); // Dependencies
        addMenuItem(mbp, tfm, ExtActionIDs.REMOVE_DELAYS); // Remove Delays
        addMenuItem(mbp, tfm, ExtActionIDs.REMOVE_ACTUALS); // Remove Actuals
        addMenuItem(mbp, tfm, ExtActionIDs.CHAIN_LINK); // Chain Link
        addMenuItem(mbp, tfm, ExtActionIDs.CHAIN_DELINK); // Chain Delink
        addMenuItem(mbp, tfm, ExtActionIDs.CLOSE_TASKS); // CloseTasks
        ExtJMenu rcm = new ExtJMenu(bundle, "ResrcsMnu"); //$NON-NLS-1$
        rcm.setName("m" + getName3() + "Resrcs"); //$NON-NLS-1$ //$NON-NLS-2$
        addMenuItem(mbp, rcm, ExtActionIDs.RES_LEVEL); // level res
        addMenuItem(mbp, rcm, ExtActionIDs.ASSIGN); // Assign Resources
        addMenuItem(mbp, rcm, ExtActionIDs.FULFILL); // Fulfill Soft Assignments
        addMenuItem(mbp, rcm, ExtActionIDs.ALLOC_SEARCH); // Allocations Search
        ExtJMenu otm = new ExtJMenu(bundle, "OutlineMnu"); //$NON-NLS-1$

        otm.setName("m" + getName3() + "Outline"); //$NON-NLS-1$ //$NON-NLS-2$
        addMenuItem(mbp, otm, ExtActionIDs.INDENT); // Indent
        addMenuItem(mbp, otm, ExtActionIDs.OUTDENT); // Outdent
        addMenuItem(mbp, otm, ExtActionIDs.SUMMARIZE); // Summarize
        addMenuItem(mbp, otm, ExtActionIDs.UNSUMMARIZE); // Unsummarize
        addMenuItem(mbp, otm, ExtActionIDs.SUMMARIZE_LEVEL); // SummarizeLevel
        addMenuItem(mbp, otm, ExtActionIDs.GENERATE_OUTLINE_CODE); // Generate Outline Code..
        ExtJMenu bm = new ExtJMenu(bundle, "Baseline"); //$NON-NLS-1$
        bm.setName("m" + getName3() + "Baseline"); //$NON-NLS-1$ //$NON-NLS-2$
        addMenuItem(mbp, bm, ExtActionIDs.SAVE_BASELINE); // Save
        addMenuItem(mbp, bm, ExtActionIDs.REMOVE_BASELINE); // Remove
        addMenuItem(mbp, bm, ExtActionIDs.SET_CURR_BASELINE); // Set Current..
        ExtJMenu sim = new ExtJMenu(bundle, "InterLinkMnu"); //$NON-NLS-1$
        sim.setName("m" + getName3() + "InterLink"); //$NON-NLS-1$ //$NON-NLS-2$
        addMenuItem(mbp, sim, ExtActionIDs.INTER_LINK_EDIT); // Edit inter-project links
        addMenuItem(mbp, sim, ExtActionIDs.INTER_LINK_UPDATE); // Update inter-project links
        // assemble critical chain menu
        ExtJMenu ccm = new ExtJMenu(bundle, "Critical_Chain"); //$NON-NLS-1$
        // The critical chain submenu groups contention, identification and buffer insertion, then
        // buffer upkeep and resource links, then synchronisation, and finally the mode and budget
        // items, with separators between groups.
        addMenuItem(mbp, ccm, ExtActionIDs.RESOLVE_RES_CONTENTION); // Resolve Resource Contention
        addMenuItem(mbp, ccm, ExtActionIDs.IDENTIFY_CRIT_CHAIN); // Identify Critical Chain
        addMenuItem(mbp, ccm, ExtActionIDs.INSERT_BUFFERS); // Insert Buffers
        ccm.addSeparator();
        addMenuItem(mbp, ccm, ExtActionIDs.DISSOLVE_BUFFERS); // Dissolve Buffers
        addMenuItem(mbp, ccm, ExtActionIDs.UPDATE_BUFFERS); // Update Buffer
        addMenuItem(mbp, ccm, ExtActionIDs.ADD_CRIT_CHAIN_RES_LINKS); // Add Resource Links
        addMenuItem(mbp, ccm, ExtActionIDs.REMOVE_CRIT_CHAIN_RES_LINKS); // Remove Resource Links
        ccm.addSeparator();
        addMenuItem(mbp, ccm, ExtActionIDs.SYNCHRONIZE_PROJECTS); // Synchronize Projects
        ccm.addSeparator();
        addMenuItem(mbp, ccm, ExtActionIDs.TRACKING_MODE); // Tracking Mode
        addMenuItem(mbp, ccm, ExtActionIDs.SAVE_CRIT_CHAIN_BUDGET); // Save Critical Chain Budget...
        addMenuItem(mbp, ccm, ExtActionIDs.PLANNING_MODE); // Planning Mode

        // Tools combines the submenus built above, attached with plain add, and single items added
        // through addMenuItem. Options always comes last, after any custom commands.
        ExtJMenu toolsMenu = new ExtJMenu(bundle, "Tools"); //$NON-NLS-1$
        toolsMenu.setName("m" + getName3() + "Tools"); //$NON-NLS-1$ //$NON-NLS-2$
        toolsMenu.add(tfm); // Task functions menu
        toolsMenu.add(rcm); // Resources menu
        toolsMenu.add(otm); // Outline menu
        toolsMenu.addSeparator();
        toolsMenu.add(bm); // Baseline menu
        addMenuItem(mbp, toolsMenu, ExtActionIDs.UPDATE_PROGRESS); // Update Progress
        addMenuItem(mbp, toolsMenu, ExtActionIDs.POOLED_RISK); // Pooled Risk
        addMenuItem(mbp, toolsMenu, ExtActionIDs.TRACKING_OPTIONS); // Tracking
        toolsMenu.addSeparator();
        toolsMenu.add(sim); // Inter-project Link
        toolsMenu.addSeparator();
        toolsMenu.add(ccm); // Critical Chain Menu
        toolsMenu.addSeparator();
        addMenuItem(mbp, toolsMenu, ExtActionIDs.SORT); // Sort...
        addMenuItem(mbp, toolsMenu, ExtActionIDs.LOG_CAPTURE); // Log Capture...
        toolsMenu.addSeparator();
        if (addCustomCommands(mbp, toolsMenu, CustomCommandEditDialog.toolsMenuText, false)) {
            toolsMenu.addSeparator();
        }
        addMenuItem(mbp, toolsMenu, ExtActionIDs.OPTIONS); // Options...

        /**** HELP ****/
        ExtJMenu help = new ExtJMenu(bundle, "Help"); //$NON-NLS-1$
        help.setName("m" + getName3() + "Help"); //$NON-NLS-1$ //$NON-NLS-2$
        // In Help, custom commands come first, with a separator only if some were added.
        if (addCustomCommands(mbp, help, CustomCommandEditDialog.helpMenuText, false)) {
            help.addSeparator();
        }
        addMenuItem(mbp, help, ExtActionIDs.HELP); // Help
        addMenuItem(mbp, help, ExtActionIDs.HELP_GENERAL); // General Help
        addMenuItem(mbp, help, ExtActionIDs.HELP_SUPPORT); // Support
        help.addSeparator();
        addMenuItem(mbp, help, ExtActionIDs.ABOUT); // About

        menuBar.removeAll();
        // Menus appear on the bar from left to right in the order in which they are added.
        menuBar.add(m);
        menuBar.add(edit);
        menuBar.add(view);
        menuBar.add(insert);
        menuBar.add(format);
        menuBar.add(toolsMenu);
        menuBar.add(help);
    }

    /**
     * @see com.selsaza.psnext.framework.DockableComponent#getTitleText
     */
    @Override
    public String getTitle() {
        // Starts from the client's title for this component and appends the open project's name
        // and version text. For example, base title "T", project "Bridge" and version text "v2"
        // give "T : Bridge v2". With no project, the base title is returned as it is.
        String name = Client.getTitleFor(this);
        Project p = super.sandbox.getProject(super.instanceId);
        if (p != null) {
            name = MessageFormat.format("{0} : {1} {2}", new Object[] { name, p.getName(), p.getVersionText() }); //$NON-NLS-1$
        }
        return name;
    }

    /**
     * Returns the shared portfolio ranking data, creating it on first use.
     */
    public RankingDataMap refreshToolbars() {
        // Builds the static map lazily from this instance's sandbox and the current session's
        // person id. The first caller therefore fixes both values for all instances, and later
        // calls return that same map.
        if (rankingData == null) {
            rankingData = new RankingDataMap(super.sandbox, Util.getSessionData().getInternalPersonID());
        }
        return rankingData;
    }

    /**
     * @see com.selsaza.psnext.framework.DockableComponent#saveState
     */
    @Override
    public void saveState() {
        // After the framework's own save, the four status panels are registered as message
        // listeners, before messages 50, 110 and 109 are sent below.
        super.saveState();
        // Project status
        super.sandbox.getMessenger().addListener((MessageListener) super.itemMap.get(ExtActionIDs.PROJECT_STATUS));
        // Task status
        super.sandbox.getMessenger().addListener((MessageListener) super.itemMap.get(ExtActionIDs.TASK_STATUS));
        // Resource status
        super.sandbox.getMessenger().addListener((MessageListener) super.itemMap.get(ExtActionIDs.RESOURCE_STATUS));
        // Cost status
        super.sandbox.getMessenger().addListener((MessageListener) super.itemMap.get(ExtActionIDs.COST_STATUS));
        // Message 50 goes out before the user options are reapplied. Messages 110 and 109 go out
        // last, after the status bar and the status text are refreshed.
        super.sandbox.getMessenger().send(this, 50);
        // Each option group is resolved against this sandbox in turn: view preferences, resource
        // selection, the assignment and fulfilment grids, the four sort option sets, the four
        // filter option sets, and then the option map and the open/save options.
        UserOptions options = Client.getConfiguration().getUserOptions();
        options.getViewPreferences().refreshAll(super.sandbox, true);
        options.getSelectResourceOptions().applySandbox(super.sandbox);
        options.getAssignOptions().applyToGrids(super.sandbox);
        options.getFulfillSoftAssignmentsOptions().applyColumns(super.sandbox);
        options.getFirstSortOptions().resolveOptions(super.sandbox);
        options.getSortOptions().resolveOptions(super.sandbox);
        options.getSecondSortOptions().resolveOptions(super.sandbox);
        options.getThirdSortOptions().resolveOptions(super.sandbox);
        options.getPrimaryFilterOptions().resolveFilters(super.sandbox);
        options.getSecondaryFilterOptions().resolveFilters(super.sandbox);
        options.getTertiaryFilterOptions().resolveFilters(super.sandbox);
        options.getExtraFilterOptions3().resolveFilters(super.sandbox);
        options.getOptionMap().pruneInvalid(super.sandbox);
        options.getOpenSaveOptions().initialize(super.sandbox);
        // Refresh status-bar
        super.sandbox.getStatusBar().install(super.sandbox, super.instanceId);
        super.sandbox.getStatusBar().update(super.instanceId);
        refreshStatus();
        super.sandbox.getMessenger().send(this, 110);
        super.sandbox.getMessenger().send(this, 109);
    }

    /**
     * Whether the client can show this view; the planner view itself has no restriction, subclasses
     * (e.g. the project control view) add theirs.
     */
    public boolean clientCanHandle() {
        return true;
    }

    /**
     * @see com.selsaza.psnext.framework.DockableComponent#isDirty
     */
    @Override
    public boolean isDirty() {
        // Returns false at once when the framework reports nothing dirty, and the status panel
        // listeners are left registered.
        if (!super.isDirty()) {
            return false;
        }
        // When dirty, sends message 100 and unregisters the same four status panels that saveState
        // registers, then returns true. Each further call that finds the component dirty repeats
        // the removal.
        super.sandbox.getMessenger().send(this, 100);
        super.sandbox.getMessenger().removeListener((MessageListener) super.itemMap.get(ExtActionIDs.PROJECT_STATUS));
        super.sandbox.getMessenger().removeListener((MessageListener) super.itemMap.get(ExtActionIDs.TASK_STATUS));
        super.sandbox.getMessenger().removeListener((MessageListener) super.itemMap.get(ExtActionIDs.RESOURCE_STATUS));
        super.sandbox.getMessenger().removeListener((MessageListener) super.itemMap.get(ExtActionIDs.COST_STATUS));
        return true;
    }

    /**
     * Check the save state of application, and prompt user if needed.
     *
     * @return true if application can be closed.
     */
    public static boolean canClose(Sandbox sandbox) {
        // Unsaved ranking data is checked first. If confirmSave returns false, closing stops
        // before any project is touched. When no ranking data has been built yet, the check is
        // skipped.
        if (rankingData != null && !rankingData.confirmSave()) {
            return false;
        }
        // The result comes from CloseAllAction.closeAllProjects, given the sandbox, its
        // recent-projects list and the id 4.
        return CloseAllAction.closeAllProjects(sandbox, sandbox.getPreferences().getRecentProjects(), 4L);
    }

    /**
     * @see com.selsaza.psnext.framework.DockableComponent#canClose
     */
    @Override
    public boolean canClose() {
        // The framework's own check runs first. Only when it allows closing are the shared ranking
        // data and the projects checked.
        if (!super.canClose()) {
            return false;
        }
        return canClose(super.sandbox);
    }

    /**
     * Lets the tab release what it holds when it is closed.
     *
     * @return true if the tab handled its closing itself; the planner tab holds nothing of its
     *         own to release and returns false, leaving it to a subclass.
     */
    public boolean closeTab() {
        return false;
    }

    /**
     * @see com.selsaza.psnext.framework.DockableComponent#getFilterIds
     */
    @Override
    public int[] getFilterIds() {
        // The filter form ids depend on the instance id. Id 2 gets only form 1, the planner id 4
        // gets seven forms, 0x8000 gets the same forms without 20, and any other id gets null,
        // which callers must handle.
        if (super.instanceId == 2) {
            return new int[] { 1 };
        }
        if (super.instanceId == 4) { // PLANNER
            return new int[] { 1, 2, 6, 11, 20, 5, 12 };
        }
        if (super.instanceId == 0x8000) {
            return new int[] { 1, 2, 6, 11, 5, 12 };
        }
        return null;
    }

    /**
     * Writes to the client status text only when this instance is the sandbox's active component.
     * Without a project, the tab title alone is shown. With one, the tab title is followed by the
     * Args_0_1_2 pattern, filled with a name, the version text and a read-only marker.
     */
    public void refreshStatus() {
        // only do if active component
        if (super.sandbox.activeComponentId == super.instanceId) {
            Project project = super.sandbox.getProject(super.instanceId);
            String statusText = Client.getTabTitle(super.instanceId);
            if (project != null) {
                String task = project.getName();
                boolean readOnly;
                // For a template, the read-only flag is project.isReady(). Otherwise it follows
                // the current task's locked ancestry, and with no current task the status is
                // marked read-only.
                if (project.isTemplateFlag()) {
                    readOnly = project.isReady();
                } else {
                    // The cast requires the sandbox's current object for key 2 to be a Task or
                    // null.
                    Task t = (Task) super.sandbox.getCurrent(2);
                    if (t != null) {
                        readOnly = t.isAncestorLocked();
                        Task parent = t.getParentTask();
                        if (parent != null) {
                            // With a parent task, the shown name becomes the project name, " : "
                            // and the parent's notes. For example, project "Bridge" with parent
                            // notes "Phase A" gives "Bridge : Phase A".
                            task = task + " : " + parent.getNotes(); //$NON-NLS-1$
                        }
                    } else {
                        readOnly = true;
                    }
                }
                // The read-only slot holds the bundle's R/O text or an empty string. The tab title
                // is joined to the pattern before formatting, so it must not contain MessageFormat
                // syntax such as braces or single quotes.
                Object[] testArgs = new Object[] { task, project.getVersionText(), (readOnly ? bundle.getString("R/O") : "") }; //$NON-NLS-1$
                Client.setStatusText(MessageFormat.format(statusText + bundle.getString("Args_0_1_2"), testArgs));
            } else {
                Client.setStatusText(statusText);
            }
        }
    }

    /**
     * Called by framework to get cargoes which support workflow actions.
     *
     * @return master cargo supporting workflow actions, or null.
     */
    @Override
    public ArrayList<WorkFlowInfoProvider> getWorkFlowProviders() {
        // Always returns a one-element list holding the sandbox's project for this instance. That
        // element may be null, since getProject can return null when no project is open.
        ArrayList providers = new ArrayList<>();
        providers.add(super.sandbox.getProject(super.instanceId));
        return providers;
    }

    /**
     * The usual messaging suspects.
     */
    @Override
    public void onMessage(Object object, int message) {
        // The base class handles each message first. The switch only adds the planner's own work.
        super.onMessage(object, message);
        switch (message) {
            // For these ids, the status is refreshed only for an open non-template project, while
            // the workflow refresh runs even when no project is open.
            case 101 :
            case 103 :
            case 105 :
            case 158 :
            case 218 :
                {
                    Project project = super.sandbox.getProject(super.instanceId);
                    if (project != null && !project.isTemplateFlag()) {
                        refreshStatus();
                    }
                    refreshWorkFlow(true, findReportFormsPane(object));
                    break;
                }
            // These ids refresh the status without checking the project. refreshStatus itself does
            // nothing when this instance is not active.
            case 102 :
            case 104 :
            case 107 :
            case 113 :
                refreshStatus();
                refreshWorkFlow(true, findReportFormsPane(object));
                break;
            // Message 106 refreshes the workflow only for the instance with id 1, and other
            // instances ignore it.
            case 106 :
                if (super.instanceId == 1) {
                    refreshWorkFlow(true, findReportFormsPane(object));
                }
                break;
            // Messages 52 and 159 refresh the portfolio and 110 reloads it, and each then rebuilds
            // the rankings. All three do nothing until the shared ranking data has been created.
            case 52 :
                if (rankingData != null) {
                    super.sandbox.refreshPortfolio();
                    rankingData.rebuildRankings(true);
                }
                break;
            case 110 :
                if (rankingData != null) {
                    super.sandbox.reloadPortfolio();
                    rankingData.rebuildRankings(true);
                }
                break;
            case 157 :
                refreshWorkFlow(true, findReportFormsPane(object));
                break;
            case 159 :
                if (rankingData != null) {
                    super.sandbox.refreshPortfolio();
                    rankingData.rebuildRankings(true);
                }
                break;
            // Other message ids need no planner work beyond what the base class does.
            default :
        }
    }

    /**
     * Applies the old-format default layout for the planner.
     */
    @Override
    public boolean applyDefaultLayout() {
        // Old-format metrics are replayed only when the framework's own default layout did not
        // apply and this is instance 4. When no old metrics are stored, a fresh OldViewMetricData
        // supplies the defaults: task Gantt as the primary view, with the split enabled.
        if (!super.applyDefaultLayout() && super.instanceId == 4) {
            ViewMetrics.OldViewMetricData oldMetrics = super.sandbox.getUserOptions().getViewMetrics().getOldMetrics();
            if (oldMetrics == null) {
                oldMetrics = new ViewMetrics.OldViewMetricData();
            }
            oldMetrics.applyLayout(this);
            return true;
        }
        return false;
    }

    // finds the TaskGanttView among the main panel's cargos
    public TaskGanttView getTaskGanttView() {
        // The active view is checked first, so when several views are docked, an active Gantt view
        // wins. Otherwise the first Gantt view in cargo order is returned, or null when none is
        // docked.
        Component comp = mainPanel.getActiveView();
        if (comp instanceof TaskGanttView) {
            return (TaskGanttView) comp;
        }
        ExtIterator itr = mainPanel.cargoIterator();
        // Reset before the scan so that the walk starts from the iterator's initial position.
        itr.reset();
        while (itr.hasNext()) {
            comp = ((Cargo) itr.next()).getComponent();
            if (comp instanceof TaskGanttView) {
                return (TaskGanttView) comp;
            }
        }
        return null;
    }

    /**
     * Static access to the item map for the nested classes. getItemMap returns the same map.
     */
    public static MasterToolbarItemMap getToolbarMap(Scheduler scheduler) {
        return scheduler.itemMap;
    }

    /**
     * Returns the main panel. applyLayout uses it to close everything before rebuilding.
     */
    public static DockableComponent.MainPanel getMainPanel(Scheduler scheduler) {
        return scheduler.mainPanel;
    }

    /**
     * Also returns the main panel. applyLayout docks the primary view through this accessor, with
     * 1 as the last argument.
     */
    public static DockableComponent.MainPanel getSecondaryPanel(Scheduler scheduler) {
        return scheduler.mainPanel;
    }

    /**
     * The same map as getToolbarMap. applyLayout reads the TASK_TEMPLATE entry through it.
     */
    public static MasterToolbarItemMap getItemMap(Scheduler scheduler) {
        return scheduler.itemMap;
    }

    /**
     * Also returns the main panel. applyLayout docks the secondary view through it, with 2 as the
     * last argument.
     */
    public static DockableComponent.MainPanel getTertiaryPanel(Scheduler scheduler) {
        return scheduler.mainPanel;
    }

    /**
     * Supplies the non-labour assignment view on demand, under id COSTASSIGN_VIEW and view
     * preference index 12, titled by the bundle's Cost_Item_Assignments text.
     */
    public static class CostAssignCargoProvider implements CargoFormProvider, ViewPreferences.IndexProvider {

        /**
         * Ctor.
         *
         * @param sandbox
         * @param delegator
         * @param mode
         */
        public CostAssignCargoProvider(Sandbox sandbox, Port port, ExtActionDelegator delegator, long mode) {
            // Keeps the sandbox, delegator and mode for building the view later.
            this.sandbox = sandbox;
            this.delegator = delegator;
            this.mode = mode;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getId
         */
        @Override
        public Object getId() {
            return "COSTASSIGN_VIEW";
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCode
         */
        @Override
        public String getCode() {
            return bundle.getString("Cost_Item_Assignments"); //$NON-NLS-1$
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getIndex
         */
        @Override
        public int getIndex() {
            return 12;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCargo
         */
        @Override
        public Cargo getCargo() {
            // Each call builds a new view and cargo, and nothing is cached. matchesCargo is how an
            // already docked cargo is recognised as this provider's.
            return new DefaultCargo(getId(), bundle, "Cost_Item_Assignments", new NonLaborAssignmentView(this.sandbox, this.delegator, this.mode)); //$ANALYSIS-IGNORE
        }

        /**
         * @see CargoProvider#matchesCargo
         */
        @Override
        public boolean matchesCargo(Cargo cargo) {
            // A cargo matches only when the shared provider check passes and its component is a
            // NonLaborAssignmentView. A cargo that passes the shared check but wraps another
            // component is rejected.
            return CargoProvider.Utilities.matches(this, cargo) && cargo.getComponent() instanceof NonLaborAssignmentView;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getAffinityIndex
         */
        @Override
        public int getAffinityIndex() {
            return 2;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getDockingAffinity
         */
        @Override
        public DockingAffinity getDockingAffinity() {
            // Built from getAffinityIndex, so changing that method also changes where this view
            // docks.
            return new DockingAffinity(getAffinityIndex(), 2);
        }

        public Sandbox sandbox;
        public ExtActionDelegator delegator;
        public long mode;
    }

    /**
     * Supplies the job class tree view under id JOBCLASSTREE_VIEW and preference index 21. It
     * docks by the bundle's Trees group name with 4, as the org and skill tree providers do.
     */
    public static class JobClassTreeViewCargoProvider implements CargoFormProvider, ViewPreferences.IndexProvider {
        /**
         * Ctor.
         *
         * @param sandbox
         * @param delegator
         * @param mode
         */
        public JobClassTreeViewCargoProvider(Sandbox sandbox, Port port, ExtActionDelegator delegator, long mode) {
            this.sandbox = sandbox;
            this.delegator = delegator;
            this.mode = mode;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getId
         */
        @Override
        public Object getId() {
            return "JOBCLASSTREE_VIEW";
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCode
         */
        @Override
        public String getCode() {
            return bundle.getString("JCTreeView"); //$NON-NLS-1$
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getIndex
         */
        @Override
        public int getIndex() {
            return 21;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCargo
         */
        @Override
        public Cargo getCargo() {
            // The tree view receives the mode first and then the delegator, the reverse of the
            // argument order used by the assignment and links views.
            return new DefaultCargo(getId(), bundle, "JCTreeView", new JobClassTreeView(this.mode, this.delegator)); //$ANALYSIS-IGNORE
        }

        /**
         * @see CargoProvider#matchesCargo
         */
        @Override
        public boolean matchesCargo(Cargo cargo) {
            return CargoProvider.Utilities.matches(this, cargo) && cargo.getComponent() instanceof JobClassTreeView;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getAffinityIndex
         */
        @Override
        public int getAffinityIndex() {
            // Affinity index 8 sits between the org tree's 7 and the skill tree's 9.
            // getDockingAffinity in this class uses the Trees name and not this number.
            return 8;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getDockingAffinity
         */
        @Override
        public DockingAffinity getDockingAffinity() {
            return new DockingAffinity(bundle.getString("Trees"), 4); //$NON-NLS-1$
        }

        public Sandbox sandbox;
        public ExtActionDelegator delegator;
        public long mode;
    }

    /**
     * Follows the cost provider's pattern for the labour assignment view, under id
     * LABORASSIGN_VIEW and preference index 11, titled by the bundle's Assignments text.
     */
    public static class LaborAssignCargoProvider implements CargoFormProvider, ViewPreferences.IndexProvider {

        /**
         * Ctor.
         *
         * @param sandbox
         * @param delegator
         * @param mode
         */
        public LaborAssignCargoProvider(Sandbox sandbox, Port port, ExtActionDelegator delegator, long mode) {
            this.sandbox = sandbox;
            this.delegator = delegator;
            this.mode = mode;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getId
         */
        @Override
        public Object getId() {
            return "LABORASSIGN_VIEW";
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCode
         */
        @Override
        public String getCode() {
            return bundle.getString("Assignments"); //$NON-NLS-1$
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getIndex
         */
        @Override
        public int getIndex() {
            return 11;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCargo
         */
        @Override
        public Cargo getCargo() {
            // A new LaborAssignmentView is built on every call, with the stored sandbox, delegator
            // and mode.
            return new DefaultCargo(getId(), bundle, "Assignments", new LaborAssignmentView(this.sandbox, this.delegator, this.mode)); //$ANALYSIS-IGNORE
        }

        /**
         * @see CargoProvider#matchesCargo
         */
        @Override
        public boolean matchesCargo(Cargo cargo) {
            // Matches only cargo whose component is a LaborAssignmentView, in addition to the
            // shared provider check.
            return CargoProvider.Utilities.matches(this, cargo) && cargo.getComponent() instanceof LaborAssignmentView;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getAffinityIndex
         */
        @Override
        public int getAffinityIndex() {
            return 2;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getDockingAffinity
         */
        @Override
        public DockingAffinity getDockingAffinity() {
            return new DockingAffinity(getAffinityIndex(), 2);
        }

        public Sandbox sandbox;
        public ExtActionDelegator delegator;
        public long mode;
    }

    /**
     * Get Cargo representing this project's links.
     */
    public static class LinksCargoProvider implements CargoFormProvider, ViewPreferences.IndexProvider {

        /**
         * Ctor.
         *
         * @param sandbox
         * @param delegator
         * @param mode
         */
        public LinksCargoProvider(Sandbox sandbox, Port port, ExtActionDelegator delegator, long mode) {
            this.sandbox = sandbox;
            this.delegator = delegator;
            this.mode = mode;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getId
         */
        @Override
        public Object getId() {
            // The cargo id that matches this provider's views. Its preference index 10 sits just
            // below the labour assignments' 11.
            return "LINKS_VIEW";
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCode
         */
        @Override
        public String getCode() {
            return bundle.getString("Links"); //$NON-NLS-1$
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getIndex
         */
        @Override
        public int getIndex() {
            return 10;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCargo
         */
        @Override
        public Cargo getCargo() {
            // A new LinksView is built on every call, with the stored sandbox, delegator and mode.
            return new DefaultCargo(getId(), bundle, "Links", new LinksView(this.sandbox, this.delegator, this.mode)); //$ANALYSIS-IGNORE
        }

        /**
         * @see CargoProvider#matchesCargo
         */
        @Override
        public boolean matchesCargo(Cargo cargo) {
            // Matches only cargo whose component is a LinksView, in addition to the shared
            // provider check.
            return CargoProvider.Utilities.matches(this, cargo) && cargo.getComponent() instanceof LinksView;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getAffinityIndex
         */
        @Override
        public int getAffinityIndex() {
            return 2;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getDockingAffinity
         */
        @Override
        public DockingAffinity getDockingAffinity() {
            return new DockingAffinity(getAffinityIndex(), 2);
        }

        public Sandbox sandbox;
        public ExtActionDelegator delegator;
        public long mode;
    }

    /**
     * Shows the organization tree.
     */
    public static class OrgTreeViewCargoProvider implements CargoFormProvider, ViewPreferences.IndexProvider {
        /**
         * Ctor.
         *
         * @param sandbox
         * @param delegator
         * @param mode
         */
        public OrgTreeViewCargoProvider(Sandbox sandbox, Port port, ExtActionDelegator delegator, long mode) {
            this.sandbox = sandbox;
            this.delegator = delegator;
            this.mode = mode;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getId
         */
        @Override
        public Object getId() {
            return "ORGTREE_VIEW";
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCode
         */
        @Override
        public String getCode() {
            return bundle.getString("OrgTreeView"); //$NON-NLS-1$
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getIndex
         */
        @Override
        public int getIndex() {
            // Indexes 20 for the org tree, 21 for job classes and 22 for skills keep the three
            // tree views in consecutive preference slots.
            return 20;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCargo
         */
        @Override
        public Cargo getCargo() {
            // OrgTreeView receives the mode, the delegator and false. The sandbox stored here is
            // not passed to it.
            return new DefaultCargo(getId(), bundle, "OrgTreeView", new OrgTreeView(this.mode, this.delegator, false)); //$ANALYSIS-IGNORE
        }

        /**
         * @see CargoProvider#matchesCargo
         */
        @Override
        public boolean matchesCargo(Cargo cargo) {
            return CargoProvider.Utilities.matches(this, cargo) && cargo.getComponent() instanceof OrgTreeView;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getAffinityIndex
         */
        @Override
        public int getAffinityIndex() {
            return 7;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getDockingAffinity
         */
        @Override
        public DockingAffinity getDockingAffinity() {
            return new DockingAffinity(bundle.getString("Trees"), 4); //$NON-NLS-1$
        }

        public Sandbox sandbox;
        public ExtActionDelegator delegator;
        public long mode;
    }

    /**
     * Opens the resource leveling dialog for this scheduler and mode, then sends message 101, one
     * of the ids Scheduler.onMessage answers with a status and workflow refresh.
     */
    public static class ResLevelAction extends ExtAction {

        public ResLevelAction(Sandbox sandbox, ActiveViewProvider controller, Scheduler scheduler, long mode) {
            // Texts come from the Scheduler bundle and the icon from reslevel.png.
            super(Scheduler.bundle, "_Level_Resources_", "Perform_resource_leveling", //$NON-NLS-1$ //$NON-NLS-2$
                ImageUtil.loadMenuIcon("reslevel.png")); //$NON-NLS-1$
            this.sandbox = sandbox;
            this.scheduler = scheduler;
            this.mode = mode;
            setPrimaryText("tbactionLevelResources"); //$NON-NLS-1$
            // Client.isWriteEnabled() is read once, at construction, to set the default enabled
            // state.
            setDefaultEnabled(Client.isWriteEnabled());
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // The leveling settings are fetched from the sandbox's user options when the action
            // fires, not when it is built. The final argument is 0.
            ResourceLevelDialog dialog = new ResourceLevelDialog(this.sandbox, this.scheduler, this.sandbox.getUserOptions().getLevelingSettings(),
                this.mode, 0);

            dialog.show();
            this.sandbox.getMessenger().send(this, 101); // update after leveling is complete
        }

        // fields
        public Sandbox sandbox;
        public Scheduler scheduler;
        public long mode;
    }

    /**
     * Shows the skill tree.
     */
    public static class SkillTreeViewCargoProvider implements CargoFormProvider, ViewPreferences.IndexProvider {
        /**
         * The three fields are set by the constructor and read when the skill tree view is built.
         */
        public Sandbox sandbox;

        public ExtActionDelegator delegator;

        public long mode;

        /**
         * Ctor.
         *
         * @param sandbox
         * @param delegator
         * @param mode
         */
        public SkillTreeViewCargoProvider(Sandbox sandbox, Port port, ExtActionDelegator delegator, long mode) {
            this.sandbox = sandbox;
            this.delegator = delegator;
            this.mode = mode;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getId
         */
        @Override
        public Object getId() {
            return "SKILLTREE_VIEW";
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCode
         */
        @Override
        public String getCode() {
            return bundle.getString("SkillTreeView"); //$NON-NLS-1$
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getIndex
         */
        @Override
        public int getIndex() {
            // Preference index 22 follows the job class tree's 21.
            return 22;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCargo
         */
        @Override
        public Cargo getCargo() {
            // A new SkillTreeView is built on every call from the mode and the delegator.
            return new DefaultCargo(getId(), bundle, "SkillTreeView", new SkillTreeView(this.mode, this.delegator)); //$ANALYSIS-IGNORE
        }

        /**
         * @see CargoProvider#matchesCargo
         */
        @Override
        public boolean matchesCargo(Cargo cargo) {
            return CargoProvider.Utilities.matches(this, cargo) && cargo.getComponent() instanceof SkillTreeView;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getAffinityIndex
         */
        @Override
        public int getAffinityIndex() {
            // Affinity index 9, one above the job class tree's 8. Docking itself is by the Trees
            // group name.
            return 9;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getDockingAffinity
         */
        @Override
        public DockingAffinity getDockingAffinity() {
            return new DockingAffinity(bundle.getString("Trees"), 4); //$NON-NLS-1$
        }
    }

    /**
     * Get Cargo representing this project's taskSteps.
     */
    public static class TaskStepCargoProvider implements CargoFormProvider, ViewPreferences.IndexProvider {

        /**
         * Ctor.
         *
         * @param sandbox
         * @param delegator
         * @param mode
         */
        public TaskStepCargoProvider(Sandbox sandbox, Port port, ExtActionDelegator delegator, long mode) {
            this.sandbox = sandbox;
            this.delegator = delegator;
            this.mode = mode;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getId
         */
        @Override
        public Object getId() {
            // The cargo id for the task steps view. Its preference index is 13.
            return "TASKSTEP_VIEW";
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCode
         */
        @Override
        public String getCode() {
            return bundle.getString("Steps"); //$NON-NLS-1$
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getIndex
         */
        @Override
        public int getIndex() {
            return 13;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoProvider#getCargo
         */
        @Override
        public Cargo getCargo() {
            // A new TaskStepView is built on every call, with the stored sandbox, delegator and
            // mode.
            return new DefaultCargo(getId(), bundle, "Steps", new TaskStepView(this.sandbox, this.delegator, this.mode)); //$ANALYSIS-IGNORE
        }

        /**
         * @see CargoProvider#matchesCargo
         */
        @Override
        public boolean matchesCargo(Cargo cargo) {
            return CargoProvider.Utilities.matches(this, cargo) && cargo.getComponent() instanceof TaskStepView;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getAffinityIndex
         */
        @Override
        public int getAffinityIndex() {
            return 2;
        }

        /**
         * @see com.selsaza.psnext.framework.CargoFormProvider#getDockingAffinity
         */
        @Override
        public DockingAffinity getDockingAffinity() {
            return new DockingAffinity(getAffinityIndex(), 2);
        }

        public Sandbox sandbox;
        public ExtActionDelegator delegator;
        public long mode;
    }

    /**
     * Save view layout metrics.
     */
    public static class ViewMetrics implements Externalizable { //$ANALYSIS-IGNORE read & write must be public

        /**
         * Changing this value makes previously serialised ViewMetrics instances unreadable, even
         * though the content layout is controlled by the version int in writeExternal.
         */
        public final static long serialVersionUID = -7789786857569177938L;

        /**
         * Holds the layout stored by streams older than version 3: the view numbers of the primary
         * and secondary slots, their divider and last-divider positions, whether the split is on,
         * and the selected tab.
         */
        static class OldViewMetricData {
            public int primaryView;
            public int secondaryDivider;
            public int secondaryLastDivider;
            public int secondaryView;
            public int primaryDivider;
            public int primaryLastDivider;
            public boolean splitEnabled;
            public int tabIndex;

            /**
             * Maps a stored view number to its view action: 0 project, 1 task Gantt, 2 network, 3
             * outline, 4 task distribution, 5 resource distribution, 6 cost item distribution, 7
             * graph. Any other number selects a null id.
             */
            private CargoViewAction getViewAction(Scheduler scheduler, int type) {
                Integer id;
                switch (type) {
                    case 0 : {
                        id = ExtActionIDs.PROJECT_VIEW;
                        break;
                    }
                    case 1 : {
                        id = ExtActionIDs.TASK_GANTT_VIEW;
                        break;
                    }
                    case 2 : {
                        id = ExtActionIDs.NETWORK_VIEW;
                        break;
                    }
                    case 3 : {
                        id = ExtActionIDs.OUTLINE_VIEW;
                        break;
                    }
                    case 4 : {
                        id = ExtActionIDs.TASK_DISTR_VIEW;
                        break;
                    }
                    case 5 : {
                        id = ExtActionIDs.RESOURCE_DISTR_VIEW;
                        break;
                    }
                    case 6 : {
                        id = ExtActionIDs.COST_ITEM_DISTR_VIEW;
                        break;
                    }
                    case 7 : {
                        id = ExtActionIDs.GRAPH_VIEW;
                        break;
                    }
                    default : {
                        id = null;
                    }
                }
                return (CargoViewAction) getToolbarMap(scheduler).get(id);
            }

            /**
             * Creates the data with the default layout values.
             */
            public OldViewMetricData() {
                // Defaults: task Gantt (1) as the primary view, no secondary view (-1), all
                // dividers unset (-1), the split enabled and the first tab selected.
                super();
                this.primaryView = 1;
                this.secondaryDivider = -1;
                this.secondaryLastDivider = -1;
                this.secondaryView = -1;
                this.primaryDivider = -1;
                this.primaryLastDivider = -1;
                this.splitEnabled = true;
                this.tabIndex = 0;
            }

            /**
             * Rebuild layout from the values in this structure.
             */
            public void applyLayout(Scheduler scheduler) {
                // get objects
                DockableComponent.MainPanel primaryPanel = getMainPanel(scheduler);

                // The wait cursor is pushed before any change and popped in the finally block, so
                // it is restored even if docking throws.
                CursorMgr.pushWaitCursor();
                try {
                    // Everything docked is closed first, so the rebuilt layout starts from an
                    // empty panel.
                    primaryPanel.closeAll(); // close all

                    // rebuild the primary panel's view
                    if (this.primaryView < 0 || this.primaryView > 7) { // out of range
                        // A stored primary view outside 0 to 7 falls back to task Gantt. For
                        // example, a stored 9 becomes 1, and the field itself is overwritten.
                        this.primaryView = 1; // task Gantt view
                    }

                    CargoViewAction viewAction = getViewAction(scheduler, this.primaryView);
                    // No existing cargo is passed as the docking reference; choice stays null for
                    // both dock calls.
                    Cargo choice = null;

                    // assign the next view's cargo
                    Cargo cargo = viewAction.getCargo();
                    getSecondaryPanel(scheduler).dock(choice, cargo, 1); // attach to target panel

                    // rebuild the splits
                    if (this.splitEnabled) {
                        // The split pane and the tabbed pane are found as ancestors of the task
                        // template view. When that view is not inside one, the lookup returns null
                        // and that part is skipped.
                        Component comp = ((TaskTemplateAction) getItemMap(scheduler).get(ExtActionIDs.TASK_TEMPLATE)).getView();
                        JSplitPane split = (JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class, comp);
                        if (split != null) {
                            // A stored divider of 0 or more is restored together with its last
                            // location. A negative one, as in the defaults, puts the divider at 75
                            // percent of the split through Swing's proportional setter.
                            if (this.primaryDivider >= 0) {
                                split.setDividerLocation(this.primaryDivider);
                                split.setLastDividerLocation(this.primaryLastDivider);
                            } else {
                                split.setDividerLocation(.75);
                            }
                        }
                        JTabbedPane tabbed = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, comp);
                        if (tabbed != null) {
                            // The tab index is capped at the last tab. For example, a stored 5
                            // with three tabs selects index 2.
                            tabbed.setSelectedIndex(Math.min(this.tabIndex, tabbed.getTabCount() - 1));
                        }
                    }

                    // A negative secondary view, the default -1, skips the second docking step
                    // entirely.
                    if (this.secondaryView >= 0) {
                        // assign the next view's cargo
                        viewAction = getViewAction(scheduler, this.secondaryView);
                        cargo = viewAction.getCargo();
                        getTertiaryPanel(scheduler).dock(choice, cargo, 2); // attach to
                                                                              // targetPanel
                        // rebuild the splits
                        JSplitPane split = (JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class,
                            cargo.getComponent());
                        if (split != null) {
                            // The secondary divider and its last location are applied as stored,
                            // on the split pane that encloses the secondary cargo's component.
                            split.setDividerLocation(this.secondaryDivider);
                            split.setLastDividerLocation(this.secondaryLastDivider);
                        }
                    }
                } finally {
                    CursorMgr.popCursor();
                }
            }

            /**
             * Restore data that was previously written.
             */
            public void readFields(int version, ObjectInput in) throws IOException {
                // Reads five fields in a fixed order. Version 1 streams add the tab index, and
                // version 2 streams also add both last-divider values. Fields absent from an older
                // stream keep their constructor defaults: a version 0 stream leaves the tab index
                // at 0 and both last dividers at -1.
                this.primaryView = in.readInt();
                this.secondaryDivider = in.readInt();
                this.secondaryView = in.readInt();
                this.primaryDivider = in.readInt();
                this.splitEnabled = in.readBoolean();

                if (version >= 1) {
                    this.tabIndex = in.readInt();
                }
                if (version >= 2) {
                    this.secondaryLastDivider = in.readInt();
                    this.primaryLastDivider = in.readInt();
                }
            }
        }

        /**
         * Layout bytes read from streams of version 3 and later. They stay null when an older
         * stream was read.
         */
        public byte[] layoutData = null;
        /**
         * Defaults to true. Only streams of version 4 or later overwrite it.
         */
        public boolean enabled = true;

        /** The display state of a view, kept under the view's key: state 1 means available. */
        public static class DisplayState implements Serializable {
            public static final long serialVersionUID = 1L;
            public int state = 1;
        }

        /** The display states by view key; read from version 5 streams on. */
        private HashMap displayStates = new HashMap();

        /** The display state stored under the key; a key seen first gets a new, available state. */
        public DisplayState lookup(Object key) {
            // The map is raw, so any key type works, but keys need consistent equals and hashCode
            // for a later lookup to return the same state.
            DisplayState displayState = (DisplayState) displayStates.get(key);
            if (displayState == null) {
                displayState = new DisplayState();
                displayStates.put(key, displayState);
            }
            return displayState;
        }

        /**
         * Set only by readExternal for streams older than version 3. It is null otherwise, and
         * applyDefaultLayout then falls back to a fresh default structure.
         */
        public OldViewMetricData oldMetrics = null;

        /**
         * Construct an empty structure filled in by subsequent read.
         */
        public ViewMetrics() {
            super();
        }

        /**
         * Get data stored in our old deprecated format.
         *
         * @return old-style layout data or null if only new data stored.
         */
        public OldViewMetricData getOldMetrics() {
            return this.oldMetrics;
        }

        /**
         * Get persistent 'layout-enabled' flag.
         *
         * @return layout-enabled flag.
         */
        public boolean getEnabled() {
            return this.enabled;
        }

        /**
         * Get layout data from last save.
         *
         * @return layoutData
         */
        public byte[] getLayoutData() {
            return this.layoutData;
        }

        /**
         * Writes the format version, the layout data and the enabled flag.
         *
         * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            int version = 5;
            // This number must match the branches in readExternal. Version 4 means layout bytes
            // followed by the enabled flag, version 5 adds the display states, so any change to
            // what is written here needs a new version and a matching read branch.
            out.writeInt(version); // write version number
            // The layout bytes are written as an object, so a null array is written and read back
            // as null.
            out.writeObject(this.layoutData);
            out.writeBoolean(this.enabled);
            // The whole display state map is serialised, so each key and each DisplayState in it
            // must be Serializable.
            out.writeObject(this.displayStates);
        }

        /**
         * Restores the stored layout; versions before 3 are read in the old format.
         *
         * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Dispatches on the stored version. Version 2 reads the old fields through readFields
            // and keeps enabled true and an empty display map. Version 4 reads the layout bytes
            // and the flag. Version 5 also replaces the display map.
            int version = in.readInt();

            if (version >= 3) {
                this.layoutData = (byte[]) in.readObject();
            } else {
                this.oldMetrics = new OldViewMetricData();
                // readFields receives the version so that it knows how many old-format fields
                // follow.
                this.oldMetrics.readFields(version, in);
            }
            if (version >= 4) {
                this.enabled = in.readBoolean();
            }
            if (version >= 5) {
                // The map read from the stream replaces the empty one created at construction. The
                // cast requires the stream to hold a HashMap at this point.
                this.displayStates = (HashMap) in.readObject();
            }
        }
    }
}
