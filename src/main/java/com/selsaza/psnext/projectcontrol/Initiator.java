/*
 * Sets up the project control tab of the scheduler. populateToolbarMap fills an ID-keyed map with
 * actions, status widgets and spacers. populateMenuBar builds the File, Edit, View, Format, Tools
 * and Help menus by action ID. populateItems lists the dockable entries: the project action, then
 * the project tree, then the master reports. applyDefaultLayout docks the project action and an
 * affinity group. hasControlRight() gates the project action in the toolbar map, the item list and
 * the default layout, so the lookups of ID 106 depend on that right being held when the map was
 * built.
 */
package com.selsaza.psnext.projectcontrol;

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
import com.selsaza.psnext.actions.UndoAction;
import com.selsaza.psnext.actions.UndoActionList;
import com.selsaza.psnext.actions.ViewControlAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.CargoFormProvider;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.MasterReportCargoProvider;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.CustomCommandEditDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.projectplanner.ProjectStatusPanel;
import com.selsaza.psnext.projectplanner.Scheduler;
import com.selsaza.psnext.projectplanner.actions.CloseAction;
import com.selsaza.psnext.projectplanner.actions.CloseAllAction;
import com.selsaza.psnext.projectplanner.actions.NewAction;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.projectplanner.actions.PermissionAction;
import com.selsaza.psnext.projectplanner.actions.ProjectAction;
import com.selsaza.psnext.projectplanner.actions.ProjectTreeAction;
import com.selsaza.psnext.projectplanner.actions.RefreshAction;
import com.selsaza.psnext.projectplanner.actions.ReopenAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.projectplanner.actions.SaveAllAction;
import com.selsaza.psnext.projectplanner.actions.SaveAsAction;
import com.selsaza.psnext.projectplanner.actions.TrackingOptionsAction;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.PagePrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

public class Initiator extends Scheduler
{
    // Resource bundles; the scheduler bundle supplies the menu titles
    public static ResourceBundle schedulerBundle = ExtResourceBundle.loadBundle("projectplanner.Scheduler");
    /**
     * Loaded once when the class is initialised, like schedulerBundle; the menus below draw their
     * titles from schedulerBundle only.
     */
    public static ResourceBundle initiatorBundle = ExtResourceBundle.loadBundle("projectplanner.Initiator");
    private static Log         log8      = Log.getLoggerFor(Initiator.class);

    /**
     * Master report pane whose field provider is the sandbox project for the pane's scope rather
     * than a separate provider object.
     */
    static public class ProjectControlProjectPane extends MasterReportCargoProvider.ProjectImpl
    {
        private static final long serialVersionUID = 1L;

        public ProjectControlProjectPane(Sandbox sandbox, MasterReport order, long reportID)
        {
            super(sandbox, order, reportID);
        }

        @Override
        public FieldDataProvider createProvider()
        {
            // The project of the pane's scope is put in context 1 before it is returned, so the
            // report's fields read the same instance.
            Project rc = sandbox.getProject(fieldProvider.getScope());
            fieldProvider.putContext(1, (Object) rc);
            return rc;
        }

    }

    /**
     * The component name comes from getName3(), so it is "tabProjectControl", and the menu names
     * built later share the "ProjectControl" part.
     */
    public Initiator()
    {
        super(2);
        setName("tab" + getName3());
    }

    // Name used to build the component and menu names
    @Override
    public String getName3()
    {
        return "ProjectControl";
    }

    /**
     * Asks the current client user on every call, so callers always see the user's present rights.
     * populateToolbarMap, populateItems and applyDefaultLayout all use it.
     */
    public boolean hasControlRight()
    {
        return Client.getUser().hasRight(Rights.rightBit1AltSet);
    }

