/*
 * Sets up the My Work workspace tab. populateToolbarMap fills the map with every action, spacer
 * and view under its ExtActionIDs key. populateMenuBar, applyDefaultLayout and mapLinkTarget then
 * work through entries stored under those same ids, so they depend on the map having been filled.
 * populateItems lists the five My Work views, then one cargo provider for each master report the
 * sandbox returns. Save actions that plugins attach under SAVE are moved to the SAVE_AS_WORKING
 * slot. Link view names are turned into view action ids through a cache built on the first lookup.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.actions.AboutPSNextAction;
import com.selsaza.psnext.actions.AddAssignmentsAction;
import com.selsaza.psnext.actions.AutoFitColsAction;
import com.selsaza.psnext.actions.AutoFitRowsAction;
import com.selsaza.psnext.actions.CollapseAllAction;
import com.selsaza.psnext.actions.EvalTimeRulesAction;
import com.selsaza.psnext.actions.ExitAction;
import com.selsaza.psnext.actions.ExpandAllAction;
import com.selsaza.psnext.actions.ExportSnapshotToClipboardAction;
import com.selsaza.psnext.actions.ExportSnapshotToFileAction;
import com.selsaza.psnext.actions.HelpGeneralAction;
import com.selsaza.psnext.actions.HelpSupportAction;
import com.selsaza.psnext.actions.LayoutsAction;
import com.selsaza.psnext.actions.NavBarToggleAction;
import com.selsaza.psnext.actions.PDFPageSetupAction;
import com.selsaza.psnext.actions.PageSetupAction;
import com.selsaza.psnext.actions.PrintAction;
import com.selsaza.psnext.actions.PrintHTMLAction;
import com.selsaza.psnext.actions.PrintPDFAction;
import com.selsaza.psnext.actions.PrintPreviewAction;
import com.selsaza.psnext.actions.PrinterPageSetupAction;
import com.selsaza.psnext.actions.SaveAsWorkingAction;
import com.selsaza.psnext.actions.ShowTasksAction;
import com.selsaza.psnext.actions.SubmitAction;
import com.selsaza.psnext.actions.ViewControlAction;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.MasterReportCargoProvider;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.ScrollIntoViewAction;
import com.selsaza.psnext.framework.ZoomInAction;
import com.selsaza.psnext.framework.ZoomOutAction;
import com.selsaza.psnext.framework.customize.CustomCommandEditDialog;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.projectplanner.actions.RefreshAction;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import unnamed.CalendarCargoAction;
import unnamed.MyGanttCargoAction;
import unnamed.OverviewView;
import unnamed.TasksView;
import unnamed.TimesheetView;

/**
 * MyWorkComponent is a Dockable component. It 
 * joins the Cargo container, the check out and 
 * commit GUI items, the actions and the menu bar.
 */
public class MyWorkComponent extends DockableComponent implements ClientListener, PluginParent {

	/**
	 * The File, View, Format, Tools and Help menu titles are read from this bundle.
	 */
	public static ResourceBundle schedulerBundle
		= ExtResourceBundle.forBaseName("projectplanner.Scheduler");
	public static ResourceBundle myWorkBundle
		= ExtResourceBundle.forBaseName("mywork.MyWorkComponent");

	/** Link view names mapped to this component's view ids, built by mapLinkTarget on first use. */
	private HashMap<String, String> linkValueCache = null;

	/**
	 * Default constructor
	 */
	public MyWorkComponent() {
		// component flags
		super(32L);
		// Gives "tabMyWork" for this class, since getName3 returns "MyWork"; the menus use the
		// same infix, as in "mMyWorkFile".
		setName("tab" + getName3());
	}

