/*
 * Builds a report section that shows a network diagram of nodes, configured by a view preference,
 * two blocks and flags for positions, fitting and the selected content index. createPanel2 picks a
 * view preference and builds the ReportNetworkView that the panel shows; setEditable4 works on
 * that view, so it needs createPanel2 to have run first. writeExternal and readExternal persist
 * the configuration in a versioned format. recordUndoState snapshots the current state into an
 * undo entry whose undo and redo swap it back and forth with the live fields.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.NetworkView;
import com.selsaza.psnext.projectplanner.NodeView;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JPanel;

/**
 * A ReportGenerator for the network view.
 */
public class ReportNetwork extends ReportNodeGrid {

   //
   // Members.
   //

   public static final ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("reports.ReportNetwork");

   public static final long serialVersionUID = -888552773218456725L;
   /**
    * Read without a null check by usesField, collectFields, collectIds, loadContext and
    * referencesItem, so those methods need it set.
    */
   public NetworkView.ViewPreference viewPreference;
   /**
    * Not serialized; it is null until createPanel2 builds the view.
    */
   transient private NodeView nodeView;
   public boolean customPositions;
   public boolean autoFit;
   public int selectedIndex;

   //
   // Public methods.
   //

   @Override
   public String getTitleText() {
      return resourceBundle.getString("Network");
   }

   @Override
   public boolean usesField(Field field) {
      // The view preference is consulted only when neither block that is present matches the
      // field.
      if(primitiveBlock != null && primitiveBlock.matchesField(field)) {
         return true;
      } else if(basicBlock != null && basicBlock.matchesField(field)) {
         return true;
      } else {
         return viewPreference.acceptsField(field);
      }
   }

   @Override
   public void collectFields(Sandbox sandbox, int type, Set fields) {
      // Each block contributes only when present, then the view preference adds its part;
      // collectIds and loadContext follow the same order.
      if(primitiveBlock != null) {
         primitiveBlock.collectFields(sandbox, type, fields);
      }

      if(basicBlock != null) {
         basicBlock.collectReferencedFields(sandbox, type, fields);
      }

      viewPreference.applyStyles(type, fields);
   }

   @Override
   public void collectIds(Set ids) {
      if(primitiveBlock != null) {
         primitiveBlock.collectIds(ids);
      }

      if(basicBlock != null) {
         basicBlock.collectIds(ids);
      }

      viewPreference.applyStyles(ids);
   }

   @Override
   public void loadContext(Sandbox sandbox, MasterReport.ContextProvider provider) {
      if(primitiveBlock != null) {
         primitiveBlock.remapProvider(sandbox, provider);
      }

      if(basicBlock != null) {
         basicBlock.remapProvider(sandbox, provider);
      }

      viewPreference.isValid(sandbox);
   }

   @Override
   public boolean referencesItem(Object item) {
      // && binds tighter than ||, so each block is tested only when non-null, and evaluation stops
      // at the first reference found.
      return primitiveBlock != null && primitiveBlock.referencesItem(item) || basicBlock != null && basicBlock.referencesItem(item) || viewPreference.referencesItem(item);
   }

   @Override
   public JPanel createPanel2(FieldIteratorProvider provider) {
      JPanel panel = new JPanel(new BorderLayout());
      // This local shadows the field, so choosing a preference here never changes the stored one.
      NetworkView.ViewPreference viewPreference = null;
      // Choice order: a saved preference whose name equals the title, then this report's own
      // preference, then the list's active item.
      if(this.title != null) {
         viewPreference = (NetworkView.ViewPreference)Client.getInstance().getViewPreferences().getPreferenceList(2, 4L).getByName(this.title);
      }

      if(viewPreference == null) {
         if(this.viewPreference != null) {
            viewPreference = this.viewPreference;
         } else {
            viewPreference = (NetworkView.ViewPreference)((NetworkView.ViewPreferenceList)Client.getInstance().getViewPreferences().getPreferenceList(2, 4L)).getActiveItem();
         }
      }

      // The index is written into whichever preference was chosen, including one taken from the
      // client's shared list.
      viewPreference.contentStyle.setSelectedIndex(this.selectedIndex);
      this.basicBlock.setViewDefinitionId(2);
      // basicBlock must be non-null here; the fifth argument passes the inverse of autoFit.
      this.nodeView = new ReportNetworkView(provider, provider.blockIterator(this.basicBlock), viewPreference, this.customPositions, !this.autoFit);
      this.nodeView.setBorderStyle(viewPreference.borderStyle.getStyle());
      panel.add(this.nodeView, "Center");
      return panel;
   }

   @Override
   public MasterReport.ReportGenerator copy() {
      return new ReportNetwork(this);
   }

   @Override
   public void setEditable4(boolean editable) {
      if(editable) {
         // nodeView must already exist from createPanel2; the cast below holds because
         // createPanel2 always creates a ReportNetworkView.
         this.nodeView.getContentStyle().enable();
      } else {
         this.nodeView.getContentStyle().disable();
      }

      ((ReportNetworkView)this.nodeView).refresh();
   }

   @Override
   public boolean isCompatible(Sandbox sandbox, ReportComponent component) {
      // The guard covers only building and packing the editor and is released before show, so show
      // runs outside it; the result is whether the user accepted the editor.
      ExtUndoManager.incrementGuard();
      ReportEditNetwork editor = new ReportEditNetwork(this, sandbox, component);
      editor.pack();
      ExtUndoManager.decrementGuard();
      editor.show();
      return editor.accepted;
   }

