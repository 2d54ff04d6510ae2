/*
 * Builds the user administration tab. It registers the tab's toolbar and menu actions by action
 * id, assembles the File, Edit, View, Tools and Help menus from them, and docks a user view beside
 * an organization tree when no stored layout applies. Static helpers keep the token licence
 * figures in the shared StaticContainer singleton: loadDomainLicense stores the domain allocation,
 * updateUserLicenses and computeAllocatedTokens total the allocated tokens, setCurrentUser records
 * a user's token count before a rights edit, and checkTokenViolation compares the edited total
 * with the allocation. Other helpers clear a user's locks after a confirming dialog and change a
 * user's password under a record lock.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.actions.AboutPSNextAction;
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
import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.dbinterface.LockablePO;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.docking.DockingControl;
import com.selsaza.psnext.docking.SplitPier;
import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.MasterReportCargoProvider;
import com.selsaza.psnext.framework.OrganizedPOMgr;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.customize.CustomCommandEditDialog;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.importexport.ExportXML;
import com.selsaza.psnext.importexport.ImportXML;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.projectplanner.actions.InsertAfterAction;
import com.selsaza.psnext.projectplanner.actions.ViewAction;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.resourcemgr.BaseLaborResourceTable;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.AlertMsgDialog;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Collections;

/**
 * Overall GUI for User Management
 */

public class SysAdmin  extends OrganizedPOMgr  {
    /**
     * Shared by the tab, its nested actions and the static dialogs and notices, so every label key
     * used below must exist in this one bundle.
     */
    public static ResourceBundle sysAdminBundle = ExtResourceBundle.forBaseName("sysadmin.SysAdmin");

    /**
     * Copies the client's licence and trial licence into the StaticContainer singleton at
     * construction, so the token checks have data before the first refresh replaces it. The
     * component name becomes "tabUsers".
     */
    public SysAdmin() {
        super(512L);
        setName("tab" + getName3());
        StaticContainer.getInstance().license = Client.getLicense();
        StaticContainer.getInstance().trialLicense = Client.getTrialLicense();
    }

    /**
     * Used as the stem of component names, giving "tabUsers" for the tab and "mUsersFile",
     * "mUsersEdit" and so on for the menus.
     */
    @Override
    public String getName3() {
        return "Users";
    }

    /**
     * Checks the name against three entries of LinkData.viewNames and returns the registered
     * action for the match, or null when none matches. The checks are not exclusive, so if two
     * entries were equal the last match would win.
     */
    public ViewAction findViewAction(String viewName)
    {
        ViewAction action = null;
        if (Util.stringEquals(viewName, LinkData.viewNames[24])) {
            action = (ViewAction) itemMap.get(ExtActionIDs.USER_VIEW);
        }
        if (Util.stringEquals(viewName, LinkData.viewNames[18])) {
            action = (ViewAction) itemMap.get(ExtActionIDs.ORG_TREE_VIEW);
        }
        if (Util.stringEquals(viewName, LinkData.viewNames[19])) {
            action = (ViewAction) itemMap.get(ExtActionIDs.REORG_TREE_VIEW);
        }
        return action;
    }

    @Override
    public String mapLinkTarget(String viewName)
    {
        // Resolves the link name through findViewAction and returns the action's id. For the user
        // view this is "USERDEFINITION_VIEW".
        CargoViewAction action = (CargoViewAction)findViewAction(viewName);
        return (String) action.getId();
    }

    /**
     * Adds the action only when it is registered, so an id missing from the map leaves no null in
     * the list. This covers REORG_TREE_VIEW, which populateToolbarMap can leave out.
     */
    private void addIfPresent(Object actionID, HashMap actionIDs, ArrayList arr)
    {
        Object item = actionIDs.get(actionID);
        if (item != null) arr.add(item);
    }

    @Override
    public void populateItems(HashMap actions, ArrayList arr)
    {
        // Rebuilds the list from scratch. The fixed views come first, in the order org tree, reorg
        // tree, user view, and the master reports follow them.
        arr.clear();
        addIfPresent(ExtActionIDs.ORG_TREE_VIEW, actions, arr);
        addIfPresent(ExtActionIDs.REORG_TREE_VIEW, actions, arr);
        addIfPresent(ExtActionIDs.USER_VIEW, actions, arr);

        // Adds one cargo provider per master report that the sandbox holds for this instance. The
        // argument 10 matches the filter id that getFilterIds and FilterControl use here.
        for (Iterator iter = sandbox.getMasterReports(10, instanceId);
             iter.hasNext();)
            arr.add(new MasterReportCargoProvider(sandbox, (MasterReport) iter.next(), 10, instanceId, 2));
    }



