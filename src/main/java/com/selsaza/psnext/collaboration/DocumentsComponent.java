/*
 * Builds the Documents tab of the collaboration area and answers the host framework's queries
 * about it. populateToolbarMap fills an action map keyed by action ids. The menu bar, view list,
 * default layout and link mapping then refer to those ids. The selectable views are documents,
 * details, project tree, posts and org tree, each created by a nested view action, plus one report
 * pane per report for filter id 22. All views and actions share one CollaborationDataCache,
 * fetched from the sandbox through getDataCache. mapLinkTarget and applyDefaultLayout cast entries
 * of the inherited itemMap, so that map must already hold the view actions under the ids that
 * populateToolbarMap uses.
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
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import unnamed.CheckOutAction;
import unnamed.CollabDeleteAction;
import unnamed.DocumentHistoryAction;
import unnamed.DocumentOpenAction;
import unnamed.DocumentSaveAsAction;
import unnamed.CollabSetFilterAction;
import unnamed.CollabFilterOffAction;
import unnamed.MoveDocumentsAction;
import unnamed.NewDocumentAction;
import unnamed.NewPostAction;
import unnamed.OrgPermissionsAction;
import unnamed.CollabRefreshAction;
import unnamed.SearchAction;
import unnamed.LinkToTaskAction;
import unnamed.UnlinkFromTaskAction;

/**
 * 
 * This class is designed to group the documents view and available reports
 * into a single component.
 * 
 */
public class DocumentsComponent extends DockableComponent implements LinkData.Activator, PrintTitleProvider {
  /**
   * Names the component "tab" plus getName3(), which gives "tabDocuments".
   */
  public DocumentsComponent() {
    super(131072L);
    setName("tab"+getName3());
    
    // if the configured folder exists, register it for collaboration
    String sTempFolder = Client.getInstance().getUserOptions().getTempFolder();
    // A null or empty temp folder option is skipped. A path is registered under "COLLAB" only when
    // it exists and is a directory, so a path to a plain file or a missing folder is ignored
    // without error.
    if ((sTempFolder != null) && !sTempFolder.isEmpty()) {
      File folder = new File(sTempFolder);
      if (folder.exists() && folder.isDirectory()) Client.registerFolder("COLAB", sTempFolder);
    }
  }
  
  /**
   * Unlike the no-argument constructor, this one sets no name and registers no folder, and it
   * passes false as the second argument to the superclass.
   */
  public DocumentsComponent(boolean bCallSuper) {
    super(131072L, false);
  }

  /**
   * Shared resource bundle for menu labels and for the titles and tips of the nested view actions.
   */
  static public ResourceBundle bundle = ExtResourceBundle.forBaseName("collaboration.DocumentsComponent");
  @Override
  public int[] getFilterIds() {
    int[] result = { 22 };
    return result;
  }

  public MainPanel getMainPanel() {
    return mainPanel;
  }
 
  /**
   * Resolves through Util.getSandbox() on every call, so each view, action and pane uses whatever
   * cache the current sandbox holds.
   */
  public static CollaborationDataCache getDataCache() {
    return Util.getSandbox().getCollaborationDataCache();
  }
 
  @Override
  public String getPrintTitle() {
    // Prefers the title of the active view when that view is a PrintTitleProvider and returns
    // non-null. If the view returns null or is another kind of component, the tab title for
    // getTabId() is used.
    String title = null;
    Component content = mainPanel.getActiveView();
    if (content instanceof PrintTitleProvider) {
      PrintTitleProvider provider = (PrintTitleProvider)content;
      title = provider.getPrintTitle();
    }
    if (title==null) {
      title = Client.getTabTitle(getTabId());
    }
    return title;
  }
  