    /**
     * Rebuilds the whole toolbar item map, keying each action, spacer, separator, combo or status
     * panel by its ExtActionIDs constant. populateMenuBar, populateItems and applyDefaultLayout
     * later look these entries up by the same IDs.
     */
    @Override
    public void populateToolbarMap(MasterToolbarItemMap itemMap, boolean magic)
    {
        // Clearing first means nothing from an earlier build survives. For example, the project
        // action is gone from the map if the right check now leaves it out.
        itemMap.clear();
        itemMap.put(ExtActionIDs.actionIdMinus99, new ExtJToolBar.DynamicSpacer());
        itemMap.put(ExtActionIDs.actionIdMinus96, new ExtJToolBar.Separator());

        itemMap.put(ExtActionIDs.actionIdMinus98, new ExtJToolBar.FullSpacer());

        itemMap.put(ExtActionIDs.actionId45, new NewAction(sandbox, instanceId));
        itemMap.put(ExtActionIDs.actionId46, new OpenAction(sandbox, true, instanceId));
        itemMap.put(ExtActionIDs.actionId114, new ReopenAction(sandbox, instanceId));
        itemMap.put(ExtActionIDs.actionId47, new CloseAction(sandbox, instanceId));
        itemMap.put(ExtActionIDs.actionId48, new CloseAllAction(sandbox, instanceId));
        itemMap.put(ExtActionIDs.actionId49, new SaveAction(sandbox, instanceId));
        itemMap.put(ExtActionIDs.actionId51, new SaveAsAction(sandbox, instanceId));
        itemMap.put(ExtActionIDs.actionId52, new SaveAllAction(sandbox, instanceId));
        itemMap.put(ExtActionIDs.actionId232, new PermissionAction(sandbox, instanceId));
        itemMap.put(ExtActionIDs.actionId59, new ExitAction());
        itemMap.put(ExtActionIDs.actionId125, new NavBarToggleAction(this, leftStrip, getTabId()));
        itemMap.put(ExtActionIDs.actionId62, new DockableComponent.OptionsAction(this, mainPanel));
        itemMap.put(ExtActionIDs.actionId70, new TrackingOptionsAction(sandbox, instanceId));

        itemMap.put(ExtActionIDs.actionId77, new RefreshAction(sandbox));

        itemMap.put(ExtActionIDs.actionId79, new UndoAction(sandbox));
        itemMap.put(ExtActionIDs.actionId80, new UndoActionList(sandbox));
        itemMap.put(ExtActionIDs.actionId81, new RedoAction(sandbox));
        itemMap.put(ExtActionIDs.actionId82, new RedoActionList(sandbox));
        itemMap.put(ExtActionIDs.actionId1, new CutAction());
        itemMap.put(ExtActionIDs.actionId2, new CopyAction());
        itemMap.put(ExtActionIDs.actionId3, new PasteAction());
        itemMap.put(ExtActionIDs.actionId231, new PasteSpecialAction());
        itemMap.put(ExtActionIDs.actionId20, new AutoFitColsAction());
        itemMap.put(ExtActionIDs.actionId21, new AutoFitRowsAction());
        itemMap.put(ExtActionIDs.actionId6, new ClearAction());
        itemMap.put(ExtActionIDs.actionId9, new SelectAllAction());
        itemMap.put(ExtActionIDs.actionId7, new DeleteAction());

        itemMap.put(ExtActionIDs.actionId14, new PrintAction());
        itemMap.put(ExtActionIDs.actionId15, new PageSetupAction());
        itemMap.put(ExtActionIDs.actionId37, new PrinterPageSetupAction());
        itemMap.put(ExtActionIDs.actionId38, new PDFPageSetupAction());
        itemMap.put(ExtActionIDs.actionId16, new PrintPreviewAction());
        itemMap.put(ExtActionIDs.actionId24, new PrintPDFAction());
        itemMap.put(ExtActionIDs.actionId39, new PrintHTMLAction());

        itemMap.put(ExtActionIDs.actionId25, new ExportSnapshotToClipboardAction());
        itemMap.put(ExtActionIDs.actionId26, new ExportSnapshotToFileAction());
        itemMap.put(ExtActionIDs.actionId85, new HelpGeneralAction());
        itemMap.put(ExtActionIDs.actionId86, new HelpSupportAction());
        itemMap.put(ExtActionIDs.actionId87, new AboutPSNextAction());
        itemMap.put(ExtActionIDs.actionId88, new DockableComponent.ViewPrefListCombo(sandbox, this, instanceId));
        // The status panel and its filter and navigation actions share the sandbox and instanceId,
        // so they act on the same tab instance.
        itemMap.put(ExtActionIDs.actionId94, new ProjectStatusPanel(sandbox, instanceId));
        itemMap.put(ExtActionIDs.actionId95, new ProjectStatusPanel.SetFilterAction(sandbox, this, instanceId));
        itemMap.put(ExtActionIDs.actionId102, new ProjectStatusPanel.FilterOffAction(sandbox, this, instanceId));

        itemMap.put(ExtActionIDs.actionId22, new ProjectStatusPanel.PreviousAction(sandbox, this, null, instanceId));
        itemMap.put(ExtActionIDs.actionId23, new ProjectStatusPanel.NextAction(sandbox, this, null, instanceId));

        itemMap.put(ExtActionIDs.actionId120, new ViewControlAction(sandbox, mainPanel));

        itemMap.put(ExtActionIDs.actionId122, new LayoutsAction(sandbox, instanceId));
        itemMap.put(ExtActionIDs.actionId143, new FilterControl(this, instanceId, 1));

        // The project action is left out only when magic is true and the user lacks the control
        // right. With magic false it is always added; with the right held it is always added.
        if (hasControlRight() || !magic)
        {
            itemMap.put(ExtActionIDs.actionId106, new ProjectAction(sandbox, mainPanel, this, instanceId));
        }

        itemMap.put(ExtActionIDs.actionId202, new ProjectTreeAction(sandbox, mainPanel, this, instanceId));

        // Called after the last put so that the ID assignment covers every entry added above.
        itemMap.assignItemIds();

        // ID 120 is put unconditionally above, so this lookup always finds the view control
        // action. It overrides text slot 1 with the project control key.
        ExtAction rc = (ExtAction) itemMap.get(ExtActionIDs.actionId120);
        rc.setTextAt(1, "dlgViewControl.ProjectControl");
    }