    @Override
    public void populateToolbarMap(MasterToolbarItemMap map, boolean turbo)
    {
        // Clears the map first, so each call rebuilds the whole id-to-action registry. The menu,
        // layout and link code look actions up by these ids.
        map.clear();

        map.put(ExtActionIDs.DYNAMIC_SPACER, new ExtJToolBar.DynamicSpacer());
        map.put(ExtActionIDs.SEPARATOR, new ExtJToolBar.Separator());
        map.put(ExtActionIDs.FULL_SPACER, new ExtJToolBar.FullSpacer());

        map.put(ExtActionIDs.PRINT, new PrintAction());
        map.put(ExtActionIDs.PAGE_SETUP, new PageSetupAction());
        map.put(ExtActionIDs.PRINTER_PAGE_SETUP, new PrinterPageSetupAction());
        map.put(ExtActionIDs.PDF_PAGE_SETUP, new PDFPageSetupAction());
        map.put(ExtActionIDs.PRINT_PREVIEW, new PrintPreviewAction());
        map.put(ExtActionIDs.PRINT_PDF, new PrintPDFAction());
        map.put(ExtActionIDs.PRINT_HTML, new PrintHTMLAction());
        map.put(ExtActionIDs.SNAPSHOT_TO_CLIPBOARD, new ExportSnapshotToClipboardAction());
        map.put(ExtActionIDs.SNAPSHOT_TO_FILE, new ExportSnapshotToFileAction());

        // Permissions start disabled.
        ExtAction permissionsAction = new PermissionsAction();
        permissionsAction.setDefaultEnabled(false);
        map.put(ExtActionIDs.PERMISSION, permissionsAction);
        map.put(ExtActionIDs.REFRESH, new RefreshAction(sandbox));
        map.put(ExtActionIDs.EXIT, new ExitAction());
        map.put(ExtActionIDs.CREATE_USERS_FROM_RESOURCES, new ImportFromResAction());
        map.put(ExtActionIDs.IMPORT_XML, new ImportXMLAction());
        map.put(ExtActionIDs.EXPORT_XML, new ExportXMLAction());
        map.put(ExtActionIDs.SAVE, new SaveAction());

        map.put(ExtActionIDs.CUT, new CutAction());
        map.put(ExtActionIDs.COPY, new CopyAction());
        map.put(ExtActionIDs.PASTE, new PasteAction());
        map.put(ExtActionIDs.PASTE_SPECIAL, new PasteSpecialAction());
        map.put(ExtActionIDs.SELECT_ALL, new SelectAllAction());
        map.put(ExtActionIDs.INSERT_AFTER, new InsertAfterAction());

        // Delete starts disabled, like Permissions and Cancel. Only setDefaultEnabled(false) sets
        // this here, so any later enabling is left to the framework.
        ExtAction action = new DeleteAction();
        action.setDefaultEnabled(false);
        map.put(ExtActionIDs.DELETE, action);

        action = new CancelAction();
        action.setDefaultEnabled(false);
        map.put(ExtActionIDs.CANCEL, action);

        map.put(ExtActionIDs.SPLIT_VIEW, new SplitViewAction(mainPanel));
        map.put(ExtActionIDs.NAV_BAR_TOGGLE, new NavBarToggleAction(this, leftStrip, getTabId()));
        map.put(ExtActionIDs.VIEW_CONTROL, new ViewControlAction(sandbox, mainPanel));
        map.put(ExtActionIDs.ORG_TREE_VIEW, new OrgTreeViewAction(sandbox, mainPanel, this, 512L));
        // With turbo off the reorg view is always registered. With turbo on it is registered only
        // when the client enables reorganization, and the lists then skip it.
        if ((Client.isReorgEnabled() || !turbo))
            map.put(ExtActionIDs.REORG_TREE_VIEW, new ReOrgTreeViewAction(sandbox, mainPanel, this, 512L));
        map.put(ExtActionIDs.USER_VIEW, new UserViewAction(sandbox, mainPanel, this, 512L));

        map.put(ExtActionIDs.LAYOUTS, new LayoutsAction(sandbox, instanceId));

        map.put(ExtActionIDs.CLEAR_LOCKS, new ClearLocksAction());
        map.put(ExtActionIDs.SEND_ALERT, new SendAlertAction());
        map.put(ExtActionIDs.RESET_PASSWORD, new SetPasswordAction());
        map.put(ExtActionIDs.AUTO_RESET_PASSWORDS, new AutoResetPasswordsAction());

        map.put(ExtActionIDs.RESORT, new ResortAction());

        map.put(ExtActionIDs.OPTIONS, new DockableComponent.OptionsAction(this, mainPanel));
        map.put(ExtActionIDs.LOG_CAPTURE, new LogCaptureAction());
        map.put(ExtActionIDs.UNDO, new UndoAction(sandbox));
        map.put(ExtActionIDs.UNDO_LIST, new UndoActionList(sandbox));
        map.put(ExtActionIDs.REDO, new RedoAction(sandbox));
        map.put(ExtActionIDs.REDO_LIST, new RedoActionList(sandbox));

        map.put(ExtActionIDs.HELP_GENERAL, new HelpGeneralAction());
        map.put(ExtActionIDs.HELP_SUPPORT, new HelpSupportAction());
        map.put(ExtActionIDs.ABOUT, new AboutPSNextAction());

        // The view preference list, status panel, status navigation and filter actions all share
        // this sandbox and instanceId, so they act on the same data set as the views above.
        map.put(ExtActionIDs.VIEW_PREF_LIST, new ViewPrefListCombo(sandbox, this, instanceId));
        map.put(ExtActionIDs.USER_STATUS_PANEL, new UserStatusPanel(sandbox));
        map.put(ExtActionIDs.STATUS_PREVIOUS, new UserStatusPanel.PreviousAction(sandbox, this, null, instanceId));
        map.put(ExtActionIDs.STATUS_NEXT, new UserStatusPanel.NextAction(sandbox, this, null, instanceId));
        map.put(ExtActionIDs.STATUS_SET_FILTER, new UserStatusPanel.SetFilterAction(sandbox, this, instanceId));
        map.put(ExtActionIDs.STATUS_FILTER_OFF, new UserStatusPanel.FilterOffAction(sandbox, this, instanceId));
        // The filter control is built with the same id 10 that getFilterIds returns, which keeps
        // the tab's filter and its filter control aligned.
        map.put(ExtActionIDs.FILTER_CONTROL, new FilterControl(this, instanceId, 10));
        map.put(ExtActionIDs.TOKEN_PANEL, new UserDefinitionView.TokenPanel());
    }