  @Override
  public void populateToolbarMap(MasterToolbarItemMap itemMap2, boolean useCache) {    
    // The map is cleared first, so each call rebuilds every entry from scratch.
    itemMap2.clear();

    // With useCache false, every collaboration action below is built with a null data cache.
    CollaborationDataCache dataCache = 
      (useCache) ? getDataCache() : null;
    MasterToolbarItemMap itemMap = itemMap2;

    // Negative ids hold layout items (spacers and a separator), not actions.
    itemMap.put(ExtActionIDs.actionIdMinus99, new ExtJToolBar.DynamicSpacer());
    itemMap.put(ExtActionIDs.actionIdMinus96, new ExtJToolBar.Separator());
    itemMap.put(ExtActionIDs.actionIdMinus98, new ExtJToolBar.FullSpacer());

    itemMap.put(ExtActionIDs.actionId59, new ExitAction());    
    // leftStrip, sandbox and instanceId are not declared in this class and come from the
    // superclass.
    itemMap.put(ExtActionIDs.actionId125, new NavBarToggleAction(this,leftStrip, getTabId()));
    itemMap.put(ExtActionIDs.actionId62, new OptionsAction(this,mainPanel));

    itemMap.put(ExtActionIDs.actionId77, new CollabRefreshAction(dataCache, sandbox));
       
    itemMap.put(ExtActionIDs.actionId212, new NewDocumentAction(this,getMainPanel(), sandbox, null, dataCache));
    itemMap.put(ExtActionIDs.actionId214, new NewPostAction(dataCache,sandbox));
    itemMap.put(ExtActionIDs.actionId219, new LinkToTaskAction(dataCache));
    itemMap.put(ExtActionIDs.actionId220, new UnlinkFromTaskAction(dataCache));
    itemMap.put(ExtActionIDs.actionId233, new MoveDocumentsAction(dataCache));
       
    itemMap.put(ExtActionIDs.actionId218, new SearchAction(this,dataCache,true));
    itemMap.put(ExtActionIDs.actionId216, new CollabSetFilterAction(this,dataCache,true));
    itemMap.put(ExtActionIDs.actionId227, new CollabFilterOffAction(this,dataCache,true));

    itemMap.put(ExtActionIDs.actionId7, new CollabDeleteAction(dataCache,sandbox));

    itemMap.put(ExtActionIDs.actionId14, new PrintAction());
    itemMap.put(ExtActionIDs.actionId15, new PageSetupAction());
    itemMap.put(ExtActionIDs.actionId37, new PrinterPageSetupAction());
    itemMap.put(ExtActionIDs.actionId38, new PDFPageSetupAction());
    itemMap.put(ExtActionIDs.actionId16, new PrintPreviewAction());
    itemMap.put(ExtActionIDs.actionId24, new PrintPDFAction());
  
   itemMap.put(ExtActionIDs.actionId39, new PrintHTMLAction());
    itemMap.put(ExtActionIDs.actionId25, new ExportSnapshotToClipboardAction());
    itemMap.put(ExtActionIDs.actionId26, new ExportSnapshotToFileAction());

    itemMap.put(ExtActionIDs.actionId217, new OrgPermissionsAction(dataCache));
    itemMap.put(ExtActionIDs.actionId221, new CheckOutAction(dataCache));
    itemMap.put(ExtActionIDs.actionId222, new DocumentSaveAsAction(dataCache));
    itemMap.put(ExtActionIDs.actionId223, new DocumentOpenAction(dataCache));
    itemMap.put(ExtActionIDs.actionId224, new DocumentHistoryAction(dataCache));

    itemMap.put(ExtActionIDs.actionId85, new HelpGeneralAction());
    itemMap.put(ExtActionIDs.actionId86, new HelpSupportAction());
    itemMap.put(ExtActionIDs.actionId87, new AboutPSNextAction());
    itemMap.put(ExtActionIDs.actionId88, new ViewPrefListCombo(sandbox, this, instanceId));

    itemMap.put(ExtActionIDs.actionId120, new ViewControlAction(sandbox, mainPanel));
    itemMap.put(ExtActionIDs.actionId122, new LayoutsAction(sandbox,instanceId));    
    
    itemMap.put(ExtActionIDs.actionId196, new DocumentsViewAction(sandbox,mainPanel,this,instanceId));
    itemMap.put(ExtActionIDs.actionId198, new DetailsViewAction(sandbox,mainPanel,this,instanceId));
    itemMap.put(ExtActionIDs.actionId199, new TreeViewAction(sandbox,mainPanel,this,instanceId));
    itemMap.put(ExtActionIDs.actionId201, new PostsViewAction(sandbox,mainPanel,this,instanceId));
    itemMap.put(ExtActionIDs.actionId211, new OrgTreeViewAction(sandbox, mainPanel, this, instanceId));
 
    // The filter control is bound to filter id 22, matching getFilterIds().
    itemMap.put(ExtActionIDs.actionId225, new FilterControl(this,instanceId, 22)); 

    // assignItemIds() must run before lookups. The label below is set on the map being filled,
    // and only when it holds an action for the id.
    itemMap.assignItemIds();
    ExtAction vca = (ExtAction)itemMap.get(ExtActionIDs.actionId120);
    if (vca!=null) vca.setTextAt(1,"dlgViewControl.ProjectControl");
  }
 