    /**
     * Builds the three printing submenus first, then the six top-level menus, and nests the
     * printing submenus inside File. Each item is fetched by action ID and filtered through prefs
     * by the inherited add helpers.
     */
    @Override
    public void populateMenuBar(ExtJMenuBar menus, MenuBarPreference prefs)
    {
        menus.removeAll();

        ExtJMenu pageSetup = PagePrinter.createPageSetupMenu();
        addMenuItem(prefs, pageSetup, ExtActionIDs.actionId15);
        addMenuItem(prefs, pageSetup, ExtActionIDs.actionId37);
        addMenuItem(prefs, pageSetup, ExtActionIDs.actionId38);

        ExtJMenu print = PagePrinter.createPrintMenu();
        addMenuItem(prefs, print, ExtActionIDs.actionId16);
        addMenuItem(prefs, print, ExtActionIDs.actionId14);
        addMenuItem(prefs, print, ExtActionIDs.actionId24);
        addMenuItem(prefs, print, ExtActionIDs.actionId39);

        ExtJMenu snapshot = PagePrinter.createSnapshotMenu();
        addMenuItem(prefs, snapshot, ExtActionIDs.actionId25);
        addMenuItem(prefs, snapshot, ExtActionIDs.actionId26);

        ExtJMenu file = new ExtJMenu(schedulerBundle, "File");
        // Menu names follow "m" + getName3() + title, for example "mProjectControlFile"; Edit,
        // View, Format, Tools and Help use the same pattern.
        file.setName("m" + getName3() + "File");

        ExtJMenu newItem = new ExtJMenu();
        // addTypeMenuItems may return null. In that case New is added as a plain item; otherwise
        // the returned submenu is added under the New action's ID.
        newItem = (ExtJMenu) NewAction.addTypeMenuItems(sandbox, instanceId, newItem);

        if (newItem == null) addMenuItem(prefs, file, ExtActionIDs.actionId45);
        else addMenu(prefs, file, newItem, ExtActionIDs.actionId45);

        addMenuItem(prefs, file, ExtActionIDs.actionId46);
        ReopenAction.ReopenMenu reopenItem = new ReopenAction.ReopenMenu(instanceId);
        // The MRU list is unhooked from the previous reopen menu before the new one replaces it in
        // fileMenu. This keeps the list tracking only the menu of the current build, and
        // rebuildAll then fills the new menu for this instance.
        ProjectMRUList mru = Client.getPlannerData().getProjectMRUList();
        mru.removeMenu(super.fileMenu);
        super.fileMenu = (ExtJMenu) addMenu(prefs, file, reopenItem, ExtActionIDs.actionId114);
        mru.addMenu(super.fileMenu);
        mru.rebuildAll(instanceId);

        file.addSeparator();
        addMenuItem(prefs, file, ExtActionIDs.actionId47);
        addMenuItem(prefs, file, ExtActionIDs.actionId48);

        file.addSeparator();
        addMenuItem(prefs, file, ExtActionIDs.actionId49);
        addMenuItem(prefs, file, ExtActionIDs.actionId51);
        addMenuItem(prefs, file, ExtActionIDs.actionId52);

        file.addSeparator();
        addMenuItem(prefs, file, ExtActionIDs.actionId232);

        file.addSeparator();
        // The page setup, print and snapshot submenus were filled before File existed, so they
        // arrive here complete.
        file.add(pageSetup);
        file.add(print);
        file.add(snapshot);

        file.addSeparator();
        // The separator after the custom commands is added only when addCustomCommands returns
        // true, so File never gets two separators in a row before Exit. Tools and Help follow the
        // same pattern.
        if (addCustomCommands(prefs, file, CustomCommandEditDialog.fileMenuText, false)) file.addSeparator();
        addMenuItem(prefs, file, ExtActionIDs.actionId59);

        ExtJMenu edit = new ExtJMenu(schedulerBundle, "Edit");
        edit.setName("m" + getName3() + "Edit");

        addMenuItem(prefs, edit, ExtActionIDs.actionId79);
        addMenuItem(prefs, edit, ExtActionIDs.actionId81);

        edit.addSeparator();
        addMenuItem(prefs, edit, ExtActionIDs.actionId1);
        addMenuItem(prefs, edit, ExtActionIDs.actionId2);
        addMenuItem(prefs, edit, ExtActionIDs.actionId3);
        addMenuItem(prefs, edit, ExtActionIDs.actionId231);
        addMenuItem(prefs, edit, ExtActionIDs.actionId9);

        edit.addSeparator();
        addMenuItem(prefs, edit, ExtActionIDs.actionId6); // clear
        addMenuItem(prefs, edit, ExtActionIDs.actionId7);// delete

        ExtJMenu view = new ExtJMenu(schedulerBundle, "View");
        view.setName("m" + getName3() + "View");

        addMenuItem(prefs, view, ExtActionIDs.actionId77);

        view.addSeparator();
        // Shown as a checkbox item, unlike the other View entries, which use addMenuItem.
        addCheckBoxMenuItem(prefs, view, ExtActionIDs.actionId106);// project

        view.addSeparator();
        addMenuItem(prefs, view, ExtActionIDs.actionId125);
        view.addSeparator();

        addMenuItem(prefs, view, ExtActionIDs.actionId120);

        LayoutsAction.LayoutsMenu layouts = new LayoutsAction.LayoutsMenu(instanceId);
        addMenu(prefs, view, layouts, ExtActionIDs.actionId122);
        // The layouts menu is populated from the sandbox after it has been added to View.
        layouts.populate(sandbox);

        // Unlike the File, Tools and Help calls, this one passes true and ignores the result,
        // because nothing follows it in View.
        addCustomCommands(prefs, view, CustomCommandEditDialog.viewMenuText, true);

        ExtJMenu format = new ExtJMenu(schedulerBundle, "Format");
        format.setName("m" + getName3() + "Format");

        addMenuItem(prefs, format, ExtActionIDs.actionId20);
        addMenuItem(prefs, format, ExtActionIDs.actionId21);

        ExtJMenu tools = new ExtJMenu(schedulerBundle, "Tools");
        tools.setName("m" + getName3() + "Tools");

        addMenuItem(prefs, tools, ExtActionIDs.actionId70);

        tools.addSeparator();
        if (addCustomCommands(prefs, tools, CustomCommandEditDialog.toolsMenuText, false)) tools.addSeparator();

        addMenuItem(prefs, tools, ExtActionIDs.actionId62);

        ExtJMenu help = new ExtJMenu(schedulerBundle, "Help");
        help.setName("m" + getName3() + "Help");

        if (addCustomCommands(prefs, help, CustomCommandEditDialog.helpMenuText, false)) help.addSeparator();

        addMenuItem(prefs, help, ExtActionIDs.actionId84);
        addMenuItem(prefs, help, ExtActionIDs.actionId85);
        addMenuItem(prefs, help, ExtActionIDs.actionId86);
        help.addSeparator();
        addMenuItem(prefs, help, ExtActionIDs.actionId87);

        // Top-level order on the bar is File, Edit, View, Format, Tools, Help.
        menus.removeAll();
        menus.add(file);
        menus.add(edit);
        menus.add(view);
        menus.add(format);
        menus.add(tools);

        menus.add(help);

    }