    @Override
    public void populateMenuBar(ExtJMenuBar menuBar, MenuBarPreference menuPref)
    {
        // Each menu item comes from addMenuItem with the menu preference, looked up by the id it
        // was registered under. The page setup, print and snapshot submenus are built first so
        // they can be nested in the File menu.
        menuBar.removeAll();
        ExtJMenu pageMenu = PagePrinter.createPageSetupMenu();
        addMenuItem(menuPref, pageMenu, ExtActionIDs.PAGE_SETUP);
        addMenuItem(menuPref, pageMenu, ExtActionIDs.PRINTER_PAGE_SETUP);
        addMenuItem(menuPref, pageMenu, ExtActionIDs.PDF_PAGE_SETUP);

        ExtJMenu printMenu = PagePrinter.createPrintMenu();
        addMenuItem(menuPref, printMenu, ExtActionIDs.PRINT_PREVIEW);
        addMenuItem(menuPref, printMenu, ExtActionIDs.PRINT);
        addMenuItem(menuPref, printMenu, ExtActionIDs.PRINT_PDF);
        addMenuItem(menuPref, printMenu, ExtActionIDs.PRINT_HTML);

        ExtJMenu snapshotMenu = PagePrinter.createSnapshotMenu();
        addMenuItem(menuPref, snapshotMenu, ExtActionIDs.SNAPSHOT_TO_CLIPBOARD);
        addMenuItem(menuPref, snapshotMenu, ExtActionIDs.SNAPSHOT_TO_FILE);

        // The menu name uses getName3, giving "mUsersFile"; the other menus follow the same
        // pattern.
        ExtJMenu fileMenu = new ExtJMenu(sysAdminBundle, "_File");
        fileMenu.setName("m" + getName3() + "File");
        addMenuItem(menuPref, fileMenu, ExtActionIDs.SAVE);
        addMenuItem(menuPref, fileMenu, ExtActionIDs.CREATE_USERS_FROM_RESOURCES);
        fileMenu.addSeparator();
        addMenuItem(menuPref, fileMenu, ExtActionIDs.IMPORT_XML);
        addMenuItem(menuPref, fileMenu, ExtActionIDs.EXPORT_XML);
        fileMenu.addSeparator();
        addMenuItem(menuPref, fileMenu, ExtActionIDs.PERMISSION);

        fileMenu.addSeparator();

        fileMenu.addSeparator();
        fileMenu.add(pageMenu);
        fileMenu.add(printMenu);
        fileMenu.add(snapshotMenu);

        fileMenu.addSeparator();

        // A separator is added only when addCustomCommands reports that it added something, so an
        // empty custom section leaves no doubled separator before Exit.
        if (addCustomCommands(menuPref, fileMenu, CustomCommandEditDialog.fileMenuText, false))
            fileMenu.addSeparator();
        addMenuItem(menuPref, fileMenu, ExtActionIDs.EXIT);

        ExtJMenu editMenu = new ExtJMenu(sysAdminBundle, "_Edit");
        editMenu.setName("m" + getName3() + "Edit");
        addMenuItem(menuPref, editMenu, ExtActionIDs.UNDO);
        addMenuItem(menuPref, editMenu, ExtActionIDs.REDO);

        editMenu.addSeparator();
        addMenuItem(menuPref, editMenu, ExtActionIDs.CUT);
        addMenuItem(menuPref, editMenu, ExtActionIDs.COPY);
        addMenuItem(menuPref, editMenu, ExtActionIDs.PASTE);
        addMenuItem(menuPref, editMenu, ExtActionIDs.PASTE_SPECIAL);
        addMenuItem(menuPref, editMenu, ExtActionIDs.SELECT_ALL);
        editMenu.addSeparator();
        addMenuItem(menuPref, editMenu, ExtActionIDs.INSERT_AFTER);
        addMenuItem(menuPref, editMenu, ExtActionIDs.CANCEL);

        ExtJMenu viewMenu = new ExtJMenu(sysAdminBundle, "_View");
        viewMenu.setName("m" + getName3() + "View");

        addMenuItem(menuPref, viewMenu, ExtActionIDs.REFRESH);

        viewMenu.addSeparator();
        addCheckBoxMenuItem(menuPref, viewMenu, ExtActionIDs.ORG_TREE_VIEW);
        addCheckBoxMenuItem(menuPref, viewMenu, ExtActionIDs.REORG_TREE_VIEW);
        addCheckBoxMenuItem(menuPref, viewMenu, ExtActionIDs.USER_VIEW);

        viewMenu.addSeparator();
        addMenuItem(menuPref, viewMenu, ExtActionIDs.SPLIT_VIEW);
        addMenuItem(menuPref, viewMenu, ExtActionIDs.NAV_BAR_TOGGLE);

        viewMenu.addSeparator();
        addMenuItem(menuPref, viewMenu, ExtActionIDs.VIEW_CONTROL);
        // The layouts menu is added through addMenu first and filled from the sandbox afterwards.
        LayoutsAction.LayoutsMenu menu = new LayoutsAction.LayoutsMenu(instanceId);
        addMenu(menuPref, viewMenu, menu, ExtActionIDs.LAYOUTS);
        menu.populate(sandbox);

        // Here the result of addCustomCommands is ignored, because nothing follows in the View
        // menu that would need a separator.
        addCustomCommands(menuPref, viewMenu, CustomCommandEditDialog.viewMenuText, true);

        ExtJMenu toolsMenu = new ExtJMenu(sysAdminBundle, "_Tools");
        toolsMenu.setName("m" + getName3() + "Tools");

        addMenuItem(menuPref, toolsMenu, ExtActionIDs.RESORT);
        toolsMenu.addSeparator();
        addMenuItem(menuPref, toolsMenu, ExtActionIDs.LOG_CAPTURE);

        addMenuItem(menuPref, toolsMenu, ExtActionIDs.VIEW_LOCKS);
        addMenuItem(menuPref, toolsMenu, ExtActionIDs.CLEAR_LOCKS);
        // One separator covers both optional items. It appears only if alerting or password reset
        // is enabled, so no stray separator is left when both are off.
        if (Util.isAlertingEnabled() || Util.getDomainDef().passwordResetAllowed) {
            toolsMenu.addSeparator();
        }
        if (Util.isAlertingEnabled()) {
            addMenuItem(menuPref, toolsMenu, ExtActionIDs.SEND_ALERT);
        }
        if (Util.getDomainDef().passwordResetAllowed) {
            addMenuItem(menuPref, toolsMenu, ExtActionIDs.RESET_PASSWORD);
        }
        // Auto reset needs two things: the domain uses internal authentication and the active
        // sandbox has email enabled.
        if (Util.getDomainDef().internalAuthentication && Util.getActiveSandbox().getEmailSetup().isEmailEnabled()) {
            addMenuItem(menuPref, toolsMenu, ExtActionIDs.AUTO_RESET_PASSWORDS);
        }

        toolsMenu.addSeparator();

        if (addCustomCommands(menuPref, toolsMenu, CustomCommandEditDialog.toolsMenuText, false)) {
            toolsMenu.addSeparator();
        }
        addMenuItem(menuPref, toolsMenu, ExtActionIDs.OPTIONS);

        ExtJMenu helpMenu = new ExtJMenu(sysAdminBundle, "_Help");
        helpMenu.setName("m" + getName3() + "Help");

        if (addCustomCommands(menuPref, helpMenu, CustomCommandEditDialog.helpMenuText, false))
            helpMenu.addSeparator();
        addMenuItem(menuPref, helpMenu, ExtActionIDs.HELP_TOPICS);
        addMenuItem(menuPref, helpMenu, ExtActionIDs.HELP_GENERAL);
        addMenuItem(menuPref, helpMenu, ExtActionIDs.HELP_SUPPORT);
        helpMenu.addSeparator();
        addMenuItem(menuPref, helpMenu, ExtActionIDs.ABOUT);

        // Clearing again just before adding leaves the bar with exactly the five menus, in the
        // order File, Edit, View, Tools, Help.
        menuBar.removeAll();
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(toolsMenu);
        menuBar.add(helpMenu);
    }

