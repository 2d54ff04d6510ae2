/*
 * Builds the Approval tab: a dockable component that registers its toolbar actions and views under
 * ExtActionIDs keys, then uses those keys to build the menu bar, the list of dockable items and
 * the default layout. populateToolbarMap fills the action map that the other methods look up by
 * ID. populateItems offers the three approval views plus one provider per master report.
 * mapLinkTarget turns link view names into view IDs, and applyPendingLink uses them to dock the
 * requested view and hand the link to its content. Each instance keeps its own ApprovalSharedData,
 * built from the sandbox, and two nested actions clear or edit the filters of type 23.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.actions.AboutPSNextAction;
import com.selsaza.psnext.actions.AddAssignmentsAction;
import com.selsaza.psnext.actions.ApproveAction;
import com.selsaza.psnext.actions.AutoFitColsAction;
import com.selsaza.psnext.actions.EvalTimeRulesAction;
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
import com.selsaza.psnext.actions.ReviewedAction;
import com.selsaza.psnext.actions.ReworkAction;
import com.selsaza.psnext.actions.SaveAsWorkingAction;
import com.selsaza.psnext.actions.SubmitAction;
import com.selsaza.psnext.actions.ViewControlAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.ComponentPlugin;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.MasterReportCargoProvider;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.CustomCommandEditDialog;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.projectplanner.actions.RefreshAction;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.OverlappedIcon;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import unnamed.ApprovalTimesheetView;
import unnamed.CalendarView;
import unnamed.SummaryView;

public class ApprovalComponent extends DockableComponent implements PluginParent
{
   /**
    * Shared by every instance; it supplies the File, View, Format, Tools and Help menu titles.
    */
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.Scheduler");
   /**
    * Shared by every instance; it supplies the text for the two nested filter actions.
    */
   public static ResourceBundle approvalBundle = ExtResourceBundle.forBaseName("approval.ApprovalComponent");
   /**
    * Created once per component in the constructor and returned as the same object by
    * getSharedData.
    */
   private ApprovalSharedData sharedData;

   public ApprovalComponent()
   {
      // The component name becomes "tabApproval", because getName3 always returns "Approval".
      super(16L);
      setName("tab" + getName3());
      sharedData = new ApprovalSharedData(Util.getSandbox());
   }

   @Override
   public void populateToolbarMap(MasterToolbarItemMap map, boolean timeManager)
   {
      // The map is cleared first, so a repeat call rebuilds the entries rather than adding to
      // stale ones.
      map.clear();

      map.put(ExtActionIDs.actionIdMinus99, new ExtJToolBar.DynamicSpacer());
      map.put(ExtActionIDs.actionIdMinus96, new ExtJToolBar.Separator());
      map.put(ExtActionIDs.actionIdMinus98, new ExtJToolBar.FullSpacer());
      map.put(ExtActionIDs.actionId59, new ExitAction());

      map.put(ExtActionIDs.actionId125, new NavBarToggleAction(this, leftStrip, getTabId()));
      map.put(ExtActionIDs.actionId62, new DockableComponent.OptionsAction(this, mainPanel));

      map.put(ExtActionIDs.actionId77, new RefreshAction(sandbox));
      map.put(ExtActionIDs.actionId20, new AutoFitColsAction());
      map.put(ExtActionIDs.actionId14, new PrintAction());
      map.put(ExtActionIDs.actionId15, new PageSetupAction());
      map.put(ExtActionIDs.actionId37, new PrinterPageSetupAction());
      map.put(ExtActionIDs.actionId38, new PDFPageSetupAction());
      map.put(ExtActionIDs.actionId16, new PrintPreviewAction());
      map.put(ExtActionIDs.actionId24, new PrintPDFAction());
      map.put(ExtActionIDs.actionId39, new PrintHTMLAction());
      map.put(ExtActionIDs.actionId25, new ExportSnapshotToClipboardAction());
      map.put(ExtActionIDs.actionId26, new ExportSnapshotToFileAction());
      map.put(ExtActionIDs.actionId85, new HelpGeneralAction());
      map.put(ExtActionIDs.actionId86, new HelpSupportAction());
      map.put(ExtActionIDs.actionId87, new AboutPSNextAction());

      map.put(ExtActionIDs.actionId88, new DockableComponent.ViewPrefListCombo(sandbox, this, instanceId));
      map.put(ExtActionIDs.actionId120, new ViewControlAction(sandbox, mainPanel));
      map.put(ExtActionIDs.actionId122, new LayoutsAction(sandbox, instanceId));

      map.put(ExtActionIDs.actionId180, new SaveAsWorkingAction());
      map.put(ExtActionIDs.actionId181, new SubmitAction());
      map.put(ExtActionIDs.actionId182, new ApproveAction());
      map.put(ExtActionIDs.actionId183, new ReworkAction());
      map.put(ExtActionIDs.actionId184, new ReviewedAction());

      map.put(ExtActionIDs.actionId186, new AddAssignmentsAction());
      map.put(ExtActionIDs.actionId187, new EvalTimeRulesAction());

      // These three view entries are the ones that populateItems, applyDefaultLayout and
      // mapLinkTarget later read back by ID.
      map.put(ExtActionIDs.actionId179, new SummaryView(sandbox, mainPanel, this, instanceId));
      map.put(ExtActionIDs.actionId178, new ApprovalTimesheetView(sandbox, mainPanel, this, instanceId));
      map.put(ExtActionIDs.actionId176, new CalendarView(sandbox, mainPanel, this, instanceId));

      map.put(ExtActionIDs.actionId194, new FilterOffAction(sandbox, this, instanceId));
      map.put(ExtActionIDs.actionId195, new SetFilterAction(sandbox, this, instanceId));
      map.put(ExtActionIDs.actionId193, new FilterControl(this, instanceId, 23));
      // IDs are assigned only after every entry is added, so anything put after this call would
      // get no ID.
      map.assignItemIds();

      ((ExtAction) itemMap.get(ExtActionIDs.actionId120)).setTextAt(1, "dlgViewControl.ProjectControl");
   }
   
   
   @Override
   public void populateMenuBar(ExtJMenuBar menuBar, MenuBarPreference options)
   {
      // Each call rebuilds the whole bar, and every item is looked up by its action ID, so the
      // toolbar map has to hold these IDs.
      menuBar.removeAll();

      // The page setup, print and snapshot submenus are filled first and then nested inside the
      // File menu.
      ExtJMenu pageSetupMenu = PagePrinter.createPageSetupMenu();
      addMenuItem(options, pageSetupMenu, (Object) ExtActionIDs.actionId15);
      addMenuItem(options, pageSetupMenu, (Object) ExtActionIDs.actionId37);
      addMenuItem(options, pageSetupMenu, (Object) ExtActionIDs.actionId38);

      ExtJMenu printMenu = PagePrinter.createPrintMenu();
      addMenuItem(options, printMenu, (Object) ExtActionIDs.actionId16);
      addMenuItem(options, printMenu, (Object) ExtActionIDs.actionId14);
      addMenuItem(options, printMenu, (Object) ExtActionIDs.actionId24);
      addMenuItem(options, printMenu, (Object) ExtActionIDs.actionId39);

      ExtJMenu snapshotMenu = PagePrinter.createSnapshotMenu();
      addMenuItem(options, snapshotMenu, (Object) ExtActionIDs.actionId25);
      addMenuItem(options, snapshotMenu, (Object) ExtActionIDs.actionId26);

      // -- file menu
      ExtJMenu fileMenu = new ExtJMenu(bundle, "File");
      // With getName3 this gives "mApprovalFile"; the other menus follow the same "m" + name +
      // title pattern.
      fileMenu.setName("m" + getName3() + "File");
      addMenuItem(options, fileMenu, (Object) ExtActionIDs.actionId180);
      addMenuItem(options, fileMenu, (Object) ExtActionIDs.actionId181);
      addMenuItem(options, fileMenu, (Object) ExtActionIDs.actionId182);
      addMenuItem(options, fileMenu, (Object) ExtActionIDs.actionId184);
      addMenuItem(options, fileMenu, (Object) ExtActionIDs.actionId183);
      fileMenu.addSeparator();
      fileMenu.add(pageSetupMenu);
      fileMenu.add(printMenu);
      fileMenu.add(snapshotMenu);

      fileMenu.addSeparator();
      // The extra separator is added only when custom commands were inserted, so an empty custom
      // section leaves no doubled separator.
      if (addCustomCommands(options, fileMenu, CustomCommandEditDialog.fileMenuText, false))
         fileMenu.addSeparator();
      addMenuItem(options, fileMenu, (Object) ExtActionIDs.actionId59);

      // -- view menu
      ExtJMenu viewMenu = new ExtJMenu(bundle, "View");
      viewMenu.setName("m" + getName3() + "View");
      addMenuItem(options, viewMenu, (Object) ExtActionIDs.actionId77);
      viewMenu.addSeparator();
      addMenuItem(options, viewMenu, ExtActionIDs.actionId179);
      addMenuItem(options, viewMenu, ExtActionIDs.actionId178);
      addMenuItem(options, viewMenu, ExtActionIDs.actionId176);
      viewMenu.addSeparator();
      addMenuItem(options, viewMenu, (Object) ExtActionIDs.actionId125);
      
      viewMenu.addSeparator();
      addMenuItem(options, viewMenu, (Object) ExtActionIDs.actionId120);
      LayoutsAction.LayoutsMenu layoutMenu = new LayoutsAction.LayoutsMenu(instanceId);
      addMenu(options, viewMenu, layoutMenu, ExtActionIDs.actionId122);
      // The layouts menu is filled from the sandbox only after it is attached under the layouts
      // action ID.
      layoutMenu.populate(sandbox);

      addCustomCommands(options, viewMenu, CustomCommandEditDialog.viewMenuText, true);
      
      ExtJMenu formatMenu = new ExtJMenu(bundle, "Format");
      formatMenu.setName("m" + getName3() + "Format");
      addMenuItem(options, formatMenu, (Object) ExtActionIDs.actionId20);

      // -- tools menu
      ExtJMenu toolsMenu = new ExtJMenu(bundle, "Tools");
      toolsMenu.setName("m" + getName3() + "Tools");
      addMenuItem(options, toolsMenu, (Object) ExtActionIDs.actionId186);
      addMenuItem(options, toolsMenu, (Object) ExtActionIDs.actionId187);
      toolsMenu.addSeparator();
      if (addCustomCommands(options, toolsMenu, CustomCommandEditDialog.toolsMenuText, false))
         toolsMenu.addSeparator();
      addMenuItem(options, toolsMenu, (Object) ExtActionIDs.actionId62);
      
      
      
      // -- help menu
      ExtJMenu helpMenu = new ExtJMenu(bundle, "Help");
      helpMenu.setName("m" + getName3() + "Help");
      if (addCustomCommands(options, helpMenu, CustomCommandEditDialog.helpMenuText, false))
         helpMenu.addSeparator();
      addMenuItem(options, helpMenu, (Object) ExtActionIDs.actionId84);
      addMenuItem(options, helpMenu, (Object) ExtActionIDs.actionId85);
      addMenuItem(options, helpMenu, (Object) ExtActionIDs.actionId86);
      helpMenu.addSeparator();
      addMenuItem(options, helpMenu, (Object) ExtActionIDs.actionId87);

      // -- attach menus to menubar
      menuBar.removeAll();
      menuBar.add(fileMenu);
      menuBar.add(viewMenu);
      menuBar.add(formatMenu);
      menuBar.add(toolsMenu);
      menuBar.add(helpMenu);
   }

   @Override
   public void populateItems(HashMap itemMap, ArrayList items)
   {
      // The list is cleared first, so it holds only this call's entries: the three views in the
      // order 179, 178, 176, then the reports.
      items.clear();

      
      items.add(itemMap.get(ExtActionIDs.actionId179));
      items.add(itemMap.get(ExtActionIDs.actionId178));
      items.add(itemMap.get(ExtActionIDs.actionId176));
      
      // One MasterReportCargoProvider is added per master report of type 14 for this instance;
      // with no reports the list ends after the three views.
      for (Iterator i = sandbox.getMasterReports(14, instanceId); i.hasNext();)
      {
         MasterReport r = (MasterReport) i.next();

         MasterReportCargoProvider p = new MasterReportCargoProvider(sandbox, r, 14, instanceId, 2);

         items.add(p);
      }
   }
   
   @Override
   public LinkData getPendingLink()
   {
      return pendingLink;
   }
   
   @Override
   public boolean canClose()
   {
      // Closing is decided only by the superclass; this override adds no check of its own.
      if (! super.canClose())
         return false;
      return true;
   }

   @Override
   public boolean applyDefaultLayout()
   {
      // The summary view is docked only when the superclass reports that it applied no layout; the
      // method then returns true, and otherwise false.
      if (! super.applyDefaultLayout())
      {
         CargoProvider ctv1 = (CargoProvider)itemMap.get(ExtActionIDs.actionId179);
         Cargo ct1 = ctv1.getCargo();
         // Docking with a null parent at position 0 puts the summary view in as the first cargo.
         mainPanel.dock((Cargo) null, ct1, 0);
         return true;
      }
      return false;
   }
   
   @Override
   public String mapLinkTarget(String view)
   {
      // The view-name map is built on first use and then reused, so later changes to these three
      // actions' IDs are not picked up.
      if (attributes == null)
      {
         attributes = new HashMap();
         
         String v = (String) ((CargoViewAction )itemMap.get(ExtActionIDs.actionId179)).getId();
         // Link names map to view IDs: viewNames[14] to the 179 view, viewNames[10] to the 178
         // view and viewNames[12] to the 176 view.
         attributes.put(LinkData.viewNames[14], v);

         v = (String) ((CargoViewAction )itemMap.get(ExtActionIDs.actionId178)).getId();
         attributes.put(LinkData.viewNames[10], v);

         v = (String) ((CargoViewAction )itemMap.get(ExtActionIDs.actionId176)).getId();
         attributes.put(LinkData.viewNames[12], v);

      }
      // A name outside these three returns null, and callers then skip docking.
      return (String)attributes.get(view);
   }

   @Override
   public void applyPendingLink(LinkData pendingLink)
   {
      // With no pending link, nothing happens; otherwise the link is used once and cleared at the
      // end.
      if (this.pendingLink != null)
      {
         String v = pendingLink.getLayout();
         // The layout is selected before any view is docked, so views open inside the chosen
         // layout.
         if (v != null && v.length() > 0)
            selectLayoutItem(v);
         
         v = this.pendingLink.getView();
         if (v != null && v.length() > 0)
         {
            Cargo ct = null;
            Cargo baseCt = null;
            
            // don't search for SUMMARY
            if (! v.equals(LinkData.viewNames[14]))
            {
               v = mapLinkTarget(LinkData.viewNames[14]);
               if (v != null)
               {
                  baseCt = findCargo(v);
                  if (baseCt == null)
                  {
                     // If the summary view is missing, it is docked relative to the cargo of the
                     // target view, which findCargo returns when that view is already open.
                     Cargo root = findCargo(mapLinkTarget(this.pendingLink.getView()));
                     baseCt = mainPanel.dock(root, v, 0);
                  }
               }
            }
               
            // The target view docks onto the active cargo; only when none is active does it fall
            // back to the base found above, which stays null for a summary target.
            Cargo activeCt = mainPanel.getActiveCargo();
            if (activeCt == null)
               activeCt = baseCt;
            
            v = mapLinkTarget(this.pendingLink.getView());
            if (v != null)
               ct = mainPanel.dock(activeCt, v, 0);
            
            // The link's details go only to content that implements ComponentPlugin; other content
            // just gets docked.
            if (ct != null && ct.getContent() instanceof ComponentPlugin)
               ((ComponentPlugin)ct.getContent()).applyLink(this.pendingLink);
         }
         // Clearing the link here keeps a later call from docking the same view again.
         this.pendingLink = null;
      }
   }
   
   @Override
   public String getName3()
   {
      return "Approval";
   }
   
   public ApprovalSharedData getSharedData()
   {
      return this.sharedData;
   }
   
   /**
    * Clears every filter of type 23 held in this component's instance state.
    */
   @SuppressWarnings("serial")
   public static class FilterOffAction extends ExtAction
   {
      private Sandbox sandbox;
      private DockableComponent component;
      private long filterType;
      public FilterOffAction(Sandbox sandbox, DockableComponent component, long filterType) 
      {
         super(approvalBundle, "Filter_Off", "Turn_filter_off", new OverlappedIcon(
              ImageUtil.loadMenuIcon("filterfields.png"),
              ImageUtil.loadMenuIcon("filteroff.png")));

         this.sandbox = sandbox;
         this.component = component;
         this.filterType = filterType;

         setPrimaryText(null);
      }

      @Override
      public void actionPerformed(ActionEvent evt) 
      {
         component.getInstanceState().getFilters(23)
            .clear();
         // Change 178 is the same notification SetFilterAction sends, so listeners refresh the
         // same way whichever action changed the filters.
         sandbox.getChangeNotifier().fireChange(this, 178);
      }
   }

   /**
    * Adapts the shared set-filter action to the approval filters: type 23 in this component's
    * instance state, with options from the user's approval settings.
    */
   @SuppressWarnings("serial")
   public static class SetFilterAction extends com.selsaza.psnext.projectplanner.SetFilterAction
   {
      public DockableComponent component;

      public SetFilterAction(Sandbox sandbox, DockableComponent component, long filterType)
      {
         // The field list of type 23 is cast to SummaryTimesheetFLP, so construction throws
         // ClassCastException if the sandbox returns another kind of provider.
         super(sandbox, approvalBundle, "SetFilt", "SetFiltTip", (SummaryTimesheetFLP) sandbox.getProviderFieldList(23), ImageUtil
               .loadMenuIcon("filterfields.png"), filterType);
         this.component = component;
         setPrimaryText(null);
      }

      @Override
      public ActiveFilterDialog.Options getOptions()
      {
         return Client.getUserOptions().getApprovalOptions().getFilterOptions();
      }

      @Override
      public ActiveFilterManager getFilterManager()
      {
         // The manager is taken from this component's instance state, so each approval tab filters
         // on its own.
         return component.getInstanceState().getFilterManager(23);
      }

      @Override
      public void notifyChanged()
      {
         getSandbox().getChangeNotifier().fireChange(this, 178);
      }

   }
}
