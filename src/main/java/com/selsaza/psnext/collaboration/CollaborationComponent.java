/*
 * Builds the collaboration tab of a dockable workspace. It registers toolbar actions keyed by
 * action id and lays out the File, View, Tools and Help menus from those ids. It offers five
 * built-in views (issues, details, tree, posts, org tree) plus one view for each report the
 * sandbox returns for id 17. State is shared through the sandbox's collaboration data cache, which
 * the component, its view actions, its change listener and its issue pane all reach through the
 * static getDataCache. The view actions must already be in the inherited itemMap before
 * mapLinkTarget or applyDefaultLayout run, because both cast entries without checking for null.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.actions.AboutPSNextAction;
import com.selsaza.psnext.actions.ExitAction;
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
import com.selsaza.psnext.actions.ViewControlAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.CargoFormProvider;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.MasterReportCargoProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.customize.CustomCommandEditDialog;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.MenuBarPreferenceItem;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.ReportFormsPane;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PrintTitleProvider;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import unnamed.CollabDeleteAction;
import unnamed.CollabSetFilterAction;
import unnamed.CollabFilterOffAction;
import unnamed.MoveCollaborationAction;
import unnamed.NewIssueAction;
import unnamed.NewPostAction;
import unnamed.OrgPermissionsAction;
import unnamed.CollabRefreshAction;
import unnamed.SearchAction;
import unnamed.LinkToTaskAction;
import unnamed.UnlinkFromTaskAction;

/**
 * A tab component that also accepts link activations and supplies a print title taken from its
 * active view.
 */