    @Override
    public void saveState()
    {
        // After the superclass saves, the user status panel is registered as a listener on the
        // sandbox notifier, so it receives the sandbox's messages again.
        super.saveState();
        sandbox.getNotifier().addListener((MessageListener) itemMap.get(ExtActionIDs.USER_STATUS_PANEL));
    }

    @Override
    public boolean isDirty()
    {
        // When the superclass reports unsaved changes, the status panel listener is removed from
        // the notifier. saveState adds it back.
        boolean dirty = super.isDirty();
        if (dirty)
            sandbox.getNotifier().removeListener((MessageListener) itemMap.get(ExtActionIDs.USER_STATUS_PANEL));
        return dirty;
    }

    @Override
    public boolean canClose() {
        boolean ret = super.canClose();
        return ret;
    }

    @Override
    public int[] getFilterIds()
    {
        // A one-element array holding the filter id 10 that FilterControl and getMasterReports
        // also use.
        return new int[]{10};
    }

    @Override
    public boolean applyDefaultLayout() {
        // Runs only when the superclass reports that it applied no layout. The return value is
        // then inverted: true means the standard layout was built here, and false means the
        // superclass layout was used.
        boolean ok = super.applyDefaultLayout();
        if (!ok) {
            // configure standard cargo
            UserViewAction userViewAction =
                    (UserViewAction) itemMap.get(ExtActionIDs.USER_VIEW);
            Cargo role = userViewAction.getCargo();
            // The user view is docked first, with no neighbour, so it becomes the anchor that the
            // org tree is docked against.
            mainPanel.dock(null, role, 0);
            OrgTreeViewAction view = (OrgTreeViewAction) itemMap.get(ExtActionIDs.ORG_TREE_VIEW);
            Cargo newCargo2 = view.getCargo();
            // The org tree is split off the user view, and its pane width is the tree component's
            // preferred width at docking time. Each getCargo call creates new cargo, so these
            // views are new instances.
            mainPanel.dock(role, newCargo2,
                    new DockingControl(4,
                            false,
                            new SplitPier.SplitConstraint(
                                    4,
                                    newCargo2.getComponent().getPreferredSize().width)));
            return true;
        }
        return false;
    }

    @Override
    public int refreshToolbars()
    {
        // Returns the constant 10, the same value used as this tab's filter id.
        return 10;
    }

    @Override
    public void onMessage(Object source, int aspect)
    {
        // Aspect 106 is a link or selection message: the views are reloaded and repainted, and the
        // linked user is selected. Every other aspect goes to the superclass unchanged.
        switch(aspect) {
            case 106 :
                showView(true, getLinkTarget(source));
                break;
            default :
                super.onMessage(source, aspect);
                break;
        }
    }

    /**
     * The user a link (selection) message is about: the source when it is a user, else the
     * sandbox's current user (the one the source made current).
     */
    private Object getLinkTarget(Object source)
    {
        return (source instanceof User) ? source : getSandbox().getCurrent(User.FIELD_DATA_PROVIDER_ID);
    }

    /**
     * Reloads the open user views (with repaint the grids are redrawn) and selects the target
     * user where a view shows it.
     */
    private void showView(boolean repaint, Object target)
    {
        // A null target becomes an empty list, so refreshObjects always receives a list and
        // reloads the views without selecting anything.
        refreshObjects(repaint, target == null ? Collections.emptyList()
                : Collections.singletonList(target));
    }

