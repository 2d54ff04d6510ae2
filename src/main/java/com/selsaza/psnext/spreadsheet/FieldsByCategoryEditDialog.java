/*
 * Shows a modal dialog that assigns one field to each row provider, editing a clone of a
 * MultiFieldColumn. The caller reads getColumn after getFieldData returns true. The constructor
 * calls show itself, so because the dialog is modal, it returns only after the dialog is disposed.
 * Rows are served by a single RowItem cursor whose index is reset for each row; the row's field is
 * read from and written to the cloned column, keyed by that row's provider. When distinct row and
 * category arrays are passed, each row may pick its category from all category providers and a
 * message is shown; otherwise row i is fixed to categoryProviders[i].
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.CategoryFieldColumnObjectModel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FieldsByCategoryEditDialog extends ExtJDialog implements ActionListener {
   public static ResourceBundle bundle;

   public FieldSandbox sandbox;
   public FieldListProvider[] rowProviders;
   public FieldListProvider[] categoryProviders;
   /**
    * A clone of the caller's column; all grid edits and primary toggles act on this copy.
    */
   public MultiFieldColumn column;
   public int[] typeCodes;
   public boolean multiValued;
   private FieldsByCategoryEditDialog.FieldGrid grid;
   private boolean accepted;
   private JPanel mainPanel;
   private ExtGridBagLayout mainLayout;
   public ExtJTextArea messageArea;
   private JPanel buttonPanel;
   private ExtJButton cancelButton;
   private GridLayout buttonLayout;
   private ExtJButton okButton;
   private ExtJButton helpButton;

   static {
      bundle = ExtResourceBundle.forBaseName("spreadsheet.FieldsByCategoryEditDialog");
   }

   public FieldsByCategoryEditDialog(FieldSandbox sand, FieldListProvider[] rowProviders, FieldListProvider[] categoryProviders, int[] typeCodes, MultiFieldColumn column) {
      super(Client.getMainFrame(), bundle, "Fields_by_Category", true);
      this.mainPanel = new JPanel();
      this.mainLayout = new ExtGridBagLayout();
      this.messageArea = new ExtJTextArea();
      this.buttonPanel = new JPanel();
      this.cancelButton = new ExtJButton();
      this.buttonLayout = new GridLayout();
      this.okButton = new ExtJButton();
      this.helpButton = new ExtJButton();
      this.sandbox = sand;
      this.rowProviders = rowProviders;
      this.categoryProviders = categoryProviders;
      this.typeCodes = typeCodes;
      this.column = (MultiFieldColumn)column.clone();
      // This is a reference comparison: passing the same array object for both parameters selects
      // single-valued mode, even if a distinct array with equal contents would not.
      this.multiValued = rowProviders != categoryProviders;
      this.accepted = false;
      // The grid must be built after the fields above are set, because its constructor reads
      // multiValued and sandbox, and its column model reads the providers.
      this.grid = new FieldsByCategoryEditDialog.FieldGrid();
      this.buildLayout();
      this.pack();
      this.okButton.addActionListener(this);
      this.helpButton.addActionListener(this);
      this.cancelButton.addActionListener(this);
      // Because the dialog is modal, this call blocks; getFieldData and getColumn are meaningful
      // once the constructor returns.
      this.show();
   }

   private void buildLayout() {
      this.mainPanel.setLayout(this.mainLayout);
      this.mainPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
      // The explanatory text appears only in multi-valued mode; otherwise the area stays in the
      // layout but is hidden.
      if (this.multiValued) {
         this.messageArea.setEditable(false);
         this.messageArea.setWrapStyleWord(true);
         this.messageArea.setLineWrap(true);
         this.messageArea.setBorder(BorderFactory.createEtchedBorder());
         this.messageArea.setBundleText(bundle, "MultiPrimaryRowsMsg");
         this.messageArea.setBackground(Util.getDialogBackground());
         this.messageArea.setFont(this.getFont());
      } else {
         this.messageArea.setVisible(false);
      }

      this.buttonPanel.setLayout(this.buttonLayout);
      this.cancelButton.setBundleText(bundle, "Cancel");
      this.buttonLayout.setColumns(3);
      this.buttonLayout.setHgap(12);
      this.okButton.setBundleText(bundle, "OK");
      this.helpButton.setBundleText(bundle, "_Help");
      this.getContentPane().add(this.mainPanel);
      // Pressing Enter triggers OK, which commits the pending cell edit and accepts.
      this.getRootPane().setDefaultButton(this.okButton);
      this.mainPanel.add(this.grid, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(6, 6, 6, 6), 0, 0));
      this.mainPanel.add(this.messageArea, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(6, 6, 6, 6), 0, 0));
      this.buttonPanel.add(this.okButton, (Object)null);
      this.buttonPanel.add(this.cancelButton, (Object)null);
      this.buttonPanel.add(this.helpButton, (Object)null);
      this.mainPanel.add(this.buttonPanel, new GridBagConstraints(0, 2, 1, 1, 1.0D, 0.0D, 13, 0, new Insets(6, 6, 6, 6), 0, 0));
   }

   public void actionPerformed(ActionEvent event) {
      if (event.getSource() == this.okButton) {
         this.grid.commitEdit();
         this.accepted = true;
         this.dispose();
      } else if (event.getSource() == this.cancelButton) {
         this.dispose();
      } else if (event.getSource() == this.helpButton) {
         this.openHelp("dlgFieldsByCategory");
      }

   }

   public boolean getFieldData() {
      return this.accepted;
   }

   public MultiFieldColumn getColumn() {
      return this.column;
   }

   /**
    * PrimaryColumn uses this accessor to repaint the grid after a toggle.
    */
   public static FieldsByCategoryEditDialog.FieldGrid getGrid(FieldsByCategoryEditDialog dialog) {
      return dialog.grid;
   }

    class CategoryFieldModel implements CategoryFieldColumnObjectModel {
      public CategoryFieldModel() {
      }

      /**
       * In single-valued mode the two arrays are the same object, so the row index is always a
       * valid category index.
       */
      @Override
      public FieldListProvider[] getProviders(Object rowObject) {
         if (FieldsByCategoryEditDialog.this.multiValued) {
            return FieldsByCategoryEditDialog.this.categoryProviders;
         } else {
            int index = ((FieldsByCategoryEditDialog.RowItem)rowObject).getIndex();
            return new FieldListProvider[]{FieldsByCategoryEditDialog.this.categoryProviders[index]};
         }
      }

      @Override
      public Field getField(Object rowObject) {
         FieldsByCategoryEditDialog.RowItem item = (FieldsByCategoryEditDialog.RowItem)rowObject;
         return item.getField();
      }

      @Override
      public void setField(Object rowObject, Field field) {
         FieldsByCategoryEditDialog.RowItem item = (FieldsByCategoryEditDialog.RowItem)rowObject;
         item.setField(field);
      }

      @Override
      public Criteria getCriteria(Object rowObject) {
         // This code is the fallback when typeCodes is null or shorter than the row index.
         // Example: with typeCodes of length 2, row 3 uses 8203.
         int type = 8203;
         if (FieldsByCategoryEditDialog.this.typeCodes != null) {
            int index = ((FieldsByCategoryEditDialog.RowItem)rowObject).getIndex();
            if (index < FieldsByCategoryEditDialog.this.typeCodes.length) {
               type = FieldsByCategoryEditDialog.this.typeCodes[index];
            }
         }

         return new DefaultFieldListProvider.FieldTypeCriteria(type);
      }

      @Override
      public boolean allowsNewField(Object rowObject) {
         return false;
      }

      @Override
      public ExpressionField createField(Object rowObject, FieldListProvider provider) {
         return null;
      }

      @Override
      public boolean allowsEmpty(Object rowObject) {
         return true;
      }
   }

   public interface RowFLPsProvider {
      FieldListProvider[] getProviders();
   }

   /**
    * Holds only a row index; all field state lives in the cloned column, looked up by the row's
    * provider.
    */
   class RowItem {
      private int index;

      public RowItem() {
      }

      public int getIndex() {
         return this.index;
      }

      public void setIndex(int newIndex) {
         this.index = newIndex;
      }

      /**
       * Compares by reference; a row with no field also counts as primary when the column itself
       * has no primary field.
       */
      public boolean isPrimary() {
         return this.getField() == FieldsByCategoryEditDialog.this.column.getField();
      }

      /**
       * True only when this row holds the column's primary field and no other row holds the same
       * field.
       */
      public boolean isFieldFlagged() {
         Field field = this.getField();
         return field != null && field == FieldsByCategoryEditDialog.this.column.getField() ? FieldsByCategoryEditDialog.this.column.countField(field) == 1 : false;
      }

      /**
       * togglePrimary receives whatever field the row holds at call time. The setValue overrides
       * call it after the change, so the primary flag moves to the row's new field.
       */
      public void toggleField() {
         FieldsByCategoryEditDialog.this.column.togglePrimary(this.getField());
      }

      public FieldListProvider getProvider() {
         return FieldsByCategoryEditDialog.this.rowProviders[this.index];
      }

      public void setField(Field f) {
         FieldsByCategoryEditDialog.this.column.putField(f, this.getProvider().getFieldDataProviderId());
      }

      public Field getField() {
         return FieldsByCategoryEditDialog.this.column.getFieldForProvider(this.getProvider());
      }
   }

   public static class FixedCategoryColumn extends RowObjectGrid.ColumnObject {
      public FixedCategoryColumn(ResourceBundle bundle, String name) {
         super(bundle, name, null);
      }

      @Override
      public Object getValue(Object rowObject) {
         FieldsByCategoryEditDialog.RowItem item = (FieldsByCategoryEditDialog.RowItem)rowObject;
         return item.getProvider();
      }

      @Override
      public boolean isEditable(Object rowObject) {
         return false;
      }
   }

   public class FieldGrid extends RowObjectGrid {
      private ArrayList columns;
      private FieldsByCategoryEditDialog.RowItem rowItem;

      /**
       * Columns are Primary, then either Row_Object plus an editable Category or a fixed Category,
       * then Field. The widths below index into that order: four columns in multi-valued mode,
       * three otherwise.
       */
      public FieldGrid() {
         super(false, true);
         // A single shared row object: each getRowObject call re-points it, so a returned row is
         // valid only until the next call.
         this.rowItem = FieldsByCategoryEditDialog.this.new RowItem();
         FieldsByCategoryEditDialog.CategoryFieldModel model = FieldsByCategoryEditDialog.this.new CategoryFieldModel();
         this.columns = new ArrayList();
         this.columns.add(FieldsByCategoryEditDialog.this.new PrimaryColumn());
         if (FieldsByCategoryEditDialog.this.multiValued) {
            this.columns.add(new FixedCategoryColumn(FieldsByCategoryEditDialog.bundle, "Row_Object"));
            // The flag is read before the change, because afterwards the row no longer holds the
            // primary field.
            this.columns.add(new CategoryFieldColumnObjectModel.CategoryColumn(FieldsByCategoryEditDialog.bundle, "Category", null, model) {
               @Override
               public boolean setValue(Object row, Object val) {
                  FieldsByCategoryEditDialog.RowItem item = (FieldsByCategoryEditDialog.RowItem)row;
                  boolean flagged = item.isFieldFlagged();
                  boolean changed = super.setValue(row, val);
                  if (changed && flagged) {
                     item.toggleField();
                  }

                  return changed;
               }
            });
         } else {
            this.columns.add(new FixedCategoryColumn(FieldsByCategoryEditDialog.bundle, "Category"));
         }

         this.columns.add(new CategoryFieldColumnObjectModel.FieldColumn((Sandbox)FieldsByCategoryEditDialog.this.sandbox, FieldsByCategoryEditDialog.bundle, "Field", null, model) {
            @Override
            public boolean setValue(Object row, Object val) {
               FieldsByCategoryEditDialog.RowItem item = (FieldsByCategoryEditDialog.RowItem)row;
               boolean flagged = item.isFieldFlagged();
               // Clearing the field of the row that alone holds the primary is refused with a
               // notice, so the column cannot lose its primary through this column.
               if (val.toString().trim().length() == 0 && flagged) {
                  MessageDialog.showNotice(FieldsByCategoryEditDialog.bundle, "The_primary_field_cannot_be");
                  return false;
               } else {
                  boolean changed = super.setValue(row, val);
                  if (changed && flagged) {
                     item.toggleField();
                  }

                  return changed;
               }
            }
         });
         GridColumnModel columnModel = this.getColumnModel();
         columnModel.setColumnWidth(0, 60);
         if (FieldsByCategoryEditDialog.this.multiValued) {
            columnModel.setColumnWidth(1, 120);
            columnModel.setColumnWidth(2, 120);
            columnModel.setColumnWidth(3, 150);
         } else {
            columnModel.setColumnWidth(1, 120);
            columnModel.setColumnWidth(2, 150);
         }

         this.setDisplayedColumnCount(this.columns.size());
         this.setDisplayedRowCount(6);
         this.setSelectionMode(2);
      }

      @Override
      public int getNumRows() {
         // There is one row per row provider; rows cannot be added or removed here.
         return FieldsByCategoryEditDialog.this.rowProviders.length;
      }

      @Override
      public Object createRowObject() {
         return null;
      }

      @Override
      public RowObjectGrid.ColumnObject getColumnObject(int col) {
         return (RowObjectGrid.ColumnObject)this.columns.get(col);
      }

      @Override
      public int getNumColumns() {
         return this.columns.size();
      }

      @Override
      public Object getRowObject(int index) {
         this.rowItem.setIndex(index);
         return this.rowItem;
      }

      @Override
      public void setRowObject(int row, Object newRowObject) {
      }
   }

   public class PrimaryColumn extends RowObjectGrid.ColumnObject {
      public PrimaryColumn() {
         super(FieldsByCategoryEditDialog.bundle, "Primary", null);
      }

      @Override
      public Object getValue(Object rowObject) {
         return new Boolean(((RowItem)rowObject).isPrimary());
      }

      /**
       * The new value is ignored; each edit flips the state. The whole grid is repainted because
       * moving the primary changes the checkbox on other rows too.
       */
      @Override
      public boolean setValue(Object rowObject, Object newValue) {
         ((FieldsByCategoryEditDialog.RowItem)rowObject).toggleField();
         FieldsByCategoryEditDialog.getGrid(FieldsByCategoryEditDialog.this).repaint();
         return true;
      }
   }
}