public class CollaborationComponent
    extends DockableComponent
    implements LinkData.Activator, ClientListener, PrintTitleProvider {

    /**
     * Shared by the component and every nested view action for menu labels, tips and titles. Keys
     * such as "Issues_Title" are read with getString when an action is constructed, so a key
     * missing from this bundle makes that construction throw.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName( "collaboration.CollaborationComponent" );

    /**
     * The name becomes "tab" + getName3(), which is "tabCollaboration". activate compares a link's
     * component name against this name, so links meant for this tab must carry that exact string.
     */
    public CollaborationComponent() {
        super(64L);
        this.setName("tab" + this.getName3());
    }

    /**
     * The argument is not used. This path passes false to the superclass and does not set the tab
     * name, so activate's name check sees whatever name the superclass leaves.
     */
    public CollaborationComponent(boolean dummy) {
        super(64L, false);
    }

    /**
     * Id 17 is also passed to the filter control, the report lookup, the report cargo providers,
     * the change listener and the issue pane's field provider. Changing it here alone would put
     * this value out of step with all of those.
     */
    @Override
    public int[] getFilterIds() {
        return new int[] {17};
    }

    /**
     * Rebuilds nothing; it returns the current main panel, which the new-issue action and the
     * new-issue submenu receive as their panel argument.
     */
    public DockableComponent.MainPanel refreshToolbars() {
        return this.mainPanel;
    }

    
    /**
     * Looked up through the current sandbox on every call rather than stored in a field, so the
     * static nested listener and pane can reach the cache without a component reference.
     */
    public static CollaborationDataCache getDataCache() {
        return Util.getSandbox().getCollaborationDataCache();
    }

    /**
     * The active view's own title wins. Only when the view is not a PrintTitleProvider, or when it
     * returns null, is the client title for this component used. Example: an active view that
     * returns null yields Client.getTitle(this).
     */
    @Override
    public String getPrintTitle() {
        // for printing
        // default title
      String title = null;
      // we first try to get the title direcly from the component
      Component currentCargo = this.mainPanel.getActiveView();
      if( currentCargo instanceof PrintTitleProvider ){
          title = ( (PrintTitleProvider) currentCargo ).getPrintTitle();
      }
      if( title == null ){
          title = Client.getTitle(this);
      }
      return title;
  }

    /**
     * Clears the map, registers every entry by action id, then assigns item ids once all entries
     * are present. When anchored is false the cache stays null, and the refresh, new issue, new
     * post, link, unlink, move, search, filter, delete and permission actions are all built with
     * that null cache. The print, export, help, about and exit actions take no component state.
     */
    @Override
    public void populateToolbarMap(MasterToolbarItemMap itemMap, boolean anchored) {
        itemMap.clear();

        CollaborationDataCache cache = null;
        if (anchored)
            cache = getDataCache();

        // add dynamic spacer
        itemMap.put(ExtActionIDs.actionIdMinus99, new ExtJToolBar.DynamicSpacer());

        // add separator
        itemMap.put(ExtActionIDs.actionIdMinus96, new ExtJToolBar.Separator());

        // add full spacer
        itemMap.put(ExtActionIDs.actionIdMinus98, new ExtJToolBar.FullSpacer());

        // then add exit action
        itemMap.put(ExtActionIDs.actionId59, new ExitAction());

        // add proj nav act
        itemMap.put(ExtActionIDs.actionId125, new NavBarToggleAction(this, leftStrip, getTabId()));

        // then check properties
        itemMap.put(ExtActionIDs.actionId62, new OptionsAction(this, this.mainPanel));

        // refresh
        itemMap.put(ExtActionIDs.actionId77, new CollabRefreshAction(cache, sandbox));

        // new issue
        itemMap.put(ExtActionIDs.actionId213, new NewIssueAction(this, refreshToolbars(),
                sandbox, null, cache));

        // new post
        itemMap.put(ExtActionIDs.actionId214, new NewPostAction(cache, sandbox));

        // link to task
        itemMap.put(ExtActionIDs.actionId219, new LinkToTaskAction(cache));

        // unlink from task
        itemMap.put(ExtActionIDs.actionId220, new UnlinkFromTaskAction(cache));

        // move topic/issue
        itemMap.put(ExtActionIDs.actionId215, new MoveCollaborationAction(cache));

        // search
        itemMap.put(ExtActionIDs.actionId218, new SearchAction(this, cache, false));

        // set filter
        itemMap.put(ExtActionIDs.actionId216, new CollabSetFilterAction(this, cache, false));

        // filter off
        itemMap.put(ExtActionIDs.actionId227, new CollabFilterOffAction(this, cache, false));

        // delete
        itemMap.put(ExtActionIDs.actionId7, new CollabDeleteAction(cache, sandbox));

        // print actions
        itemMap.put(ExtActionIDs.actionId14, new PrintAction());
        itemMap.put(ExtActionIDs.actionId15, new PageSetupAction());
        itemMap.put(ExtActionIDs.actionId37, new PrinterPageSetupAction());
        itemMap.put(ExtActionIDs.actionId38, new PDFPageSetupAction());
        itemMap.put(ExtActionIDs.actionId16, new PrintPreviewAction());
        itemMap.put(ExtActionIDs.actionId24, new PrintPDFAction());
        itemMap.put(ExtActionIDs.actionId39, new PrintHTMLAction());

        // export actions
        itemMap.put(ExtActionIDs.actionId25, new ExportSnapshotToClipboardAction());
        itemMap.put(ExtActionIDs.actionId26, new ExportSnapshotToFileAction());

        // organization permissions
        itemMap.put(ExtActionIDs.actionId217, new OrgPermissionsAction(cache));

        // help actions
        itemMap.put(ExtActionIDs.actionId85, new HelpGeneralAction());
        itemMap.put(ExtActionIDs.actionId86, new HelpSupportAction());

        // about
        itemMap.put(ExtActionIDs.actionId87, new AboutPSNextAction());

        // view prefs
        itemMap.put(ExtActionIDs.actionId88, new ViewPrefListCombo(sandbox, this, this.instanceId));

        // view control
        itemMap.put(ExtActionIDs.actionId120, new ViewControlAction(sandbox, this.mainPanel));

        // view layouts
        itemMap.put(ExtActionIDs.actionId122, new LayoutsAction(sandbox, this.instanceId));

        // nav views
        itemMap.put(ExtActionIDs.actionId197, new IssuesViewAction(sandbox, this.mainPanel, this, this.instanceId));
        itemMap.put(ExtActionIDs.actionId198, new DetailsViewAction(sandbox, this.mainPanel, this, this.instanceId));
        itemMap.put(ExtActionIDs.actionId199, new TreeViewAction(sandbox, this.mainPanel, this, this.instanceId));
        itemMap.put(ExtActionIDs.actionId201, new PostsViewAction(sandbox, this.mainPanel, this, this.instanceId));
        itemMap.put(ExtActionIDs.actionId211, new OrgTreeViewAction(sandbox, this.mainPanel, this, this.instanceId));

        // filter control
        itemMap.put(ExtActionIDs.actionId226, new FilterControl(this, this.instanceId, 17));

        // Runs only after the last put, so the filter control and the view actions are covered.
        // The relabel below then edits the view-control action that was registered above.
        itemMap.assignItemIds();
        ExtAction viewControl = (ExtAction) itemMap.get(ExtActionIDs.actionId120);
        // The view-control entry can be absent from the map, so the relabel is skipped
        // rather than failing.
        if (viewControl != null)
            viewControl.setTextAt(1, "dlgViewControl.ProjectControl");
    }

    /**
     * Keeps index 0 of the File menu as the new-issue entry. Any existing first item is removed,
     * then either a plain new-issue item or a new-issue submenu is inserted at index 0.
     * populateMenuBar calls this once while building, and the menu listener calls it on every
     * open, so index 0 must never hold anything else or that item would be removed.
     */
    public void updateFileMenu(MenuBarPreference menuBarPreference) {
        // The length check keeps remove(0) from running on an empty menu, which is the case the
        // first time the menu is built.
        if (this.fileMenu != null && this.fileMenu.getSubElements() != null && this.fileMenu.getSubElements().length > 0)
            this.fileMenu.remove(0);

        // first item of the File menu
        if (!sandbox.getIssueTypes().hasNext()) {
            insertMenuItem(menuBarPreference, this.fileMenu, ExtActionIDs.actionId213, 0);
        } else {
            // add new issue submenu
            final ExtJMenu issueMenu = (ExtJMenu) NewIssueAction.createIssueMenu(this, refreshToolbars(),
                               sandbox, new ExtJMenu());

            // createIssueMenu can return null even when issue types exist. In that case the plain
            // action fills index 0 instead.
            if (issueMenu != null)
                insertMenu(menuBarPreference, this.fileMenu, issueMenu, ExtActionIDs.actionId213, 0);
            else
                insertMenuItem(menuBarPreference, this.fileMenu, ExtActionIDs.actionId213, 0);
        }
    }

    /**
     * Replaced by a fresh menu on every populateMenuBar call. updateFileMenu and the open listener
     * always work on whichever menu this field holds at that moment.
     */
    public ExtJMenu fileMenu = new ExtJMenu(resourceBundle, "_File");

    @Override
    public void populateMenuBar(ExtJMenuBar extJMenuBar, MenuBarPreference menuBarPreference) {
        // Clearing first makes repeated builds replace the menus rather than append to them. The
        // bar is cleared again just before the four menus are added at the end.
        extJMenuBar.removeAll();

        // print items
        final ExtJMenu printMenu = PagePrinter.createPageSetupMenu();
        // The page-setup submenu gets the page, printer and PDF setup actions (ids 15, 37, 38).
        // The print submenu below gets preview, print, PDF and HTML (ids 16, 14, 24, 39), all
        // registered in populateToolbarMap.
        addMenuItem(menuBarPreference, printMenu, (Object) ExtActionIDs.actionId15);
        addMenuItem(menuBarPreference, printMenu, (Object) ExtActionIDs.actionId37);
        addMenuItem(menuBarPreference, printMenu, (Object) ExtActionIDs.actionId38);
        final ExtJMenu printSubMenu = PagePrinter.createPrintMenu();
        addMenuItem(menuBarPreference, printSubMenu, (Object) (ExtActionIDs.actionId16));
        addMenuItem(menuBarPreference, printSubMenu, (Object) (ExtActionIDs.actionId14));
        addMenuItem(menuBarPreference, printSubMenu, (Object) (ExtActionIDs.actionId24));
        addMenuItem(menuBarPreference, printSubMenu, (Object) (ExtActionIDs.actionId39));

        // export items
        final ExtJMenu exportMenu = PagePrinter.createExportMenu();
        addMenuItem(menuBarPreference, exportMenu, (Object) (ExtActionIDs.actionId25));
        addMenuItem(menuBarPreference, exportMenu, (Object) (ExtActionIDs.actionId26));

        // file items
        this.fileMenu = new ExtJMenu(resourceBundle, "_File");
        this.fileMenu.setName("m" + this.getName3() + "File");

        // first item
        updateFileMenu(menuBarPreference);

        // handle change
        final MenuBarPreference menuBarPreference1 = menuBarPreference;
        this.fileMenu.addMenuListener(new MenuListener() {

            @Override
            public void menuCanceled(MenuEvent e) {
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuSelected(MenuEvent e) {
                // Each time the File menu opens, the preference is re-read from instance state
                // item 9 and the first entry is rebuilt, so issue types added since the bar was
                // built appear. The cast assumes item 9 holds a MenuBarPreferenceItem.
                updateFileMenu(((MenuBarPreferenceItem) getInstanceState().getItem(9)).getMenuBarPreference());
            }
        });

        this.fileMenu.addSeparator();
        this.fileMenu.add(printMenu);
        this.fileMenu.add(printSubMenu);
        this.fileMenu.add(exportMenu);
        this.fileMenu.addSeparator();
        addMenuItem(menuBarPreference, this.fileMenu, (Object) ExtActionIDs.actionId217);
        this.fileMenu.addSeparator();
        // A separator is added only when custom commands were actually added, so an empty custom
        // section leaves no doubled separator. The Tools and Help menus apply the same test.
        if (addCustomCommands(menuBarPreference, this.fileMenu, CustomCommandEditDialog.fileMenuText, false))
            this.fileMenu.addSeparator();
        addMenuItem(menuBarPreference, this.fileMenu, (Object) ExtActionIDs.actionId59);

        // projects
        final ExtJMenu projectsMenu = new ExtJMenu(resourceBundle, "_View");
        projectsMenu.setName("m" + this.getName3() + "View");
        addMenuItem(menuBarPreference, projectsMenu, (Object) (ExtActionIDs.actionId77));
        projectsMenu.addSeparator();
        addMenuItem(menuBarPreference, projectsMenu, ExtActionIDs.actionId197);
        addMenuItem(menuBarPreference, projectsMenu, ExtActionIDs.actionId198);
        addMenuItem(menuBarPreference, projectsMenu, ExtActionIDs.actionId199);
        addMenuItem(menuBarPreference, projectsMenu, ExtActionIDs.actionId201);
        addMenuItem(menuBarPreference, projectsMenu, ExtActionIDs.actionId211);
        projectsMenu.addSeparator();
        addMenuItem(menuBarPreference, projectsMenu, (Object) (ExtActionIDs.actionId125));
        projectsMenu.addSeparator();
        addMenuItem(menuBarPreference, projectsMenu, (Object) (ExtActionIDs.actionId120));
        // The layouts submenu is attached under id 122 first and filled from the sandbox
        // afterwards.
        final LayoutsAction.LayoutsMenu layoutsMenu = new LayoutsAction.LayoutsMenu( this.instanceId );
        addMenu(menuBarPreference, projectsMenu, layoutsMenu, ExtActionIDs.actionId122);
        layoutsMenu.populate( sandbox );
        // Here the flag is true and the result is ignored, so no trailing separator follows the
        // custom view commands.
        addCustomCommands(menuBarPreference, projectsMenu, CustomCommandEditDialog.viewMenuText, true);

        // tools
        final ExtJMenu toolsMenu = new ExtJMenu(resourceBundle, "_Tools");
        toolsMenu.setName("m" + this.getName3() + "Tools");
        addMenuItem(menuBarPreference, toolsMenu, (Object) (ExtActionIDs.actionId215));
        addMenuItem(menuBarPreference, toolsMenu, (Object) (ExtActionIDs.actionId218));
        addMenuItem(menuBarPreference, toolsMenu, (Object) (ExtActionIDs.actionId187));
        toolsMenu.addSeparator();
        if (addCustomCommands(menuBarPreference, toolsMenu, CustomCommandEditDialog.toolsMenuText, false))
            toolsMenu.addSeparator();
        addMenuItem(menuBarPreference, toolsMenu, (Object) (ExtActionIDs.actionId62));

        // help
        final ExtJMenu helpMenu = new ExtJMenu(resourceBundle, "_Help");
        helpMenu.setName("m" + this.getName3() + "Help");
        if (addCustomCommands(menuBarPreference, helpMenu, CustomCommandEditDialog.helpMenuText, false))
            helpMenu.addSeparator();
        addMenuItem(menuBarPreference, helpMenu, (Object) (ExtActionIDs.actionId84));
        addMenuItem(menuBarPreference, helpMenu, (Object) (ExtActionIDs.actionId85));
        addMenuItem(menuBarPreference, helpMenu, (Object) (ExtActionIDs.actionId86));
        helpMenu.addSeparator();
        addMenuItem(menuBarPreference, helpMenu, (Object) (ExtActionIDs.actionId87));

        extJMenuBar.removeAll();
        extJMenuBar.add(this.fileMenu);
        extJMenuBar.add(projectsMenu);
        extJMenuBar.add(toolsMenu);
        extJMenuBar.add(helpMenu);
    }

    /**
     * Rebuilds the view list from scratch. The five built-in view actions come first in a fixed
     * order (issues, details, tree, posts, org tree), so they keep positions 0 to 4. Any id
     * missing from itemMap adds a null at its position. One report cargo provider per report is
     * then appended.
     */
    @Override
    public void populateItems(HashMap itemMap, java.util.ArrayList viewMap) {
        viewMap.clear();
        // add all views
        viewMap.add(itemMap.get(ExtActionIDs.actionId197));
        viewMap.add(itemMap.get(ExtActionIDs.actionId198));
        viewMap.add(itemMap.get(ExtActionIDs.actionId199));
        viewMap.add(itemMap.get(ExtActionIDs.actionId201));
        viewMap.add(itemMap.get(ExtActionIDs.actionId211));

        // build view map
        Iterator reports = sandbox.getReports( 17, this.instanceId );
        while (reports.hasNext()) {
            MasterReport report = (MasterReport) reports.next();
            // Each report gets its own provider bound to id 17 and this instance, so reports for
            // other filters or instances are not mixed in.
            CargoProvider viewer = new MasterReportCargoProvider(this.sandbox, report, 17,
                    this.instanceId, 2 );
            viewMap.add(viewer);
        } // while
    }

    /**
     * Builds the link-name table lazily on the first call and reuses it afterwards, so later
     * changes to the view actions are not picked up. For example, LinkData.viewNames[29] maps to
     * "COLLABISSUES_VIEW", the id of the issues action. The first call requires all five view
     * actions in itemMap, because each entry is cast and dereferenced directly.
     */
    @Override
    public String mapLinkTarget(String linkTarget) {
        if (attributes == null) {
            // populate tables of viewnames

            // init the hashtable of attributes
            attributes = new HashMap();

            // issues view
            String viewId = (String) ((CargoViewAction) itemMap.get(ExtActionIDs.actionId197)).getId();
            attributes.put(LinkData.viewNames[ 29 ], viewId);

            // tree view
            viewId = (String) ((CargoViewAction) itemMap.get(ExtActionIDs.actionId199)).getId();
            attributes.put(LinkData.viewNames[ 26 ], viewId);

            // org tree view
            viewId = (String) ((CargoViewAction) itemMap.get(ExtActionIDs.actionId211)).getId();
            attributes.put(LinkData.viewNames[ 18 ], viewId);

            // details view
            viewId = (String) ((CargoViewAction) itemMap.get(ExtActionIDs.actionId198)).getId();
            attributes.put(LinkData.viewNames[ 27 ], viewId);

            // posts view
            viewId = (String) ((CargoViewAction) itemMap.get(ExtActionIDs.actionId201)).getId();
            attributes.put(LinkData.viewNames[ 28 ], viewId);

        }
        // A target that is not one of the five mapped view names returns null.
        String id = (String) attributes.get(linkTarget);
        return id;
    }

    /**
     * Used for the tab name and the menu names. For example, "m" + "Collaboration" + "File" gives
     * "mCollaborationFile".
     */
    @Override
    public String getName3() {
        return "Collaboration";
    }

    /**
     * isDirty is called only for its side effects (releasing the current user's issue lock and
     * clearing the view-preference modified flag), and its result is discarded. The return value
     * is exactly the superclass's canClose result.
     */
    @Override
    public boolean canClose() {
        this.isDirty();
        if( !super.canClose() ){
            return false;
        }
        return true;
    }
    
    /**
     * Returns false with no side effects when the superclass reports clean. Otherwise it may
     * release the selected issue's lock, clears the sandbox's view-preference modified flag and
     * returns true. Calling it therefore changes state, so callers should not treat it as a pure
     * query.
     */
    @Override
    public boolean isDirty()
    {
        if ( !super.isDirty() ) {
            return false;
        }
        // Each link of the chain (selected node, its issue, status code 2, locked by the current
        // user) is tested before the next. If any one fails, unlocking and the email are skipped.
        if (getDataCache().getIssueNode() != null) {
            if (getDataCache().getIssueNode().issue != null) {
                if (getDataCache().getIssueNode().issue.getStatusCode(Util.getSandbox()) == 2) {
                    if (getDataCache().getIssueNode().issue.isLockedByCurrentUser()) {
                        // The lock is released before the workflow email with code 13 is sent. If
                        // releasing throws, no email goes out. Any Throwable is passed to
                        // ErrorProcessing, so isDirty still reaches its view-preference step and
                        // returns true.
                        try { 
                            // unlock the issue
                            getDataCache().getIssueNode().issue.setMyLock(false);
                            CollaborationUtilities.sendIssueWorkflowEmail(getDataCache().getIssueNode().issue, 13);
                        } catch (Throwable theProb) {
                            ErrorProcessing.handle(theProb);
                        }
                    }
                }
            }
        }
        
        // view prefs
        Sandbox currentSandbox = Util.getSandbox();
        // With no current sandbox, the view-preference flag is simply left alone.
        if( currentSandbox != null ){
            currentSandbox.getViewPreferenceRecord().setModified( false );
        }
        
        return true;
    }

    /**
     * Always returns a one-element list holding the cache's selected issue. If no issue is
     * selected, that element is whatever getSelectedIssue returns, including null.
     */
    @Override
     public ArrayList<WorkFlowInfoProvider> getWorkFlowProviders() {
        ArrayList<WorkFlowInfoProvider> workFlowInfoProviderList = new ArrayList<WorkFlowInfoProvider>();
        // only return the selected issue in the cache
        workFlowInfoProviderList.add(getDataCache().getSelectedIssue());
        return workFlowInfoProviderList;
    }

    /**
     * The superclass always handles the message first. Only message types 181 and 182 additionally
     * refresh the workflow, using the forms pane found from the source.
     */
    @Override
    public void onMessage(Object source, int msgType) {
        super.onMessage(source, msgType);
        switch( msgType ){
            // Workflow options
            case 181: 
            case 182:
                this.refreshWorkFlow( true, this.findReportFormsPane( source ) );
                break;
        }
    }

    /**
     * Returns true only when this method docked the issues view itself, which happens when the
     * superclass did not apply a layout. When the superclass did apply one, the result is false.
     */
    @Override
    public boolean applyDefaultLayout() {
        // when the superclass does not handle it, show the issues view
        if( !super.applyDefaultLayout() ){
            // The cast assumes the issues action is registered under id 197. A fresh issues cargo
            // is docked at position 0 with a null reference cargo.
            Cargo cargo = ((CargoProvider) itemMap.get(ExtActionIDs.actionId197)).getCargo();
            this.mainPanel.dock((Cargo) null, cargo, 0);
            return true;
        }
        return false;
    }
    
    /**
     * Reacts to edits by moving the selected collaboration node in the data cache. The move call
     * happens on every event. The flag only reports whether the edited field is one of the
     * configured fields of the expected provider.
     */
    static class RespondToEditChangeListener implements ChangeListener
    {
    	public int[] fieldIds;
    	public int expectedType;
    	public RespondToEditChangeListener(int providerType, int[] fields)
    	{
    		this.fieldIds = fields;
    		this.expectedType = providerType;
    	}
        /**
         * Returns true only when the field's provider id equals expectedType and its field id
         * appears in fieldIds. An empty fieldIds array never matches.
         */
        private boolean matchesField(Field myField) {
            if(myField.getProviderId() == expectedType)
            {
            	for(int iField = 0; iField < fieldIds.length; iField ++)
            	{
            		if(myField.getFieldId() == fieldIds[iField])
            			return true;
            	}
            	return false;
            }
            return false;
        }// matchesField

        @Override
        public void stateChanged(ChangeEvent actionEvent) {
            boolean moveNode = false;
            // get source changeevent
            if( actionEvent.getSource() instanceof ChangeEvent ){
                ChangeEvent changeEvent = (ChangeEvent)actionEvent.getSource();
                // check for matching field
                if( changeEvent.getSource() instanceof Field ){
                    Field filterField = (Field) changeEvent.getSource();
                    // check for match
                    if( matchesField( filterField ) ){
                    	moveNode = true; 
                    }                    
                }    
            }
            // With provider type 17, as used by IssueCargoPane, the cache's moveSelectedNode is
            // used; any other type uses moveSelectedNodeUp. Example: a field with provider 17 and
            // id 23 gives moveSelectedNode(true), while a field with id 5 gives
            // moveSelectedNode(false).
            if(expectedType == 17)
            	getDataCache().moveSelectedNode(moveNode);   
            else
            	getDataCache().moveSelectedNodeUp(moveNode);
            
        }
    }
    
    /**
     * Issues view action, registered under id 197. Its id "COLLABISSUES_VIEW" is the value that
     * mapLinkTarget stores and that matchesCargo compares. The title is read from the bundle once,
     * at construction, and returned as the code.
     */
    public class IssuesViewAction
    extends CargoViewAction
    implements ViewPreferences.IndexProvider {

        public final String title = resourceBundle.getString("Issues_Title");
        public DockableComponent dockable;

        public IssuesViewAction(Sandbox model, CargoProviderPort cargoPort, DockableComponent dockable, long viewID) {
            super(model, cargoPort, null, viewID, resourceBundle,
                             "Issues",
                             "Issues_Tip",
                             ImageUtil.loadMenuIcon("miniissues.png"),
                             "Issues_Title",
                             ImageUtil.loadToolbarIcon("navissues.png"),
                             ImageUtil.loadToolbarIcon("snavissues.png"));
            this.dockable = dockable;
        }

        @Override
        public Object getId() {
            return "COLLABISSUES_VIEW";
        }

        @Override
        public String getCode() {
            return this.title;
        }

        /**
         * Index 16 is this view's position for view preferences. The tree view and org tree view
         * return 30 and 20.
         */
        @Override
        public int getIndex() {
            return 16;
        }

        /**
         * Each call creates a new issues view over the shared cache. Existing instances are
         * recognised through matchesCargo, not by reuse.
         */
        @Override
        public Cargo getCargo() {
            DefaultCargo defailtCargo = new DefaultCargo(this.getId(), resourceBundle,
                                                               "Issues_Title",
                                                               new CollaborationIssuesView(getDataCache(), super.port, dockable));
            return defailtCargo;
        }

        /**
         * Both the id check and the content type must hold, so cargo with a matching id but a
         * different view type is not claimed.
         */
        @Override
        public boolean matchesCargo(Cargo cargo) {
            return CargoProvider.Utilities.matches(this, cargo) && cargo.getContent() instanceof CollaborationIssuesView;
        }
    }



    /** Create a action for the project tree view window */
    public class TreeViewAction
    extends CargoViewAction
    implements CargoFormProvider, ViewPreferences.IndexProvider {

        /**
         * Tree view action, registered under id 199. Its cargo is a ProjectTreeView built over the
         * outer component's sandbox and the shared cache.
         */
        public final String title = resourceBundle.getString("Tree_Title");
        public DockableComponent dockable;

        public TreeViewAction(Sandbox model, CargoProviderPort cargoPort, DockableComponent dockable, long viewID) {
            super(model, cargoPort, null, viewID, resourceBundle,
                             "Tree",
                             "Tree_Tip",
                             ImageUtil.loadMenuIcon("miniprojtree.png"),
                             "Tree_Title",
                             ImageUtil.loadToolbarIcon("navprojtree.png"),
                             ImageUtil.loadToolbarIcon("snavprojtree.png"));
            this.dockable = dockable;
        }

        @Override
        public Object getId() {
            return "COLLABTREE_VIEW";
        }

        @Override
        public String getCode() {
            return this.title;
        }

        @Override
        public int getIndex() {
            return 30;
        }

        @Override
        public Cargo getCargo() {
            // The sandbox comes from the enclosing component, not from the model passed to the
            // constructor.
            DefaultCargo defailtCargo = new DefaultCargo(this.getId(), resourceBundle,
                                                               "Tree_Title",
                                                               new ProjectTreeView(CollaborationComponent.this.getSandbox(), getDataCache(), false, this.dockable));
            return defailtCargo;
        }

        @Override
        public boolean matchesCargo(Cargo cargo) {
            return CargoProvider.Utilities.matches(this, cargo) && cargo.getContent() instanceof ProjectTreeView;
        }
        
        /**
         * The affinity pairs this view's affinity index (1) with a fixed second argument of 4. The
         * org tree view uses index 7 with the same 4.
         */
        @Override
        public DockingAffinity getDockingAffinity() {
            return new DockingAffinity(getAffinityIndex(), 4);
        }

        @Override
        public int getAffinityIndex() {
            return 1;
        }


    }

    /** Create a action for the org tree view window */
    public class OrgTreeViewAction
    extends CargoViewAction
    implements CargoFormProvider, ViewPreferences.IndexProvider {

       /**
        * Org tree view action, registered under id 211. Its cargo is an OrgTreeView built over the
        * enclosing component's sandbox and the shared cache.
        */
       public final String title = resourceBundle.getString("Org_Tree_Title");
       public DockableComponent dockable;

        public OrgTreeViewAction(Sandbox model, CargoProviderPort cargoPort, DockableComponent dockable, long viewID) {
           super(model, cargoPort, null, viewID, resourceBundle,
                            "Org_Tree",
                            "Org_Tree_Tip",
                             ImageUtil.loadMenuIcon("miniresorgtree.png"),
                             "Org_Tree_Title",
                             ImageUtil.loadToolbarIcon("navresorgtree.png"),
                             ImageUtil.loadToolbarIcon("snavresorgtree.png"));
           this.dockable = dockable;
        }

        @Override
        public Object getId() {
           return "COLLAB_ORGTREE_VIEW";
        }

        @Override
        public String getCode() {
           return this.title;
        }

        @Override
        public int getIndex() {
           return 20;
        }

        @Override
        public Cargo getCargo() {
           DefaultCargo defaultCargo = new DefaultCargo( this.getId(), resourceBundle,
                                                                 "Org_Tree_Title",
                                                                 new OrgTreeView( CollaborationComponent.this.getSandbox(), getDataCache(), false, this.dockable ) );
           return defaultCargo;
        }

        @Override
        public boolean matchesCargo(Cargo cargo) {
           return CargoProvider.Utilities.matches( this, cargo )
                  && cargo.getContent() instanceof OrgTreeView;
        }

        @Override
        public DockingAffinity getDockingAffinity() {
           return new DockingAffinity( getAffinityIndex(), 4 );
        }

        @Override
        public int getAffinityIndex() {
           return 7;
        }
    }

    /** Create a action for the forum view window */
    public class PostsViewAction
    extends CargoViewAction {

        /**
         * Posts view action, registered under id 201. Unlike the issues, tree and org tree
         * actions, it provides no preference index and no docking affinity.
         */
        public final String title = resourceBundle.getString("Posts_Title");
        public DockableComponent dockable;

        public PostsViewAction(Sandbox model, CargoProviderPort cargoPort, DockableComponent dockable, long viewID) {
            super(model, cargoPort, null, viewID, resourceBundle,
                             "Posts",
                             "Posts_Tip",
                             ImageUtil.loadMenuIcon("post.png"),
                             "Posts_Title",
                             ImageUtil.loadToolbarIcon("navposts.png"),
                             ImageUtil.loadToolbarIcon("snavposts.png"));
            this.dockable = dockable;
        }

        @Override
        public Object getId() {
            return "COLLABPOSTS_VIEW";
        }

        @Override
        public String getCode() {
            return this.title;
        }

        @Override
        public Cargo getCargo() {
            DefaultCargo defailtCargo = new DefaultCargo(this.getId(), resourceBundle,
                                                               "Posts_Title",
                                                               new CollaborationPostsView(getDataCache(), this.dockable, false));
            return defailtCargo;
        }

        @Override
        public boolean matchesCargo(Cargo cargo) {
            return CargoProvider.Utilities.matches(this, cargo) && cargo.getContent() instanceof CollaborationPostsView;
        }



    }

    /** Create a action for the issue details view window */
    public class DetailsViewAction
    extends CargoViewAction {

        /**
         * Details view action, registered under id 198. Like the posts action, it provides no
         * preference index.
         */
        public final String title = resourceBundle.getString("Details_Title");
        public DockableComponent dockable;

        public DetailsViewAction(Sandbox model, CargoProviderPort cargoPort, DockableComponent dockable, long viewID) {
            super(model, cargoPort, null, viewID, resourceBundle,
                             "Details",
                             "Details_Tip",
                             ImageUtil.loadMenuIcon("minidetails.png"),
                             "Details_Title",
                             ImageUtil.loadToolbarIcon("navdetails.png"),
                             ImageUtil.loadToolbarIcon("snavdetails.png"));
            this.dockable = dockable;
        }

        @Override
        public Object getId() {
            return "COLLABDETAILS_VIEW";
        }

        @Override
        public String getCode() {
            return this.title;
        }


        @Override
        public Cargo getCargo() {
            DefaultCargo defailtCargo = new DefaultCargo(this.getId(), resourceBundle,
                                                               "Details_Title",
                                                               new CollaborationDetailsView(this.dockable, getDataCache(), false));
            return defailtCargo;
        }

        @Override
        public boolean matchesCargo(Cargo cargo) {
            return CargoProvider.Utilities.matches(this, cargo) && cargo.getContent() instanceof CollaborationDetailsView;
        }


    }  // DetailsViewAction

    /**
     * A null link is ignored.
     */
    @Override
    public void activate(LinkData data, boolean isReset) {
        // only links addressed to this component are applied
        if( data != null && data.getComponent().equals(this.getName()) ){
            super.activate(data, isReset);
        }

    }

    /**
     * Runs only while a pending link is set; the superclass applies it first. The thread and post
     * are then chosen from the data argument. A post is considered only inside the issue branch,
     * so a link with post id 5 but issue id 0 selects nothing. The post is still activated when
     * the thread lookup returned null. Example: issue 12 with post 0 activates only thread 12.
     */
    @Override
    public void applyPendingLink( LinkData data ){
        if( pendingLink != null ){

            // call super
            super.applyPendingLink( data );

            long issueId, postId;
            ForumThreadSearchResult issue = null;
            ForumPostSearchResult post = null;
            // check if there's an issue id
            if (data.getIssueId() > 0) {
                // get issue id
                issueId = (long) data.getIssueId();
                // if there is an id
                if( issueId > 0 ){
                    // get issue
                    issue = (ForumThreadSearchResult) getDataCache().getSearchHandler().findThreadSearchResult(issueId);
                    // if we have an issue
                    if(issue != null){
                        // select the issue
                        getDataCache().getSearchHandler().activateThread(issue);
                    }
                }
                // check if there's a post id
                if (data.getPostId() > 0) {
                    // now get post id
                    postId = (long) data.getPostId();
                    // if there is an id
                    if( postId > 0 ){
                        // get data
                        post = (ForumPostSearchResult) getDataCache().getSearchHandler().findPostSearchResult(postId, false);
                        // if we have post
                        if( post != null ){
                            // select post
                            getDataCache().getSearchHandler().activatePostInNode(post, null);
                        }
                    }
                }

            }
        } // if
    }//applyPendingLink
    
    /**
     * Forms pane that shows the selected issue node's issue as field data under provider 17. Its
     * change listener moves the node when field 24, 2 or 23 changes.
     */
    public static class IssueCargoPane extends ReportFormsPane {
    	private static final long serialVersionUID = 1L;

        public IssueCargoPane(Sandbox model, MasterReport report, long instanceId)
        {
        	super(model, report, instanceId);
        	panel.addChangeListener(
        		new RespondToEditChangeListener(17,
        				new int[]{24,
        				2, 23,// these three fields move the collab node in the issue tree
        				}));
        }
        
        /**
         * Returns null when no issue node is selected. Otherwise it returns the node's issue,
         * which may itself be null.
         */
        private FieldDataProvider getFieldDataProvider() {
            ForumTreeNode node = getDataCache().getIssueNode();
            if( node != null ){
                return node.issue;
            }
            return null;
        }

        /**
         * Access is validated against the current issue, or against null when nothing is selected.
         */
        @Override
        public boolean isReady() {
            return report.validateAccess(sandbox, getFieldDataProvider());
        }

        /**
         * The report is shown first so that the pending update is applied to the panel that now
         * displays it.
         */
        @Override
        public void refreshContent() {
            panel.showReport(report, fieldProvider);
            applyPendingUpdate();
        }

        /**
         * Stores the current issue, possibly null, under provider 17 in the pane's field provider
         * before returning it, so the stored data always matches the returned value.
         */
        @Override
        public FieldDataProvider createProvider() {
            FieldDataProvider result = getFieldDataProvider();
            fieldProvider.setData(17, (Object) result);
            return result;
        }

        
        /**
         * Has no body here. It is the hook onMessage calls before applying updates for messages
         * 181 to 183.
         */
        public void onFieldsChanged()
        {
        	
        }

        /**
         * Messages other than 4, 43, 107, 181, 182, 183, 210 and 216 are ignored.
         */
        @Override
        public void onMessage(Object source, int messageId) {
            switch (messageId) {
            case 4:
            case 107:
            case 210:
            case 216: {
                // The message id itself is used as the field id. The update is skipped only when
                // such a field exists and this report does not contain it.
                Field changedField = sandbox.getFieldRegistry().getField(messageId);
                if (changedField == null || this.report.containsField(this.sandbox, changedField)) {
                    this.applyPendingUpdate();
                }
                break;
            }
            // The update is wrapped in beginUpdate/endUpdate on the field provider.
            case 43:
                fieldProvider.beginUpdate();
                this.applyPendingUpdate();
                fieldProvider.endUpdate();
                break;
            // Messages 181, 182 and 183 are handled the same way: the hook runs first, then the
            // pending update.
            case 181:
                this.onFieldsChanged();
                this.applyPendingUpdate();
                break;
            case 182:
            case 183:
                this.onFieldsChanged();
                this.applyPendingUpdate();
                break;
            }
        }
    }
	
}