	/**
	 * @see com.selsaza.psnext.framework.DockableComponent#populateToolbarMap(MasterToolbarItemMap, boolean)
	 *
	 */
	@Override
	public void populateToolbarMap(MasterToolbarItemMap toolbarItemMap,
			boolean enable) {
		// Cleared first, so each call rebuilds the map in full and entries from an earlier call do
		// not remain.
		toolbarItemMap.clear();

		// Spacers and separators go into the map under their own ids, next to the actions, so they
		// are looked up the same way.
		toolbarItemMap.put(
			ExtActionIDs.DYNAMIC_SPACER,
			new ExtJToolBar.DynamicSpacer());
		toolbarItemMap.put(
			ExtActionIDs.SEPARATOR,
			new ExtJToolBar.Separator());

		toolbarItemMap.put(
			ExtActionIDs.FULL_SPACER,
			new ExtJToolBar.FullSpacer());

		toolbarItemMap.put(ExtActionIDs.EXIT, new ExitAction());
		// The toggle is bound to this component's left strip and to its tab id.
		toolbarItemMap.put(
			ExtActionIDs.NAV_BAR_TOGGLE,
			new NavBarToggleAction(this, leftStrip, getTabId()));

		// Options works on this component and its main panel; the Tools menu adds it last, under
		// OPTIONS.
		toolbarItemMap.put(
			ExtActionIDs.OPTIONS,
			new OptionsAction(this, mainPanel));

        // Refresh works on the sandbox inherited from the base class.
        toolbarItemMap.put(
            ExtActionIDs.REFRESH,
            new RefreshAction(super.sandbox));
		
		toolbarItemMap.put(
			ExtActionIDs.AUTO_FIT_COLS,
			new AutoFitColsAction());

		toolbarItemMap.put(
			ExtActionIDs.AUTO_FIT_ROWS,
			new AutoFitRowsAction());

		toolbarItemMap.put(
			ExtActionIDs.ZOOM_IN,
			new ZoomInAction());

		toolbarItemMap.put(
			ExtActionIDs.ZOOM_OUT,
			new ZoomOutAction());

		toolbarItemMap.put(
			ExtActionIDs.SCROLL_INTO_VIEW,
			new ScrollIntoViewAction());

		// The fully qualified name matches the imported PrintAction; both refer to the same class.
		toolbarItemMap.put(
			ExtActionIDs.PRINT,
			new com.selsaza.psnext.actions.PrintAction());

		toolbarItemMap.put(
			ExtActionIDs.PAGE_SETUP,
			new PageSetupAction());

		toolbarItemMap.put(
			ExtActionIDs.PRINTER_PAGE_SETUP,
			new PrinterPageSetupAction());

		toolbarItemMap.put(
			ExtActionIDs.PDF_PAGE_SETUP,
			new PDFPageSetupAction());

		toolbarItemMap.put(
			ExtActionIDs.PRINT_PREVIEW,
			new PrintPreviewAction());

		toolbarItemMap.put(
			ExtActionIDs.PRINT_PDF,
			new PrintPDFAction());

		toolbarItemMap.put(
			ExtActionIDs.PRINT_HTML,
			new PrintHTMLAction());

		toolbarItemMap.put(
			ExtActionIDs.EXPORT_SNAPSHOT_TO_CLIPBOARD,
			new ExportSnapshotToClipboardAction());

		toolbarItemMap.put(
			ExtActionIDs.EXPORT_SNAPSHOT_TO_FILE,
			new ExportSnapshotToFileAction());

		toolbarItemMap.put(
			ExtActionIDs.HELP_GENERAL,
			new HelpGeneralAction());

		toolbarItemMap.put(
			ExtActionIDs.HELP_SUPPORT,
			new HelpSupportAction());

		toolbarItemMap.put(
			ExtActionIDs.ABOUT,
			new AboutPSNextAction());

		// The view preference list and the layouts action take instanceId as well as the sandbox,
		// which ties them to this instance of the component.
		toolbarItemMap.put(
			ExtActionIDs.VIEW_PREF_LIST,
			new ViewPrefListCombo(super.sandbox, this, instanceId));
		toolbarItemMap.put(
			ExtActionIDs.VIEW_CONTROL,
			new ViewControlAction(super.sandbox, this.mainPanel));
			
		toolbarItemMap.put(
				ExtActionIDs.LAYOUTS,
				new LayoutsAction(super.sandbox, instanceId));

		// Save as working and Submit are the two File menu items placed ahead of the page setup,
		// print and snapshot submenus.
		toolbarItemMap.put(ExtActionIDs.SAVE_AS_WORKING, new SaveAsWorkingAction());
		toolbarItemMap.put(ExtActionIDs.SUBMIT, new SubmitAction());
		
		toolbarItemMap.put(ExtActionIDs.EXPAND_ALL, new ExpandAllAction());
		toolbarItemMap.put(ExtActionIDs.COLLAPSE_ALL, new CollapseAllAction());
		
		toolbarItemMap.put(ExtActionIDs.ADD_ASSIGNMENTS, new AddAssignmentsAction());
		toolbarItemMap.put(ExtActionIDs.EVAL_TIME_RULES, new EvalTimeRulesAction());
		toolbarItemMap.put(ExtActionIDs.SHOW_TASKS, new ShowTasksAction());
		
		// Registers the five My Work views, each built with the sandbox, the main panel it docks
		// into, this component and instanceId. populateMenuBar, populateItems, applyDefaultLayout
		// and mapLinkTarget all use these same five ids in the order Overview, Timesheet, Tasks,
		// Calendar, Gantt.
		toolbarItemMap.put(ExtActionIDs.MY_WORK_OVERVIEW,
			new OverviewView(super.sandbox, mainPanel, this, instanceId));

		toolbarItemMap.put(ExtActionIDs.MY_WORK_TIMESHEET,
			new TimesheetView(super.sandbox, mainPanel, this, instanceId));
		toolbarItemMap.put(ExtActionIDs.MY_WORK_TASKS,
			new TasksView(super.sandbox, mainPanel, this, instanceId));
		toolbarItemMap.put(ExtActionIDs.MY_WORK_CALENDAR,
			new CalendarCargoAction(super.sandbox, mainPanel, this, instanceId));
		toolbarItemMap.put(ExtActionIDs.MY_WORK_GANTT,
			new MyGanttCargoAction(super.sandbox, mainPanel, this, instanceId));
		// Called after the last put, so every entry placed above is in the map when ids are
		// assigned.
		toolbarItemMap.assignItemIds();
		
		// Reads the view-control entry back from itemMap, which must hold an ExtAction under
		// VIEW_CONTROL for the cast. It then sets that entry's text at index 1 to the key
		// "dlgViewControl.ProjectControl".
		ExtAction mntmShowViewControl =
			(ExtAction) itemMap.get(ExtActionIDs.VIEW_CONTROL);
		mntmShowViewControl.setTextAt(1, "dlgViewControl.ProjectControl");
	}