  /**
   * Keeps index 0 of fileMenu as the "New" entry. It removes whatever is there and inserts a fresh
   * item or template submenu. It runs when the menu bar is built and again each time File is
   * opened, so the template list follows the sandbox's current templates.
   */
  public void populateFileMenu(MenuBarPreference prefs) {
    // On the first call from populateMenuBar the new menu is still empty, so nothing is removed.
    // Later calls remove the previous "New" entry before inserting again.
    if (fileMenu != null && fileMenu.getSubElements() !=null && fileMenu.getSubElements().length > 0){
      fileMenu.remove(0);
    }   

    // With no document templates, a plain "New" item is used. Otherwise a submenu listing the
    // templates is used. If building that submenu returns null, the plain item is the fallback.
    if (!sandbox.getDocumentTemplates().hasNext()) {
      insertMenuItem(prefs, fileMenu, ExtActionIDs.actionId212,0);
    }else {
      ExtJMenu newMenu = (ExtJMenu)NewDocumentAction.createDocumentMenu(this, getMainPanel(), sandbox, new ExtJMenu()); 
      if (newMenu != null) {
        insertMenu(prefs, fileMenu, newMenu, ExtActionIDs.actionId212,0);
      }else {
        insertMenuItem(prefs, fileMenu, ExtActionIDs.actionId212,0);
      }   
    }   
  }
 
