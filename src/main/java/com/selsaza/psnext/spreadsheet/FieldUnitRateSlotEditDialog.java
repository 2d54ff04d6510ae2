/*
 * Shows a modal dialog for editing a time-phased list of rate slots taken from an ExtListIterator.
 * The grid edits a separate list built by SlotGrid.copySlots; the source is written only when OK
 * succeeds. On OK the slots are sorted, chained so each one ends where the next starts, and
 * inserted back into the source; only then does the accepted flag become true. Column 0 (dates)
 * comes from SlotGrid, and column 1 shows and parses rates through FieldUnitRateData configured
 * with the dialog's unit group, unit and time scale. Callers read getFieldData once the dialog has
 * closed to learn whether the edit was accepted.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldUnitRateData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.Unit;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class FieldUnitRateSlotEditDialog extends ExtJDialog implements ActionListener {
   /**
    * Header info for the rate column (column 1), also used for its help info; it is built from
    * bundle, so the static block must assign bundle first.
    */
   public static final GridColHeaderInfo availabilityHeader;
   /**
    * The caller's slot list; it is written only in the OK branch of actionPerformed.
    */
   private ExtListIterator slotSource;
   /**
    * The list the grid reads and edits; delete, add and sort all act on this list, not on
    * slotSource.
    */
   private LinkedNodeList slots;
   private ExtJToolBar toolBar;
   private ExtJButton deleteButton;
   private ExtJButton okButton;
   private ExtJButton cancelButton;
   private ExtJButton helpButton;
   private SlotGrid grid;
   public TimeScale timeScale;
   public UnitGroup unitGroup;
   public Unit unit;
   public JPanel buttonPanel;
   public GridLayout buttonLayout;
   /**
    * Stays false on Cancel, Close, or an OK whose commitEdit fails.
    */
   private boolean accepted;
   public static ResourceBundle bundle;

   static {
      bundle = ExtResourceBundle.forBaseName("spreadsheet.FieldUnitRateSlotEditDialog");
      availabilityHeader = new GridColHeaderInfo(bundle, "Availability");
   }

   /**
    * Returns whether OK completed, not any edited data.
    */
   public boolean getFieldData() {
      return this.accepted;
   }

   public void setAccepted(boolean newacc) {
      this.accepted = newacc;
   }

   public FieldUnitRateSlotEditDialog(Sandbox sand, ExtListIterator source, UnitGroup ug, Unit u, TimeScale ts, FieldFormat format) {
      super(Client.getMainFrame(),bundle, "TimePhasedUnitDlg", true);
      this.toolBar = new ExtJToolBar();
      this.deleteButton = new ExtJButton();
      this.okButton = new ExtJButton();
      this.cancelButton = new ExtJButton();
      this.helpButton = new ExtJButton();
      this.buttonPanel = new JPanel();
      this.buttonLayout = new GridLayout();
      this.slotSource = source;
      // These three fields must be set before the grid is built on the next lines, because the
      // FieldRateSlotGrid constructor reads them from the enclosing dialog.
      this.timeScale = ts;
      this.unitGroup = ug;
      this.unit = u;
      this.slots = SlotGrid.copySlots(source);
      this.grid = new FieldUnitRateSlotEditDialog.FieldRateSlotGrid(sand, this.slots, format);
      // A layout failure is reported, and construction still finishes, so the dialog is built even
      // without its layout.
      try {
         this.buildLayout();
      } catch (Exception e) {
         ErrorProcessing.reportWithContext(e, "Initialization error in FieldUnitRateSlotEditDialog");
      }

      this.setSize(300, 300);
      this.deleteButton.addActionListener(this);
      this.okButton.addActionListener(this);
      this.cancelButton.addActionListener(this);
      this.helpButton.addActionListener(this);
   }

   private void buildLayout() throws Exception {
      ExtAction deleteAction = new ExtAction(bundle, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
      deleteAction.setPrimaryText("tbactionDeleteRowDialog");
      this.deleteButton.installAction(deleteAction);
      this.toolBar.setRequestFocusEnabled(false);
      this.toolBar.setBorderPainted(false);
      this.toolBar.setFloatable(false);
      this.toolBar.add(this.deleteButton);
      this.okButton.setBundleText(bundle, "OKBtn");
      this.cancelButton.setBundleText(bundle, "CancelBtn");
      this.helpButton.setBundleText(bundle, "HelpBtn");
      this.buttonPanel.setLayout(this.buttonLayout);
      this.buttonLayout.setHgap(12);
      this.buttonLayout.setColumns(3);
      this.buttonPanel.add(this.okButton, null);
      this.buttonPanel.add(this.cancelButton, null);
      this.buttonPanel.add(this.helpButton, null);
      this.getContentPane().setLayout(new ExtGridBagLayout());
      this.getContentPane().add(this.toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 18, 1, new Insets(6, 6, 6, 6), 0, 0));
      this.getContentPane().add(this.grid, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, 18, 1, new Insets(6, 6, 6, 6), 0, 0));
      this.getContentPane().add(this.buttonPanel, new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(6, 6, 6, 6), 0, 0));
      this.grid.setGridName("gridRateSlot");
      this.setName("dlgUnitRateSlot");
   }

   public void show() {
      this.grid.requestFocus();
      super.show();
   }

   /**
    * Only the disabling path hides OK and relabels Cancel as Close; passing true changes just the
    * delete button and the grid.
    */
   public void setEnabled(boolean b) {
      this.deleteButton.setEnabled(b);
      this.grid.setEnabled(b);
      if (!b) {
         this.okButton.setVisible(false);
         this.okButton.setEnabled(false);
         this.cancelButton.setBundleText(bundle, "Close");
      }

   }

   public void actionPerformed(ActionEvent event) {
      if (event.getSource() == this.deleteButton) {
         // Rows are removed from the highest index downward, so each removal leaves lower selected
         // indexes unchanged. Row 0 is never removed, and rows at or past slots.size() (the empty
         // row for new entries) are skipped. Example: with 4 slots and rows {0,2,3} selected, rows
         // 3 and then 2 are removed and row 0 stays.
         int[] selectedRows = this.grid.getSelectedRows(false);

         for(int i = selectedRows.length - 1; i >= 0; --i) {
            int row = selectedRows[i];
            if (row > 0 && row < this.slots.size()) {
               this.slots.remove(row);
            }
         }

         this.repaint();
      } else if (event.getSource() == this.okButton) {
         // If the pending cell edit is rejected, nothing is written and the dialog stays open.
         if (this.grid.commitEdit()) {
            this.slotSource.flush();
            Collections.sort(this.slots, new SlotGrid.SlotCompare());
            ExtIterator iterator = this.slots.extIterator();
            // Long.MAX_VALUE gives the last slot an open end.
            long end = 9223372036854775807L;
            iterator.toEnd();

            // Walk backwards so each slot ends where the following one starts
            while(iterator.hasPrevious()) {
               DatedDoubleSlot slot = (DatedDoubleSlot)iterator.previous();
               slot.setEnd(end);
               // Example: slots starting at 100, 200 and 300 get ends 200, 300 and Long.MAX_VALUE.
               // They are inserted into the source from last to first.
               end = slot.getStart();
               this.slotSource.insertItem(slot);
            }

            this.setAccepted(true);
            this.dispose();
         }
      } else if (event.getSource() == this.cancelButton) {
         this.dispose();
      } else if (event.getSource() == this.helpButton) {
         this.openHelp("dlgTimePhasedAvailabilityEdit");
      }

   }

    /**
     * Adds a rate column to SlotGrid's date column. Two FieldUnitRateData objects are kept so that
     * parsing input does not disturb the object handed out for display.
     */
    class FieldRateSlotGrid extends SlotGrid {
      private FieldUnitRateData displayData;
      private FieldUnitRateData parseData;

      public FieldRateSlotGrid(Sandbox sand, LinkedNodeList data, FieldFormat format) {
         super(sand, data);
         this.displayData = new FieldUnitRateData(sand);
         this.parseData = new FieldUnitRateData(sand);
         this.displayData.setUnitGroup(FieldUnitRateSlotEditDialog.this.unitGroup);
         this.parseData.setUnitGroup(FieldUnitRateSlotEditDialog.this.unitGroup);
         this.displayData.setUnit(FieldUnitRateSlotEditDialog.this.unit);
         this.parseData.setUnit(FieldUnitRateSlotEditDialog.this.unit);
         this.displayData.setTimeScale(FieldUnitRateSlotEditDialog.this.timeScale);
         this.parseData.setTimeScale(FieldUnitRateSlotEditDialog.this.timeScale);
         this.displayData.setFormat(format);
         this.parseData.setFormat(format);
      }

      public int getNumColumns() {
         return 2;
      }

      public Object getColumnHeaderValue(int col) {
         return col == 1 ? FieldUnitRateSlotEditDialog.availabilityHeader.text : super.getColumnHeaderValue(col);
      }

      public HelpInfo getColumnHeaderHelpInfo(int col) {
         switch(col) {
         case 0:
            return new HelpInfo(SlotGrid.dateColumnHeaderInfo);
         case 1:
            return new HelpInfo(FieldUnitRateSlotEditDialog.availabilityHeader);
         default:
            return null;
         }
      }

      /**
       * A negative row asks for the header. Rows past the last slot, and column 0, are delegated
       * to SlotGrid.
       */
      public Object getCellValue(int row, int col) {
         if (col == 1) {
            if (row < 0) {
               return FieldUnitRateSlotEditDialog.availabilityHeader.text;
            }

            if (row < this.slots.size()) {
               DatedDoubleSlot slot = (DatedDoubleSlot)this.slots.get(row);
               // The same displayData instance is reassigned and returned on every call, so a
               // returned value holds only until the next call.
               this.displayData.assign(slot.getValue(), FieldUnitRateSlotEditDialog.this.unitGroup, FieldUnitRateSlotEditDialog.this.unit, FieldUnitRateSlotEditDialog.this.timeScale);
               return this.displayData;
            }
         }

         return super.getCellValue(row, col);
      }

      /**
       * An edit at or beyond the end appends one new slot first; if the edit then fails, that slot
       * is removed again, so a rejected entry leaves the list unchanged.
       */
      public boolean setCellValue(Object newVal, int row, int col) {
         boolean success = true;
         DatedDoubleSlot addedSlot = null;
         if (row >= this.slots.size()) {
            addedSlot = new DatedDoubleSlot();
            this.slots.append(addedSlot);
         }

         if (col == 0) {
            success = super.setCellValue(newVal, row, col);
         } else if (this.parseData.parse(newVal.toString(), this.parseData.getFormat()) > 0) {
            DatedDoubleSlot slot = (DatedDoubleSlot)this.slots.get(row);
            slot.setValue(this.parseData.getRate());
         } else {
            success = false;
         }

         if (success) {
            // The third argument is the row for an existing slot and -1 for an appended one.
            this.refreshCells(row, -1, addedSlot != null ? -1 : row, -1);
         } else if (addedSlot != null) {
            this.slots.remove(addedSlot);
         }

         return success;
      }
   }
}
