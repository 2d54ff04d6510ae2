/*
 * Shows a timesheet as an outline grid in which each row is a TimesheetTreeNode from the data
 * model's tree and each column is a field that the active TimesheetGridPreferences resolves for
 * the current slot count. getCellRenderer and getCellEditor test the node kind and the field's
 * provider id, field id, flag bit 8, range kind and data type to choose a renderer or editor, and
 * fall back to the superclass when no test matches. configureRenderer and prepareBorderInfo use
 * the same tests to set colours, alignment and borders. Selection events reach
 * updateSelectedAssignment, which broadcasts the selected assignment; scroll events repaint the
 * linked header grid; outline toggles flip node visibility and rebuild the row index. Two reusable
 * TSFieldCellContainer instances are re-pointed at the current node, field and slot before a field
 * is asked for its renderer or editor.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.framework.CalendarGridCellEditor;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.FindTextDialog;
import com.selsaza.psnext.framework.MemoFieldGridCellEditor;
import com.selsaza.psnext.framework.MyWorkTask;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.spreadsheet.FieldGridCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.FieldGridCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellIconOnlyRenderer;
import com.selsaza.psnext.spreadsheet.GridCellIconRenderer;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * Grid that also listens to its own data events and to outline expand and collapse events, and
 * reports the active timesheet preference to callers that look up preference items.
 */
public class TimesheetGrid extends PopupMenuGrid implements GridDataListener, OutlineAdjustmentListener, ActivePreferenceItemGetter {
   /**
    * Shared bundle that supplies the label of the header popup's find item under the key
    * "FindTextMnu".
    */
   public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("mywork.TimesheetGrid");
   /**
    * Palette used by configureRenderer for row backgrounds and status foregrounds; paleBlue and
    * altBlue hold the same RGB value, so they only differ by the role they play.
    */
   public static final Color headerBlue = new Color(55, 98, 157);
   public static final Color lightBlue = new Color(139, 176, 225);
   public static final Color paleBlue = new Color(195, 222, 255);
   public static final Color paleLavender = new Color(225, 232, 255);
   public static final Color paleYellow = new Color(252, 255, 220);
   public static final Color altBlue = new Color(195, 222, 255);
   public static final Color purple = new Color(135, 35, 135);
   public static final Color pink = new Color(241, 186, 234);
   public static final Color gray = new Color(77, 77, 77);
   public static final Color green = new Color(0, 130, 0);
   public static final Color teal = new Color(0, 110, 160);
   /**
    * Computed once when the class loads, from the sandbox's current time plus a fixed millisecond
    * offset, so it does not follow later changes of the sandbox time.
    */
   public static final long baseTime = Util.getSandbox().getCurrentTime() + 94348800000L;
   /**
    * Registered as a selection listener in the constructor; it passes on only events of type 1.
    */
   public TimesheetGrid.TimesheetGridListener gridListener = new TimesheetGrid.TimesheetGridListener();
   public TimesheetGrid.TimesheetHorizontalScrollListener scrollListener = new TimesheetGrid.TimesheetHorizontalScrollListener();
   /**
    * The same object passed to the superclass, kept under its concrete type; it supplies the tree,
    * the slots, rangeSlot, the slot counts and the preference container.
    */
   public TimesheetGridDataModel dataModel;
   public GridCellHeaderRenderer headerRenderer = new GridCellHeaderRenderer();
   /**
    * Taken from the data model at construction and replaced through setTree, which also re-points
    * every outline renderer and editor.
    */
   public TimesheetTree tree;
   /**
    * Adapter that gives the outline renderers and editors their tree; setTree swaps the tree
    * inside it rather than building a new one.
    */
   public TimesheetTreeRenderer treeRenderer;
   public GridCellIconRenderer iconRenderer;
   /**
    * The plain outline renderer and editor serve rows in the outline column that do not qualify
    * for the timesheet variants below.
    */
   public OutlineNodeRenderer nodeRenderer;
   public OutlineNodeEditor nodeEditor;
   /**
    * Timesheet variants used for project rows with "MyWorkRead" permission and work package rows
    * that pass the "MyWorkRead" access check; all four outline components share iconProvider.
    */
   public TimesheetOutlineNodeRenderer timesheetNodeRenderer;
   public TimesheetOutlineNodeEditor timesheetNodeEditor;
   public TimesheetOutlineIconProvider iconProvider;
   /**
    * Editor for the description column on entry rows; it is wrapped by buttonEditor, whose button
    * action is also handled by descriptionEditor.
    */
   public DescriptionCellEditor descriptionEditor;
   private GridCellWithButtonEditor buttonEditor;
   /**
    * Read by configureRenderer: with no pinned columns, the hide-daily-plan-hours option paints
    * actual slot cells white without checking the assignment dates.
    */
   public int pinnedColumns = 0;
   /**
    * Null until setHeaderGrid is called; onScroll checks for null before repainting it.
    */
   public TimesheetHeaderGrid headerGrid;
   /**
    * Shared, mutable containers, one for renderers and one for editors, that are re-pointed on
    * every request, so their contents describe the most recently requested cell.
    */
   private TSFieldCellContainer renderContainer;
   private TSFieldCellContainer editContainer;
   /**
    * Shown in the header of any column whose field is a SampleTimesheet.PinField.
    */
   private Icon pinIcon = ImageUtil.loadIcon("pinnedheader.png");
   private GridCellIconOnlyRenderer iconOnlyRenderer = new GridCellIconOnlyRenderer();
   /**
    * Empty placeholder providers used only to resolve a column's field for entry rows when the
    * node itself gives no field.
    */
   private LaborAssignment placeholderLabor = new LaborAssignment();
   private Task placeholderTask = new Task();
   /**
    * Taken from the data model in the constructor; getPreferences dereferences it directly, while
    * getPreferenceItem tolerates null.
    */
   public TimesheetPreference.TimesheetPreferenceContainer preferencesContainer;

   /**
    * Every preference lookup takes this count because the mapping from column to field depends on
    * how many slot columns are present.
    */
   public int getSlotCount() {
      return this.dataModel.slotCount;
   }