	/**
	 * @see com.selsaza.psnext.framework.DockableComponent#populateMenuBar(ExtJMenuBar, MenuBarPreference)
	 *
	 */
	@Override
	public void populateMenuBar(ExtJMenuBar menubar, MenuBarPreference menubarPref) {
		// The bar starts empty and is rebuilt from scratch on each call; each menu is built in
		// full before it is attached at the end.
		menubar.removeAll();
        
		//setup page menu
		ExtJMenu pageSetupMenu = PagePrinter.createPageSetupMenu();
		// The page setup, print and snapshot submenus are built first and are later placed under
		// File, after Submit and a separator.
		addMenuItem(menubarPref, pageSetupMenu, ExtActionIDs.PAGE_SETUP);
  		addMenuItem(menubarPref, pageSetupMenu, ExtActionIDs.PRINTER_PAGE_SETUP);
  		addMenuItem(menubarPref, pageSetupMenu, ExtActionIDs.PDF_PAGE_SETUP);

  		//setup print menu    
		ExtJMenu printPreviewMenu = PagePrinter.createPrintMenu();
		addMenuItem(menubarPref, printPreviewMenu, ExtActionIDs.PRINT_PREVIEW);
		addMenuItem(menubarPref, printPreviewMenu, ExtActionIDs.PRINT);
		addMenuItem(menubarPref, printPreviewMenu, ExtActionIDs.PRINT_PDF);
		addMenuItem(menubarPref, printPreviewMenu, ExtActionIDs.PRINT_HTML);

		//setup the snapshot menu
		ExtJMenu snapshotMenu = PagePrinter.createSnapshotMenu();
		addMenuItem(menubarPref, snapshotMenu, ExtActionIDs.EXPORT_SNAPSHOT_TO_CLIPBOARD);
		addMenuItem(menubarPref, snapshotMenu, ExtActionIDs.EXPORT_SNAPSHOT_TO_FILE);

        ExtJMenu fileMenu = new ExtJMenu(schedulerBundle.getString("File"));
        fileMenu.setName("m" + getName3() + "File");

        addMenuItem(menubarPref, fileMenu, ExtActionIDs.SAVE_AS_WORKING);
        addMenuItem(menubarPref, fileMenu, ExtActionIDs.SUBMIT);
        
        fileMenu.addSeparator();
        
        //hook up submenus
        fileMenu.add(pageSetupMenu);
  		fileMenu.add(printPreviewMenu);
  		fileMenu.add(snapshotMenu);
		fileMenu.addSeparator();
		// A separator is added after the custom File commands only when addCustomCommands reports
		// that it added some. Without that check, two separators would sit directly before Exit.
		if (addCustomCommands(menubarPref, fileMenu, CustomCommandEditDialog.fileMenuText, false)) {
			fileMenu.addSeparator();
		}
		addMenuItem(menubarPref, fileMenu, ExtActionIDs.EXIT);

		ExtJMenu viewMenu = new ExtJMenu(schedulerBundle.getString("View"));
		viewMenu.setName("m" + getName3() + "View");

        // Refresh heads the View menu, followed by a separator and the view items.
        addMenuItem(menubarPref, viewMenu, ExtActionIDs.REFRESH);
        viewMenu.addSeparator();

        // Each of the five views becomes a check-box item, in the same order used when the views
        // were registered.
        addCheckBoxMenuItem(menubarPref, viewMenu, ExtActionIDs.MY_WORK_OVERVIEW);
        addCheckBoxMenuItem(menubarPref, viewMenu, ExtActionIDs.MY_WORK_TIMESHEET);
        addCheckBoxMenuItem(menubarPref, viewMenu, ExtActionIDs.MY_WORK_TASKS);
        addCheckBoxMenuItem(menubarPref, viewMenu, ExtActionIDs.MY_WORK_CALENDAR);
        addCheckBoxMenuItem(menubarPref, viewMenu, ExtActionIDs.MY_WORK_GANTT);

        viewMenu.addSeparator();
		addMenuItem(menubarPref, viewMenu, ExtActionIDs.NAV_BAR_TOGGLE);

		viewMenu.addSeparator();		
		addMenuItem(menubarPref, viewMenu, ExtActionIDs.VIEW_CONTROL);
		
		// The layouts submenu is added under the LAYOUTS id for this instance and is then filled
		// from the sandbox.
		LayoutsAction.LayoutsMenu menuLayouts = new LayoutsAction.LayoutsMenu(instanceId);
		addMenu(menubarPref, viewMenu, menuLayouts, ExtActionIDs.LAYOUTS);
		menuLayouts.populate(super.sandbox);
        
		viewMenu.addSeparator();
		addMenuItem(menubarPref, viewMenu, ExtActionIDs.ZOOM_IN);
		addMenuItem(menubarPref, viewMenu, ExtActionIDs.ZOOM_OUT);

		viewMenu.addSeparator();
		addMenuItem(menubarPref, viewMenu, ExtActionIDs.SCROLL_INTO_VIEW);

		// The View menu's custom commands are passed true as the last argument. Their result is
		// not checked because nothing follows them in this menu.
		addCustomCommands(menubarPref, viewMenu, CustomCommandEditDialog.viewMenuText, true);

		ExtJMenu format = new ExtJMenu(schedulerBundle.getString("Format"));
		format.setName("m" + getName3() + "Format");
		
		addMenuItem(menubarPref, format, ExtActionIDs.AUTO_FIT_COLS);
		addMenuItem(menubarPref, format, ExtActionIDs.AUTO_FIT_ROWS);

		ExtJMenu tools = new ExtJMenu(schedulerBundle.getString("Tools"));
		tools.setName("m" + getName3() + "Tools");
		
        addMenuItem(menubarPref, tools, ExtActionIDs.EXPAND_ALL);
        addMenuItem(menubarPref, tools, ExtActionIDs.COLLAPSE_ALL);
        tools.addSeparator();
        addMenuItem(menubarPref, tools, ExtActionIDs.ADD_ASSIGNMENTS);
        addMenuItem(menubarPref, tools, ExtActionIDs.SHOW_TASKS);
        addMenuItem(menubarPref, tools, ExtActionIDs.EVAL_TIME_RULES);
        tools.addSeparator();
		if (addCustomCommands(menubarPref, tools, CustomCommandEditDialog.toolsMenuText, false)) {
			tools.addSeparator();
		}
		addMenuItem(menubarPref, tools, ExtActionIDs.OPTIONS);

		ExtJMenu help = new ExtJMenu(schedulerBundle.getString("Help"));
		help.setName("m" + getName3() + "Help");
		// Custom Help commands go at the top of the Help menu, with a separator added only if any
		// were added.
		if (addCustomCommands(menubarPref, help, CustomCommandEditDialog.helpMenuText, false)) {
			help.addSeparator();
		}
		addMenuItem(menubarPref, help, ExtActionIDs.HELP);
		addMenuItem(menubarPref, help, ExtActionIDs.HELP_GENERAL);
		addMenuItem(menubarPref, help, ExtActionIDs.HELP_SUPPORT);
		help.addSeparator();
		addMenuItem(menubarPref, help, ExtActionIDs.ABOUT);

		// The menus are attached in the order File, View, Format, Tools, Help.
		menubar.removeAll();
		menubar.add(fileMenu);
		menubar.add(viewMenu);
		menubar.add(format);
		menubar.add(tools);
		menubar.add(help);
	}


