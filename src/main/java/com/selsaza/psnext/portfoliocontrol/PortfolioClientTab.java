/*
 * Builds a portfolio-control tab on top of Scheduler: it registers every toolbar and menu action
 * under an ExtActionIDs key, lays those keys out into a seven-menu bar, and lists the cargo
 * providers (portfolio views, tree views, assignment and link panels, master reports) that the tab
 * can show. A RankingDataMap is created lazily by refreshToolbars, using the person ID recorded in
 * addNotify. Once it exists, certain event codes refresh sandbox data and rebuild its rankings,
 * and closing the tab asks it to confirm saving. populateToolbarMap must run before anything looks
 * actions up by ID, since populateMenuBar, populateItems and closeTab all refer to entries by
 * those keys.
 */
package com.selsaza.psnext.portfoliocontrol;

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
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.MasterReportCargoProvider;
import com.selsaza.psnext.framework.ScrollIntoViewAction;
import com.selsaza.psnext.framework.ZoomInAction;
import com.selsaza.psnext.framework.ZoomOutAction;
import com.selsaza.psnext.framework.customize.CustomCommandEditDialog;
import com.selsaza.psnext.portfoliocontrol.actions.PortFolderViewAction;
import com.selsaza.psnext.portfoliocontrol.actions.PortfolioGanttAction;
import com.selsaza.psnext.portfoliocontrol.actions.PortfolioProjectAction;
import com.selsaza.psnext.portfoliocontrol.actions.PortfolioRankAction;
import com.selsaza.psnext.projectplanner.CostStatusPanel;
import com.selsaza.psnext.projectplanner.LaborAssignmentStatusPanel;
import com.selsaza.psnext.projectplanner.NonLaborAssignmentStatusPanel;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.projectplanner.ProjectStatusPanel;
import com.selsaza.psnext.projectplanner.ResourceStatusPanel;
import com.selsaza.psnext.projectplanner.Scheduler;
import com.selsaza.psnext.projectplanner.TaskStatusPanel;
import com.selsaza.psnext.projectplanner.actions.ActivateProjectAction;
import com.selsaza.psnext.projectplanner.actions.AddLinksAction;
import com.selsaza.psnext.projectplanner.actions.AllFiltersOffAction;
import com.selsaza.psnext.projectplanner.actions.AllocSearchAction;
import com.selsaza.psnext.projectplanner.actions.AssignAction;
import com.selsaza.psnext.projectplanner.actions.ChainDelinkAction;
import com.selsaza.psnext.projectplanner.actions.ChainLinkAction;
import com.selsaza.psnext.projectplanner.actions.CloseAction;
import com.selsaza.psnext.projectplanner.actions.CloseAllAction;
import com.selsaza.psnext.projectplanner.actions.CloseTasksAction;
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
import com.selsaza.psnext.projectplanner.actions.NewAction;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.projectplanner.actions.OutdentAction;
import com.selsaza.psnext.projectplanner.actions.PermissionAction;
import com.selsaza.psnext.projectplanner.actions.PooledRiskAction;
import com.selsaza.psnext.projectplanner.actions.ProjectInfoAction;
import com.selsaza.psnext.projectplanner.actions.ProjectTreeAction;
import com.selsaza.psnext.projectplanner.actions.RefreshAction;
import com.selsaza.psnext.projectplanner.actions.RemoveActualsAction;
import com.selsaza.psnext.projectplanner.actions.RemoveBaselineAction;
import com.selsaza.psnext.projectplanner.actions.RemoveDelaysAction;
import com.selsaza.psnext.projectplanner.actions.RenumberTasksAction;
import com.selsaza.psnext.projectplanner.actions.ReopenAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.projectplanner.actions.SaveAllAction;
import com.selsaza.psnext.projectplanner.actions.SaveAsAction;
import com.selsaza.psnext.projectplanner.actions.SaveBaselineAction;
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
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Scheduler specialised for portfolio control. Most actions are the shared project-planner actions
 * wired to this tab's sandbox, mainPanel and instanceId. The portfolio-specific views, the tree
 * and assignment cargo providers, and the ranking map are what set it apart.
 */
public class PortfolioClientTab extends Scheduler {

    /**
     * Public, static bundle loaded from the "projectplanner.Scheduler" base name; populateMenuBar
     * reads every top-level menu title from it by key, such as "File", "TaskFuncsMnu" or "Help".
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.Scheduler");
    /**
     * Set in addNotify from the logged-in user and handed to RankingDataMap when refreshToolbars
     * first creates it; if refreshToolbars runs before addNotify, the map is built with the long
     * default 0.
     */
    private long personId;

    /**
     * Gives the Swing component the name "tab" + getName3(), i.e. "tabPortfolioControl"; this
     * works during construction because getName3 only returns a literal and touches no instance
     * fields.
     */
    public PortfolioClientTab() {
        // The constant is passed unchanged to the Scheduler constructor.
        super(32768L);
        setName("tab" + getName3());
    }

    /**
     * Supplies the suffix used to name this tab and its menus: the constructor yields
     * "tabPortfolioControl" and populateMenuBar yields names such as "mPortfolioControlFile" and
     * "mPortfolioControlTools".
     */
    @Override
    public String getName3() {
        return "PortfolioControl";
    }