  /**
   * Replaced with a new menu on every populateMenuBar call. populateFileMenu always works on the
   * current instance.
   */
  public ExtJMenu fileMenu = new ExtJMenu(bundle,"_File"); 
  @Override
  public void populateMenuBar(ExtJMenuBar menubar, MenuBarPreference prefs) {
    menubar.removeAll();
    
    // The three submenus are built first and added inside File after the document commands.
    ExtJMenu pageSetupMenu = PagePrinter.createPageSetupMenu();
    addMenuItem(prefs, pageSetupMenu, ExtActionIDs.actionId15);
    addMenuItem(prefs, pageSetupMenu, ExtActionIDs.actionId37);
    addMenuItem(prefs, pageSetupMenu, ExtActionIDs.actionId38);
    
    ExtJMenu printMenu = PagePrinter.createPrintMenu();
    addMenuItem(prefs, printMenu, ExtActionIDs.actionId16);
    addMenuItem(prefs, printMenu, ExtActionIDs.actionId14);
    addMenuItem(prefs, printMenu, ExtActionIDs.actionId24);
    addMenuItem(prefs, printMenu, ExtActionIDs.actionId39);

    ExtJMenu snapshotMenu = PagePrinter.createSnapshotMenu();
    addMenuItem(prefs, snapshotMenu, ExtActionIDs.actionId25);
    addMenuItem(prefs, snapshotMenu, ExtActionIDs.actionId26);

    fileMenu = new ExtJMenu(bundle, "_File");   
    fileMenu.setName("m"+getName3()+"File");
    // Must run while the menu is empty so the "New" entry sits at index 0. Every later item is
    // appended after it, which keeps the remove(0) in populateFileMenu aimed at that entry.
    populateFileMenu(prefs);
    
    final MenuBarPreference fileMenuPreference = prefs;
    fileMenu.addMenuListener(
      new MenuListener() {
        
        public void menuCanceled(MenuEvent event) {
        }
        
        public void menuDeselected(MenuEvent event) {
        }
        
        public void menuSelected(MenuEvent event) {
          // Reads the preferences fresh from instance state item 9 each time the menu opens,
          // rather than using the prefs passed to populateMenuBar. The cast expects that item to
          // be a MenuBarPreferenceItem.
          MenuBarPreference prefs = ((MenuBarPreferenceItem)getInstanceState().getItem(9)).getMenuBarPreference();
          populateFileMenu(prefs);
        }
      }
    );

    fileMenu.addSeparator();

    addMenuItem(prefs, fileMenu, ExtActionIDs.actionId223);
    addMenuItem(prefs, fileMenu, ExtActionIDs.actionId222);
    addMenuItem(prefs, fileMenu, ExtActionIDs.actionId221);
    addMenuItem(prefs, fileMenu, ExtActionIDs.actionId224);
    
    fileMenu.addSeparator();

    fileMenu.add(pageSetupMenu);
    fileMenu.add(printMenu);
    fileMenu.add(snapshotMenu);

    fileMenu.addSeparator();
    

    addMenuItem(prefs, fileMenu, ExtActionIDs.actionId217);
    
    fileMenu.addSeparator();
    
    // A separator follows the custom commands only when addCustomCommands returns true. The same
    // pattern is used in the Tools and Help menus.
    if (addCustomCommands(prefs,fileMenu,CustomCommandEditDialog.fileMenuText,false)) {
      fileMenu.addSeparator();
    }
    
    addMenuItem(prefs, fileMenu, ExtActionIDs.actionId59);

    //-------------------------
    ExtJMenu menuView = new ExtJMenu(bundle, "_View");
    menuView.setName("m"+getName3()+"View");
    addMenuItem(prefs, menuView,  ExtActionIDs.actionId77);
    
    menuView.addSeparator();
    
    // The five view actions appear as check box items in the same order as in populateItems.
    addCheckBoxMenuItem(prefs, menuView, ExtActionIDs.actionId196);
    addCheckBoxMenuItem(prefs, menuView, ExtActionIDs.actionId198);
    addCheckBoxMenuItem(prefs, menuView, ExtActionIDs.actionId199); 
    addCheckBoxMenuItem(prefs, menuView, ExtActionIDs.actionId201);
    addCheckBoxMenuItem(prefs, menuView, ExtActionIDs.actionId211);
    
    menuView.addSeparator();
    
    addMenuItem(prefs, menuView, ExtActionIDs.actionId125);

    menuView.addSeparator();

    addMenuItem(prefs, menuView,  ExtActionIDs.actionId120);

    LayoutsAction.LayoutsMenu layoutMenu = new LayoutsAction.LayoutsMenu(instanceId);
    addMenu(prefs, menuView, layoutMenu, ExtActionIDs.actionId122);
    // The layouts menu is filled from the sandbox after it has been attached to View.
    layoutMenu.populate(sandbox);

    // Called with true as the last argument and followed by no separator, unlike the File, Tools
    // and Help calls.
    addCustomCommands(prefs,menuView,CustomCommandEditDialog.viewMenuText,true);

    //-------------------------
    ExtJMenu menuTools = new ExtJMenu(bundle,"_Tools");
    menuTools.setName("m"+getName3()+"Tools");

    addMenuItem(prefs, menuTools, ExtActionIDs.actionId233);
    addMenuItem(prefs, menuTools, ExtActionIDs.actionId218);
    menuTools.addSeparator();
    if (addCustomCommands(prefs,menuTools,CustomCommandEditDialog.toolsMenuText,false)) {
      menuTools.addSeparator();
    }
    addMenuItem(prefs, menuTools, ExtActionIDs.actionId62);

    //-------------------------
    ExtJMenu menuHelp = new ExtJMenu(bundle,"_Help");
    menuHelp.setName("m"+getName3()+"Help");

    if (addCustomCommands(prefs,menuHelp,CustomCommandEditDialog.helpMenuText,false)) {
      menuHelp.addSeparator();
    }
    addMenuItem(prefs, menuHelp, ExtActionIDs.actionId84);
    addMenuItem(prefs, menuHelp, ExtActionIDs.actionId85);
    addMenuItem(prefs, menuHelp, ExtActionIDs.actionId86);
    menuHelp.addSeparator();
    addMenuItem(prefs, menuHelp, ExtActionIDs.actionId87);

    // Cleared again right before adding, so the bar ends up holding exactly File, View, Tools and
    // Help in that order.
    menubar.removeAll();
    menubar.add(fileMenu);
    menubar.add(menuView);
    menubar.add(menuTools);
    menubar.add(menuHelp);
  }

  @Override
  public void populateItems(HashMap viewMap, ArrayList vector) {
    // The list is emptied first. It then holds the five view providers in a fixed order, followed
    // by one report provider per report. If an id is missing from viewMap, HashMap.get adds null
    // at that position.
    vector.clear();

    vector.add(viewMap.get(ExtActionIDs.actionId196));
    vector.add(viewMap.get(ExtActionIDs.actionId198));
    vector.add(viewMap.get(ExtActionIDs.actionId199));
    vector.add(viewMap.get(ExtActionIDs.actionId201));
    vector.add(viewMap.get(ExtActionIDs.actionId211));


    // Each report registered for filter 22 and this instance becomes a separate provider, in the
    // order the sandbox's iterator yields them.
    Iterator reports = sandbox.getReports(22, instanceId);
    while (reports.hasNext()) {
      MasterReport report = (MasterReport)reports.next();
      vector.add(new MasterReportCargoProvider(sandbox, report, 22, instanceId, 2));
    }
  }

