/*
 * Sets up the cost-items tab on top of OrganizedPOMgr. The superclass gets 8L and the tab is named
 * "tabCostItems". populateToolbarMap creates every action and panel, keyed by ExtActionIDs.
 * populateItems, mapLinkTarget, applyDefaultLayout, saveState and isDirty later look actions up by
 * those same keys: populateItems in the map it is given, the others in the inherited itemMap.
 * populateMenuBar arranges the IDs into File, Edit, View, Tools and Help menus. onMessage handles
 * message 108 by refreshing the costs the message refers to. Of the inner ExtAction subclasses,
 * only the XML import and export actions override actionPerformed.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.actions.AboutPSNextAction;
import com.selsaza.psnext.actions.CopyAction;
import com.selsaza.psnext.actions.CutAction;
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
import com.selsaza.psnext.actions.SelectAllAction;
import com.selsaza.psnext.actions.SplitViewAction;
import com.selsaza.psnext.actions.ViewControlAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.docking.DockingControl;
import com.selsaza.psnext.docking.SplitPier;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.MasterReportCargoProvider;
import com.selsaza.psnext.framework.OrganizedPOMgr;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.ZoomInAction;
import com.selsaza.psnext.framework.ZoomOutAction;
import com.selsaza.psnext.framework.customize.CustomCommandEditDialog;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.importexport.ExportXML;
import com.selsaza.psnext.importexport.ImportXML;
import com.selsaza.psnext.projectplanner.ProjectStatusPanel;
import com.selsaza.psnext.projectplanner.TaskStatusPanel;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.projectplanner.actions.CostItemDistrAction;
import com.selsaza.psnext.projectplanner.actions.InsertAfterAction;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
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

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Collection;
import java.util.Collections;

public class CostMgr extends OrganizedPOMgr {
  /**
   * Shared by every instance; resourceBundle2 supplies the menu titles and the label and tooltip
   * keys of the inner actions below.
   */
  public static Log log = Log.getLoggerFor(CostMgr.class);
  public static ResourceBundle resourceBundle2 = ExtResourceBundle.forBaseName("costmgr.CostMgr");

  public CostMgr() {
    // getName3 returns a constant, so calling it from the constructor is fine and the tab name is
    // always "tabCostItems".
    super(8L);
    setName("tab" + getName3());
  }

  @Override
  public String getName3() {
    // Also the middle part of each menu name built in populateMenuBar, for example
    // "mCostItemsFile".
    return "CostItems";
  }

  @Override
  public String mapLinkTarget(String code) {
    if (attributes == null) {
      attributes = new HashMap();
      // Each lookup casts to CargoViewAction and calls getId; only the reorganized view may be
      // missing from itemMap, so only that entry is checked for null.
      String action22 = (String) ((CargoViewAction) itemMap.get(ExtActionIDs.actionId155)).getId();
      attributes.put(LinkData.viewNames[22], action22);
      String action23 = (String) ((CargoViewAction) itemMap.get(ExtActionIDs.actionId112)).getId();
      attributes.put(LinkData.viewNames[23], action23);
      String action18 = (String) ((CargoViewAction) itemMap.get(ExtActionIDs.actionId142)).getId();
      attributes.put(LinkData.viewNames[18], action18);
      CargoViewAction reOrgAction = (CargoViewAction) itemMap.get(ExtActionIDs.actionId154);
      if (reOrgAction != null) {
        String action19 = (String) reOrgAction.getId();
        attributes.put(LinkData.viewNames[19], action19);
      }
    }
    return (String) attributes.get(code);
  }

  /**
   * A missing id adds nothing, so items never gets a null entry; the reorganized view is the case
   * that can be absent.
   */
  private void addIfPresent(Object id, HashMap actionMap, ArrayList items) {
    Object o = actionMap.get(id);
    if (o != null) {
      items.add(o);
    }
  }

  @Override
  public void populateItems(HashMap actionMap, ArrayList items) {
    items.clear();
    addIfPresent(ExtActionIDs.actionId142, actionMap, items);
    addIfPresent(ExtActionIDs.actionId154, actionMap, items);
    addIfPresent(ExtActionIDs.actionId155, actionMap, items);
    addIfPresent(ExtActionIDs.actionId112, actionMap, items);
    Iterator it = sandbox.getMasterReports(11,
        instanceId);
    // Reports keep the order the sandbox iterator gives, after the view actions.
    while (it.hasNext()) {
      MasterReport pec = (MasterReport) it.next();
      items.add(new MasterReportCargoProvider(sandbox, pec, 11, instanceId, 2));
    }
  }

  @Override
  public void populateToolbarMap(MasterToolbarItemMap toolbarMap, boolean fromLauncher) {
    toolbarMap.clear();

    // Layout entries with no action (spacers and a separator), keyed like any other item.
    toolbarMap.put(ExtActionIDs.actionIdMinus99, new ExtJToolBar.DynamicSpacer());
    toolbarMap.put(ExtActionIDs.actionId4, new ExtJToolBar.Separator());
    toolbarMap.put(ExtActionIDs.actionIdMinus98, new ExtJToolBar.FullSpacer());
    toolbarMap.put(ExtActionIDs.actionId14, new PrintAction());
    toolbarMap.put(ExtActionIDs.actionId15, new PageSetupAction());
    toolbarMap.put(ExtActionIDs.actionId37, new PrinterPageSetupAction());
    toolbarMap.put(ExtActionIDs.actionId38, new PDFPageSetupAction());
    toolbarMap.put(ExtActionIDs.actionId16, new PrintPreviewAction());
    toolbarMap.put(ExtActionIDs.actionId24, new PrintPDFAction());
    toolbarMap.put(ExtActionIDs.actionId39, new PrintHTMLAction());
    toolbarMap.put(ExtActionIDs.actionId25, new ExportSnapshotToClipboardAction());
    toolbarMap.put(ExtActionIDs.actionId26, new ExportSnapshotToFileAction());
    // Permissions, delete, cancel and publish are each marked disabled by default before being
    // registered.
    ExtAction permissionsAction = new PermissionsAction();
    permissionsAction.setDefaultEnabled(false);
    toolbarMap.put(ExtActionIDs.actionId56, permissionsAction);
    toolbarMap.put(ExtActionIDs.actionId77, new RefreshAction(sandbox));
    toolbarMap.put(ExtActionIDs.actionId59, new ExitAction());
    toolbarMap.put(ExtActionIDs.actionId127, new ImportXMLAction());
    toolbarMap.put(ExtActionIDs.actionId128, new ExportXMLAction());
    toolbarMap.put(ExtActionIDs.actionId129, new SaveAction());

    toolbarMap.put(ExtActionIDs.actionId1, new CutAction());
    toolbarMap.put(ExtActionIDs.actionId2, new CopyAction());
    toolbarMap.put(ExtActionIDs.actionId3, new PasteAction());
    toolbarMap.put(ExtActionIDs.actionId231, new PasteSpecialAction());
    toolbarMap.put(ExtActionIDs.actionId9, new SelectAllAction());
    toolbarMap.put(ExtActionIDs.actionId5, new InsertAfterAction());
    ExtAction deleteAction = new DeleteAction();
    deleteAction.setDefaultEnabled(false);
    toolbarMap.put(ExtActionIDs.actionId7, deleteAction);
    ExtAction cancelAction = new CancelAction();
    cancelAction.setDefaultEnabled(false);
    toolbarMap.put(ExtActionIDs.actionId130, cancelAction);
    toolbarMap.put(ExtActionIDs.actionId10, new ZoomInAction());
    toolbarMap.put(ExtActionIDs.actionId11, new ZoomOutAction());

    // The split view, view control, view actions and options action all receive mainPanel, the
    // panel applyDefaultLayout docks into.
    toolbarMap.put(ExtActionIDs.actionId61, new SplitViewAction(mainPanel));
    toolbarMap.put(ExtActionIDs.actionId125, new NavBarToggleAction(this, leftStrip, getTabId()));
    toolbarMap.put(ExtActionIDs.actionId120, new ViewControlAction(sandbox, mainPanel));
    toolbarMap.put(ExtActionIDs.actionId142, new OrgTreeViewAction(sandbox, mainPanel, this, instanceId));
    // The reorganized tree view is only registered when it is enabled on the client or the tab was
    // not opened from the launcher; without it populateItems and mapLinkTarget skip the view.
    if (Client.isReOrgViewEnabled() || !fromLauncher) {
      toolbarMap.put(ExtActionIDs.actionId154, new ReOrgTreeViewAction(sandbox, mainPanel, this, instanceId));
    }
    toolbarMap.put(ExtActionIDs.actionId155, new CostItemViewAction(sandbox, mainPanel, this, instanceId));
    toolbarMap.put(ExtActionIDs.actionId112, new CostItemDistrAction(sandbox, mainPanel, this, instanceId));
    toolbarMap.put(ExtActionIDs.actionId122, new LayoutsAction(sandbox, instanceId));
    toolbarMap.put(ExtActionIDs.actionId131, new ResortAction());
    toolbarMap.put(ExtActionIDs.actionId62, new DockableComponent.OptionsAction(this, mainPanel));
    ExtAction publishAction = new PublishAction();
    publishAction.setDefaultEnabled(false);
    toolbarMap.put(ExtActionIDs.actionId53, publishAction);

    toolbarMap.put(ExtActionIDs.actionId78, new LogCaptureAction());
    toolbarMap.put(ExtActionIDs.actionId79, new UndoAction(sandbox));
    toolbarMap.put(ExtActionIDs.actionId80, new UndoActionList(sandbox));
    toolbarMap.put(ExtActionIDs.actionId81, new RedoAction(sandbox));
    toolbarMap.put(ExtActionIDs.actionId82, new RedoActionList(sandbox));
    toolbarMap.put(ExtActionIDs.actionId85, new HelpGeneralAction());
    toolbarMap.put(ExtActionIDs.actionId86, new HelpSupportAction());
    toolbarMap.put(ExtActionIDs.actionId87, new AboutPSNextAction());
    toolbarMap.put(ExtActionIDs.actionId88, new ViewPrefListCombo(sandbox, this, instanceId));

    // The status panel goes under actionId100; saveState and isDirty cast this entry to
    // MessageListener, so it must stay a listener.
    toolbarMap.put(ExtActionIDs.actionId100, new CostItemStatusPanel(sandbox));
    // Previous and Next are passed null as their third argument, unlike the filter actions that
    // follow.
    toolbarMap.put(ExtActionIDs.actionId34, new CostItemStatusPanel.PreviousAction(sandbox, this, null, instanceId));
    toolbarMap.put(ExtActionIDs.actionId35, new CostItemStatusPanel.NextAction(sandbox, this, null, instanceId));
    toolbarMap.put(ExtActionIDs.actionId101, new CostItemStatusPanel.SetFilterAction(sandbox, this, instanceId));
    toolbarMap.put(ExtActionIDs.actionId105, new CostItemStatusPanel.FilterOffAction(sandbox, this, instanceId));
    toolbarMap.put(ExtActionIDs.actionId95, new ProjectStatusPanel.SetFilterAction(sandbox, this, instanceId));
    toolbarMap.put(ExtActionIDs.actionId102, new ProjectStatusPanel.FilterOffAction(sandbox, this, instanceId));
    toolbarMap.put(ExtActionIDs.actionId97, new TaskStatusPanel.SetFilterAction(sandbox, this, instanceId));
    toolbarMap.put(ExtActionIDs.actionId103, new TaskStatusPanel.FilterOffAction(sandbox, this, instanceId));

    // One FilterControl for each of the ids 11, 1 and 2.
    toolbarMap.put(ExtActionIDs.actionId146, new FilterControl(this, instanceId, 11));
    toolbarMap.put(ExtActionIDs.actionId143, new FilterControl(this, instanceId, 1));
    toolbarMap.put(ExtActionIDs.actionId144, new FilterControl(this, instanceId, 2));

    ExtAction action22 = (ExtAction) itemMap.get(ExtActionIDs.actionId120);
  }

  @Override
  public void populateMenuBar(ExtJMenuBar menuBar, MenuBarPreference pref) {
    menuBar.removeAll();

    ExtJMenu pageSetup = PagePrinter.createPageSetupMenu();
    addMenuItem(pref, pageSetup, ExtActionIDs.actionId15);
    addMenuItem(pref, pageSetup, ExtActionIDs.actionId37);
    addMenuItem(pref, pageSetup, ExtActionIDs.actionId38);

    ExtJMenu print = PagePrinter.createPrintMenu();
    addMenuItem(pref, print, ExtActionIDs.actionId16);
    addMenuItem(pref, print, ExtActionIDs.actionId14);
    addMenuItem(pref, print, ExtActionIDs.actionId24);
    addMenuItem(pref, print, ExtActionIDs.actionId39);

    ExtJMenu snap = PagePrinter.createSnapshotMenu();
    addMenuItem(pref, snap, ExtActionIDs.actionId25);
    addMenuItem(pref, snap, ExtActionIDs.actionId26);

    ExtJMenu file = new ExtJMenu(resourceBundle2, "_File");
    file.setName("m" + getName3() + "File");
    addMenuItem(pref, file, ExtActionIDs.actionId129);
    addMenuItem(pref, file, ExtActionIDs.actionId127);
    addMenuItem(pref, file, ExtActionIDs.actionId128);
    file.addSeparator();
    addMenuItem(pref, file, ExtActionIDs.actionId56);
    file.addSeparator();
    file.add(pageSetup);
    file.add(print);
    file.add(snap);
    file.addSeparator();
    // The separator is only added when addCustomCommands returns true, so no extra separator
    // appears otherwise.
    if (addCustomCommands(pref, file, CustomCommandEditDialog.fileMenuText, false))
      file.addSeparator();
    addMenuItem(pref, file, ExtActionIDs.actionId59);

    ExtJMenu edit = new ExtJMenu(resourceBundle2, "_Edit");
    edit.setName("m" + getName3() + "Edit");
    addMenuItem(pref, edit, ExtActionIDs.actionId79);
    addMenuItem(pref, edit, ExtActionIDs.actionId81);
    edit.addSeparator();
    addMenuItem(pref, edit, ExtActionIDs.actionId1);
    addMenuItem(pref, edit, ExtActionIDs.actionId2);
    addMenuItem(pref, edit, ExtActionIDs.actionId3);
    addMenuItem(pref, edit, ExtActionIDs.actionId231);
    addMenuItem(pref, edit, ExtActionIDs.actionId9);
    edit.addSeparator();
    addMenuItem(pref, edit, ExtActionIDs.actionId7);
    addMenuItem(pref, edit, ExtActionIDs.actionId5);
    addMenuItem(pref, edit, ExtActionIDs.actionId130);

    ExtJMenu view = new ExtJMenu(resourceBundle2, "_View");
    view.setName("m" + getName3() + "View");
    addMenuItem(pref, view, ExtActionIDs.actionId77);
    view.addSeparator();
    // View choices are added as check-box items, unlike the plain items around them.
    addCheckBoxMenuItem(pref, view, ExtActionIDs.actionId142);
    addCheckBoxMenuItem(pref, view, ExtActionIDs.actionId154);
    addCheckBoxMenuItem(pref, view, ExtActionIDs.actionId152);
    addCheckBoxMenuItem(pref, view, ExtActionIDs.actionId153);
    addCheckBoxMenuItem(pref, view, ExtActionIDs.actionId155);
    addCheckBoxMenuItem(pref, view, ExtActionIDs.actionId112);
    view.addSeparator();
    addMenuItem(pref, view, ExtActionIDs.actionId61);
    addMenuItem(pref, view, ExtActionIDs.actionId125);
    view.addSeparator();
    addMenuItem(pref, view, ExtActionIDs.actionId120);
    // The layouts menu is added to View before populate fills it from the sandbox.
    LayoutsAction.LayoutsMenu layouts = new LayoutsAction.LayoutsMenu(instanceId);
    addMenu(pref, view, layouts, ExtActionIDs.actionId122);
    layouts.populate(sandbox);
    view.addSeparator();
    addMenuItem(pref, view, ExtActionIDs.actionId10);
    addMenuItem(pref, view, ExtActionIDs.actionId11);
    view.addSeparator();
    addMenuItem(pref, view, ExtActionIDs.actionId17);
    addCustomCommands(pref, view, CustomCommandEditDialog.viewMenuText, true);

    ExtJMenu tools = new ExtJMenu(resourceBundle2, "_Tools");
    tools.setName("m" + getName3() + "Tools");
    addMenuItem(pref, tools, ExtActionIDs.actionId131);
    tools.addSeparator();
    addMenuItem(pref, tools, ExtActionIDs.actionId53);
    addMenuItem(pref, tools, ExtActionIDs.actionId78);
    tools.addSeparator();
    if (addCustomCommands(pref, tools, CustomCommandEditDialog.toolsMenuText, false))
      tools.addSeparator();
    addMenuItem(pref, tools, ExtActionIDs.actionId62);

    ExtJMenu help = new ExtJMenu(resourceBundle2, "_Help");
    help.setName("m" + getName3() + "Help");
    if (addCustomCommands(pref, help, CustomCommandEditDialog.helpMenuText, false))
      help.addSeparator();
    addMenuItem(pref, help, ExtActionIDs.actionId157);
    addMenuItem(pref, help, ExtActionIDs.actionId85);
    addMenuItem(pref, help, ExtActionIDs.actionId86);
    help.addSeparator();
    addMenuItem(pref, help, ExtActionIDs.actionId87);

    menuBar.removeAll();
    // The menus appear in the order they are added: File, Edit, View, Tools, Help.
    menuBar.add(file);
    menuBar.add(edit);
    menuBar.add(view);
    menuBar.add(tools);
    menuBar.add(help);
  }

  @Override
  public void saveState() {
    super.saveState();
    sandbox.getMessageDispatcher().addMessageListener(
        (MessageListener) itemMap.get(ExtActionIDs.actionId100));
  }

  @Override
  public boolean isDirty() {
    boolean dirty = super.isDirty();
    if (dirty) {
      sandbox.getMessageDispatcher().removeMessageListener(
          (MessageListener) itemMap.get(ExtActionIDs.actionId100));
    }
    return dirty;
  }

  @Override
  public boolean canClose() {
    return super.canClose();
  }

  @Override
  public int[] getFilterIds() {
    return new int[] { 11 };
  }

  @Override
  public boolean applyDefaultLayout() {
    if (!super.applyDefaultLayout()) {
      Cargo masterCargo = ((CostItemViewAction) itemMap.get(ExtActionIDs.actionId155)).getCargo(); 
      mainPanel.dock(null, masterCargo, 0);
      Cargo treeCargo = ((OrgTreeViewAction) itemMap.get(ExtActionIDs.actionId142)).getCargo();
      // The split width is the tree component's preferred width; for example, a tree preferring
      // 250 pixels gives a split constraint of 250.
      mainPanel.dock(masterCargo, treeCargo, new DockingControl(4, false,
          new SplitPier.SplitConstraint(4, treeCargo.getComponent().getPreferredSize().width)));
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int refreshToolbars() {
    return 11;
  }

  @Override
  public void onMessage(Object message, int msgId) {
    switch (msgId) {
    case 108:
      refreshObjects(true, getMessageObjects(message));
      break;
    default:
      super.onMessage(message, msgId);
      break;
    }
  }

  /**
   * The costs a selection message is about: the sender when it is a cost, else the sandbox's
   * current cost (the one the sender made current).
   */
  private Collection getMessageObjects(Object sender) {
    Object cost = (sender instanceof Cost) ? sender : getSandbox().getCurrentCost();
    // When there is no current cost, refreshObjects gets an empty list rather than null.
    return cost == null ? Collections.emptyList() : Collections.singletonList(cost);
  }

  /**
   * Only sets text keys and an icon; populateToolbarMap registers it disabled by default.
   */
  class PublishAction extends ExtAction {
    public PublishAction() {
      super(resourceBundle2, "_Publish",
          "Publish_the_selected", ImageUtil.loadMenuIcon("publish.png"), null);
      setResourceKey("Publish");
      setPrimaryText("tbactionPublishCostItems");
    }
  }

  /**
   * Sets text keys only, with no icon.
   */
  class ResortAction extends ExtAction {
    public ResortAction() {
      super(resourceBundle2, "Re_sort_all", "Re_sort_all1", null, null);
      setResourceKey("Resort");
      setPrimaryText("tbactionResortAll");
    }
  }

  /**
   * Opens an import dialog through ImportXML for this tab's sandbox.
   */
  class ImportXMLAction extends ExtAction {
    public ImportXMLAction() {
      super(resourceBundle2, "_Open_XML_",
          "Open_an_XML_file", ImageUtil.loadMenuIcon("importxml.png"), null);
      setResourceKey("ImportFile");
      setPrimaryText("tbactionImportFile");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The tab is refreshed only when importFromDialog returns 0; any other result leaves the
      // view as it is. The same 16614L is passed by ExportXMLAction.
      if (ImportXML.importFromDialog(CostMgr.this.getSandbox(), 16614L) == 0) {
        CostMgr.this.refresh();
      }
    }
  }

  class ExportXMLAction extends ExtAction {
    public ExportXMLAction() {
      super(resourceBundle2, "Save_As_XML_",
          "Save_as_an_XML_file", ImageUtil.loadMenuIcon("exportxml.png"), null);
      setResourceKey("ExportFile");
      setPrimaryText("tbactionExportFile");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Unlike import, exporting does not refresh the tab.
      ExportXML.exportXML(CostMgr.this.getSandbox(), 16614L);
    }
  }

  /**
   * Has no icon or primary text; populateToolbarMap registers it disabled by default.
   */
  class PermissionsAction extends ExtAction {
    public PermissionsAction() {
      super(resourceBundle2, "Permissions_",
          "Set_permissions_on", null, null);
      setResourceKey("Permissions");
    }
  }

  class LogCaptureAction extends ExtAction {
    public int index = 0;

    public LogCaptureAction() {
      // Uses the shorter ExtAction constructor, with an empty second key and no icon.
      super(resourceBundle2, "Log_Capture_", "", null);
      setResourceKey("LogCapture");
    }
  }

  /**
   * Sets text keys and a delete icon; populateToolbarMap registers it disabled by default.
   */
  class DeleteAction extends ExtAction {
    public DeleteAction() {
      super(resourceBundle2, "Delete_DEL",
          "Delete_the_selected_unpublished", ImageUtil.loadMenuIcon("delete.png"),
          null);
      setResourceKey("Delete");
      setPrimaryText("tbactionDeleteCostItem");
    }
  }

  /**
   * Sets the cancel text keys and icon; populateToolbarMap registers it disabled by default.
   */
  class CancelAction extends ExtAction {
    private boolean cancelled = false;

    public CancelAction() {
      super(
          resourceBundle2,
          "Cancel_ESC",
          "Cancel_edit_of_this_cost_item",
          ImageUtil.loadMenuIcon("rednot.png"), null);
      setResourceKey("Cancel");
      setPrimaryText("tbactionCancelEditCostItem");
    }
  }

  /**
   * The view action for cost item definitions; populateToolbarMap registers it under actionId155,
   * and it gives index 24 to ViewPreferences.
   */
  public class CostItemViewAction extends
      CargoViewAction implements ViewPreferences.IndexProvider {
    /**
     * The localized "Cost_Item" text, read once in the constructor and returned by getCode.
     */
    public final String label;

    public CostItemViewAction(Sandbox pSandbox, CargoProviderPort pPort,
        ExtActionDelegator delegator, long preferenceId) {
      super(pSandbox, pPort, delegator, preferenceId, resourceBundle2, "Cost_Item",
          "Show_the_Cost_Item_view",
          ImageUtil.loadMenuIcon("minicostitems.png"), "Cost_Item_Title", ImageUtil
              .loadToolbarIcon("navcostitems.png"), ImageUtil
              .loadToolbarIcon("snavcostitems.png"));
      label = resourceBundle2.getString("Cost_Item");
      setResourceKey("CostItemView");
      setPrimaryText(null);
    }

    @Override
    public Object getId() {
      return "COSTITEMDEFINITION_VIEW";
    }

    @Override
    public String getCode() {
      return label;
    }

    @Override
    public int getIndex() {
      return 24;
    }

    @Override
    public Cargo getCargo() {
      return new DefaultCargo(getId(), resourceBundle2, "Cost_Item", new CostDefinitionView(CostMgr.this));
    }

    @Override
    public boolean matchesCargo(Cargo pCargo) {
      // Both the shared id check and the component type must match, so a cargo with this id but a
      // different component does not count.
      return CargoProvider.Utilities.matches(this, pCargo)
          && pCargo.getComponent() instanceof CostDefinitionView;
    }
  }
}