    /**
     * Rebuilds the map of every action, panel and spacer the toolbar and menus can use, keyed by
     * ExtActionIDs. Action objects are created anew on each call. The ones that need the tab's
     * context get sandbox and instanceId, and some also get mainPanel or this. isDockedView does
     * not change what is registered.
     */
    @Override
    public void populateToolbarMap(MasterToolbarItemMap toolbarMap, boolean isDockedView) {
        // removes all items in the list
        toolbarMap.clear();
        // Layout placeholders (dynamic spacer, separator, full spacer) are registered under IDs
        // like real actions, so a toolbar layout can refer to them by key.
        toolbarMap.put(ExtActionIDs.DYNAMIC_SPACER, new ExtJToolBar.DynamicSpacer());

        toolbarMap.put(ExtActionIDs.SEPARATOR, new ExtJToolBar.Separator());
        toolbarMap.put(ExtActionIDs.FULL_SPACER, new ExtJToolBar.FullSpacer());
        // File-level actions are bound to this tab's sandbox and instanceId, so each acts on the
        // projects of this tab's instance.
        toolbarMap.put(ExtActionIDs.NEW, new NewAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.OPEN, new OpenAction(sandbox, true, instanceId));
        toolbarMap.put(ExtActionIDs.REOPEN, new ReopenAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.CLOSE, new CloseAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.CLOSE_ALL, new CloseAllAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.SAVE, new SaveAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.WORK_MODE, new WorkModeAction(sandbox));
        toolbarMap.put(ExtActionIDs.SYNCH, new SynchAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.DEACTIVATE_PROJECT, new DeactivateProjectAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.ACTIVATE_PROJECT, new ActivateProjectAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.SAVE_AS, new SaveAsAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.SAVE_ALL, new SaveAllAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.PERMISSION, new PermissionAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.FILE_OPEN, new FileOpenAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.FILE_SAVE_AS, new FileSaveAsAction(sandbox, instanceId));
        // ExitAction and the clipboard, print and help actions below take no arguments, so they
        // carry no reference to this tab's sandbox or instance.
        toolbarMap.put(ExtActionIDs.EXIT, new ExitAction());
        toolbarMap.put(ExtActionIDs.PROJECT_INFO, new ProjectInfoAction(sandbox, instanceId));
        // SplitViewAction and OptionsAction are given mainPanel, the panel that holds this tab's
        // views.
        toolbarMap.put(ExtActionIDs.SPLIT_VIEW, new SplitViewAction(mainPanel));
        // The nav bar toggle is given this tab, its leftStrip and getTabId().
        toolbarMap.put(ExtActionIDs.NAV_BAR_TOGGLE, new NavBarToggleAction(this, leftStrip, getTabId()));
        toolbarMap.put(ExtActionIDs.OPTIONS, new DockableComponent.OptionsAction(this, mainPanel));
        toolbarMap.put(ExtActionIDs.SORT, new SortAction());
        toolbarMap.put(ExtActionIDs.RENUMBER_TASKS, new RenumberTasksAction(sandbox, instanceId));
        // ResLevelAction is the only resource-levelling entry; populateMenuBar places it under the
        // Tools > Resources submenu.
        toolbarMap.put(ExtActionIDs.RES_LEVEL, new ResLevelAction(sandbox, mainPanel, this, instanceId));
        toolbarMap.put(ExtActionIDs.SAVE_BASELINE, new SaveBaselineAction(sandbox, mainPanel, instanceId));
        toolbarMap.put(ExtActionIDs.REMOVE_BASELINE, new RemoveBaselineAction(sandbox, mainPanel, instanceId));
        toolbarMap.put(ExtActionIDs.SET_CURR_BASELINE, new SetCurrBaselineAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.GENERATE_OUTLINE_CODE, new GenerateOutlineCodeAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.TRACKING_OPTIONS, new TrackingOptionsAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.ADD_LINKS, new AddLinksAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.UPDATE_PROGRESS, new UpdateProgressAction(sandbox, mainPanel, instanceId));
        toolbarMap.put(ExtActionIDs.ASSIGN, new AssignAction(sandbox, mainPanel, instanceId));
        toolbarMap.put(ExtActionIDs.FULFILL, new FulfillAction(sandbox, mainPanel, instanceId));
        toolbarMap.put(ExtActionIDs.INTER_LINK_EDIT, new InterLinkEditAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.INTER_LINK_UPDATE, new InterLinkUpdateAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.REFRESH, new RefreshAction(sandbox));
        toolbarMap.put(ExtActionIDs.LOG_CAPTURE, new LogCaptureAction(sandbox, instanceId));
        // Undo and redo, with their list variants, take only the sandbox.
        toolbarMap.put(ExtActionIDs.UNDO, new UndoAction(sandbox));
        toolbarMap.put(ExtActionIDs.UNDO_LIST, new UndoActionList(sandbox));
        toolbarMap.put(ExtActionIDs.REDO, new RedoAction(sandbox));
        toolbarMap.put(ExtActionIDs.REDO_LIST, new RedoActionList(sandbox));
        toolbarMap.put(ExtActionIDs.CUT, new CutAction());
        toolbarMap.put(ExtActionIDs.COPY, new CopyAction());
        toolbarMap.put(ExtActionIDs.PASTE, new PasteAction());
        toolbarMap.put(ExtActionIDs.PASTE_SPECIAL, new PasteSpecialAction());
        toolbarMap.put(ExtActionIDs.INSERT_BEFORE, new InsertBeforeAction());
        toolbarMap.put(ExtActionIDs.INSERT_AFTER, new InsertAfterAction());
        toolbarMap.put(ExtActionIDs.INSERT_RECURRING, new InsertRecurringAction());
        toolbarMap.put(ExtActionIDs.INSERT_TEMPLATE, new InsertTemplateAction());
        toolbarMap.put(ExtActionIDs.AUTO_FIT_COLS, new AutoFitColsAction());
        toolbarMap.put(ExtActionIDs.AUTO_FIT_ROWS, new AutoFitRowsAction());

        toolbarMap.put(ExtActionIDs.REMOVE_DELAYS, new RemoveDelaysAction());
        toolbarMap.put(ExtActionIDs.REMOVE_ACTUALS, new RemoveActualsAction());
        toolbarMap.put(ExtActionIDs.CLOSE_TASKS, new CloseTasksAction());
        toolbarMap.put(ExtActionIDs.TOGGLE_SHOW_NON_SUMMARIZED, new ToggleShowNonSummarizedAction());

        toolbarMap.put(ExtActionIDs.CLEAR, new ClearAction());
        toolbarMap.put(ExtActionIDs.SELECT_ALL, new SelectAllAction());
        toolbarMap.put(ExtActionIDs.DELETE, new DeleteAction());
        toolbarMap.put(ExtActionIDs.DISSOLVE, new DissolveAction());
        toolbarMap.put(ExtActionIDs.FIND_REPLACE, new FindReplaceAction(sandbox, mainPanel, instanceId));
        toolbarMap.put(ExtActionIDs.ZOOM_IN, new ZoomInAction());
        toolbarMap.put(ExtActionIDs.ZOOM_OUT, new ZoomOutAction());
        toolbarMap.put(ExtActionIDs.GANTT_OVERRIDE, new GanttOverrideAction());
        toolbarMap.put(ExtActionIDs.SCROLL_INTO_VIEW, new ScrollIntoViewAction());
        toolbarMap.put(ExtActionIDs.INDENT, new IndentAction());
        toolbarMap.put(ExtActionIDs.OUTDENT, new OutdentAction());

        toolbarMap.put(ExtActionIDs.SUMMARIZE_LEVEL, new SummarizeLevelAction());

        toolbarMap.put(ExtActionIDs.SUMMARIZE, new SummarizeAction());
        toolbarMap.put(ExtActionIDs.UNSUMMARIZE, new UnsummarizeAction());
        toolbarMap.put(ExtActionIDs.PRINT, new PrintAction());
        toolbarMap.put(ExtActionIDs.PAGE_SETUP, new PageSetupAction());
        toolbarMap.put(ExtActionIDs.PRINTER_PAGE_SETUP, new PrinterPageSetupAction());
        toolbarMap.put(ExtActionIDs.PDF_PAGE_SETUP, new PDFPageSetupAction());
        toolbarMap.put(ExtActionIDs.PRINT_PREVIEW, new PrintPreviewAction());
        toolbarMap.put(ExtActionIDs.PRINT_PDF, new PrintPDFAction());
        toolbarMap.put(ExtActionIDs.PRINT_HTML, new PrintHTMLAction());
        toolbarMap.put(ExtActionIDs.EXPORT_SNAPSHOT_TO_CLIPBOARD, new ExportSnapshotToClipboardAction());
        toolbarMap.put(ExtActionIDs.EXPORT_SNAPSHOT_TO_FILE, new ExportSnapshotToFileAction());
        toolbarMap.put(ExtActionIDs.ALLOC_SEARCH, new AllocSearchAction());

        toolbarMap.put(ExtActionIDs.HELP_GENERAL, new HelpGeneralAction());
        toolbarMap.put(ExtActionIDs.HELP_SUPPORT, new HelpSupportAction());
        toolbarMap.put(ExtActionIDs.ABOUT, new AboutPSNextAction());
        toolbarMap.put(ExtActionIDs.CHAIN_LINK, new ChainLinkAction());
        toolbarMap.put(ExtActionIDs.CHAIN_DELINK, new ChainDelinkAction());

        // Combo listing view preferences for this tab, registered under VIEW_PREF_LIST like any
        // action.
        toolbarMap.put(ExtActionIDs.VIEW_PREF_LIST, new DockableComponent.ViewPrefListCombo(sandbox, this, instanceId));

        // Each status group (project, task, resource, cost) registers a status panel plus
        // set-filter, filter-off, previous and next actions; previous and next are built with null
        // as their third argument.
        toolbarMap.put(ExtActionIDs.PROJECT_STATUS, new ProjectStatusPanel(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.PROJECT_SET_FILTER, new ProjectStatusPanel.SetFilterAction(sandbox, this, instanceId));
        toolbarMap.put(ExtActionIDs.PROJECT_FILTER_OFF, new ProjectStatusPanel.FilterOffAction(sandbox, this, instanceId));
        toolbarMap.put(ExtActionIDs.PROJECT_PREVIOUS, new ProjectStatusPanel.PreviousAction(sandbox, this, null, instanceId));
        toolbarMap.put(ExtActionIDs.PROJECT_NEXT, new ProjectStatusPanel.NextAction(sandbox, this, null, instanceId));

        toolbarMap.put(ExtActionIDs.TASK_STATUS, new TaskStatusPanel(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.TASK_SET_FILTER, new TaskStatusPanel.SetFilterAction(sandbox, this, instanceId));
        toolbarMap.put(ExtActionIDs.TASK_FILTER_OFF, new TaskStatusPanel.FilterOffAction(sandbox, this, instanceId));
        toolbarMap.put(ExtActionIDs.TASK_PREVIOUS, new TaskStatusPanel.PreviousAction(sandbox, this, null, instanceId));
        toolbarMap.put(ExtActionIDs.TASK_NEXT, new TaskStatusPanel.NextAction(sandbox, this, null, instanceId));

        toolbarMap.put(ExtActionIDs.RESOURCE_STATUS, new ResourceStatusPanel(sandbox));
        toolbarMap.put(ExtActionIDs.RESOURCE_SET_FILTER, new ResourceStatusPanel.SetFilterAction(sandbox, this, instanceId));
        toolbarMap.put(ExtActionIDs.RESOURCE_FILTER_OFF, new ResourceStatusPanel.FilterOffAction(sandbox, this, instanceId));
        toolbarMap.put(ExtActionIDs.RESOURCE_PREVIOUS, new ResourceStatusPanel.PreviousAction(sandbox, this, null, instanceId));
        toolbarMap.put(ExtActionIDs.RESOURCE_NEXT, new ResourceStatusPanel.NextAction(sandbox, this, null, instanceId));

        toolbarMap.put(ExtActionIDs.COST_STATUS, new CostStatusPanel(sandbox));
        toolbarMap.put(ExtActionIDs.COST_SET_FILTER, new CostStatusPanel.SetFilterAction(sandbox, this, instanceId));
        toolbarMap.put(ExtActionIDs.COST_FILTER_OFF, new CostStatusPanel.FilterOffAction(sandbox, this, instanceId));
        toolbarMap.put(ExtActionIDs.COST_PREVIOUS, new CostStatusPanel.PreviousAction(sandbox, this, null, instanceId));
        toolbarMap.put(ExtActionIDs.COST_NEXT, new CostStatusPanel.NextAction(sandbox, this, null, instanceId));

        // One action that turns off every filter, registered next to the per-group filter actions.
        toolbarMap.put(ExtActionIDs.ALL_FILTERS_OFF, new AllFiltersOffAction(sandbox, this, instanceId));

        toolbarMap.put(ExtActionIDs.POOLED_RISK, new PooledRiskAction(sandbox, instanceId));
        toolbarMap.put(ExtActionIDs.VIEW_CONTROL, new ViewControlAction(sandbox, mainPanel));
        toolbarMap.put(ExtActionIDs.LAYOUTS, new LayoutsAction(sandbox, instanceId));

        // The FilterControl entries differ only in the integer passed as the third argument: 11,
        // 2, 6, 1, 5 and 12 for the report, task, resource, project, cost and labor-assignment
        // keys.
        toolbarMap.put(ExtActionIDs.REPORT_FILTER_CONTROL, new FilterControl(this, instanceId, 11));
        toolbarMap.put(ExtActionIDs.TASK_FILTER_CONTROL, new FilterControl(this, instanceId, 2));
        toolbarMap.put(ExtActionIDs.RESOURCE_FILTER_CONTROL, new FilterControl(this, instanceId, 6));
        toolbarMap.put(ExtActionIDs.PROJECT_FILTER_CONTROL, new FilterControl(this, instanceId, 1));

        toolbarMap.put(ExtActionIDs.COST_FILTER_CONTROL, new FilterControl(this, instanceId, 5));
        // Labor and non-labor assignments get only set-filter and filter-off actions, with no
        // status panel or previous/next pair, and only labor assignments get a FilterControl.
        toolbarMap.put(ExtActionIDs.LABOR_ASSIGNMENT_SET_FILTER, new LaborAssignmentStatusPanel.SetFilterAction(sandbox, this, instanceId));
        toolbarMap.put(ExtActionIDs.LABOR_ASSIGNMENT_FILTER_OFF, new LaborAssignmentStatusPanel.FilterOffAction(sandbox, this, instanceId));
        toolbarMap.put(ExtActionIDs.LABOR_ASSIGNMENT_FILTER_CONTROL, new FilterControl(this, instanceId, 12));

        toolbarMap.put(ExtActionIDs.NON_LABOR_ASSIGNMENT_SET_FILTER, new NonLaborAssignmentStatusPanel.SetFilterAction(sandbox, this, instanceId));
        toolbarMap.put(ExtActionIDs.NON_LABOR_ASSIGNMENT_FILTER_OFF, new NonLaborAssignmentStatusPanel.FilterOffAction(sandbox, this, instanceId));

        // portfolio control specific operations
        toolbarMap.put(ExtActionIDs.PORTFOLIO_PROJECT, new PortfolioProjectAction(sandbox, mainPanel, this, instanceId));
        // The portfolio view actions, the task-distribution, folder and graph views, and the
        // project tree get this tab as well as mainPanel. populateItems later takes the same
        // objects back out of the item map as cargo providers, and closeTab casts two of them.
        toolbarMap.put(ExtActionIDs.PORTFOLIO_GANTT, new PortfolioGanttAction(sandbox, mainPanel, this, instanceId));
        toolbarMap.put(ExtActionIDs.PORTFOLIO_RANK, new PortfolioRankAction(sandbox, mainPanel, this, instanceId));
        toolbarMap.put(ExtActionIDs.TASK_DISTR_VIEW, new TaskDistrViewAction(sandbox, mainPanel, this, instanceId));
        toolbarMap.put(ExtActionIDs.PORT_FOLDER_VIEW, new PortFolderViewAction(sandbox, mainPanel, this, instanceId));
        toolbarMap.put(ExtActionIDs.GRAPH_VIEW, new GraphViewAction(sandbox, mainPanel, this, instanceId));

        // The task template action is built without instanceId; closeTab later fires it directly
        // through its nav bar button.
        toolbarMap.put(ExtActionIDs.TASK_TEMPLATE, new TaskTemplateAction(sandbox, mainPanel, this));

        toolbarMap.put(ExtActionIDs.PROJECT_TREE, new ProjectTreeAction(sandbox, mainPanel, this, instanceId));

        // Called once every entry is in the map. The next statement then changes the text at
        // position 1 of the VIEW_CONTROL action to the "dlgViewControl.PortfolioControl" key. That
        // cast relies on itemMap holding an ExtAction under VIEW_CONTROL at this point, and a
        // missing entry there throws NullPointerException.
        toolbarMap.assignItemIds();

        ((ExtAction) itemMap.get(ExtActionIDs.VIEW_CONTROL)).setTextAt(1,
            "dlgViewControl.PortfolioControl");
    }

    /**
     * Builds, in this fixed order, the File, Edit, View, Insert, Format, Tools and Help menus,
     * each named "m" + getName3() + suffix. Every entry is added by its ExtActionIDs key with
     * mbPref passed through, so the items come from the actions registered in populateToolbarMap.
     */
    @Override
    public void populateMenuBar(ExtJMenuBar extJMenuBar, MenuBarPreference mbPref) {
        // Clears any menus left from an earlier build before the new ones are made.
        extJMenuBar.removeAll();

        // The page-setup, print and snapshot submenus are built first so they can be nested into
        // the File menu further down.
        ExtJMenu printSetupSubmenu = PagePrinter.createPageSetupMenu();
        addMenuItem(mbPref, printSetupSubmenu, ExtActionIDs.PAGE_SETUP);
        addMenuItem(mbPref, printSetupSubmenu, ExtActionIDs.PRINTER_PAGE_SETUP);
        addMenuItem(mbPref, printSetupSubmenu, ExtActionIDs.PDF_PAGE_SETUP);

        ExtJMenu printSubmenu = PagePrinter.createPrintMenu();
        addMenuItem(mbPref, printSubmenu, ExtActionIDs.PRINT_PREVIEW);
        addMenuItem(mbPref, printSubmenu, ExtActionIDs.PRINT);
        addMenuItem(mbPref, printSubmenu, ExtActionIDs.PRINT_PDF);
        addMenuItem(mbPref, printSubmenu, ExtActionIDs.PRINT_HTML);

        ExtJMenu exportSnapshotToSubmenu = PagePrinter.createSnapshotMenu();
        addMenuItem(mbPref, exportSnapshotToSubmenu, ExtActionIDs.EXPORT_SNAPSHOT_TO_CLIPBOARD);
        addMenuItem(mbPref, exportSnapshotToSubmenu, ExtActionIDs.EXPORT_SNAPSHOT_TO_FILE);

        ExtJMenu fileMenu = new ExtJMenu(resourceBundle.getString("File"));
        fileMenu.setName("m" + getName3() + "File");
        // NewAction.addTypeMenuItems either fills a fresh submenu or returns null. With null, File
        // gets a single New item. Otherwise the filled submenu is added under the NEW key.
        ExtJMenu newMenu = (ExtJMenu) NewAction.addTypeMenuItems(sandbox, instanceId, new ExtJMenu());
        if (newMenu == null) {
            addMenuItem(mbPref, fileMenu, ExtActionIDs.NEW);
        }
        else {
            addMenu(mbPref, fileMenu, newMenu, ExtActionIDs.NEW);
        }
        addMenuItem(mbPref, fileMenu, ExtActionIDs.OPEN);

        // The local fileMenu is the File menu, while this.fileMenu is an inherited field that ends
        // up holding the Reopen submenu returned by addMenu.
        ReopenAction.ReopenMenu reopenMenu = new ReopenAction.ReopenMenu(instanceId);
        ProjectMRUList projectMRUList = sandbox.getPreferences().getProjectMRUList();
        // The previous Reopen submenu kept in the field is removed from the MRU list before the
        // field is overwritten. The new one is then registered, and rebuildAll refills entries for
        // this instance, so the list does not keep a menu that is no longer on the bar.
        projectMRUList.removeMenu(this.fileMenu);
        this.fileMenu = (ExtJMenu) addMenu(mbPref, fileMenu, reopenMenu, ExtActionIDs.REOPEN);
        projectMRUList.addMenu(this.fileMenu);
        projectMRUList.rebuildAll(instanceId);
        fileMenu.addSeparator();
        addMenuItem(mbPref, fileMenu, ExtActionIDs.CLOSE);
        addMenuItem(mbPref, fileMenu, ExtActionIDs.CLOSE_ALL);
        fileMenu.addSeparator();
        addMenuItem(mbPref, fileMenu, ExtActionIDs.SAVE);
        addMenuItem(mbPref, fileMenu, ExtActionIDs.SAVE_AS);
        addMenuItem(mbPref, fileMenu, ExtActionIDs.SAVE_ALL);
        fileMenu.addSeparator();
        addMenuItem(mbPref, fileMenu, ExtActionIDs.PROJECT_INFO);
        addMenuItem(mbPref, fileMenu, ExtActionIDs.DEACTIVATE_PROJECT);
        addMenuItem(mbPref, fileMenu, ExtActionIDs.ACTIVATE_PROJECT);
        fileMenu.addSeparator();
        addMenuItem(mbPref, fileMenu, ExtActionIDs.FILE_OPEN);
        addMenuItem(mbPref, fileMenu, ExtActionIDs.FILE_SAVE_AS);
        fileMenu.addSeparator();
        addMenuItem(mbPref, fileMenu, ExtActionIDs.PERMISSION);
        fileMenu.addSeparator();
        addMenuItem(mbPref, fileMenu, ExtActionIDs.SYNCH);
        addMenuItem(mbPref, fileMenu, ExtActionIDs.WORK_MODE);
        fileMenu.addSeparator();
        fileMenu.add(printSetupSubmenu);
        fileMenu.add(printSubmenu);
        fileMenu.add(exportSnapshotToSubmenu);
        fileMenu.addSeparator();
        // keep customs just above exit
        if (addCustomCommands(mbPref, fileMenu, CustomCommandEditDialog.fileMenuText, false)) {
            fileMenu.addSeparator();
        }
        addMenuItem(mbPref, fileMenu, ExtActionIDs.EXIT);

        ExtJMenu editMenu = new ExtJMenu(resourceBundle.getString("Edit"));
        editMenu.setName("m" + getName3() + "Edit");
        addMenuItem(mbPref, editMenu, ExtActionIDs.UNDO);
        addMenuItem(mbPref, editMenu, ExtActionIDs.REDO);
        editMenu.addSeparator();
        addMenuItem(mbPref, editMenu, ExtActionIDs.CUT);
        addMenuItem(mbPref, editMenu, ExtActionIDs.COPY);
        addMenuItem(mbPref, editMenu, ExtActionIDs.PASTE);
        addMenuItem(mbPref, editMenu, ExtActionIDs.PASTE_SPECIAL);
        addMenuItem(mbPref, editMenu, ExtActionIDs.SELECT_ALL);
        editMenu.addSeparator();
        addMenuItem(mbPref, editMenu, ExtActionIDs.CLEAR);
        addMenuItem(mbPref, editMenu, ExtActionIDs.DELETE);
        addMenuItem(mbPref, editMenu, ExtActionIDs.DISSOLVE);
        editMenu.addSeparator();
        addMenuItem(mbPref, editMenu, ExtActionIDs.FIND_REPLACE);

        ExtJMenu viewMenu = new ExtJMenu(resourceBundle.getString("View"));
        viewMenu.setName("m" + getName3() + "View");
        addMenuItem(mbPref, viewMenu, ExtActionIDs.REFRESH);
        viewMenu.addSeparator();

        // Each portfolio view is a check-box item, so the menu shows which views are currently
        // open; the same six actions are the first cargo providers in populateItems.
        addCheckBoxMenuItem(mbPref, viewMenu, ExtActionIDs.PORTFOLIO_PROJECT);
        addCheckBoxMenuItem(mbPref, viewMenu, ExtActionIDs.PORTFOLIO_GANTT);
        addCheckBoxMenuItem(mbPref, viewMenu, ExtActionIDs.PORTFOLIO_RANK);
        addCheckBoxMenuItem(mbPref, viewMenu, ExtActionIDs.TASK_DISTR_VIEW);
        addCheckBoxMenuItem(mbPref, viewMenu, ExtActionIDs.GRAPH_VIEW);
        addCheckBoxMenuItem(mbPref, viewMenu, ExtActionIDs.PORT_FOLDER_VIEW);

        viewMenu.addSeparator();
        addCheckBoxMenuItem(mbPref, viewMenu, ExtActionIDs.TASK_TEMPLATE);
        viewMenu.addSeparator();
        addMenuItem(mbPref, viewMenu, ExtActionIDs.SPLIT_VIEW);
        addMenuItem(mbPref, viewMenu, ExtActionIDs.NAV_BAR_TOGGLE);

        viewMenu.addSeparator();
        addMenuItem(mbPref, viewMenu, ExtActionIDs.VIEW_CONTROL);

        // The layouts submenu is added to View first and then populated from the sandbox.
        LayoutsAction.LayoutsMenu layoutsMenu = new LayoutsAction.LayoutsMenu(instanceId);
        addMenu(mbPref, viewMenu, layoutsMenu, ExtActionIDs.LAYOUTS);

        layoutsMenu.populate(sandbox);

        viewMenu.addSeparator();
        addMenuItem(mbPref, viewMenu, ExtActionIDs.ZOOM_IN);
        addMenuItem(mbPref, viewMenu, ExtActionIDs.ZOOM_OUT);
        viewMenu.addSeparator();
        addMenuItem(mbPref, viewMenu, ExtActionIDs.SCROLL_INTO_VIEW);

        // keep the customs at the bottom
        addCustomCommands(mbPref, viewMenu, CustomCommandEditDialog.viewMenuText, true);

        ExtJMenu insertMenu = new ExtJMenu(resourceBundle.getString("Insert"));
        insertMenu.setName("m" + getName3() + "Insert");
        addMenuItem(mbPref, insertMenu, ExtActionIDs.INSERT_BEFORE);
        addMenuItem(mbPref, insertMenu, ExtActionIDs.INSERT_AFTER);
        insertMenu.addSeparator();
        addMenuItem(mbPref, insertMenu, ExtActionIDs.INSERT_RECURRING);
        insertMenu.addSeparator();
        addMenuItem(mbPref, insertMenu, ExtActionIDs.INSERT_TEMPLATE);

        ExtJMenu formatMenu = new ExtJMenu(resourceBundle.getString("Format"));
        formatMenu.setName("m" + getName3() + "Format");
        addMenuItem(mbPref, formatMenu, ExtActionIDs.AUTO_FIT_COLS);
        addMenuItem(mbPref, formatMenu, ExtActionIDs.AUTO_FIT_ROWS);

        formatMenu.addSeparator();
        // FORMAT_COLUMNS here and HELP_TOPICS in Help are added by key like the rest, although
        // populateToolbarMap does not put either key.
        addMenuItem(mbPref, formatMenu, ExtActionIDs.FORMAT_COLUMNS);
        addMenuItem(mbPref, formatMenu, ExtActionIDs.GANTT_OVERRIDE);

        ExtJMenu taskFuncsMenu = new ExtJMenu(resourceBundle.getString("TaskFuncsMnu"));
        taskFuncsMenu.setName("m" + getName3() + "TaskFuncs");
        addMenuItem(mbPref, taskFuncsMenu, ExtActionIDs.RENUMBER_TASKS);
        addMenuItem(mbPref, taskFuncsMenu, ExtActionIDs.ADD_LINKS);
        addMenuItem(mbPref, taskFuncsMenu, ExtActionIDs.REMOVE_DELAYS);
        addMenuItem(mbPref, taskFuncsMenu, ExtActionIDs.REMOVE_ACTUALS);
        addMenuItem(mbPref, taskFuncsMenu, ExtActionIDs.CHAIN_LINK);
        addMenuItem(mbPref, taskFuncsMenu, ExtActionIDs.CHAIN_DELINK);
        addMenuItem(mbPref, taskFuncsMenu, ExtActionIDs.CLOSE_TASKS);

        ExtJMenu resrcsMenu = new ExtJMenu(resourceBundle.getString("ResrcsMnu"));
        resrcsMenu.setName("m" + getName3() + "Resrcs");
        addMenuItem(mbPref, resrcsMenu, ExtActionIDs.RES_LEVEL);
        addMenuItem(mbPref, resrcsMenu, ExtActionIDs.ASSIGN);
        addMenuItem(mbPref, resrcsMenu, ExtActionIDs.FULFILL);

        addMenuItem(mbPref, resrcsMenu, ExtActionIDs.ALLOC_SEARCH);

        ExtJMenu outlineMenu = new ExtJMenu(resourceBundle.getString("OutlineMnu"));
        outlineMenu.setName("m" + getName3() + "Outline");
        addMenuItem(mbPref, outlineMenu, ExtActionIDs.INDENT);
        addMenuItem(mbPref, outlineMenu, ExtActionIDs.OUTDENT);
        addMenuItem(mbPref, outlineMenu, ExtActionIDs.SUMMARIZE);
        addMenuItem(mbPref, outlineMenu, ExtActionIDs.UNSUMMARIZE);
        addMenuItem(mbPref, outlineMenu, ExtActionIDs.SUMMARIZE_LEVEL);
        addMenuItem(mbPref, outlineMenu, ExtActionIDs.GENERATE_OUTLINE_CODE);

        ExtJMenu baselineMenu = new ExtJMenu(resourceBundle.getString("Baseline"));
        baselineMenu.setName("m" + getName3() + "Baseline");
        addMenuItem(mbPref, baselineMenu, ExtActionIDs.SAVE_BASELINE);
        addMenuItem(mbPref, baselineMenu, ExtActionIDs.REMOVE_BASELINE);
        addMenuItem(mbPref, baselineMenu, ExtActionIDs.SET_CURR_BASELINE);

        ExtJMenu interlinkMenu = new ExtJMenu(resourceBundle.getString("InterLinkMnu"));
        interlinkMenu.setName("m" + getName3() + "InterLink");
        addMenuItem(mbPref, interlinkMenu, ExtActionIDs.INTER_LINK_EDIT);
        addMenuItem(mbPref, interlinkMenu, ExtActionIDs.INTER_LINK_UPDATE);

        // Tools nests the Task Functions, Resources, Outline, Baseline and InterLink submenus,
        // which are fully built above, between its direct items.
        ExtJMenu toolsMenu = new ExtJMenu(resourceBundle.getString("Tools"));
        toolsMenu.setName("m" + getName3() + "Tools");
        toolsMenu.add(taskFuncsMenu);
        toolsMenu.add(resrcsMenu);
        toolsMenu.add(outlineMenu);

        toolsMenu.addSeparator();
        toolsMenu.add(baselineMenu);
        addMenuItem(mbPref, toolsMenu, ExtActionIDs.UPDATE_PROGRESS);
        addMenuItem(mbPref, toolsMenu, ExtActionIDs.POOLED_RISK);
        addMenuItem(mbPref, toolsMenu, ExtActionIDs.TRACKING_OPTIONS);
        toolsMenu.addSeparator();
        toolsMenu.add(interlinkMenu);

        toolsMenu.addSeparator();
        addMenuItem(mbPref, toolsMenu, ExtActionIDs.SORT);
        addMenuItem(mbPref, toolsMenu, ExtActionIDs.LOG_CAPTURE);
        toolsMenu.addSeparator();
        // keep customs just above options
        if (addCustomCommands(mbPref, toolsMenu, CustomCommandEditDialog.toolsMenuText, false)) {
            toolsMenu.addSeparator();
        }
        addMenuItem(mbPref, toolsMenu, ExtActionIDs.OPTIONS);

        ExtJMenu helpMenu = new ExtJMenu(resourceBundle.getString("Help"));
        helpMenu.setName("m" + getName3() + "Help");
        // keep customs at top
        if (addCustomCommands(mbPref, helpMenu, CustomCommandEditDialog.helpMenuText, false)) {
            helpMenu.addSeparator();
        }
        addMenuItem(mbPref, helpMenu, ExtActionIDs.HELP_TOPICS);

        addMenuItem(mbPref, helpMenu, ExtActionIDs.HELP_GENERAL);
        addMenuItem(mbPref, helpMenu, ExtActionIDs.HELP_SUPPORT);
        helpMenu.addSeparator();
        addMenuItem(mbPref, helpMenu, ExtActionIDs.ABOUT);

        // The bar is cleared a second time right before the seven menus are added, so it ends up
        // holding exactly these menus in this order.
        extJMenuBar.removeAll();
        extJMenuBar.add(fileMenu);
        extJMenuBar.add(editMenu);
        extJMenuBar.add(viewMenu);
        extJMenuBar.add(insertMenu);
        extJMenuBar.add(formatMenu);
        extJMenuBar.add(toolsMenu);
        extJMenuBar.add(helpMenu);
    }

    public PortfolioRankView.Selections selections = new PortfolioRankView.Selections();

    /**
     * fills the list of cargo providers
     *
     * @param itemMap
     * @param cargos
     */
    @Override
    public void populateItems(HashMap itemMap, ArrayList cargos) {
        // The list is emptied first, so repeated calls replace the providers instead of adding
        // duplicates. A key missing from itemMap makes HashMap.get return null, and ArrayList
        // stores that null as an element.
        cargos.clear();
        cargos.add(itemMap.get(ExtActionIDs.PORTFOLIO_PROJECT));
        cargos.add(itemMap.get(ExtActionIDs.PORTFOLIO_GANTT));
        cargos.add(itemMap.get(ExtActionIDs.PORTFOLIO_RANK));
        cargos.add(itemMap.get(ExtActionIDs.TASK_DISTR_VIEW));
        cargos.add(itemMap.get(ExtActionIDs.GRAPH_VIEW));
        cargos.add(itemMap.get(ExtActionIDs.PORT_FOLDER_VIEW));

        // The project tree is taken from the item map like the views. The org, job-class and skill
        // tree providers below are created anew on every call.
        cargos.add(itemMap.get(ExtActionIDs.PROJECT_TREE));

        cargos.add(new OrgTreeViewCargoProvider(sandbox, mainPanel, this, instanceId));
        cargos.add(new JobClassTreeViewCargoProvider(sandbox, mainPanel, this, instanceId));
        cargos.add(new SkillTreeViewCargoProvider(sandbox, mainPanel, this, instanceId));

        // Each report returned for kind 2 gets its own MasterReportCargoProvider, and an empty
        // iterator adds nothing. The kind is also passed as the third argument. The last argument
        // is 2 for kinds 2 and 19 and 1 for kinds 1 and 0.
        Iterator reports = sandbox.getMasterReports(2, instanceId);
        while (reports.hasNext()) {
            MasterReport rep = (MasterReport) reports.next();
            cargos.add(new MasterReportCargoProvider(sandbox, rep, 2, instanceId, 2));
        }

        // Labor-assignment, cost-assignment, links and task-step providers are inserted between
        // the kind-2 reports and the remaining report kinds, all bound to this tab and mainPanel.
        cargos.add(new LaborAssignCargoProvider(sandbox, mainPanel, this, instanceId));
        cargos.add(new CostAssignCargoProvider(sandbox, mainPanel, this, instanceId));

        cargos.add(new LinksCargoProvider(sandbox, mainPanel, this, instanceId));

        cargos.add(new TaskStepCargoProvider(sandbox, mainPanel, this, instanceId));

        // The same iterator variable is reused for kinds 1, 19 and 0 in turn. Each loop drains its
        // own iterator before the next query replaces it.
        reports = sandbox.getMasterReports(1, instanceId);
        while (reports.hasNext()) {
            MasterReport rep = (MasterReport) reports.next();
            cargos.add(new MasterReportCargoProvider(sandbox, rep, 1, instanceId, 1));
        }

        reports = sandbox.getMasterReports(19, instanceId);
        while (reports.hasNext()) {
            MasterReport rep = (MasterReport) reports.next();
            cargos.add(new MasterReportCargoProvider(sandbox, rep, 19, instanceId, 2));
        }

        reports = sandbox.getMasterReports(0, instanceId);
        while (reports.hasNext()) {
            MasterReport rep = (MasterReport) reports.next();
            cargos.add(new MasterReportCargoProvider(sandbox, rep, 0, instanceId, 1));
        }
    }

    /**
     * Created only by refreshToolbars and never cleared in this class; onMessage and canClose
     * check for null, so until it exists they skip the ranking steps.
     */
    private RankingDataMap rankingDataMap = null;

    /**
     * Codes 52 and 159 refresh task plans and code 110 refreshes the workplan; in each case
     * rankingDataMap.rebuildRankings(true) follows. The sandbox refresh runs first, so the rebuild
     * works on the updated data. Before the ranking map exists these codes cause no work here.
     * super.onMessage is called afterwards for every code, including these three.
     */
    @Override
    public void onMessage(Object evt, int code) {
        switch (code) {
        case 52:
            if (rankingDataMap != null) {
                sandbox.refreshTaskPlans();
                rankingDataMap.rebuildRankings(true);
            }
            break;
        case 110:
            if (rankingDataMap != null) {
                sandbox.refreshWorkplan();
                rankingDataMap.rebuildRankings(true);
            }
            break;
        case 159:
            if (rankingDataMap != null) {
                sandbox.refreshTaskPlans();
                rankingDataMap.rebuildRankings(true);
            }
            break;
        default:
            break;
        }
        super.onMessage(evt, code);
    }

    @Override
    public void addNotify() {
        // The person ID is read only after super.addNotify has attached the component, and it is
        // read again each time the tab is re-attached.
        super.addNotify();
        personId = Client.getCurrentUser().getPersonID();
    }

    /**
     * The first call builds a RankingDataMap from the sandbox and the current personId; every
     * later call returns that same instance. For example, if addNotify ran before the first call,
     * the map uses the logged-in user's ID, and a later change to personId does not rebuild it.
     */
    @Override
    public RankingDataMap refreshToolbars() {
        if (rankingDataMap == null) {
            rankingDataMap = new RankingDataMap(sandbox, personId);
        }
        return rankingDataMap;
    }

    @Override
    public void saveState() {
        // Event 50 is fired with this tab as the source before super.saveState, so listeners act
        // on it before the inherited state is saved.
        sandbox.getEventService().fireEvent(this, 50);
        super.saveState();
    }

    /**
     * Scheduler's own checks decide first, and a veto there returns false at once. Only after that
     * is the ranking map, if one was created, asked to confirm saving; a false answer keeps the
     * tab open. With no ranking map, the result is whatever super.canClose returned.
     */
    @Override
    public boolean canClose() {
        if (!super.canClose()) {
            return false;
        }
        if (rankingDataMap != null) {
            if (!rankingDataMap.confirmSave()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public LinkData getPendingLink() {
        // Returns the inherited pendingLink field as it stands.
        return pendingLink;
    }

    @Override
    public boolean closeTab() {
        // The release and reset below run only when super.closeTab() returns false, and this
        // method then returns true; when super returns true, it returns false with no cleanup.
        if (!super.closeTab()) {
            // releases the portfolio gantt cargo and resets the task templates
            Cargo ganttCargo = ((TaskGanttAction) itemMap.get(ExtActionIDs.PORTFOLIO_GANTT)).getCargo();

            // Null is passed as the first cargo argument with the gantt cargo as the second and
            // index 0 as the third.
            mainPanel.replaceCargo((Cargo) null, ganttCargo, 0);

            // The template action is fired directly with a synthetic ACTION_PERFORMED event whose
            // source is its nav bar button and whose command string is empty; the cast to
            // ViewAction is what gives access to navbarButton.
            TaskTemplateAction taskTemplateAction = (TaskTemplateAction) itemMap.get(ExtActionIDs.TASK_TEMPLATE);
            taskTemplateAction.actionPerformed(new ActionEvent(((ViewAction) taskTemplateAction).navbarButton,
                ActionEvent.ACTION_PERFORMED, ""));
            return true;
        }
        return false;
    }

}