	/**
	 * @see com.selsaza.psnext.framework.DockableComponent#populateItems(java.util.HashMap, java.util.ArrayList)
	 *
	 */
	@Override
	public void populateItems(HashMap map, ArrayList list) {
		// The list is rebuilt from scratch. The five views come first in fixed order, each looked
		// up in map by id; an id with no entry adds null to the list.
		list.clear();
		list.add(map.get(ExtActionIDs.MY_WORK_OVERVIEW));
		list.add(map.get(ExtActionIDs.MY_WORK_TIMESHEET));
		list.add(map.get(ExtActionIDs.MY_WORK_TASKS));
		list.add(map.get(ExtActionIDs.MY_WORK_CALENDAR));
		list.add(map.get(ExtActionIDs.MY_WORK_GANTT));
		
		// Then one MasterReportCargoProvider is added for each master report the sandbox returns
		// for the constant 14 and this instance. The same 14, instanceId and 2 are passed to each
		// provider.
		Iterator masterReports = super.sandbox.getMasterReports(14, instanceId);
		while (masterReports.hasNext()) {
			MasterReport report = (MasterReport)masterReports.next();
			list.add(new MasterReportCargoProvider(sandbox, report, 14, instanceId, 2));
		}
	}
	
	@Override
	public LinkData getPendingLink() {
		// Returns the pendingLink field held by the base class.
		return pendingLink;
	}