    /**
     * Refills items from scratch using entries from copy, a map keyed by action ID. The project
     * action is added only with the control right, and the project tree always. Then a
     * MasterReportCargoProvider is added for each report from sandbox.getMasterReports(1, ...),
     * followed by those from getMasterReports(0, ...), each tagged with the same 1 or 0.
     */
    @Override
    public void populateItems(HashMap copy, ArrayList items)
    {
        items.clear();
        if (hasControlRight())
        {
            items.add(copy.get(ExtActionIDs.actionId106));
        }
        items.add(copy.get(ExtActionIDs.actionId202));

        // Raw iterator; each element is cast to MasterReport, so the sandbox must yield only
        // MasterReport objects here.
        Iterator e = sandbox.getMasterReports(1, instanceId);
        while (e.hasNext())
        {
            MasterReport order = (MasterReport) e.next();
            items.add(new MasterReportCargoProvider(sandbox, order, 1, instanceId, 1));
        }

        e = sandbox.getMasterReports(0, instanceId);
        while (e.hasNext())
        {
            MasterReport order = (MasterReport) e.next();
            items.add(new MasterReportCargoProvider(sandbox, order, 0, instanceId, 1));
        }

    }

    @Override
    public boolean clientCanHandle()
    {
        // Returns false whenever the superclass does and true otherwise, so the result equals the
        // superclass result.
        boolean cliCanHandle = super.clientCanHandle();

        if (cliCanHandle == false) return false;

        return true;

    }

    @Override
    public LinkData getPendingLink()
    {
        // Returns the inherited pendingLink field as is.
        return pendingLink;
    }

    /**
     * Returns false without docking when the superclass call returns true. Otherwise it docks the
     * project action (if the right is held) and the affinity group, then returns true.
     */
    @Override
    public boolean applyDefaultLayout()
    {
        boolean needLayout = super.applyDefaultLayout();
        if (needLayout) return false;
        // The cast and getCargo need an ID 106 entry in itemMap. populateToolbarMap puts it
        // whenever hasControlRight() is true, whatever the value of magic.
        if (hasControlRight())
        {
            ProjectAction pp = (ProjectAction) itemMap.get(ExtActionIDs.actionId106);
            Cargo fixed = pp.getCargo();
            mainPanel.dock((Cargo) null, fixed, 0);
        }
        // Whatever the right, an affinity group is docked after the optional project cargo.
        CargoFormProvider.DockingAffinity nl = new CargoFormProvider.DockingAffinity(1, 1);
        mainPanel.dockAffinityGroup(nl);
        return true;
    }
}