   /**
    * The model argument must be a TimesheetGridDataModel whose parent is a TimesheetPlugin, since
    * both casts are unchecked. The tree is taken from the model before the renderers are built
    * because they capture it. Only the two outline editors register this grid as adjustment
    * listener, so expand and collapse clicks reach adjustmentChanged only while a node is being
    * edited.
    */
   public TimesheetGrid(final GridDataModel argGridDataModel, GridRowModel argGridRowModel, GridColumnModel argGridColumnModel) {
      super(argGridDataModel, argGridRowModel, argGridColumnModel, true, true);
      this.setGridName("gridTimesheet");
      this.dataModel = (TimesheetGridDataModel)argGridDataModel;
      this.tree = this.dataModel.getTree();
      this.setRowHeaderMode(0, false, true);
      this.setRowResizingAllowed(false);
      this.setColumnResizingAllowed(false);
      this.setCellPaddingX(2);
      this.setCellPaddingY(2);
      this.treeRenderer = new TimesheetTreeRenderer(this.tree);
      this.nodeRenderer = new OutlineNodeRenderer(this.treeRenderer);
      this.nodeEditor = new OutlineNodeEditor(this.treeRenderer);
      this.timesheetNodeRenderer = new TimesheetOutlineNodeRenderer(this.treeRenderer, this.tree);
      // The timesheet node editor receives the plugin so it can act on project and work package
      // rows.
      this.timesheetNodeEditor = new TimesheetOutlineNodeEditor(this.treeRenderer, this.tree, (TimesheetPlugin)this.dataModel.parent);
      this.iconProvider = new TimesheetOutlineIconProvider();
      this.iconRenderer = new GridCellIconRenderer();
      this.nodeRenderer.getNodePanel().setIconProvider(this.iconProvider);
      this.nodeEditor.getNodePanel().setIconProvider(this.iconProvider);
      this.nodeEditor.addAdjustmentListener(this);
      this.timesheetNodeRenderer.getNodePanel().setIconProvider(this.iconProvider);
      this.timesheetNodeEditor.getNodePanel().setIconProvider(this.iconProvider);
      this.timesheetNodeEditor.addAdjustmentListener(this);
      // The grid registers itself as a data listener so its own fireDataEvent calls come back to
      // onDataChanged.
      this.addSelectionListener(this.gridListener);
      this.addScrollListener(this.scrollListener);
      this.addDataListener((GridDataListener)this);
      this.descriptionEditor = new DescriptionCellEditor(this);
      this.buttonEditor = new GridCellWithButtonEditor(this.descriptionEditor);
      // The button's clicks go to descriptionEditor, the same object that supplies the wrapped
      // editing component.
      this.buttonEditor.getButton().addActionListener(this.descriptionEditor);
      this.preferencesContainer = ((TimesheetGridDataModel)this.getDataModel()).preferenceContainer;
      this.setPopupMenuEnabled(true);
      // Created last; each container only stores the grid reference until setCellData is called.
      this.renderContainer = new TSFieldCellContainer(this);
      this.editContainer = new TSFieldCellContainer(this);
   }

   /**
    * Always true, so selection works on whole rows.
    */
   @Override
   public boolean isRowSelectionMode() {
      return true;
   }

   /**
    * Resolved afresh on every call, so a change of the active preference takes effect at the next
    * paint, edit or border request.
    */
   private TimesheetGridPreferences getPreferences() {
      return this.preferencesContainer.getActivePreference().getGridPreferences(Util.getSandbox());
   }

   @Override
   public PreferenceItem getPreferenceItem() {
      // Returns null instead of failing when no preference container was supplied by the data
      // model.
      return this.preferencesContainer != null ? this.preferencesContainer.getActivePreference() : null;
   }

   /**
    * Setting the outliner again on all four node renderers and editors makes them pick up the
    * adapter's new tree.
    */
   public void setTree(TimesheetTree argTree) {
      this.tree = argTree;
      this.treeRenderer.tree = this.tree;
      this.nodeRenderer.setOutliner(this.treeRenderer);
      this.timesheetNodeRenderer.setOutliner(this.treeRenderer);
      this.nodeEditor.setOutliner(this.treeRenderer);
      this.timesheetNodeEditor.setOutliner(this.treeRenderer);
   }

   public void setHeaderGrid(TimesheetHeaderGrid argHeaderGrid) {
      this.headerGrid = argHeaderGrid;
   }

   public void setPinnedColumns(int argPinnedColumns) {
      this.pinnedColumns = argPinnedColumns;
   }

   /**
    * Repaints the header grid so its headers stay aligned with the scrolled body.
    */
   public void onScroll(ScrollEvent ev) {
      if (this.headerGrid != null) {
         this.headerGrid.repaint();
      }
   }

   public void onSelectionChanged(GridSelectionEvent e) {
      this.updateSelectedAssignment();
   }

   /**
    * When the cursor row lies outside 0 to getLastRow, focus moves to row 0 in the column
    * findColumn returns for provider 14 and field 0. The assignment under the cursor is then
    * broadcast with code 111; rows without an assignment broadcast nothing.
    */
   public void updateSelectedAssignment() {
      int cursorRow = this.getCurrentRow();
      if (cursorRow < 0 || cursorRow > this.getLastRow()) {
         this.setFocusCell(0, this.getPreferences().findColumn(0, 14, this.getSlotCount()));
      }

      TimesheetAssignment asn = this.getSelectedAssignment();
      if (asn != null) {
         Util.getSandbox().getSelectionBroadcaster().broadcast(asn, 111);
      }
   }

   /**
    * Each call registers the assignment as a provider under its own provider id before returning
    * it. Returns null when the current row has no node or the node has no timesheet assignment.
    */
   public TimesheetAssignment getSelectedAssignment() {
      TimesheetTreeNode node = ((TimesheetGridDataModel)this.getDataModel()).getNode(this.getCurrentRow());
      if (node != null) {
         TimesheetAssignment result = node.getTimesheetAssignment(false);
         if (result != null) {
            Util.getSandbox().registerProvider(result.getFieldDataProviderId(), result);
            return result;
         }
      }

      return null;
   }

   /**
    * Always fires a data event for the current cursor cell; passing true first triggers
    * Verify.check with a false condition and the message below, and then still fires the event.
    */
   public void fireDataChanged(boolean changeHasBeenMade) {
      int row = this.getCurrentRow();
      int column = this.getCurrentColumn();
      if (changeHasBeenMade) {
         Verify.check(false, "fireDataEvent(true) invoked in TimesheetGrid");
      }

      this.fireDataEvent(new GridDataEvent(this, row, column));
   }

   /**
    * Empty overrides: clicks, entering and leaving the grid do nothing here.
    */
   @Override
   public void mouseClicked(MouseEvent e) {
   }

   @Override
   public void mouseEntered(MouseEvent e) {
   }

   @Override
   public void mouseExited(MouseEvent e) {
   }

   /**
    * A double press that is not consumed and falls below all rows, where getRowAtPoint returns -1,
    * opens the user options dialog on the active preference and repaints both grids. Any throwable
    * is reported with context and not rethrown, so the event dispatch continues.
    */
   @Override
   public void mousePressed(MouseEvent ev) {
      try {
         if (ev.getClickCount() > 1 && !ev.isConsumed() && this.getRowAtPoint(ev.getPoint()) == -1) {
            UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
            dlg.selectNodeByItem(this.preferencesContainer.getActivePreference());
            dlg.restoreWindowState();
            this.repaint();
            this.headerGrid.repaint();
         }
      } catch (Throwable ex) {
         ErrorProcessing.reportWithContext(ex, "Exception caught in TimesheetGrid.mousePressed");
      }

   }

   /**
    * Every popup comes from PoupMenu, which adds the find item only for header clicks.
    */
   @Override
   public GridPopupMenu createPopupMenu(Grid argGrid, GridDataModel argModel, int argRow, int argColumn) {
      return new PoupMenu(argGrid, argModel, argRow, argColumn);
   }

   /**
    * Runs for data events whose source is a grid and repaints that grid's whole row. When the
    * column resolves for the row's node to a provider 14 field other than field ids 3 and 37, the
    * assignment is flagged rate-changed, its periodStart is set to now, its DB state is set to 3
    * and the model is marked modified.
    */
   @Override
   public void onDataChanged(GridDataEvent ev) {
      if (ev.getSource() instanceof Grid) {
         Grid grid = (Grid)ev.getSource();
         grid.repaintCells(ev.row, -1, ev.row, -1);
         TimesheetTreeNode node = this.tree.getNodeAtRow(ev.row);
         if (node != null) {
            Field field = this.getPreferences().getFieldFromProvider(ev.column, node, this.getSlotCount());
            if (field != null && field.getProviderId() == 14 && field.getFieldId() != 3 && field.getFieldId() != 37) {
               node.getTimesheetAssignment(false).setRateChanged(true);
               ((TimesheetObject)node.getTimesheetAssignment(false)).periodStart = new Date();
               node.getTimesheetAssignment(false).setDBstate(3);
               this.dataModel.setModified(true);
            }
         }
      }

   }