	/** The views register their Save under SAVE; this workspace's Save is SAVE_AS_WORKING. */
	@Override
	public void attachAction(Integer id, ExtAction pluginAction) {
		// Any id other than SAVE passes through unchanged.
		super.attachAction(ExtActionIDs.SAVE.equals(id) ? ExtActionIDs.SAVE_AS_WORKING : id, pluginAction);
	}

	@Override
	public void detachAction(Integer id, ExtAction pluginAction) {
		// Uses the same SAVE to SAVE_AS_WORKING mapping as attachAction, so a detach targets the
		// slot the action was attached to.
		super.detachAction(ExtActionIDs.SAVE.equals(id) ? ExtActionIDs.SAVE_AS_WORKING : id, pluginAction);
	}

	@Override
	public boolean canClose() {
		if (!super.canClose()) return false;
		return true;	
	}
	
	@Override
	public boolean applyDefaultLayout() {
		// When the base class applies no layout, this docks the cargo of the first view found in
		// itemMap, trying Overview, Timesheet, Tasks, Calendar and Gantt in turn, and returns
		// true. For example, with no Overview entry but a Timesheet entry, only the Timesheet
		// cargo is docked. When the base class does apply a layout, the method returns false.
		if (!super.applyDefaultLayout()) {
			Integer[] viewIds = {ExtActionIDs.MY_WORK_OVERVIEW,
					ExtActionIDs.MY_WORK_TIMESHEET,
					ExtActionIDs.MY_WORK_TASKS,
					ExtActionIDs.MY_WORK_CALENDAR,
					ExtActionIDs.MY_WORK_GANTT};
			for (int i=0; i<viewIds.length; i++) {
				CargoProvider cp = (CargoProvider) itemMap.get(viewIds[i]);
				if (cp != null) {
					Cargo cargo = cp.getCargo();
					// The cargo is docked with a null first argument and 0 as the last; the break
					// stops after the first view found.
					mainPanel.dock(null, cargo, 0);
					break;
				}
			}
			return true;
		} else {
			return false;
		}	
	}

