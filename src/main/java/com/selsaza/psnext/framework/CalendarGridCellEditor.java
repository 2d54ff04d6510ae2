/*
 * Lets a grid cell's date be picked from a calendar dialog opened by the cell's button. The click
 * handler seeds the dialog with the field's current value, or the editor text when that gives
 * nothing. The schedule shown comes from the container's data provider or the sandbox. A picked
 * date is written through a field data provider inside an undo edit, with the grid cell refreshed
 * or reverted. Without a field or provider, the date goes into the text editor and is committed.
 * Cancelling closes the editor unchanged.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class CalendarGridCellEditor extends GridCellWithButtonEditor implements ActionListener {
   private FieldCellEditorContainer container;
   /**
    * Optional display format; the one-argument constructor leaves it null so getFormat falls back
    * to the field's format.
    */
   private FieldFormat format;

   public CalendarGridCellEditor(FieldCellEditorContainer editContainer, FieldFormat format) {
      super(new FieldGridTextEditor(editContainer.getSandbox()));
      this.container = editContainer;
      this.format = format;
      this.getButton().addActionListener(this);
   }

   public CalendarGridCellEditor(FieldCellEditorContainer editContainer) {
      this(editContainer, null);
   }

   /**
    * An explicit format wins; otherwise the field's own format is read each call.
    */
   public FieldFormat getFormat() {
      return this.format != null ? this.format : this.container.getField().getFormat();
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      FieldGridDataModel dataModel = null;
      FieldDataProvider dataProvider = this.container.getFieldDataProvider();
      WorkSchedule weekSchedule;
      // A provider that carries its own effective schedule takes precedence over the sandbox-wide
      // schedule.
      if (dataProvider instanceof EffectiveWorkScheduleProvider) {
         weekSchedule = ((EffectiveWorkScheduleProvider)dataProvider).getWorkSchedule();
      } else {
         weekSchedule = this.container.getSandbox().getWorkSchedule();
      }

      // The same format, with four-digit years forced, both renders the initial text for the
      // dialog and formats the picked date, so the value round-trips through one pattern.
      FieldDateData.DateFieldFormat selectedDateFormat = new FieldDateData.StyleDateFormat(3, 3, false);
      selectedDateFormat.forceFourDigitYear();
      Object selectedDate = null;
      if (dataProvider != null && this.container.getField() != null) {
         selectedDate = this.container.getField().formatData(this.container.getSandbox(), dataProvider, this.container.getSlot(), null, selectedDateFormat);
      }

      // Used when there is no provider or field, or formatting produced null.
      if (selectedDate == null) {
         selectedDate = this.getEditor().getValue3();
      }

      CalendarDialog calDialog = CalendarDialog.showFromText(Client.getMainFrame(), this.container.getSandbox(), weekSchedule, selectedDate.toString(), selectedDateFormat);
      calDialog.show();
      String date = calDialog.formatSelectedDate(selectedDateFormat);
      // A null result means no date was picked, which leads to the else branch that just closes
      // the editor.
      if (date != null) {
         if (this.container.getField() != null) {
            if (this.container.getGrid() != null) {
               GridDataModel tm = this.container.getGrid().getDataModel();
               // The grid's model supplies the provider only when the container had none;
               // otherwise dataModel stays null, so the type code comes from mapTypeCode and no
               // cell update or revert happens.
               if (tm instanceof FieldGridDataModel && dataProvider == null) {
                  dataModel = (FieldGridDataModel)tm;
                  dataProvider = dataModel.getProvider(this.container.getGrid().getEditRow(), this.container.getGrid().getEditColumn(), true);
               }
            }

            if (dataProvider != null) {
               try {
                  // endEdit runs on both the success and failure paths, so the undo edit opened
                  // here is always closed.
                  this.container.getSandbox().getUndoManager().beginEdit("Edit_Field", dataModel != null ? dataModel.getTypeCode() : MasterReport.ReportPanel.mapTypeCode(dataProvider.getFieldDataProviderId()));
                  this.container.getField().putData(this.container.getSandbox(), dataProvider, date, this.container.getSlot(), selectedDateFormat);
                  // read the value back with the editor's display format
                  this.container.getField().formatData(this.container.getSandbox(), dataProvider, this.container.getSlot(), null, this.getFormat());
                  if (dataModel != null) {
                     dataModel.updateCell(dataProvider, this.container.getGrid().getEditRow(), this.container.getGrid().getEditColumn());
                  }

                  this.container.getSandbox().getUndoManager().endEdit();
                  this.notifyValueChanged();
                  this.closeEditor();
               } catch (FieldPutDataException ex) {
                  this.container.getSandbox().getUndoManager().endEdit();
                  if (dataModel != null) {
                     // Restores the edited cell from the provider after putData rejected the
                     // value.
                     dataModel.revertCell(this.container.getGrid().getEditRow(), this.container.getGrid().getEditColumn(), dataProvider);
                  }

                  if (ex.getMessage() != null) {
                     MessageDialog.showMessage(ex.getMessage(), 0);
                  }
               }

               // Returning keeps the text-editor commit below from running once the value went
               // through the provider.
               return;
            }
         }

         // Reached when there is no field or no provider: the formatted date becomes the editor
         // text and the normal commit path stores it.
         this.getEditor().setValue3(date);
         this.commitEdit();
      } else {
         this.closeEditor();
      }

   }
}