   /**
    * Flips the toggled node's visibility, then rebuilds the row index so row numbers match the
    * visible nodes before the full repaint (-1 in every position).
    */
   @Override
   public void adjustmentChanged(OutlineAdjustmentEvent e) {
      TimesheetTreeNode node = (TimesheetTreeNode)e.getSource();
      if (node.getVisible()) {
         node.setVisible(false);
      } else {
         node.setVisible(true);
      }

      this.tree.rebuildRowIndex();
      this.repaintCells(-1, -1, -1, -1);
   }

   /**
    * Pin columns get the shared icon-only renderer carrying the pin icon; every other column keeps
    * the superclass header renderer.
    */
   @Override
   public GridCellRenderer getHeaderRenderer(int column, Object data) {
      GridCellHeaderRenderer result = (GridCellHeaderRenderer)super.getHeaderRenderer(column, data);
      if (this.getPreferences().getField(column, this.getSlotCount()) instanceof SampleTimesheet.PinField) {
         this.iconOnlyRenderer.setHeaderIcon(this.pinIcon);
         return this.iconOnlyRenderer;
      }

      return result;
   }

   /**
    * The row at getTotalRowCount is handled first; other rows pass through a fixed order of tests
    * on node kind and field properties, and the first match returns. Any cell that no test claims
    * falls through to the superclass renderer at the end.
    */
   @Override
   public GridCellRenderer getCellRenderer(int r, int c, Object data) {
      // The row at getTotalRowCount gets a checkbox renderer when the model says the cell is
      // editable, otherwise the default renderer.
      if (r == this.tree.getTotalRowCount()) {
         return (GridCellRenderer)(this.getDataModel().isCellEditable(r, c) ? new FieldGridCheckBoxRenderer() : super.getCellRenderer(r, c, data));
      } else {
         Field f = this.getPreferences().getField(c, this.getSlotCount());
         TimesheetTreeNode node = this.tree.getNodeAtRow(r);
         boolean isFieldNode = node != null && node.isField;
         boolean isCorrection = node != null && node.isCorrection;
         // A column with no field and a node that is neither a field row nor a correction row
         // needs no special rendering.
         if (f == null && !isFieldNode && !isCorrection) {
            return super.getCellRenderer(r, c, data);
         } else {
            Object result;
            // Provider 14 field 0 marks the outline column: tree rows get a node renderer, and the
            // row at getRowCount, one past the last tree row, gets a combo box renderer.
            if (f != null && f.getFieldId() == 0 && f.getProviderId() == 14) {
               if (r < this.tree.getRowCount()) {
                  TimesheetTreeNode node1 = this.tree.getNodeAtRow(r);
                  // Project rows need the "MyWorkRead" permission and work package rows the
                  // "MyWorkRead" access check to get the timesheet node renderer; all other rows
                  // get the plain one.
                  if (node1.isProject && node1.project.hasPermission("MyWorkRead") || node1.isWorkPackage && node1.workPackage.checkAccess("MyWorkRead")) {
                     this.timesheetNodeRenderer.setNode(node1);
                     return this.timesheetNodeRenderer;
                  }

                  this.nodeRenderer.setNode(node1);
                  return this.nodeRenderer;
               }

               if (r == this.tree.getRowCount()) {
                  result = new GridCellComboBoxRenderer();
                  return (GridCellRenderer)result;
               }
            }

            node = this.tree.getNodeAtRow(r);
            if (node != null) {
               // Actual rows re-resolve the field from the node itself; a non-displayable field,
               // or a non-effort-input field on a node that is not an assignment, falls back to
               // the default.
               if (node.isActual || node.isField || node.isCorrection) {
                  if (node.isActual) {
                     f = this.getPreferences().getFieldFromProvider(c, node, this.getSlotCount());
                     if (f != null && !f.isDisplayable()) {
                        return super.getCellRenderer(r, c, data);
                     }

                     if (!TimesheetGridDataModel.isEffortInputField(f) && !node.isAssignment) {
                        return super.getCellRenderer(r, c, data);
                     }
                  }

                  // Correction rows always use the sandbox's corrections field and field rows
                  // their own field, replacing the column's field.
                  if (node.isCorrection) {
                     f = Util.getSandbox().getTimesheetFields().correctionsField;
                  }

                  if (node.isField) {
                     f = node.field;
                  }

                  // Assignment nodes continue only when the field applies to assignments; other
                  // nodes always continue.
                  if (!node.isAssignment || node.isAssignment && f != null && f.appliesToAssignments()) {
                     // Provider 14 fields of range kind 2 render with a button only for data types
                     // 4 and 2; other data types of that range kind use the default renderer.
                     if (f != null && f.getProviderId() == 14 && f.getRangeKind() == 2) {
                        if (f.getDataType() != 4 && f.getDataType() != 2) {
                           return super.getCellRenderer(r, c, data);
                        }

                        return new GridCellWithButtonRenderer(new GridCellLabelRenderer());
                     }

                     // Provider 14 fields with flag bit 8 get a button renderer for data type 4
                     // and a checkbox for data type 3; other data types go on to the tests below.
                     if (f != null && f.getProviderId() == 14 && (f.getFlags() & 8) != 0) {
                        if (f.getDataType() == 4) {
                           return new GridCellWithButtonRenderer(new GridCellLabelRenderer());
                        }

                        if (f.getDataType() == 3) {
                           return new FieldGridCheckBoxRenderer();
                        }
                     }
                  }
               }

               // Entry rows whose assignment task uid is -99 (non-project) skip this field resolution.
               if (node.isEntry && node.assignment.getTaskUid() != -99L) {
                  // A provider 2 column field marks an effort input cell and a provider 5 column
                  // field a rate input cell; these choose which placeholder is probed first.
                  boolean rateInputCell = false;
                  boolean effortInputCell = false;
                  Field fx = this.getPreferences().getField(c, this.getSlotCount());
                  Field rendFieldx = null;
                  if (fx != null) {
                     if (fx.getProviderId() == 2) {
                        effortInputCell = true;
                     }

                     if (fx.getProviderId() == 5) {
                        rateInputCell = true;
                     }
                  }

                  // Probe with placeholder providers so the column's field can be resolved for entry rows.
                  if (rateInputCell) {
                     // Resolution order: the placeholder matching the cell kind, then the node,
                     // then the labor placeholder, then the task placeholder; the first non-null
                     // field wins. For example, a provider 5 column that the labor placeholder
                     // does not resolve takes the field the node gives.
                     rendFieldx = this.getPreferences().getFieldFromProvider(c, this.placeholderLabor, this.getSlotCount());
                  } else if (effortInputCell) {
                     rendFieldx = this.getPreferences().getFieldFromProvider(c, this.placeholderTask, this.getSlotCount());
                  }

                  if (rendFieldx == null) {
                     rendFieldx = this.getPreferences().getFieldFromProvider(c, node, this.getSlotCount());
                  }

                  if (rendFieldx == null) {
                     rendFieldx = this.getPreferences().getFieldFromProvider(c, this.placeholderLabor, this.getSlotCount());
                  }

                  if (rendFieldx == null) {
                     rendFieldx = this.getPreferences().getFieldFromProvider(c, this.placeholderTask, this.getSlotCount());
                  }

                  // Non-displayable fields and special fields (provider 14 with flag bit 8) use
                  // the default renderer on entry rows.
                  if (rendFieldx != null && !rendFieldx.isDisplayable()) {
                     return super.getCellRenderer(r, c, data);
                  }

                  if (isSpecialField(rendFieldx)) {
                     return super.getCellRenderer(r, c, data);
                  }

                  // Boolean fields of data type 3 render as checkboxes, except provider 14 field
                  // 37.
                  if (rendFieldx != null && rendFieldx.getDataType() == 3 && (rendFieldx.getProviderId() != 14 || rendFieldx.getFieldId() != 37)) {
                     return new FieldGridCheckBoxRenderer();
                  }

                  // Provider 14 field 18 is the column that getCellEditor hands to the description
                  // button editor, so it renders with a button here.
                  if (rendFieldx != null && rendFieldx.getFieldId() == 18 && rendFieldx.getProviderId() == 14) {
                     return new GridCellWithButtonRenderer(new GridCellLabelRenderer());
                  }
               }

               // On project rows a provider 1 field of data type 3 renders as a checkbox.
               if (node.isProject && f != null && f.getDataType() == 3 && f.getProviderId() == 1) {
                  return new FieldGridCheckBoxRenderer();
               }

               // Fields that supply their own renderer still need a displayable field resolved
               // from the node; the container is then loaded with the column field f and the node
               // before asking f for a renderer.
               if (f != null && f.isGridCellRendererProvider()) {
                  Field rendField = this.getPreferences().getFieldFromProvider(c, node, this.getSlotCount());
                  if (rendField != null && !rendField.isDisplayable()) {
                     return super.getCellRenderer(r, c, data);
                  }

                  if (rendField == null) {
                     return super.getCellRenderer(r, c, data);
                  }

                  // Flag-8 provider 14 fields of range kind 1 get a null slot; all others get the
                  // model's rangeSlot.
                  if (f != null && f.getProviderId() == 14 && (f.getFlags() & 8) != 0 && f.getRangeKind() == 1) {
                     this.renderContainer.setCellData(node, f, null);
                  } else {
                     this.renderContainer.setCellData(node, f, this.dataModel.rangeSlot);
                  }

                  result = f.getRenderer((FieldCellRendererContainer)this.renderContainer);
                  if (result != null) {
                     return (GridCellRenderer)result;
                  }
               }
            }

            // Reached when no test above chose a renderer.
            return super.getCellRenderer(r, c, data);
         }
      }
   }