  /**
   * Supplies the documents list view. Each getCargo call builds a new CollaborationDocumentsView
   * on the shared cache. matchesCargo accepts a cargo only when the framework utility matches it
   * and its content is that view type. Its preference index is 15, compared with 20 for org tree
   * and 30 for tree.
   */
  public class DocumentsViewAction extends CargoViewAction implements ViewPreferences.IndexProvider {
    public final String title = DocumentsComponent.bundle.getString("Documents_Title");
    public DockableComponent dockable;
    
    public DocumentsViewAction(Sandbox sandbox, CargoProviderPort port, DockableComponent dockable, long instanceId) {
      super(sandbox, port, null, instanceId, DocumentsComponent.bundle, "Documents", "Documents_Tip",
          ImageUtil.loadMenuIcon("document.png"), "Documents_Title", ImageUtil.loadToolbarIcon("navdocument.png"),
          ImageUtil.loadToolbarIcon("snavdocument.png"));

      this.dockable = dockable;
      setComponentName("DocumentsView");

    }

    @Override
    public Object getId() {
      return "COLLABDOCUMENTS_VIEW";
    }

    @Override
    public String getCode() {
      return title;
    }

    @Override
    public int getIndex() {
      return 15;
    }

    @Override
    public Cargo getCargo() {
      return new DefaultCargo(getId(), bundle,"Documents_Title",new CollaborationDocumentsView(DocumentsComponent.getDataCache(), port, dockable));
    }

    @Override
    public boolean matchesCargo(Cargo cargo) {
      return CargoProvider.Utilities.matches(this, cargo) && (cargo.getContent() instanceof CollaborationDocumentsView);
    }
  }

  /**
   * Supplies the project tree view with a preference index of 30. It also declares a docking
   * affinity, with affinity index 0x01 and a second value of 4, which is the same second value
   * OrgTreeViewAction uses. Each getCargo call creates a new ProjectTreeView from the enclosing
   * component's sandbox and the shared cache.
   */
  public class TreeViewAction extends CargoViewAction implements CargoFormProvider, ViewPreferences.IndexProvider {
    public final String title = DocumentsComponent.bundle.getString("Tree_Title");
    public DockableComponent dockable;

    public TreeViewAction(Sandbox sandbox, CargoProviderPort port, DockableComponent dockable, long instanceId) {
      super(sandbox, port, null, instanceId, DocumentsComponent.bundle, "Tree", "Tree_Tip",
          ImageUtil.loadMenuIcon("miniprojtree.png"), "Tree_Title", ImageUtil.loadToolbarIcon("navprojtree.png"),
          ImageUtil.loadToolbarIcon("snavprojtree.png"));

      this.dockable = dockable;
      setComponentName("ProjTreeView");
    }

    @Override
    public Object getId() {
      return "COLLABTREE_VIEW";
    }

    @Override
    public String getCode() {
      return title;
    }

    @Override
    public int getIndex() {
      return 30;
    }

    @Override
    public Cargo getCargo() {
      return new DefaultCargo(getId(), DocumentsComponent.bundle,"Tree_Title",new ProjectTreeView(DocumentsComponent.this.getSandbox(), DocumentsComponent.getDataCache(),true,dockable));
    }

    @Override
    public boolean matchesCargo(Cargo cargo) {
      return CargoProvider.Utilities.matches(this, cargo) && (cargo.getContent() instanceof ProjectTreeView);
    }

    @Override
    public CargoFormProvider.DockingAffinity getDockingAffinity() {
        return new CargoFormProvider.DockingAffinity(getAffinityIndex(), 4);
    }

    @Override
    public int getAffinityIndex() {
        return 0x01;
    }
  }
  
  /**
   * Supplies the organisation tree view with a preference index of 20 and an affinity index of
   * 0x07. Apart from the ids, titles, icons and view type, it follows the same pattern as
   * TreeViewAction.
   */
  public class OrgTreeViewAction extends CargoViewAction implements CargoFormProvider, ViewPreferences.IndexProvider {
    public final String title = DocumentsComponent.bundle.getString("Org_Tree_Title");
    public DockableComponent dockable;

    public OrgTreeViewAction(Sandbox sandbox, CargoProviderPort port, DockableComponent dockable, long instanceId) {
      super(sandbox, port, null, instanceId, DocumentsComponent.bundle, "Org_Tree", "Org_Tree_Tip",
          ImageUtil.loadMenuIcon("miniresorgtree.png"), "Org_Tree_Title", ImageUtil.loadToolbarIcon("navresorgtree.png"),
          ImageUtil.loadToolbarIcon("snavresorgtree.png"));

      this.dockable = dockable;
      setComponentName("OrgTreeView");
    }

