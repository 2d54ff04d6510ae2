/*
 * Abstract base for a dockable manager panel. It clears the view-preference combo's cached
 * provider when certain response codes arrive, and it selects rows in open definition views for
 * the objects a selection message names. Its inner action classes use the outer instance's state.
 * The refresh action prepares each open plugin before it runs the inherited refresh. The undo and
 * redo actions take their enabled state and text from the sandbox's undo manager. The two
 * tree-view actions build docked cargo bound to this manager and take their affinity index from
 * refreshToolbars().
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.undo.UndoList;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.Collection;

public abstract class OrganizedPOMgr extends DockableComponent {
   private static Log log = Log.getLog(OrganizedPOMgr.class);
   /**
    * Shared bundle that every inner action passes to its superclass for its label and tooltip
    * keys; the tree-view actions also read the docking group name from it.
    */
   public static ResourceBundle bundle =
         ExtResourceBundle.forBaseName("framework.OrganizedPOMgr");

   public OrganizedPOMgr(long i) {
      super(i);
   }

   /**
    * The two tree-view actions return this value from getAffinityIndex(), so it is evaluated each
    * time their affinity is requested.
    */
   public abstract int refreshToolbars();

   @Override
   public void onMessage(Object l, int responseCode) {
      // Every listed code leads to the same handling and is not passed to the superclass; any
      // other code goes only to super.onMessage.
      switch(responseCode) {
      case 24:
      case 28:
      case 29:
      case 39:
      case 123:
      case 124:
      case 140:
      case 141:
         {
            ViewPrefListCombo vplc = (ViewPrefListCombo) itemMap.get(ExtActionIDs.VIEW_PREF_LIST);
            // The combo is looked up in itemMap by its action ID and may be missing, in which case
            // the message is ignored.
            if (vplc != null) {
               vplc.clearCachedProvider();
            }
         }
         break;
      default:
         super.onMessage(l, responseCode);
         break;
      }
   }

   /**
    * Shows the objects a selection message is about: each open definition view selects the first
    * of the given objects it shows (with repaint its grid is redrawn). The views' lists are not
    * filtered again: that would select rows again and bring the message back.
    */
   protected void refreshObjects(boolean repaint, Collection objects) {
      // Walks every cargo in the main panel; reset() makes the walk start from the first cargo.
      ExtIterator it = mainPanel.cargoIterator();
      it.reset();
      while (it.hasNext()) {
         Component comp = ((Cargo) it.next()).getComponent();
         if (comp instanceof OrganizedPODefinitionView) {
            OrganizedPOGridDataModel model = ((OrganizedPODefinitionView) comp).getDataModel();
            // A definition view that has no data model yet is skipped, with no repaint and no
            // selection.
            if (model == null) {
               continue;
            }
            // Repainting does not depend on objects, so a null collection with repaint true only
            // redraws each grid.
            if (repaint && model.getGrid() != null) {
               model.getGrid().repaint();
            }
            if (objects != null && model.getGrid() != null) {
               for (Object o : objects) {
                  // Only OrganizedPO instances that are currently visible in this view's model can
                  // be selected; anything else in the collection is passed over.
                  if (o instanceof OrganizedPO && model.getVisiblePOs().contains(o)) {
                     // a row already selected is left as it is: selecting it again would announce
                     // the selection (message 106) that brought us here once more, and would drop
                     // the other rows of a shift-selection
                     int row = model.indexOfPO(o);
                     if (!model.getGrid().isRowSelected(row))
                        model.getGrid().selectRow(row);
                     // Stops at the first match, so each view selects at most one row, which is
                     // that of the earliest visible object in the collection's order.
                     break;
                  }
               }
            }
         }
      }
   }

   public class RefreshAction extends com.selsaza.psnext.projectplanner.actions.RefreshAction {
      public RefreshAction(Sandbox sandbox) {
         super(sandbox);
      }

      /**
       * @param e Event
       */
      @Override
      public void actionPerformed(ActionEvent e) {
         // Every open plugin panel must get prepareRefresh() before the inherited refresh runs
         // further down, so the loop finishes before super.actionPerformed is called.
         ExtIterator it = OrganizedPOMgr.this.mainPanel.cargoIterator();
         it.reset();
         while (it.hasNext()) {
            Cargo cargo = (Cargo) it.next();
            Component comp = cargo.getComponent();
            if(comp instanceof OrganizedPOPlugin) {
               ((OrganizedPOPlugin)comp).prepareRefresh();
            }
         }

         // The inherited refresh runs only once all plugins in the main panel have been prepared.
         super.actionPerformed(e);
      }
   }

   public class SaveAction extends ExtAction {

      public SaveAction() {
         super(OrganizedPOMgr.bundle, "Save",
               "Save_Tip", ImageUtil.loadMenuIcon("save.png"), null);
         setResourceKey("Save");
         setPrimaryText(null);
      }
   }

   public class RedoAction extends ExtAction {
      private Sandbox sandbox;

      public RedoAction(Sandbox sandbox) {
         super(OrganizedPOMgr.bundle, "Redo_CtrlY",
               "Redo_last_operation", ImageUtil.loadMenuIcon("redo.png"), null);
         this.sandbox = sandbox;
         setResourceKey("Redo");
      }

      /**
       * Each call reads the undo manager again, so the enabled flag, menu text and tooltip always
       * match the current redo state.
       */
      @Override
      public void applyEnabled(ExtAction item) {
         item.setEnabled(sandbox.getUndoManager().canRedo());
         item.setMenuText(sandbox.getUndoManager().getRedoPresentationName());
         item.setShortDescription(sandbox.getUndoManager().getRedoPresentationName());
      }
      @Override
      public void actionPerformed(ActionEvent e) {
         sandbox.getUndoManager().redo();
      }
   }

   public class RedoActionList extends ExtAction {
      private Sandbox sandbox;

      public RedoActionList(Sandbox sandbox) {
         super(OrganizedPOMgr.bundle, "Redo1",
               "Show_redo_list", ImageUtil.loadMenuIcon("droparrow.png"), null);
         this.sandbox = sandbox;
         setResourceKey("RedoList");
      }
      @Override
      public void applyEnabled(ExtAction item) {
         item.setEnabled(sandbox.getUndoManager().canRedo());
      }
      @Override
      public void actionPerformed(ActionEvent e) {
         // A second popup is not opened while one is already showing; a click in that case does
         // nothing.
         if (!UndoList.isPopupOpen()) {
            // The false flag asks for the redo side of the list; UndoActionList passes true for
            // the undo side.
            UndoList list = new UndoList(sandbox.getUndoManager(), e, false);
            // A list that cannot be displayed is silently dropped.
            if (list.isDisplayable())
                  list.showPopup();
         }
      }
   }

   public class UndoAction extends ExtAction {
      private Sandbox sandbox;

      public UndoAction(Sandbox sandbox) {
         super(OrganizedPOMgr.bundle, "Undo_CtrlZ",
               "Undo_last_operation", ImageUtil.loadMenuIcon("undo.png"), null);
         this.sandbox = sandbox;
         setResourceKey("Undo");
         setPrimaryText("tbactionUndoChangesInResourceRequest");
      }
      @Override
      public void applyEnabled(ExtAction item) {
         // canUndo() is read once for the enabled flag, while the menu text and tooltip each ask
         // the manager for the presentation name.
         boolean b = sandbox.getUndoManager().canUndo();
         item.setEnabled(b);
         item.setMenuText(sandbox.getUndoManager().getUndoPresentationName());
         item.setShortDescription(sandbox.getUndoManager().getUndoPresentationName());
      }
      @Override
      public void actionPerformed(ActionEvent e) {
         sandbox.getUndoManager().undo();
      }
   }

   public class UndoActionList extends ExtAction {
      private Sandbox sandbox;

      public UndoActionList(Sandbox sandbox) {
         super(OrganizedPOMgr.bundle, "Undo1",
               "Show_undo_list", ImageUtil.loadMenuIcon("droparrow.png"), null);
         this.sandbox = sandbox;
         setResourceKey("UndoList");
         setPrimaryText("tbactionUndoChangesInResourceRequest");
      }
      @Override
      public void applyEnabled(ExtAction item) {
         item.setEnabled(sandbox.getUndoManager().canUndo());
      }
      @Override
      public void actionPerformed(ActionEvent e) {
         // As in RedoActionList, a click while any undo/redo popup is open is ignored.
         if (!UndoList.isPopupOpen()) {
            UndoList list = new UndoList(sandbox.getUndoManager(), e, true);
            if (list.isDisplayable())
               list.showPopup();
         }
      }
   }

   /**
    * Tree-view action identified by ORGTREE_VIEW; its cargo holds an OrgTreeView bound to this
    * manager.
    */
   public class OrgTreeViewAction
   extends CargoViewAction implements CargoFormProvider, ViewPreferences.IndexProvider {
      public OrgTreeViewAction(Sandbox sandbox, CargoProviderPort port,
            ExtActionDelegator d, long wantedId){
         super(sandbox, port, d, wantedId,
               OrganizedPOMgr.bundle, "Organizations", "Show_the_Organization_Tree",
               ImageUtil.loadMenuIcon("miniresorgtree.png"), "_HTML_Organizations_HTML_",
               ImageUtil.loadToolbarIcon("navresorgtree.png"), ImageUtil.loadToolbarIcon("snavresorgtree.png"));
         setResourceKey("OrgTreeView");
         setPrimaryText(null);
      }
      @Override
      public Object getId(){
         return "ORGTREE_VIEW";
      }
      @Override
      public String getCode() {
         return getDisplayName5();
      }

      @Override
      public int getIndex(){
         // Fixed index that this action reports through ViewPreferences.IndexProvider;
         // ReOrgTreeViewAction reports its own value.
         return 0x14;
      }

      @Override
      public Cargo getCargo(){
         // Each call builds a new view and cargo, using the id field inherited from the superclass
         // and this outer manager.
         return new DefaultCargo(getId(), OrganizedPOMgr.bundle, "Organizations", new OrgTreeView(this.id, OrganizedPOMgr.this, true));
      }
      @Override
      public boolean matchesCargo(Cargo cargo){
         // A cargo counts only if the shared matching rule accepts it and its component is an
         // OrgTreeView, so another view type under the same id does not match.
         return CargoProvider.Utilities.matches(this, cargo) && (cargo.getComponent() instanceof OrgTreeView);
      }
      @Override
      public int getAffinityIndex(){
         return OrganizedPOMgr.this.refreshToolbars();
      }

      @Override
      public DockingAffinity getDockingAffinity(){
         // Both tree-view actions name the same bundle Tree entry and the same number, which
         // places them in one docking group.
         return new DockingAffinity(OrganizedPOMgr.bundle.getString("Tree"), 4);
      }
   }

   /**
    * Built the same way as OrgTreeViewAction, but for ReOrgTreeView, with its own id, icons and
    * index.
    */
   public class ReOrgTreeViewAction
   extends CargoViewAction implements CargoFormProvider, ViewPreferences.IndexProvider{
      public ReOrgTreeViewAction(Sandbox sandbox, CargoProviderPort port, ExtActionDelegator d, long wantedId){
         super(sandbox, port, d, wantedId,
               OrganizedPOMgr.bundle, "Pending_Organizations", "Show_the_Pending_Organization",
               ImageUtil.loadMenuIcon("minipendingorg.png"), "_HTML_Pending_Organizations_HTML_",
               ImageUtil.loadToolbarIcon("navpendingorg.png"), ImageUtil.loadToolbarIcon("snavpendingorg.png"));
         setResourceKey("ReOrgTreeView");
         setPrimaryText(null);
      }
      @Override
      public Object getId(){
         return "REORGTREE_VIEW";
      }
      @Override
      public String getCode() {
         return getDisplayName5();
      }

      @Override
      public int getIndex(){
         return 0x17;
      }

      @Override
      public Cargo getCargo(){
         return new DefaultCargo(getId(), OrganizedPOMgr.bundle, "Pending_Organizations", new ReOrgTreeView(this.id, OrganizedPOMgr.this, true));
      }
      @Override
      public boolean matchesCargo(Cargo cargo){
         // The component must be a ReOrgTreeView, so cargo holding a plain OrgTreeView is never
         // taken for this action.
         return CargoProvider.Utilities.matches(this, cargo) && (cargo.getComponent() instanceof ReOrgTreeView);
      }
      @Override
      public int getAffinityIndex(){
         return OrganizedPOMgr.this.refreshToolbars();
      }

      @Override
      public DockingAffinity getDockingAffinity(){
         return new DockingAffinity(OrganizedPOMgr.bundle.getString("Tree"), 4);

      }
   }

}
