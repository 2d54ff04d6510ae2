/*
 * Shows the items reached by a report block's iterator as an outline. It keeps its settings
 * (outline level, depth limit, expansion, summary, project inclusion, compact mode) next to a
 * primitive block, a basic block and an outline view preference. Field, id and item-reference
 * queries ask each non-null block first and then the view preference. createPanel2 picks the
 * preference to display, brings the basic block to the outline level and builds the
 * ReportOutlineView that setEditable4 later zooms, so it must run first. State is stored by
 * versioned externalization, and a nested undo record swaps live and saved values.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.OutlineView;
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
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JPanel;

public class ReportOutline extends ReportNodeGrid {
   public static final long serialVersionUID = -4828549990157505061L;
   /**
    * Supplies the Outline title text and the name given to the custom view preference.
    */
   public static final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportOutline");
   public boolean defaultExpanded;
   public boolean showSummary;
   /**
    * Copied into the chosen preference's content style as its visible count when a panel is built;
    * 0 after reading streams older than version 2.
    */
   public int depthLimit;
   /**
    * Project collection and iterator application reach the superclass only when this is 2; new
    * outlines start at 2, and streams with version 0 or less start at 7.
    */
   public int outlineLevel;
   public boolean includeProjects;
   public boolean compact;
   /**
    * The outline's own custom preference, used by createPanel2 when no saved preference matches
    * the title.
    */
   public OutlineView.ViewPreference viewPreference;
   /**
    * Assigned only in createPanel2; setEditable4 dereferences it, so it needs a panel built first.
    */
   public ReportOutlineView outlineView = null;

   /** Default constructor for Externalizable */

   public ReportOutline() {
   }

   /** Create a new ReportOutline involving a given Sandbox. */

   public ReportOutline(Sandbox sandbox) {
      // A null title skips the lookup by name in createPanel2, so a new outline shows its own
      // custom preference.
      super.title = null;
      outlineLevel = 2;
      defaultExpanded = false;
      showSummary = false;
      includeProjects = true;
      compact = false;
      // The custom preference is created at level 2, matching outlineLevel and the basic block
      // below.
      viewPreference = new OutlineView.ViewPreference(sandbox, resourceBundle.getString("_Custom_"),
                                                    2);
      super.primitiveBlock = new PrimitiveBlock();
      super.basicBlock = new BasicBlock(2);
   }

   /** Create a copy of another ReportOutline. */

   public ReportOutline(ReportOutline outline) {
      super(outline);
      // The new ViewPreference is built from the source's preference; when the source has none,
      // this field stays null.
      if (outline.viewPreference != null) {
         viewPreference = new OutlineView.ViewPreference(outline.viewPreference);
      }
      super.primitiveBlock = new PrimitiveBlock(outline.primitiveBlock);
      super.basicBlock = new BasicBlock(outline.basicBlock);
      outlineLevel = outline.outlineLevel;
      super.title = outline.title;
      defaultExpanded = outline.defaultExpanded;
      showSummary = outline.showSummary;
      depthLimit = outline.depthLimit;
      includeProjects = outline.includeProjects;
      compact = outline.compact;
   }

   /** Provide a text string describing the ReportComponent. */

   @Override
   public String getTitleText() {
      return resourceBundle.getString("Outline");
   }

   /** Collect items representing objects in the database which are embedded
    *  in the ReportComponent.  Items should be assigned the correct types.
    */

   @Override
   public void getLocalizableItems(Object rc, long instance, String fieldPrefix, List<LocalizableItem> items) {
   }

   /** Check for the use of a particular field within internal parameters
    *  of the ReportComponent.
    *  @param field Field that we look for
    *  @return true if the field is used
    */

   @Override
   public boolean usesField(Field field) {
      // Checks the primitive block, then the basic block, then the view preference; the first
      // match ends the search, and unlike the blocks the preference is read without a null check.
      if (super.primitiveBlock != null && super.primitiveBlock.matchesField( field)) return true;
      if (super.basicBlock != null && super.basicBlock.matchesField(field)) return true;
      return viewPreference.acceptsField(field);
   }

   /**
    * Enumerates the fields by which the report is indexed.
    * @param sandbox
    * @param fields
    */
   @Override
   public void collectFields(Sandbox sandbox, int iterator_type, Set fields) {
      // Each non-null block adds its referenced fields to the caller's set, passing iterator_type
      // through, and the preference then adds its own.
      if (super.primitiveBlock != null)
         super.primitiveBlock.collectReferencedFields(sandbox, iterator_type, fields);
      if (super.basicBlock != null)
         super.basicBlock.collectReferencedFields(sandbox, iterator_type, fields);
      viewPreference.collectReferences(iterator_type, fields);
   }

   /** Find the IDs of items referenced by the ReportComponent.
    *  @param ids The Set to which referenced IDs are added
    */

   @Override
   public void collectIds(Set ids) {
      // Ids accumulate in the caller's set in the same block-then-preference order as the field
      // collection.
      if (super.primitiveBlock != null) super.primitiveBlock.collectIds(ids);
      if (super.basicBlock != null) super.basicBlock.collectIds(ids);
      viewPreference.collectReferences(ids);
   }

   @Override
   public void collectProjects(FieldIteratorProvider form, Collection collection) {
      // At any level other than 2 the collection is left unchanged.
      if (outlineLevel == 2) super.collectProjects(form, collection);
   }

   @Override
   public void applyIterator(FieldIteratorProvider provider) {
      // The iterator is applied through the superclass only at outline level 2, the same condition
      // used for project collection.
      if (outlineLevel == 2) super.applyIterator(provider);
   }

   /**
    * Update fields from a ContextProvider.
    * @param sandbox Sandbox we use in lookup
    * @param provider ContextProvider we load from
    */

   @Override
   public void loadContext(Sandbox sandbox, MasterReport.ContextProvider provider) {
      // Each non-null block is remapped against the provider, and the preference is then checked
      // with isValid against the sandbox.
      if (super.primitiveBlock != null) super.primitiveBlock.remapProvider(sandbox, provider);
      if (super.basicBlock != null) super.basicBlock.remapProvider(sandbox, provider);
      viewPreference.isValid(sandbox);
   }

   @Override
   public boolean referencesItem(Object item) {
      // Short-circuits left to right, so the preference is consulted only when neither block
      // references the item.
      return (super.primitiveBlock != null && super.primitiveBlock.referencesItem(item)) ||
             (super.basicBlock != null && super.basicBlock.referencesItem(item)) ||
             viewPreference.referencesItem(item);
   }

   @Override
   public JPanel createPanel2(FieldIteratorProvider provider) {

      /*
       * Find the desired view preference, for this display.
       * First look for one by title (name of a preference).
       * Next, use the custom view, if there is one.
       * Otherwise, just use the default view.
       */
      JPanel jpanel = new JPanel(new BorderLayout());

      OutlineView.ViewPreference pref = null;

      // Lookup order is a saved preference from list (3, 4L) whose name equals the title, then
      // this outline's viewPreference, then that list's active item.
      if (super.title != null) {
         pref = (OutlineView.ViewPreference) Client.getInstance().getViewPreferences().getPreferenceList(3, 4L).getByName(super.title);
      }

      if (pref == null) {
         if (viewPreference != null) {
            pref = viewPreference;
         }
         else {
            OutlineView.ViewPreferenceList prefList = (OutlineView.ViewPreferenceList) Client.getInstance().getViewPreferences().getPreferenceList(3, 4L);
            pref = (OutlineView.ViewPreference) prefList.getActiveItem();
         }
   
      }

      // The content style's visible count is set from depthLimit; it is the same count that
      // refresh turns into the zoom.
      pref.contentStyle.setVisibleCount(depthLimit);

      // The basic block is brought to outlineLevel before its iterator is created below, and its
      // view override is reset to -1 only when the level actually changes.
      if (super.basicBlock.getLevel() != outlineLevel) {
         super.basicBlock.setLevel(outlineLevel);
         super.basicBlock.setViewOverride(-1);
      }

      // The view gets the basic block's iterator; defaultExpanded, includeProjects and compact
      // fill the view constructor's flatView, collapseEmpty and includeProjects positions, in that
      // order.
      outlineView = new ReportOutlineView(provider, provider.blockIterator(super.basicBlock), pref, defaultExpanded,
                                          includeProjects, compact);

      // The grid background takes the color of the chosen preference's border style.
      outlineView.setGridBackground(pref.borderStyle.getColor());

      jpanel.add(outlineView, BorderLayout.CENTER);

      return jpanel;
   }

   @Override
   public MasterReport.ReportGenerator copy() {
      return new ReportOutline(this);
   }

   /**
    * Set zoom level based on boolean value.
    */

   @Override
   public void setEditable4(boolean editable) {
      // true raises the content style's visible count and false lowers it; refresh then sets the
      // zoom from the new count.
      if (editable) outlineView.getContentStyle().increaseVisibleCount();
      else outlineView.getContentStyle().decreaseVisibleCount();
      outlineView.refresh();
   }

   /**
    * Prompt user for parameters for this object and modify them, if necessary.
    * @return true if the dialog was applied.
    */

   @Override
   public boolean isCompatible(Sandbox sandbox, ReportComponent rc) {
      boolean result;

      // The undo guard is raised only while the dialog is built and packed and is lowered before
      // show, keeping the increment and decrement paired.
      ExtUndoManager.incrementGuard();
      ReportEditOutline dialog = new ReportEditOutline(this, sandbox, rc, outlineLevel);
      dialog.pack();
      ExtUndoManager.decrementGuard();
      dialog.show();
      // The result is the dialog's applied flag as read right after show.
      result = dialog.applied;
      return result;
   }

   // externalizable interface

   /** Write to an ObjectOutput. */

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // Version 4 layout: constraint, primitive block, basic block, title, preference, level,
      // expanded, summary, depth limit, projects, compact; readExternal must read in this order,
      // and a new field needs a version bump.
      out.writeInt(4);
      out.writeObject(layoutConstraint);
      out.writeObject(super.primitiveBlock);
      out.writeObject(basicBlock);
      out.writeObject(super.title);
      out.writeObject(viewPreference);
      out.writeInt(outlineLevel);
      out.writeBoolean(defaultExpanded);
      out.writeBoolean(showSummary);
      out.writeInt(depthLimit);
      out.writeBoolean(includeProjects);
      out.writeBoolean(compact);
   }

   /** Read from an ObjectInput. */

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // Version gates: 1 and up read everything through defaultExpanded, 2 adds showSummary and
      // depthLimit, 3 adds includeProjects, 4 adds compact; a version 3 stream, for example, reads
      // includeProjects and sets compact to false.
      int version = in.readInt();
      if(version > 0) {
         setConstraint(in.readObject());
         super.primitiveBlock = (PrimitiveBlock) in.readObject();
         super.basicBlock = (BasicBlock) in.readObject();
         super.title = (String) in.readObject();
         viewPreference = (OutlineView.ViewPreference) in.readObject();
         outlineLevel = in.readInt();
         // The preference is set to the level just read, so it has the same level as outlineLevel.
         viewPreference.setLevels(outlineLevel);
         defaultExpanded = in.readBoolean();
         if (version > 1) {
            showSummary = in.readBoolean();
            depthLimit = in.readInt();
            if (version > 2) {
               includeProjects = in.readBoolean();
            }
            else {
               includeProjects = true;
            }

            if (version >= 4) {
               compact = in.readBoolean();
            }
            else {
               compact = false;
            }
         }
         else {
            showSummary = false;
            depthLimit = 0;
            includeProjects = true;
            compact = false;
         }
      }
      else {
         // A version of 0 or less reads nothing further and rebuilds defaults: level 7, expanded,
         // and a 100 by 100 constraint at the origin.
         setConstraint(new Rectangle(0, 0, 100, 100));
         // There is no sandbox parameter here, so the preference is created with the sandbox from
         // Util.
         viewPreference = new OutlineView.ViewPreference(Util.getSandbox(), resourceBundle.getString("_Custom_"),
                                                       7);
         super.primitiveBlock = new PrimitiveBlock();
         super.basicBlock = new BasicBlock(7);
         outlineLevel = 7;
         super.title = null;
         defaultExpanded = true;
         showSummary = false;
         depthLimit = 0;
         includeProjects = true;
         compact = false;
      }
   }

   /**
    * Save undo state, if we are logging.
    */

   public void saveUndoState() {
      // A record is added only when an active manager exists and has a sequence running; it
      // snapshots the fields at this moment, so it must be called before they change.
      if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) ExtUndoManager.getActiveManager().addUndo(new UndoReportOutlineEdit("ReportOutline edit"));
   }

   /**
    * Undo log for Outline editing.
    */
   class UndoReportOutlineEdit extends ExtUndo {
      /**
       * Saved values of each outline setting; after every undo or redo they hold the values that
       * were live just before that swap.
       */
      public int savedOutlineLevel;
      public int savedDepthLimit;
      public boolean savedDefaultExpanded;
      public boolean savedShowSummary;
      public String savedName;
      public boolean savedIncludeProjects;
      public PrimitiveBlock savedPrimitiveBlock;
      public BasicBlock savedBasicBlock;
      public OutlineView.ViewPreference savedViewPreference;
      public boolean savedCompact;

      /**
       * Save state before changing things.
       */

      public UndoReportOutlineEdit(String name) {
         super(name);
         savedOutlineLevel = outlineLevel;
         savedDepthLimit = depthLimit;
         savedDefaultExpanded = defaultExpanded;
         savedShowSummary = showSummary;
         savedIncludeProjects = includeProjects;
         savedCompact = compact;
         savedName = ReportOutline.super.title;
         // The blocks are kept as the same references, while the preference is stored as the
         // result of its clone().
         savedPrimitiveBlock = ReportOutline.super.primitiveBlock;
         savedBasicBlock = ReportOutline.super.basicBlock;
         savedViewPreference = (OutlineView.ViewPreference) viewPreference.clone();
      }

      /**
       * Swap state.
       */

      private void swapState() {
         int temp;
         boolean btemp;
         String stemp;
         Object otemp;

         // Every setting trades its live and saved values, so one method serves both undo and
         // redo, and running it twice restores the starting state.
         temp = outlineLevel;
         outlineLevel = savedOutlineLevel;
         savedOutlineLevel = temp;

         temp = depthLimit;
         depthLimit = savedDepthLimit;
         savedDepthLimit = temp;

         btemp = defaultExpanded;
         defaultExpanded = savedDefaultExpanded;
         savedDefaultExpanded = btemp;

         btemp = showSummary;
         showSummary = savedShowSummary;
         savedShowSummary = btemp;

         btemp = includeProjects;
         includeProjects = savedIncludeProjects;
         savedIncludeProjects = btemp;

         btemp = compact;
         compact = savedCompact;
         savedCompact = btemp;

         stemp = ReportOutline.super.title;
         ReportOutline.super.title = savedName;
         savedName = stemp;

         otemp = ReportOutline.super.primitiveBlock;
         ReportOutline.super.primitiveBlock = savedPrimitiveBlock;
         savedPrimitiveBlock = (PrimitiveBlock) otemp;

         otemp = ReportOutline.super.basicBlock;
         ReportOutline.super.basicBlock = savedBasicBlock;
         savedBasicBlock = (BasicBlock) otemp;

         otemp = viewPreference;
         viewPreference = savedViewPreference;
         savedViewPreference = (OutlineView.ViewPreference) otemp;
      }

      @Override
      public void undo() {
         // The base undo runs before the fields are swapped; redo keeps the same order.
         super.undo();
         swapState();
      }

      @Override
      public void redo() {
         super.redo();
         swapState();
      }

   }
}