    @Override
    public Object getId() {
      return "COLLAB_ORGTREE_VIEW";
    }

    @Override
    public String getCode() {
      return title;
    }

    @Override
    public int getIndex() {
      return 20;
    }

    @Override
    public Cargo getCargo() {
      return new DefaultCargo(getId(), DocumentsComponent.bundle,"Org_Tree_Title",new OrgTreeView(DocumentsComponent.this.getSandbox(), DocumentsComponent.getDataCache(), true, dockable));
    }

    @Override
    public boolean matchesCargo(Cargo cargo) {
      return CargoProvider.Utilities.matches(this, cargo) && (cargo.getContent() instanceof OrgTreeView);
    }

    @Override
    public CargoFormProvider.DockingAffinity getDockingAffinity() {
        return new CargoFormProvider.DockingAffinity(getAffinityIndex(), 4);
    }

    @Override
    public int getAffinityIndex() {
        return 0x07;
    }
  }

  /**
   * Supplies the posts view. Unlike the documents and tree actions, it provides neither a
   * preference index nor a docking affinity.
   */
  public class PostsViewAction extends CargoViewAction {
    public final String title = DocumentsComponent.bundle.getString("Posts_Title");
    public DockableComponent dockable;

    public PostsViewAction(Sandbox sandbox, CargoProviderPort port, DockableComponent dockable, long instanceId) {
      super(sandbox, port, null, instanceId, DocumentsComponent.bundle, "Posts", "Posts_Tip",
          ImageUtil.loadMenuIcon("post.png"), "Posts_Title", ImageUtil.loadToolbarIcon("navposts.png"),
          ImageUtil.loadToolbarIcon("snavposts.png"));
          
      this.dockable = dockable; 
      setComponentName("PostsView");

    }

    @Override
    public Object getId() {
      return "COLLABPOSTS_VIEW";
    }

    @Override
    public String getCode() {
      return title;
    }

    @Override
    public Cargo getCargo() {
      return new DefaultCargo(getId(), DocumentsComponent.bundle,"Posts_Title",new CollaborationPostsView(DocumentsComponent.getDataCache(), dockable, true));
    }

    @Override
    public boolean matchesCargo(Cargo cargo) {
      return CargoProvider.Utilities.matches(this, cargo) && (cargo.getContent() instanceof CollaborationPostsView);
    }
  }

  /**
   * Supplies the details view. Like PostsViewAction, it has no preference index or docking
   * affinity. It creates a new CollaborationDetailsView on each getCargo call.
   */
  public class DetailsViewAction extends CargoViewAction {
    public final String title = DocumentsComponent.bundle.getString("Details_Title");
    public DockableComponent dockable;

    public DetailsViewAction(Sandbox sandbox, CargoProviderPort port, DockableComponent dockable, long instanceId) {
      super(sandbox, port, null, instanceId, DocumentsComponent.bundle, "Details", "Details_Tip",
          ImageUtil.loadMenuIcon("minidetails.png"), "Details_Title", ImageUtil.loadToolbarIcon("navdetails.png"),
          ImageUtil.loadToolbarIcon("snavdetails.png"));
          
          this.dockable = dockable;
          setComponentName("DetailsView");
    }

    @Override
    public Object getId() {
      return "COLLABDETAILS_VIEW";
    }

    @Override
    public String getCode() {
      return title;
    }

    @Override
    public Cargo getCargo() {
      return new DefaultCargo(getId(), DocumentsComponent.bundle,"Details_Title",new CollaborationDetailsView(dockable,DocumentsComponent.getDataCache(), true));
    }

    @Override
    public boolean matchesCargo(Cargo cargo) {
      return CargoProvider.Utilities.matches(this, cargo) && (cargo.getContent() instanceof CollaborationDetailsView);
    }
  }

  /**
   * Report form pane whose data comes from the file of the document node currently held by the
   * shared cache, registered under provider id 22. The change listener reacts to edits of fields
   * 6, 4 and 5 from provider 22.
   */
  public static class DocumentCargoPane extends ReportFormsPane {
    private static final long serialVersionUID = 1L;
    