	@Override
	public String mapLinkTarget(String toMap) {
		// The cache is built on the first call only, from the view actions in itemMap at that
		// moment, and later calls reuse it. The casts need each of the five ids to hold a
		// CargoViewAction whose id is a String.
		if (linkValueCache == null) {
			linkValueCache = new HashMap<String, String>(); 
			
			CargoViewAction cvaOverview = (CargoViewAction) itemMap.get(ExtActionIDs.MY_WORK_OVERVIEW);
			String overviewId = (String) cvaOverview.getId();
			// LinkData.viewNames entries 9 through 13 map, in that order, to the Overview,
			// Timesheet, Tasks, Calendar and Gantt action ids.
			linkValueCache.put(LinkData.viewNames[9], overviewId);
			
			CargoViewAction cvaTimesheet = (CargoViewAction) itemMap.get(ExtActionIDs.MY_WORK_TIMESHEET);
			String timesheetId = (String) cvaTimesheet.getId();
			linkValueCache.put(LinkData.viewNames[10], timesheetId);
			
			CargoViewAction cvaTasks = (CargoViewAction) itemMap.get(ExtActionIDs.MY_WORK_TASKS);
			String tasksId = (String) cvaTasks.getId();
			linkValueCache.put(LinkData.viewNames[11], tasksId);
			
			CargoViewAction cvaCalendar = (CargoViewAction) itemMap.get(ExtActionIDs.MY_WORK_CALENDAR);
			String calendarId = (String) cvaCalendar.getId();
			linkValueCache.put(LinkData.viewNames[12], calendarId);
			
			CargoViewAction cvaGantt = (CargoViewAction) itemMap.get(ExtActionIDs.MY_WORK_GANTT);
			String ganttId = (String) cvaGantt.getId();
			linkValueCache.put(LinkData.viewNames[13], ganttId);
		}
		
		// Returns null for any name other than those five.
		return (String) linkValueCache.get(toMap);
	}

	@Override
	public String getName3() {
		// A fixed infix used in the tab name and in every menu name this class builds.
		return "MyWork";
	}

}