    @Override
    public void refresh() {
        // Licence data is reloaded before the views refresh, so they show current counts. User
        // allocations are fetched only while canEdit is set; a successful update clears the flag.
        if (StaticContainer.getInstance().canEdit) updateUserLicenses();
        loadDomainLicense();
        super.refresh();
    }

    /**
     * Opens the alert dialog and sends the entered text as an in-app alert, an email, or both,
     * depending on the dialog's selections.
     */
    class SendAlertAction extends ExtAction
    {
        public SendAlertAction() {
            super(sysAdminBundle, "Send_Alert", "Send_Alert_Desc", ImageUtil.loadMenuIcon("sendalert.png"), null);
            setResourceKey("SendAlert");
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            String initialMsg = "";

            EmailSetupObject esObj = getSandbox().getEmailSetup();
            // Sending needs either alerting or email to be enabled. With both off, a notice is
            // shown and no dialog opens.
            if (!(Util.isAlertingEnabled() || esObj.isEmailEnabled())) {
                MessageDialog.showNotice(sysAdminBundle, "Alerts_not_active");
                return;
            }

            AlertMsgDialog dlg = new AlertMsgDialog(Client.getBaseFrame(), esObj,
                    sysAdminBundle.getString("Alert_Message_Label"), initialMsg);
            dlg.setTitle(sysAdminBundle.getString("Alert_Message_Title"));
            dlg.setDialogName("dlgUserAlertMessage");
            dlg.setEditable(true);
            dlg.setSize(400, 400);
            dlg.getRootPane().setDefaultButton(dlg.getOkButton());
            dlg.show();
            // Only result 1 from the dialog leads to sending; any other result closes the dialog
            // without effect.
            if (dlg.getResult() == 1) {
                String text = dlg.getMessageText();
                // Null or empty text sends nothing, even when the dialog was confirmed.
                if (text == null || text.length() <= 0)
                    return;
                // Both sends share one try block, so if the alert throws, the email is not
                // attempted and the error is reported instead.
                try {
                    if (dlg.isAlertSelected())
                        UserProcessor.alertUsersAndShowErrors(text, null);
                    if (dlg.isEmailSelected())
                        UserProcessor.emailUsersAndShowErrors(dlg.getSubject(), text, null);
                } catch (Throwable t) {
                    ErrorProcessing.report(t);
                }
            }
        }
    }

    class SetPasswordAction extends ExtAction
    {
        public SetPasswordAction() {
            super(sysAdminBundle, "Reset_Password", "Reset_Password_Desc", ImageUtil.loadMenuIcon("resetpassword.png"), null);            
            setResourceKey("ResetPassword");
        }
    }

    class AutoResetPasswordsAction extends ExtAction {
        public AutoResetPasswordsAction() {
            super(sysAdminBundle, "Auto_Reset_Passwords", "Auto_Reset_Passwords_Desc", ImageUtil.loadMenuIcon("autoresetpasswords.png"), null);
            setResourceKey("AutoResetPasswords");
        }
    }


    class CancelAction extends ExtAction
    {
        private boolean editing = false;
        public CancelAction() {
            super(sysAdminBundle, "Cancel_ESC", "Cancel_edit_of_this_user", ImageUtil.loadMenuIcon("rednot.png"), null);
            setResourceKey("CancelUser");
            setPrimaryText("tbactionCancelEditUser");
        }
    }


    class PasteAction extends ExtAction
    {
        public PasteAction() {
            super(sysAdminBundle, "Paste_ctrlV", "Paste_data_from", ImageUtil.loadMenuIcon("paste.png"), null);
            setResourceKey("Paste");
        }
    }

    class CopyAction extends ExtAction
    {
        public CopyAction() {
            super(sysAdminBundle, "Copy_ctrlC", "Copy_data_to", ImageUtil.loadMenuIcon("copy.png"), null);
            setResourceKey("Copy");
        }
    }

    class CutAction extends ExtAction
    {
        public CutAction() {
            super(sysAdminBundle, "Cut_ctrlX", "Cut_data_to", ImageUtil.loadMenuIcon("cut.png"), null);
            setResourceKey("Cut");
            setPrimaryText("tbactionCut");
        }
    }

    class ExportXMLAction extends ExtAction
    {
        public ExportXMLAction() {
            super(sysAdminBundle, "Save_As_XML", "Save_as_an", ImageUtil.loadMenuIcon("exportxml.png"));
            setResourceKey("ExportFile");
            setPrimaryText("tbactionExportFile");
        }

        @Override
        public void actionPerformed(ActionEvent anActionEvent) {
            // The wait cursor is popped in finally, so it is restored even when the export throws.
            CursorMgr.pushWaitCursor();
            try {
                ExportXML.exportXML(getSandbox(), 263L);
            }
            finally {
                CursorMgr.popCursor();
            }
        }
    }

    class ImportXMLAction extends ExtAction
    {
        public ImportXMLAction() {
            super(sysAdminBundle, "Open_XML", "Open_an_XML", ImageUtil.loadMenuIcon("importxml.png"));
            setResourceKey("ImportFile");
            setPrimaryText("tbactionImportFile");
        }

        @Override
        public void actionPerformed(ActionEvent anActionEvent) {
            CursorMgr.pushWaitCursor();
            try {
                // The tab refreshes only when the import returns 0. Any other return value leaves
                // the views as they were.
                int r = ImportXML.importFromDialog(getSandbox(), 263L);
                if (r == 0)
                    refresh();
            }
            finally {
                CursorMgr.popCursor();
            }
        }
    }

    class ImportFromResAction extends ExtAction
    {
        public ImportFromResAction() {
            super(sysAdminBundle, "Create_Users_From", "Create_Users_From_Resources", ImageUtil.loadMenuIcon("importres.png"));
            setResourceKey("CreateUsersFromRes");
            setPrimaryText("tbactionCreateUsersFromResources");
        }
    }