    public DocumentCargoPane(Sandbox sandbox, MasterReport report, long tabInstance) {
      super(sandbox, report, tabInstance);
      panel.addChangeListener(new RespondToEditChangeListener(22, new int[] {
        6,
        4,
        5,
      }));
    }
    
    public void refresh() {
    }
    
    private FieldDataProvider getDataProvider() {
      // Returns null when the cache has no document node. Otherwise it returns the node's file,
      // which may itself be null.
      ForumTreeNode node = DocumentsComponent.getDataCache().getDocumentNode();
      return (node != null) ? node.file : null;
    }

    @Override
    public boolean isReady() {
      // The report decides access against the current document's file, passing null when no
      // document is selected.
      return report.validateAccess(sandbox, getDataProvider());
    }
    
    @Override
    public void refreshContent() {
      panel.load(report, fieldProvider);
      applyPendingUpdate();
    }
    
    @Override
    public FieldDataProvider createProvider() {
      // Registers the current document's file on fieldProvider under id 22, so loaded report
      // fields read from it, and returns that file.
      FieldDataProvider provider = getDataProvider();
      fieldProvider.setProvider(22, (Object) provider);
      return provider;
    }

    @Override
    public void onMessage(Object caller, int method) {
      // Refresh-type messages reapply the pending update. Message 43 wraps that update in
      // beginUpdate/endUpdate. The field messages look up a field by the message code and update
      // only when the field is unknown or the report contains it. For example, a code whose field
      // exists but is absent from the report changes nothing. Any other code is ignored.
      switch (method) {
        case 193:
          refresh();
          applyPendingUpdate();
          break;
          
        case 194:
        case 195:
          refresh();
          applyPendingUpdate();
          break;
        case 43:
          fieldProvider.beginUpdate();
          applyPendingUpdate();
          fieldProvider.endUpdate();
          break;

        case 4:
        case 107:
        case 210:
        case 216: {
          Field field = sandbox.getFieldManager().getField(method);
          if (field == null || report.containsField(sandbox, field)) applyPendingUpdate();
          break;
        }
      }      
    }    
  }

  /**
   * Moves the cache's selected node whenever a change arrives. It also reports whether the change
   * came from one of the watched fields of the given provider.
   */
  static class RespondToEditChangeListener implements ChangeListener {

    public int[] fieldTypes;
    public int editType;

    public RespondToEditChangeListener(int type, int[] fieldType) {
      fieldTypes = fieldType;
      editType = type;
    }

    /**
     * A field matches only when its provider id equals editType and its field id is in fieldTypes.
     * With (22, {6,4,5}), a field from provider 22 with id 4 matches, while id 7 or provider 21
     * does not.
     */
    private boolean matchesField(Field field) {
      if(field.getProviderId() != editType) {
        return false;
      }

      for (int iCount = 0; iCount < fieldTypes.length; iCount++) {
        if(field.getFieldId() == fieldTypes[iCount]) return true;        
      }
      return false;
    }


    public void stateChanged(ChangeEvent evtParameter) {
      
      // The field is found two levels down. The event's source must itself be a ChangeEvent whose
      // source is a Field. Any other shape leaves matchesField false, but the node is still moved.
      boolean matchesField = false;

      if (evtParameter.getSource() instanceof ChangeEvent) {
        ChangeEvent evt = (ChangeEvent)evtParameter.getSource();

        if (evt.getSource() instanceof Field) {
          Field field = (Field)evt.getSource();
          matchesField = matchesField(field);
        }
      }

      // Only edit type 17 uses moveSelectedNode. DocumentCargoPane registers type 22, so its edits
      // always go to moveSelectedNodeUp.
      if (editType == 17) {
        getDataCache().moveSelectedNode(matchesField);
      } else {
        getDataCache().moveSelectedNodeUp(matchesField);
      }
    }
  }
  
  @Override
  public boolean canClose() {
    // Returns the superclass result unchanged.
    return (!super.canClose()) ? false : true;
  }
  
  @Override
  public boolean isDirty() {
    // When the superclass reports clean, this returns false without side effects. Otherwise it
    // releases the lock, deactivates collaboration and always returns true.
    if (!super.isDirty()) {
      return false;
    }

    // The lock is released only when a document file is selected and the current user holds its
    // lock. A workflow email with code 16 is sent after unlocking.
    if ((getDataCache().getDocumentNode() != null) 
        && (getDataCache().getDocumentNode().file != null) 
        && (getDataCache().getDocumentNode().file.isLockedByCurrentUser())){

      try {
        getDataCache().getDocumentNode().file.setMyLock(false);
        CollaborationUtilities.sendFileWorkflowEmail(getDataCache().getDocumentNode().file, 16);

      } catch (Throwable cause) {
        // A failure while unlocking or emailing is reported and swallowed. The collaboration state
        // below is still deactivated.
        ErrorProcessing.report(cause);
      }
    }

    Sandbox sandbox = Util.getSandbox();
    if(sandbox != null) {
      sandbox.getCollaborationState().setActive(false);
    }

    return true;
  }
  