   /**
    * True only for non-null fields of provider 14 with flag bit 8 set; null gives false.
    */
   public static boolean isSpecialField(Field f) {
      boolean result = false;
      if (f == null) {
         return false;
      } else {
         if (f.getProviderId() == 14 && (f.getFlags() & 8) != 0) {
            result = true;
         }

         return result;
      }
   }

   /**
    * Mirrors getCellRenderer, but correction rows are not tested here, and most cells get a new
    * editor instance while the outline and description editors are shared and reloaded. Cells that
    * no test claims fall through to the superclass editor.
    */
   @Override
   public GridCellEditor getCellEditor(int r, int c, Object data) {
      // The row at getTotalRowCount edits with a checkbox editor when the model allows it.
      if (r == this.tree.getTotalRowCount()) {
         return (GridCellEditor)(this.getDataModel().isCellEditable(r, c) ? new FieldGridCheckBoxEditor(Util.getSandbox()) : super.getCellEditor(r, c, data));
      } else {
         Field f = this.getPreferences().getField(c, this.getSlotCount());
         TimesheetTreeNode node = this.tree.getNodeAtRow(r);
         if (node != null && node.isField) {
            f = node.field;
         }

         if (f == null) {
            return super.getCellEditor(r, c, data);
         } else {
            // The outline column edits with the timesheet node editor for project or work package
            // rows that pass the "MyWorkRead" checks, and with the plain node editor for other
            // tree rows.
            if (f.getFieldId() == 0 && f.getProviderId() == 14) {
               if (r < this.tree.getRowCount()) {
                  TimesheetTreeNode node1 = this.tree.getNodeAtRow(r);
                  if (node1.isProject && node1.project.hasPermission("MyWorkRead") || node1.isWorkPackage && node1.workPackage.checkAccess("MyWorkRead")) {
                     this.timesheetNodeEditor.setNodeValue(node1);
                     return this.timesheetNodeEditor;
                  }

                  this.nodeEditor.setNodeValue(node1);
                  return this.nodeEditor;
               }
            } else if (f.getFieldId() == 18 && f.getProviderId() == 14 && r < this.tree.getRowCount()) {
               this.descriptionEditor.setTask((MyWorkTask)null);
               if (node != null && node.isEntry) {
                  this.descriptionEditor.setAssignment(node.assignment, false);
                  return this.buttonEditor;
               }
            }

            node = this.tree.getNodeAtRow(r);
            if (node != null) {
               // On field rows f already holds the node's field from the start of the method;
               // actual rows re-resolve it from the node before the effort-input test.
               if (node.isActual || node.isField) {
                  if (node.isActual) {
                     f = this.getPreferences().getFieldFromProvider(c, node, this.getSlotCount());
                  }

                  if (!TimesheetGridDataModel.isEffortInputField(f) && !node.isAssignment) {
                     return super.getCellEditor(r, c, data);
                  }

                  if (node.isField) {
                     f = node.field;
                  }

                  // Range kind 2 provider 14 fields edit dates (type 4) with a calendar editor and
                  // memos (type 2) with a memo editor, both bound to the edit container.
                  if (!node.isAssignment || node.isAssignment && f != null && f.appliesToAssignments()) {
                     Slot slot = this.dataModel.rangeSlot;
                     if (f != null && f.getProviderId() == 14 && f.getRangeKind() == 2) {
                        if (f.getDataType() == 4) {
                           this.editContainer.setCellData(node, f, slot);
                           return new CalendarGridCellEditor(this.editContainer);
                        }

                        if (f.getDataType() == 2) {
                           return new MemoFieldGridCellEditor(this.editContainer, f);
                        }
                     }

                     // Flag-8 provider 14 fields that do not supply an editor get a calendar,
                     // checkbox or memo editor by data type 4, 3 or 2.
                     if (f != null && f.getProviderId() == 14 && (f.getFlags() & 8) != 0 && !f.isGridCellEditorProvider()) {
                        if (f.getDataType() == 4) {
                           this.editContainer.setCellData(node, f, slot);
                           return new CalendarGridCellEditor(this.editContainer);
                        }

                        if (f.getDataType() == 3) {
                           return new FieldGridCheckBoxEditor(Util.getSandbox());
                        }

                        if (f.getDataType() == 2) {
                           return new MemoFieldGridCellEditor(this.editContainer, f);
                        }
                     }
                  }
               }

               // Fields that supply their own editor are used only when the column resolves to a
               // field for this node; the slot rule matches getCellRenderer.
               if (f != null && f.isGridCellEditorProvider()) {
                  if (this.getPreferences().getFieldFromProvider(c, node, this.getSlotCount()) == null) {
                     return super.getCellEditor(r, c, data);
                  }

                  if (f != null && f.getProviderId() == 14 && (f.getFlags() & 8) != 0 && f.getRangeKind() == 1) {
                     this.editContainer.setCellData(node, f, null);
                  } else {
                     this.editContainer.setCellData(node, f, this.dataModel.rangeSlot);
                  }

                  GridCellEditor editor = f.getEditor(this.editContainer);
                  if (editor != null) {
                     // Daily notes are editable only when the model's minSlotCount is below 3.
                     if (editor instanceof DailyNotesCellEditor) {
                        ((DailyNotesCellEditor)editor).editable = this.dataModel.minSlotCount < 3;
                     }

                     return (GridCellEditor)editor;
                  }
               }
            }

            return super.getCellEditor(r, c, data);
         }
      }
   }