    class PermissionsAction extends ExtAction {
        public PermissionsAction() {
            super(sysAdminBundle, "Permissions_", "Set_permissions_on", ImageUtil.loadMenuIcon("key.png"), null);
            setResourceKey("Permissions");
        }
    }

    /**
     * Fetches every item locked by the user's person id and sorts the items into groups for the
     * unlock dialog. If the dialog is confirmed, the locks that are still held are cleared.
     * Returns the count reported by clearSelectedLocks, or 0 when nothing is locked or the dialog
     * is not confirmed. Server errors propagate as ExtException.
     */
    static public int releaseUserLocks(User user) throws ExtException
    {
        int ntablesCleared = 0;

        ArrayList lockItems = UserProcessor.getLockedItems(
                Client.getDBReqHeader(),
                Client.getSessionData(),
                user.getPersonID());
        // With no locks, only a notice naming the user is shown, and 0 is returned without opening
        // a dialog.
        if (lockItems.isEmpty())
            MessageDialog.showFormattedNotice(sysAdminBundle, "_0_has_no_items_locked", new Object[]{ user.getPersonName().getDisplayName()});
        else {
            ArrayList projectItems = new ArrayList();
            ArrayList resourceItems = new ArrayList();
            ArrayList costItems = new ArrayList();
            ArrayList userItems = new ArrayList();
            ArrayList otherItems = new ArrayList();
            for (Iterator iter = lockItems.iterator(); iter.hasNext();) {
                // The table type is checked before the LockablePerson case. A person item whose
                // table is one of the listed types therefore goes to that table's group and keeps
                // its own display name.
                LockablePO po = (LockablePO) iter.next();
                //Categorize into group per table type
                if (po.getTable() instanceof ProjectTableDef || po.getTable() instanceof WorkPackageTableDef)
                    projectItems.add(po);
                else if (po.getTable() instanceof CostTable)
                    costItems.add(po);
                else if (po.getTable() instanceof BaseLaborResourceTable || po.getTable() instanceof PersonalResDataTable) {
                    resourceItems.add(po);
                } else if (po.getTable() instanceof UserTable) {
                    userItems.add(po);
                } else if (po instanceof LockablePO.LockablePerson) {
                    // A person lock is grouped by its state and given a matching label. An item
                    // that is neither active nor pending goes to the other group with its name
                    // unchanged.
                    LockablePO.LockablePerson lpo = (LockablePO.LockablePerson) po;
                    // An item that is both active and pending is added to the resource group and
                    // the user group. It therefore appears twice in the dialog but once in
                    // lockItems.
                    if (lpo.isActive() && lpo.isPending()) {
                        lpo.setDisplayName(sysAdminBundle.getString("Resource_User"));
                        resourceItems.add(lpo);
                        userItems.add(lpo);
                    } else if (lpo.isActive()) {
                        lpo.setDisplayName(sysAdminBundle.getString("Resource"));
                        resourceItems.add(lpo);
                    } else if (lpo.isPending()) {
                        lpo.setDisplayName(sysAdminBundle.getString("User"));
                        userItems.add(lpo);
                    } else
                        otherItems.add(lpo);
                } else {
                    otherItems.add(po);
                }
            }
            UnlockDialog dlg = new UnlockDialog(sysAdminBundle,
                    "Items_locked_by_0_", new Object[]{ user.getPersonName().getDisplayName()},
                    projectItems, resourceItems, costItems, userItems, otherItems);
            dlg.setDialogName("dlgItemsLockedBy");
            dlg.show();

            // The locks to clear are taken from the full lockItems list, not from the groups, so
            // an item listed in two groups is cleared only once.
            if (dlg.isConfirmed()) {
                ArrayList lockables = new ArrayList();
                for (Iterator iter = lockItems.iterator(); iter.hasNext();) {
                    LockablePO lockable = (LockablePO) iter.next();
                    // Only items that still report isLocked() are passed to clearSelectedLocks.
                    if (lockable.isLocked())
                        lockables.add(lockable);
                } //end for
                ntablesCleared += UserProcessor.clearSelectedLocks(
                        Client.getDBReqHeader(), Client.getSessionData(), lockables);
            } //end if
        } //end else
        return ntablesCleared;
    }

    class ClearLocksAction extends ExtAction {

        public ClearLocksAction() {
            super(sysAdminBundle, "Clear_Locks", "Remove_locks_throughout_the", ImageUtil.loadMenuIcon("unlock.png"), null);
            setResourceKey("ClearLocks");
        }
    }

    class LogCaptureAction extends ExtAction {
        public int captureCount = 0;
        public LogCaptureAction() {
            super(sysAdminBundle, "Log_Capture_", "Log_Capture_tip", ImageUtil.loadMenuIcon("log.png"));
            setResourceKey("LogCapture");
        }
    }

    class ResortAction extends ExtAction {
        public ResortAction() {
            super(sysAdminBundle, "Resort_all_ctrlS", "Resort_all1", ImageUtil.loadMenuIcon("sort.png"), null);
            setResourceKey("Resort");
        }
    } // class ResortAction