  @Override
  public ArrayList<WorkFlowInfoProvider> getWorkFlowProviders() {
    // Always holds exactly one element: whatever the cache returns as the selected document.
    ArrayList<WorkFlowInfoProvider> returned = new ArrayList<WorkFlowInfoProvider>();
    returned.add(getDataCache().getSelectedDocument());
    return returned;
  }
  
  @Override
  public void onMessage(Object caller, int method) {

    // The superclass handles the message first. Messages 193 and 194 then also refresh workflow
    // for the report pane that matches the caller.
    super.onMessage(caller, method);
    switch (method) {
    case 193:
    case 194:
      refreshWorkFlow(true, findReportFormsPane(caller));
      break;
    }   
  }   
  
  @Override
  public boolean applyDefaultLayout() {
    // The documents view is docked only when the superclass applied no layout. The return value is
    // true only when this fallback docking happened.
    if (!super.applyDefaultLayout()) {
      // The cast expects a CargoProvider under id 196, as populateToolbarMap stores there.
      Cargo documentViewCargo = ((CargoProvider)itemMap.get(ExtActionIDs.actionId196)).getCargo();
      mainPanel.dock((Cargo) null, documentViewCargo, 0);
      return true;
    }
    return false;
  }
  
  @Override
  public String getName3() {
    return "Documents";
  }
  
  @Override
  public String mapLinkTarget(String type) {
    // Built once on first call from the view actions' ids and then reused, so itemMap must already
    // hold those actions. For example, LinkData.viewNames[25] maps to "COLLABDOCUMENTS_VIEW". An
    // unknown type returns null.
    if (attributes==null) {
      attributes = new HashMap<String,String>();   
      String documentsTarget = (String)((CargoViewAction)itemMap.get(ExtActionIDs.actionId196)).getId();
      attributes.put(LinkData.viewNames[25],documentsTarget);   
      String treeTarget = (String)((CargoViewAction)itemMap.get(ExtActionIDs.actionId199)).getId();
      attributes.put(LinkData.viewNames[26],treeTarget);
      String orgTreeTarget = (String)((CargoViewAction)itemMap.get(ExtActionIDs.actionId211)).getId();
      attributes.put(LinkData.viewNames[18],orgTreeTarget);
      String detailsTarget = (String)((CargoViewAction)itemMap.get(ExtActionIDs.actionId198)).getId();
      attributes.put(LinkData.viewNames[27],detailsTarget);
      String postsTarget = (String)((CargoViewAction)itemMap.get(ExtActionIDs.actionId201)).getId();
      attributes.put(LinkData.viewNames[28],postsTarget);    
    }
    return (String)attributes.get(type);  
  }
  
  @Override
  public void activate(LinkData data,boolean queryOwner) {
    // Null data is ignored. Otherwise the link is acted on only when its component equals this
    // component's name, such as "tabDocuments".
    if (data!=null && data.getComponent().equals(getName())) {
      super.activate(data, queryOwner);
    }
  }
  
  @Override
  public void applyPendingLink(LinkData data) {
    // Does nothing unless a link is pending. After the superclass applies it, the linked file and
    // then the linked post are selected when their ids are positive. A file or post not found by
    // the search handler is skipped.
    if (pendingLink!=null) {
      super.applyPendingLink(data);

      // also select the linked file or post
      if (data.getFileId()>0) {
        long fileId = data.getFileId();
        if (fileId>0) {
          ForumFileSearchResult file = getDataCache().getSearchHandler().findFileSearchResult(fileId);
          if (file!=null) getDataCache().getSearchHandler().activateFile(file);
        }
      }
      if (data.getPostId()>0) {
        long postId = data.getPostId();
        if (postId>0) {
          // The post is looked up with true as the second argument, unlike the file lookup, which
          // takes only the id.
          ForumPostSearchResult post = getDataCache().getSearchHandler().findPostSearchResult(postId,true);
          if (post!=null) getDataCache().getSearchHandler().activatePostResult(post);
        }            
      }
    }
  }
}