   /**
    * Starts from the superclass borders, then forces bottom and right borders on every tree row
    * and removes some right borders so neighbouring cells read as one band. The removal rules are
    * skipped when a row of kind actual, entry, field or correction has one of the counted reasons
    * to keep its borders.
    */
   @Override
   public void prepareBorderInfo(int r, int c, GridCellBorderInfo borders) {
      super.prepareBorderInfo(r, c, borders);
      TimesheetTreeNode node = this.tree.getNodeAtRow(r);
      if (node != null) {
         // nextIndex counts reasons to keep all borders, found only when c is not the last column.
         // With slot count 7 the slot indexes run from -10000 to -9994: a next column at -14 or in
         // that range adds 1, and the current column at -10000 or -9994 adds 1.
         int nextIndex = 0;
         if (c < this.getPreferences().getColumnCount(this.getSlotCount()) - 1) {
            int nextNextField = this.getPreferences().toFieldIndex(c + 1, this.getSlotCount());
            if (nextNextField == -14 || nextNextField >= -10000 && nextNextField < -10000 + this.getSlotCount()) {
               ++nextIndex;
            }

            int nextField = this.getPreferences().toFieldIndex(c, this.getSlotCount());
            if (nextField == -10000 + this.getSlotCount() - 1 || nextField == -10000) {
               ++nextIndex;
            }
         }

         Field f = this.getPreferences().getFieldFromProvider(c, node, this.getSlotCount());
         // Field and correction rows with no node field count a provider 14 field 9 column as a
         // further reason; any other column field is dropped back to null.
         if (f == null && (node.isField || node.isCorrection)) {
            f = this.getPreferences().getField(c, this.getSlotCount());
            if (f != null && f.getFieldId() == 9 && f.getProviderId() == 14) {
               ++nextIndex;
            } else {
               f = null;
            }
         }

         borders.borderBottom = true;
         borders.borderRight = true;
         if (nextIndex == 0 || node == null || !node.isActual && !node.isEntry && !node.isField && !node.isCorrection) {
            // A right border is removed between two tree-row cells when neither this column nor
            // the next resolves a field for the node.
            if (f == null && c < this.getPreferences().getColumnCount(this.getSlotCount()) - 1 && this.getPreferences().getFieldFromProvider(c + 1, node, this.getSlotCount()) == null && r < this.tree.getRowCount()) {
               borders.borderRight = false;
            }

            // Project rows lose the border between two columns that are both not check fields;
            // work package rows between two that are both not toggle fields.
            if (node != null && node.isProject && !this.isCheckField(f) && c < this.getPreferences().getColumnCount(this.getSlotCount()) - 1 && !this.isCheckField(this.getPreferences().getFieldFromProvider(c + 1, node, this.getSlotCount()))) {
               borders.borderRight = false;
            }

            if (node != null && node.isWorkPackage && !this.isToggleField(f) && c < this.getPreferences().getColumnCount(this.getSlotCount()) - 1 && !this.isToggleField(this.getPreferences().getFieldFromProvider(c + 1, node, this.getSlotCount()))) {
               borders.borderRight = false;
            }

            // Special rows lose the border between two non-summary columns, and actual rows
            // between two non-effort columns.
            if (this.tree.isSpecialRow(r) && !this.isSummaryColumn(c) && c < this.getPreferences().getColumnCount(this.getSlotCount()) - 1 && !this.isSummaryColumn(c + 1)) {
               borders.borderRight = false;
            }

            if (node != null && node.isActual && !TimesheetGridDataModel.isEffortField(f) && c < this.getPreferences().getColumnCount(this.getSlotCount()) - 1 && !TimesheetGridDataModel.isEffortField(this.getPreferences().getFieldFromProvider(c + 1, node, this.getSlotCount()))) {
               borders.borderRight = false;
            }

            // Checked last, so entry rows and the last pinned column always keep their right
            // border whatever the earlier rules removed.
            if (node != null && node.isEntry) {
               borders.borderRight = true;
            }

            if (this.getPreferences().columnModel.getPinnedCount() > 0 && c == this.getPreferences().columnModel.getPinnedCount() - 1) {
               borders.borderRight = true;
            }
         }
      }

   }