    /**
     * Provides the user definition view as dockable cargo. It also supplies its list index through
     * ViewPreferences.IndexProvider.
     */
    public class UserViewAction extends CargoViewAction
            implements ViewPreferences.IndexProvider {

        public UserViewAction(Sandbox sandbox, CargoProviderPort port,
                              ExtActionDelegator delegator, long what) {
            super(sandbox,
                    port,
                    delegator,
                    what,
                    sysAdminBundle,
                    "User",
                    "Show_the_User_view",
                    ImageUtil.loadMenuIcon("miniusers.png"),
                    "User_Title",
                    ImageUtil.loadToolbarIcon("navusers.png"),
                    ImageUtil.loadToolbarIcon("snavusers.png"));

            setResourceKey("UserView");
            setPrimaryText(null);
        }

        @Override
        public Object getId() {
            return "USERDEFINITION_VIEW";
        }

        @Override
        public String getCode() {
            return getDisplayName5();
        }

        @Override
        public int getIndex()
        {
            // The fixed position of this view in the view preference index.
            return 25;
        }

        @Override
        public Cargo getCargo()
        {
            // Each call creates a new DefaultCargo holding a new UserDefinitionView bound to this
            // tab. applyDefaultLayout relies on this to dock a new view.
            return new DefaultCargo(getId(), SysAdmin.sysAdminBundle, "User", new UserDefinitionView(SysAdmin.this));
        }

        @Override
        public boolean matchesCargo(Cargo c)
        {
            // Cargo matches only if it passes the generic provider match and its component is a
            // UserDefinitionView, so cargo with the same id but another component type does not
            // match.
            return CargoProvider.Utilities.matches(this,c) &&
                    (c.getComponent() instanceof UserDefinitionView);
        }
    }// class UserViewAction


    /**
     * Opens the password dialog for the user and stores the new password. Returns true only when a
     * non-empty encrypted password was stored. If the user cannot be locked, false is returned and
     * no dialog opens.
     */
    public static boolean changePassword(User u) {
        String prefText = "Password_instructions_";
        boolean internalAuthBool = Util.getDomainDef().internalAuthentication;
        if (internalAuthBool)
            prefText = "Internal_Password_instructions_";

        boolean success = false;
        //Can't change password if record locked
        if(!Locker.Helper.tryLock(u)) return success;


        // The instruction text key depends on internal authentication, which is also passed to the
        // dialog.
        PasswordDlg pdlg =
                new PasswordDlg(Client.getBaseFrame(),
                        u,
                        sysAdminBundle,
                        prefText,
                        false,
                        internalAuthBool,
                        false);
        pdlg.setDialogName("dlgBuiltInAuthenticationPassword");
        pdlg.show();
        // Only field data 1 counts as a confirmed entry; anything else returns false without
        // touching the user.
        if(pdlg.getFieldData()==1) {
            String newPassword = pdlg.getEncryptedPassword();
            if (newPassword != null && newPassword.length() > 0)
            {
                // The user's record is updated with the change-on-login choice and marked with DB
                // state 3. Aspect 49 is then fired on the active sandbox notifier, so listeners
                // learn of the change.
                u.resetPassword(newPassword, pdlg.isChangeOnLoginSelected());
                u.setDBstate(3);
                Util.getActiveSandbox().getNotifier().fireMessage(u, 49);
                success = true; //password successfully changed
            } else {
                MessageDialog.showNotice(sysAdminBundle, "MD5_password_error");
            }
        } //if
        return success;
    }


    /**
     * Returns LicenseObject.getTokensFromRights for the rights; the local total plays no part in
     * the result.
     */
    public static int countTokens(BitSet rights) {
        int total = 0;
        return LicenseObject.getTokensFromRights(rights);
    }

    /** @return the tokens the rights use (see {@link #countTokens(BitSet)}). */
    public static int getTokenCount(BitSet rights) {
        return countTokens(rights);
    }

    /**
     * Reloads the licence information as {@link #refresh()} does: the user licence allocations
     * (while they are editable) and the domain licence.
     */
    public static void refreshLicenseInfo() {
        if (StaticContainer.getInstance().canEdit) updateUserLicenses();
        loadDomainLicense();
    }

    /**
     * Sums count times tokens-per-use over every licence object, where each count is read from the
     * trial licence map under the object's id. Missing or empty entries count 0. For example,
     * counts "3" and "" with 2 and 1 tokens per use give 3*2 + 0 = 6.
     */
    public static int computeAllocatedTokens() {
        //compute current domain token usage
        int total = 0;
        for (int i = 0; i < LicenseObject.objects.length; ++i) {
            String key = LicenseObject.objects[i].getObjectId();
            int multiple = LicenseObject.objects[i].getTokensPerUse();
            String countData = (String) StaticContainer.getInstance().trialLicense.get(key);
            int count = 0;
            int weighted = 0;

            if (countData != null && countData.length() > 0) {
                // A non-numeric count throws NumberFormatException from Integer.parseInt.
                // updateUserLicenses catches it, but checkTokenViolation lets it propagate.
                count = Integer.parseInt(countData);
                weighted = count * multiple;
            }
            total += weighted;
        }
        return total;
    }

    /**
     * Fetches the domain licence allocation and stores it in StaticContainer.license. It also
     * stores the licence's token total in pageIndex, which checkTokenViolation compares against,
     * and sets the licence on the domain definition.
     */
    public static void loadDomainLicense() {
        try {
            CursorMgr.pushWaitCursor();
            try
            {
                StaticContainer.getInstance().license = DomainLicenseProcessor.getDomainLicAllocation(Client.getSessionData(), Client.getDBReqHeader());
                // pageIndex holds the domain's token allocation, the upper bound used by
                // checkTokenViolation.
                StaticContainer.getInstance().pageIndex = StaticContainer.getInstance().license.getTokens();
                Util.getDomainDef().setLicense(StaticContainer.getInstance().license);
            }
            finally
            {
                CursorMgr.popCursor();
            }
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Exception caught in UserOrganizer:getDomainLicAllocation");
        }
        // Aspect 120 is fired even when the fetch failed, so listeners redraw with whatever
        // licence values remain.
        Util.getActiveSandbox().getNotifier().fireMessage(null, 120);
    }