   @Override
   public void writeExternal(ObjectOutput output) throws IOException {
      // Writes format version 2; the field order must match readExternal exactly.
      output.writeInt(2);
      output.writeObject(this.layoutConstraint);
      output.writeObject(this.primitiveBlock);
      output.writeObject(this.basicBlock);
      output.writeObject(this.title);
      output.writeObject(this.viewPreference);
      output.writeBoolean(this.customPositions);
      output.writeBoolean(this.autoFit);
      output.writeInt(this.selectedIndex);
   }

   @Override
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      int version = input.readInt();
      // Version 1 reads through customPositions only, so on an instance from the no-argument
      // constructor autoFit stays false and selectedIndex stays 0. Version 2 reads all fields.
      if(version > 0) {
         this.setConstraint(input.readObject());
         this.primitiveBlock = (PrimitiveBlock)input.readObject();
         this.basicBlock = (BasicBlock)input.readObject();
         this.title = (String)input.readObject();
         this.viewPreference = (NetworkView.ViewPreference)input.readObject();
         this.customPositions = input.readBoolean();
         if(version > 1) {
            this.autoFit = input.readBoolean();
            this.selectedIndex = input.readInt();
         }
      } else {
         // A version of 0 or below reads nothing more and installs defaults, with customPositions
         // set to true.
         this.setConstraint(new Rectangle(0, 0, 100, 100));
         this.viewPreference = new NetworkView.ViewPreference(Util.getSandbox(), resourceBundle.getString("_Custom_"));
         this.primitiveBlock = new PrimitiveBlock();
         this.basicBlock = new BasicBlock(2);
         this.customPositions = true;
         this.autoFit = true;
         this.selectedIndex = -1;
      }
   }

   @Override
   public void getLocalizableItems(Object item, long id, String key, List<LocalizableItem> items) {
   }

   /**
    * Records only inside an active undo sequence; call it before changing the report so the
    * snapshot holds the prior state.
    */
   public void recordUndoState() {
      if(ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
         ExtUndoManager.getActiveManager().addUndo(new ReportNetwork.UndoReportNetworkEdit("ReportNetwork edit"));
      }

   }

   public ReportNetwork() {
   }

   /**
    * A new report starts with a custom preference, free layout (customPositions false), autoFit on
    * and no selected index (-1).
    */
   public ReportNetwork(Sandbox sandbox) {
      this.viewPreference = new NetworkView.ViewPreference(sandbox, resourceBundle.getString("_Custom_"));
      this.primitiveBlock = new PrimitiveBlock();
      this.basicBlock = new BasicBlock(2);
      this.customPositions = false;
      this.autoFit = true;
      this.selectedIndex = -1;
   }

   public ReportNetwork(ReportNetwork other) {
      super(other);
      // A null preference stays null in the copy, while the blocks are always rebuilt with their
      // copy constructors, so the source's blocks must not be null.
      if(other.viewPreference != null) {
         this.viewPreference = new NetworkView.ViewPreference(other.viewPreference);
      }

      this.primitiveBlock = new PrimitiveBlock(other.primitiveBlock);
      this.basicBlock = new BasicBlock(other.basicBlock);
      this.title = other.title;
      this.customPositions = other.customPositions;
      this.autoFit = other.autoFit;
      this.selectedIndex = other.selectedIndex;
   }

   /**
    * Snapshot of the report's editable state, held by an undo entry.
    */
   class UndoReportNetworkEdit extends ExtUndo {
      public String savedTitle;
      public int savedIndex;
      public boolean savedAutoFit;
      public boolean savedCustomPositions;
      public PrimitiveBlock savedPrimitiveBlock;
      public BasicBlock savedBasicBlock;
      public NetworkView.ViewPreference savedViewPreference;

      public UndoReportNetworkEdit(String name) {
         super(name);
         this.savedIndex = selectedIndex;
         this.savedCustomPositions = customPositions;
         this.savedAutoFit = autoFit;
         this.savedTitle = ReportNetwork.super.title;
         // The blocks are kept by reference while the preference is cloned, so later in-place
         // changes to a block also show up in this snapshot.
         this.savedPrimitiveBlock = ReportNetwork.super.primitiveBlock;
         this.savedBasicBlock = ReportNetwork.super.basicBlock;
         this.savedViewPreference = (NetworkView.ViewPreference)viewPreference.clone();
      }

      // Exchanges the saved state with the report's current state.
      private void swapState() {
         int index = selectedIndex;
         selectedIndex = this.savedIndex;
         this.savedIndex = index;
         boolean positions = customPositions;
         customPositions = this.savedCustomPositions;
         this.savedCustomPositions = positions;
         boolean fit = autoFit;
         autoFit = this.savedAutoFit;
         this.savedAutoFit = fit;
         String oldTitle = ReportNetwork.super.title;
         ReportNetwork.super.title = this.savedTitle;
         this.savedTitle = oldTitle;
         Object oldPrimitiveBlock = ReportNetwork.super.primitiveBlock;
         ReportNetwork.super.primitiveBlock = this.savedPrimitiveBlock;
         this.savedPrimitiveBlock = (PrimitiveBlock)oldPrimitiveBlock;
         Object oldBasicBlock = ReportNetwork.super.basicBlock;
         ReportNetwork.super.basicBlock = this.savedBasicBlock;
         this.savedBasicBlock = (BasicBlock)oldBasicBlock;
         Object oldViewPreference = viewPreference;
         viewPreference = this.savedViewPreference;
         this.savedViewPreference = (NetworkView.ViewPreference)oldViewPreference;
      }

      @Override
      public void undo() {
         // The base class handles its part first; the report's fields are swapped afterwards.
         super.undo();
         this.swapState();
      }

      @Override
      public void redo() {
         super.redo();
         this.swapState();
      }
   }
}