   /**
    * True for provider 1 fields with id 1 or 0, or any provider 1 field that
    * AddTaskGridDataModel.IsAvailOrHasColDefCriteria accepts; null gives false.
    */
   private boolean isCheckField(Field f) {
      if (f == null) {
         return false;
      } else if (f.getProviderId() != 1) {
         return false;
      } else if (f.getFieldId() != 1 && f.getFieldId() != 0 && !(new AddTaskGridDataModel.IsAvailOrHasColDefCriteria()).accepts(f)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * True only for provider 2 fields with id 4 or 1; null gives false.
    */
   private boolean isToggleField(Field f) {
      if (f == null) {
         return false;
      } else if (f.getProviderId() != 2) {
         return false;
      } else if (f.getFieldId() != 4 && f.getFieldId() != 1) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * A summary column is either the provider 14 field 9 column or one of the slot columns, indexes
    * -10000 up to -10000 + slotCount - 1.
    */
   private boolean isSummaryColumn(int c) {
      Field f = this.getPreferences().getField(c, this.getSlotCount());
      if (f != null && f.getFieldId() == 9 && f.getProviderId() == 14) {
         return true;
      } else {
         int i = this.getPreferences().toFieldIndex(c, this.getSlotCount());
         if (i >= -10000 && i < -10000 + this.getSlotCount()) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Applies alignment to body rows first, then colours that depend on node kind, lock state, slot
    * status and field flags. Later assignments override earlier ones, so the order of the blocks
    * decides the final colour.
    */
   @Override
   public void configureRenderer(int r, int c, GridCellRendererInfo info) {
      super.configureRenderer(r, c, info);
      Field f = this.getPreferences().getField(c, this.getSlotCount());
      // Body rows align the -14 column, slot columns and provider 14 fields 9 and 10 with
      // alignment 4, and provider 14 field 16 with alignment 0.
      if (r >= 0) {
         int i = this.getPreferences().toFieldIndex(c, this.getSlotCount());
         if (i == -14) {
            info.setAlignment(4);
         }

         if (i >= -10000 && i < -10000 + this.getSlotCount()) {
            info.setAlignment(4);
         }

         if (f != null && f.getProviderId() == 14) {
            if (f.getFieldId() == 9) {
               info.setAlignment(4);
            } else if (f.getFieldId() == 16) {
               info.setAlignment(0);
            } else if (f.getFieldId() == 10) {
               info.setAlignment(4);
            }
         }
      }

      // Colours are set only for focused or unhighlighted cells; highlighted cells that lack focus
      // keep the colours the superclass gave them.
      if (info.isFocused() || !info.isHighlighted()) {
         TimesheetTreeNode node = this.tree.getNodeAtRow(r);
         if (node != null) {
            // Base background by node kind, first match wins: project row, project, finished node,
            // task, then field or correction row.
            if (node.isProjectRow) {
               info.setBackground(purple);
               info.setForeground(Color.white);
            } else if (node.isProject) {
               info.setBackground(headerBlue);
               info.setForeground(Color.white);
            } else if (node.isFinished()) {
               info.setBackground(lightBlue);
            } else if (node.isTask) {
               info.setBackground(paleBlue);
            } else if (node.isField || node.isCorrection) {
               info.setBackground(paleBlue);
            }

            // A cell counts as locked when the plugin is read-only. For non-assignment actual,
            // field, correction and entry nodes it is also locked when the labor locked flag or
            // the assignment closed flag is true. The project's closed flag is checked only when a
            // closed value was read and nothing else has locked the cell; without a user data
            // block only read-only applies.
            boolean isLockBitSet = false;
            if (this.dataModel.parent.isReadOnly()) {
               isLockBitSet = true;
            }

            if (!node.isAssignment && (node.isActual || node.isField || node.isCorrection || node.isEntry)) {
               FieldBooleanData blbool = null;
               if (node.getAssignment().getUserDataBlock() != null) {
                  blbool = (FieldBooleanData)node.getAssignment().getUserDataBlock().getData(Util.getSandbox(), Util.getSandbox().getLaborAssignmentFields().lockedField, null);
                  if (blbool != null && blbool.getValue()) {
                     isLockBitSet = true;
                  }

                  blbool = (FieldBooleanData)node.getAssignment().getUserDataBlock().getData(Util.getSandbox(), Util.getSandbox().getAssignmentFields().closedField, null);
               }

               if (blbool != null) {
                  if (blbool.getValue()) {
                     isLockBitSet = true;
                  }

                  if (!isLockBitSet && node.findProjectNode() != null) {
                     isLockBitSet = node.findProjectNode().getProject().closed;
                  }
               }
            }

            // Slot columns map to slot numbers by fieldIndex + 10001 - 1, so with slot count 5 the
            // indexes -10000 to -9996 give slots 0 to 4, and -9998 gives slot 2.
            int fieldIndex = this.getPreferences().toFieldIndex(c, this.getSlotCount());
            // Assignment rows: slot cells that hold work in their slot turn white with text
            // coloured by range status, 5 or more green, 4 teal, 3 gray, 2 red, anything lower
            // black. Other columns are white when editable flag-8 provider 14 fields, or else
            // pink.
            if (node.isAssignment) {
               info.setForeground(Color.black);
               if (fieldIndex >= -10000 && fieldIndex < -10000 + this.getSlotCount()) {
                  if (node.assignment != null) {
                     TimesheetSlotList slotList = node.getSlotList(false);
                     Slot s = this.dataModel.getSlot(fieldIndex + 10001 - 1);
                     if (slotList != null && slotList.countInRange(s.getStart(), s.getEnd()) > 0L) {
                        info.setForeground(Color.black);
                        info.setBackground(Color.white);
                        int status = slotList.getRangeStatus(s.getStart(), s.getEnd());
                        if (status >= 5) {
                           info.setForeground(green);
                        } else if (status == 4) {
                           info.setForeground(teal);
                        } else if (status >= 3) {
                           info.setForeground(Color.gray);
                        } else if (status == 2) {
                           info.setForeground(Color.red);
                        }
                     }
                  }
               } else if (f != null && (f.getFlags() & 8) != 0 && f.getProviderId() == 14) {
                  if (f.isEditable()) {
                     info.setBackground(Color.white);
                  }

                  if (!f.isDisplayable()) {
                     info.setForeground(Color.gray);
                  }
               } else {
                  info.setBackground(pink);
               }
            } else if (node.isEntry) {
               info.setForeground(Color.black);
               info.setBackground(paleBlue);
               if (fieldIndex == -14) {
                  info.setForeground(Color.gray);
               }

               boolean outsideLimit = false;
               if (fieldIndex >= -10000 && fieldIndex < -10000 + this.getSlotCount()) {
                  // Only projects whose tracking type is 4 limit the dates. Start and end are
                  // floored to the day, and a slot starting before the start day or after the end
                  // day is outside; for example, a slot that starts the day before the start day
                  // is outside.
                  if (node.findProjectNode() != null && node.findProjectNode().getProject().trackingOptions.getType() == 4 && node.getStartDate() != null) {
                     Slot s = this.dataModel.slots[fieldIndex + 10001 - 1];
                     PlainDate startDatex = new PlainDate(Util.getSandbox().getCalendar(), node.getStartDate().getTime());
                     TimeScale.day.floor(startDatex);
                     if (s.getStart() < startDatex.getMillis()) {
                        outsideLimit = true;
                     }

                     if (!outsideLimit && node.getEndDate() != null) {
                        PlainDate endDatex = new PlainDate(Util.getSandbox().getCalendar(), node.getEndDate().getTime());
                        TimeScale.day.floor(endDatex);
                        if (s.getStart() > endDatex.getMillis()) {
                           outsideLimit = true;
                        }
                     }
                  }

                  if (!outsideLimit && !isLockBitSet) {
                     info.setBackground(paleLavender);
                  }

                  info.setForeground(Color.gray);
               } else if (f != null && f.getFieldId() == 9 && f.getProviderId() == 14) {
                  info.setForeground(Color.gray);
               }
            } else if (node.isActual) {
               info.setForeground(Color.black);
               if (fieldIndex >= -10000 && fieldIndex < -10000 + this.getSlotCount() && node.assignment != null) {
                  TimesheetSlotList slotList = node.getSlotList(false);
                  Slot s = this.dataModel.getSlot(fieldIndex + 10001 - 1);
                  if (slotList != null && slotList.countInRange(s.getStart(), s.getEnd()) > 0L) {
                     info.setForeground(Color.black);
                     int status = slotList.getRangeStatus(s.getStart(), s.getEnd());
                     if (status >= 5) {
                        info.setForeground(green);
                     } else if (status == 4) {
                        info.setForeground(teal);
                     } else if (status >= 3) {
                        info.setForeground(Color.gray);
                     } else if (status == 2) {
                        info.setForeground(Color.red);
                     }
                  }

                  boolean outsideLimit = false;
                  if (node.findProjectNode() != null && node.findProjectNode().getProject().trackingOptions.getType() == 4 && node.getStartDate() != null) {
                     PlainDate startDatex = new PlainDate(Util.getSandbox().getCalendar(), node.getStartDate().getTime());
                     TimeScale.day.floor(startDatex);
                     if (s.getStart() < startDatex.getMillis()) {
                        outsideLimit = true;
                     }

                     if (!outsideLimit && node.getEndDate() != null) {
                        PlainDate endDatex = new PlainDate(Util.getSandbox().getCalendar(), node.getEndDate().getTime());
                        TimeScale.day.floor(endDatex);
                        if (s.getStart() > endDatex.getMillis()) {
                           outsideLimit = true;
                        }
                     }
                  }

                  // Within limits and unlocked, a slot is white when it overlaps the assignment
                  // strictly (start before slot end and finish after slot start) and pale yellow
                  // otherwise; the hide-daily-plan-hours option with no pinned columns makes it
                  // white regardless of the dates.
                  if (!outsideLimit && !isLockBitSet) {
                     if (Util.getSandbox().getTimeTrackingObject().getHideDailyPlanHours() && this.pinnedColumns == 0) {
                        info.setBackground(Color.white);
                     } else {
                        Date asnStart = node.assignment.getStart();
                        Date asnFinish = node.assignment.getFinish();
                        if (asnStart != null && asnStart.getTime() < s.getEnd() && asnFinish != null && asnFinish.getTime() > s.getStart()) {
                           info.setBackground(Color.white);
                        } else {
                           info.setBackground(paleYellow);
                        }
                     }
                  } else {
                     info.setBackground(paleBlue);
                  }

                  // Runs after the background choice, so locked slots and slots with no work in
                  // the merged schedule always end up pale lavender.
                  if (isLockBitSet || !this.tree.workSchedule.getMergedSchedule().hasWorkBefore(s.getStart(), s.getEnd())) {
                     info.setBackground(paleLavender);
                  }
               }

               // Indexes below -10000 or above -10000 + slotCount get altBlue.
               if (fieldIndex < -10000 || fieldIndex > -10000 + this.getSlotCount()) {
                  info.setBackground(altBlue);
               }

               // Provider 14 field 11 turns white on actual rows whose assignment is missing or
               // not complete and whose project allows actual effort.
               if (f != null && f.getFieldId() == 11 && f.getProviderId() == 14) {
                  boolean checkActual;
                  if (node.isActual) {
                     checkActual = false;
                     if (node.assignment == null || !node.assignment.isComplete()) {
                        TimesheetTreeNode nodeProj = node.findProjectNode();
                        if (nodeProj != null && nodeProj.project.trackingOptions.isAllowActualEffort()) {
                           checkActual = true;
                        }
                     }

                     if (checkActual) {
                        info.setBackground(Color.white);
                     }
                  } else {
                     info.setBackground(Color.white);
                  }
               }

               // Provider 14 field 10 colours its text by the range status over the model's
               // rangeSlot: 2 red, 5 dark green, 6 dark gray, 3 or 4 blue. On the total row,
               // statuses 5, 0 and 3 give 3, so the text is blue.
               if (f != null && f.getFieldId() == 10 && f.getProviderId() == 14) {
                  Slot s = this.dataModel.rangeSlot;
                  int status = 0;
                  if (r == this.dataModel.tree.getRowCount()) {
                     // On the total row, show the lowest non-zero status of all actual rows above it.
                     for(int row = 0; row < r; ++row) {
                        TimesheetTreeNode node2 = this.dataModel.tree.getNodeAtRow(row);
                        if (node2 != null && node2.isActual) {
                           TimesheetSlotList slotList = node2.getSlotList(false);
                           if (slotList != null) {
                              int status1 = slotList.getRangeStatus(s.getStart(), s.getEnd());
                              if ((status1 < status || status == 0) && status1 != 0) {
                                 status = status1;
                              }
                           }
                        }
                     }
                  } else if (node.isActual) {
                     TimesheetSlotList slotListx = node.getSlotList(false);
                     if (slotListx != null) {
                        status = slotListx.getRangeStatus(s.getStart(), s.getEnd());
                     }
                  }

                  if (status == 2) {
                     info.setForeground(Color.RED);
                  }

                  if (status == 5) {
                     info.setForeground(new Color(30, 110, 30));
                  }

                  if (status == 6) {
                     info.setForeground(Color.DARK_GRAY);
                  }

                  if (status == 4 || status == 3) {
                     info.setForeground(Color.BLUE);
                  }
               }

               // Unlocked flag-8 provider 14 fields are white when editable and gray-text when not
               // displayable; the lock check after it makes every locked cell altBlue.
               if (!isLockBitSet && f != null && (f.getFlags() & 8) != 0 && f.getProviderId() == 14) {
                  if (f.isEditable()) {
                     info.setBackground(Color.white);
                  }

                  if (!f.isDisplayable()) {
                     info.setForeground(Color.gray);
                  }
               }

               if (isLockBitSet) {
                  info.setBackground(altBlue);
               }
            } else if (node.isField || node.isCorrection) {
               if (this.getDataModel().isCellEditable(r, c)) {
                  info.setForeground(Color.black);
               } else {
                  info.setForeground(Color.gray);
               }

               if (fieldIndex == -14) {
                  info.setForeground(Color.black);
               }

               // In slot columns a missing scheduled workday wins over everything and gives pale
               // lavender; then lock gives altBlue; then field rows alternate light gray and white
               // by even or odd index. Correction rows turn white with red text only when the
               // corrections field is editable.
               if (fieldIndex >= -10000 && fieldIndex < -10000 + this.getSlotCount()) {
                  Slot s = this.dataModel.getSlot(fieldIndex + 10001 - 1);
                  if (!isLockBitSet && !this.tree.workSchedule.getMergedSchedule().hasWorkBefore(s.getStart(), s.getEnd())) {
                     info.setBackground(paleLavender);
                  } else if (isLockBitSet) {
                     info.setBackground(altBlue);
                  } else if (node.isField) {
                     if (node.index % 2 == 0) {
                        info.setBackground(new Color(242, 242, 242));
                     } else {
                        info.setBackground(Color.white);
                     }
                  } else if (Util.getSandbox().getTimesheetFields().correctionsField.isEditable()) {
                     info.setBackground(Color.white);
                     info.setForeground(new Color(196, 0, 24));
                  }

                  // A non-editable node field overrides the background choice above with altBlue.
                  if (node.field != null && !node.field.isEditable()) {
                     info.setBackground(altBlue);
                  }
               }
            }
         } else {
            // Rows without a node are special, total or other rows; special rows show white text
            // on dark gray.
            if (this.tree.isSpecialRow(r)) {
               info.setBackground(gray);
               info.setForeground(Color.white);
               // On the correction row each slot cell compares the hours of all actual nodes in
               // that slot with the external total for the labor resource, and turns the text red
               // when the sum falls outside the tolerance band.
               if (this.tree.isCorrectionRow(r)) {
                  int fieldIndex = this.getPreferences().toFieldIndex(c, this.getSlotCount());
                  if (fieldIndex >= -10000 && fieldIndex < -10000 + this.getSlotCount()) {
                     Slot s = this.dataModel.getSlot(fieldIndex + 10001 - 1);
                     TimesheetSlotList slotList = null;
                     double unmanagedTotal = 0.0D;
                     Sandbox inbox = Util.getSandbox();
                     Enumeration te = ((TimesheetTreeNode)this.tree.getRoot()).depthFirstEnumeration();

                     while(te.hasMoreElements()) {
                        node = (TimesheetTreeNode)te.nextElement();
                        if (node != null && node.isActual) {
                           slotList = node.getSlotList(false);
                           if (slotList != null && slotList.countInRange(s.getStart(), s.getEnd()) > 0L) {
                              // Work in the slot is converted to hours with the hour time scale
                              // before summing.
                              TimeScale ts = TimeScale.hour;
                              FieldEffortData data = new FieldEffortData(inbox, slotList.getWorkBetween(s.getStart(), s.getEnd()), ts);
                              unmanagedTotal += data.getHours();
                           }
                        }
                     }

                     boolean gotManagedTotal = false;
                     double managedTotal = 0.0D;
                     Field managedTotalField = Util.getSandbox().getTimeTrackingObject().getExternalTotalsField();
                     // The labor resource is looked up in the sandbox's resource cache by the
                     // tree's currentTime value; without a resource or external data the cell
                     // stays unflagged.
                     LaborResource lr = (LaborResource)inbox.getResourceCache().findById(this.tree.currentTime);
                     if (lr != null && managedTotalField.hasData(Util.getSandbox(), lr, s)) {
                        FieldData data = managedTotalField.getData(Util.getSandbox(), lr, s);
                        if (data != null) {
                           gotManagedTotal = true;
                           managedTotal = data.getDoubleValue();
                        }
                     }

                     int lowerTolerance = this.getPreferences().getLowerTolerancePercent();
                     int upperTolerance = this.getPreferences().getUpperTolerancePercent();
                     // The small extra fraction widens the band slightly, so a sum on its edge is
                     // not flagged. With an external total of 40 and a lower tolerance of 10, the
                     // floor is 40 - 40 × 0.1001 = 35.996, so 35 hours turn red; an upper
                     // tolerance of 5 gives a ceiling of 42.004.
                     double minVariancePercent = 1.0E-4D;
                     // Highlight the total when it falls outside the tolerated range around the external total.
                     if (gotManagedTotal) {
                        if (managedTotal - managedTotal * (0.01D * (double)lowerTolerance + minVariancePercent) > unmanagedTotal) {
                           info.setForeground(new Color(255, 55, 55));
                        }

                        if (managedTotal + managedTotal * (0.01D * (double)upperTolerance + minVariancePercent) < unmanagedTotal) {
                           info.setForeground(new Color(255, 55, 55));
                        }
                     }
                  }
               }
            }

            // The row at getTotalRowCount uses the system control colour with black text, and its
            // first column uses alignment 4.
            if (r == this.tree.getTotalRowCount()) {
               info.setBackground(SystemColor.control);
               info.setForeground(Color.BLACK);
               if (c == 0) {
                  info.setAlignment(4);
               }
            }

         }
      }
   }

   /**
    * Lets inner and outside classes reach the private getPreferences.
    */
   public static TimesheetGridPreferences getGridPreferences(TimesheetGrid argGrid) {
      return argGrid.getPreferences();
   }

   /**
    * Container handed to fields when they build renderers and editors. It holds the provider,
    * field and slot last given to setCellData, and passes refresh, editing state and editing
    * changes on to the grid. getValue always returns null.
    */
   public static class TSFieldCellContainer implements FieldCellEditorContainer {
      private TimesheetGrid grid;
      private FieldDataProvider dataProvider;
      private Field field;
      private Slot slot;

      @Override
      public Grid getGrid() {
         return this.grid;
      }

      public TSFieldCellContainer(TimesheetGrid argGrid) {
         this.grid = argGrid;
      }

      @Override
      public Sandbox getSandbox() {
         return Util.getSandbox();
      }

      /**
       * Must be called before asking a field for a renderer or editor; a null slot means the field
       * is not bound to a slot.
       */
      public void setCellData(FieldDataProvider argProvider, Field argField, Slot argSlot) {
         this.dataProvider = argProvider;
         this.field = argField;
         this.slot = argSlot;
      }

      @Override
      public FieldDataProvider getFieldDataProvider() {
         return this.dataProvider;
      }

      @Override
      public Field getField() {
         return this.field;
      }

      @Override
      public Slot getSlot() {
         return this.slot;
      }

      @Override
      public Object getValue() {
         return null;
      }

      @Override
      public void refresh() {
         this.grid.refresh();
      }

      @Override
      public boolean isEditing() {
         return this.grid.isEditing();
      }

      /**
       * Forwards to fireDataChanged, so passing true triggers the Verify check there before the
       * data event fires.
       */
      @Override
      public void setEditing(boolean argEditing) {
         this.grid.fireDataChanged(argEditing);
      }
   }

   /**
    * Text search over the timesheet tree for one column; row holds that column's index and is used
    * both for cell content and for the cell focused after a hit.
    */
   public class Finder extends FindTextDialog.JTreeFinder {
      public int row;
      public boolean matchNameOnly;

      public Finder(int column) {
         super(null);
         this.row = column;
         Field currentField = TimesheetGrid.getGridPreferences(TimesheetGrid.this).getField(column, TimesheetGrid.this.getSlotCount());
         // Columns whose field has id 0, whatever its provider, match on the node's display text
         // only; other columns match on the model's cell content for this column.
         this.matchNameOnly = currentField != null && currentField.getFieldId() == 0;
      }

      @Override
      public int getCurrentRow() {
         return TimesheetGrid.this.getCurrentRow();
      }

      @Override
      public boolean matchesNode(Object argItem, String argPattern) {
         TimesheetTreeNode currentNode = (TimesheetTreeNode)argItem;
         String text;
         if (this.matchNameOnly) {
            text = currentNode.getDisplayText();
         } else {
            text = TimesheetGrid.this.dataModel.getCellContent(currentNode, -1, this.row).toString();
         }

         return FindTextDialog.matchesText(text, argPattern);
      }

      /**
       * Starts at the node under initialCursorRow. When fromTop is set, it starts at that node's
       * first child, else the next row's node, else the root. The search then runs from the root;
       * when it finds nothing and the start was not the root, it retries once with origin set to
       * the original node. Returns false when the tree has no root or no node matches.
       */
      @Override
      public boolean find(String searchText, int initialCursorRow, boolean fromTop) {
         TimesheetTree tree = TimesheetGrid.this.dataModel.getTree();
         Object root = tree.getRoot();
         if (root == null) {
            return false;
         } else {
            TimesheetTreeNode startingNode = null;
            startingNode = TimesheetGrid.this.dataModel.getNode(initialCursorRow);
            this.hiddenRoot = root;
            this.currentNode = startingNode;
            if (fromTop) {
               if (tree.getChildCount(this.currentNode) > 0) {
                  this.currentNode = tree.getChild(this.currentNode, 0);
               } else if (initialCursorRow + 1 < TimesheetGrid.this.getDataModel().getNumRows()) {
                  this.currentNode = TimesheetGrid.this.dataModel.getNode(initialCursorRow + 1);
               } else {
                  this.currentNode = root;
               }
            }

            this.origin = null;
            this.searching = false;
            ArrayList foundNodes = this.searchSubtree(tree, root, searchText);
            if (foundNodes == null && this.currentNode != root) {
               // Nothing found below the start; wrap around and search from the root.
               this.origin = startingNode;
               this.currentNode = root;
               this.searching = false;
               foundNodes = this.searchSubtree(tree, root, searchText);
            }

            // Every found node is made visible, and the last one is focused; the row index is
            // rebuilt first because the visibility changes alter row numbers.
            if (foundNodes != null) {
               TimesheetTreeNode foundNode = null;

               for(int i = 0; i < foundNodes.size(); ++i) {
                  foundNode = (TimesheetTreeNode)foundNodes.get(i);
                  foundNode.setVisible(true);
               }

               if (foundNode != null) {
                  TimesheetGrid.this.tree.rebuildRowIndex();
                  int rowToSelect = TimesheetGrid.this.tree.getRowIndex(foundNode);
                  TimesheetGrid.this.repaint();
                  TimesheetGrid.this.scrollToCell(rowToSelect, this.row);
                  TimesheetGrid.this.setFocusCell(rowToSelect, this.row);
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * Popup for grid cells; rows below 0, the header, also get a find item.
    */
   public class PoupMenu extends GridPopupMenu {
      public PoupMenu(Grid theGrid, GridDataModel theDataModel, final int theRow, int theColumn) {
         super(theGrid, theDataModel, theRow, theColumn);
         if (theRow < 0) {
            ExtJMenuItem mnuFindText = new ExtJMenuItem(TimesheetGrid.resourceBundle, "FindTextMnu");
            mnuFindText.addActionListener(new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent ev) {
                  // A new Finder is built at click time for the column the menu was opened on, so
                  // the search uses that column's field.
                  FindTextDialog.showFinderDialog(TimesheetGrid.this.new Finder(PoupMenu.this.getColumn()), PoupMenu.this.getGrid(), PoupMenu.this.getColumn());
               }
            });
            this.addMenuItem(mnuFindText);
         }

      }
   }

   /**
    * Only selection events of type 1 reach the grid's onSelectionChanged; all other types are
    * ignored.
    */
   public class TimesheetGridListener implements GridSelectionListener {
      public TimesheetGridListener() {
      }

      @Override
      public void onSelectionChanged(GridSelectionEvent ev) {
         if (ev.type == 1) {
            TimesheetGrid.this.onSelectionChanged(ev);
         }

      }
   }

   /**
    * Passes every scroll event to the grid so the header grid is repainted.
    */
   public class TimesheetHorizontalScrollListener implements ScrollListener {
      public TimesheetHorizontalScrollListener() {
      }

      @Override
      public void scrolled(ScrollEvent ev) {
         TimesheetGrid.this.onScroll(ev);
      }
   }
}