    /**
     * Fetches the per-object allocation counts into trialLicense, recomputes the allocated total
     * into pageCount and fires aspect 120. The wait cursor is popped in finally.
     */
    public static void updateUserLicenses() {
        try {
            CursorMgr.pushWaitCursor();
            StaticContainer.getInstance().trialLicense = UserLicenseProcessor.requestLicenseUpdate(Client.getSessionData(), Client.getDBReqHeader());
            StaticContainer.getInstance().pageCount = computeAllocatedTokens();
            Util.getActiveSandbox().getNotifier().fireMessage(null, 120);
            // canEdit is cleared only after the fetch and recount succeed. After a failure it
            // stays set, and the next refresh tries again.
            StaticContainer.getInstance().canEdit = false;
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Exception caught in UserOrganizer:serverUpdateLicenseAllocations");
        } finally {
            CursorMgr.popCursor();
        }
    }


    /**
     * Records the user whose rights edit the token check measures. selectedTasks gets the user's
     * token rights, and taskCount and resourceCount get their token count as the baseline.
     */
    public static void setCurrentUser(User user) {
        // The comparison is by reference: setting the same user again keeps the existing baseline,
        // so repeated edits of one user are measured from the first selection.
        if (StaticContainer.getInstance().currentUser != user) {
            StaticContainer.getInstance().selectedTasks = null;
            StaticContainer.getInstance().currentUser = user;
            // A null user clears selectedTasks but leaves taskCount and resourceCount unchanged.
            if (user != null) {
                StaticContainer.getInstance().selectedTasks = StaticContainer.getInstance().currentUser.getRights().getTokenRights();
                StaticContainer.getInstance().taskCount = countTokens(StaticContainer.getInstance().selectedTasks);
                StaticContainer.getInstance().resourceCount = StaticContainer.getInstance().taskCount;
            }
        }
    }

    /**
     * Called before a field edit changes a user's rights: makes the user the current one, so the
     * token baseline that checkTokenLimit measures the edit against is the user's rights before it.
     */
    public static void beginRightsEdit(User user) {
        setCurrentUser(user);
    }

    /** The token limit check of a rights edit (see checkTokenViolation). */
    public static boolean checkTokenLimit(boolean bSuppressViolations) {
        return checkTokenViolation(bSuppressViolations);
    }

    /**
     * Recomputes the domain total as the saved allocation plus the current user's change since
     * selection. It prompts only when the total exceeds the allocation, enforcement is on, tokens
     * did not drop since the last check and the user's rights have tertiary bits. Returns true
     * only when the prompt was shown, whatever the answer to it.
     */
    static public boolean checkTokenViolation(boolean bSuppressViolations) {
        //Count up the tokens and ask the user what to do if we are violating token rules
        boolean bReturn = false;

        boolean bViolationsActive = Util.isLicenseViolationEnforced();

        // Both figures are rebuilt from stored licence data, so repeated calls do not accumulate
        // earlier adjustments to pageCount.
        StaticContainer.getInstance().pageIndex = StaticContainer.getInstance().license.getTokens();
        StaticContainer.getInstance().pageCount =  computeAllocatedTokens(); //compute the current domain state

        int pageUsage = 0;
        int domainCount = 0;
        boolean hasWritePermission = true;
        // Example: allocation 100, saved total 98, and a user selected with 3 tokens who now has
        // 6. pageUsage is 6 - 3 = 3, so pageCount becomes 101, which is over 100.
        if (StaticContainer.getInstance().currentUser!=null) {
            if (StaticContainer.getInstance().currentUser!=null)
                domainCount  = countTokens(StaticContainer.getInstance().currentUser.getRights().getTokenRights());
            pageUsage = domainCount - StaticContainer.getInstance().taskCount;
            // A drop since the last check turns the prompt off. Example: saved total 105 and a
            // user going from 3 to 2 tokens gives 104, which is still over 100, but 2 < 3 means no
            // prompt.
            if (domainCount<StaticContainer.getInstance().resourceCount) bViolationsActive = false;

            // With a current user, the prompt needs rights with tertiary bits. With no current
            // user this stays true and pageUsage stays 0.
            hasWritePermission = false;
            if (StaticContainer.getInstance().currentUser.getRights().hasTertiaryBits()) {
                hasWritePermission = true;
            }
        }
        // Stores this count as the baseline for the next drop check. It becomes 0 when there is no
        // current user.
        StaticContainer.getInstance().resourceCount = domainCount;
        StaticContainer.getInstance().pageCount += pageUsage;
        Util.getActiveSandbox().getNotifier().fireMessage(null, 120);

        // The prompt appears only when the adjusted total is strictly greater than the allocation.
        // A total equal to the allocation passes.
        if (StaticContainer.getInstance().pageCount > StaticContainer.getInstance().pageIndex) {
            if (bViolationsActive && hasWritePermission) {
                String msg = sysAdminBundle.getString("_B_");

                String msg2 = msg + sysAdminBundle.getString("Domain_Token_Allocation");
                msg2 += sysAdminBundle.getString("Domain_allocation") + StaticContainer.getInstance().pageIndex;
                msg2 += sysAdminBundle.getString("Current_count")  + StaticContainer.getInstance().pageCount;

                msg2 += sysAdminBundle.getString("_B_font_BR_BR_")
                        + sysAdminBundle.getString("Violation_info");
                msg2 += sysAdminBundle.getString("Violation_info2")
                        + sysAdminBundle.getString("Violation_info3");
                msg2 += sysAdminBundle.getString("Violation_info4");
                ScrollableMsgDlg.showPrompt(Client.getBaseFrame(), msg2,
                        sysAdminBundle.getString("Token_Violations"), 0,
                        bSuppressViolations, sysAdminBundle.getString("Suppress_violations_text"));
                // The result is set after the prompt returns, so the caller learns only that a
                // violation was shown.
                bReturn = true;

            } //end if
        } //end if
        return bReturn;
    }

}
