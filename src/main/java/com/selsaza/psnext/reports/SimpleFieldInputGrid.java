/*
 * A Swing grid built on FieldGrid lists one row per FieldDataProvider, taken from a
 * SimpleFieldInputGridDataModel over a GridBlock, and shows one column per field. The constructor
 * links the data model and the grid both ways, binds the Delete key to record deletion, and sets
 * up a button editor that opens SimpleInputGridDlg for the row's provider. Each cell gets its
 * renderer and editor from two checks: whether its field is writable, and whether the field's
 * provider can be reached from the row's provider. While selection listening is on and focus is
 * inside the grid, a selection change makes the row's provider the sandbox's current provider.
 * Nested types give the column model, the columns (format and operator) and the context menu.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.framework.FindTextDialog;
import com.selsaza.psnext.spreadsheet.DefaultFieldColumn;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldColumn;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridPopupMenu;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridDisplayOptions;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class SimpleFieldInputGrid extends FieldGrid implements FocusListener, GridSelectionListener {
   /**
    * Shared by every instance and the nested menu; supplies the labels of the Delete action, the
    * menu items and the confirmation dialogs.
    */
   public static ResourceBundle bundle = ExtResourceBundle.loadBundle("reports.SimpleFieldInputGrid");
   private static final long serialVersionUID = 1L;
    /**
     * One renderer and one editor instance are reused for every cell whose field is on a provider
     * that cannot be reached from the row.
     */
    private GridCellRenderer buttonCellRenderer = new GridCellWithButtonRenderer(new GridCellLabelRenderer());
    private GridCellTextEditor textEditor3 = new GridCellTextEditor();
    /**
     * Wraps textEditor3, whose text component the constructor makes non-editable, so such a cell
     * changes only through the button's dialog.
     */
    private GridCellWithButtonEditor buttonCellEditor = new GridCellWithButtonEditor(textEditor3);
    /**
     * Starts true; the single-field constructor sets it to false after delegating, so grids built
     * that way never push providers in onSelectionChanged.
     */
    private boolean listeningToSelection = true;
    /**
     * Holds the component that took focus on the last focus loss, but only when that component
     * lies inside this grid; otherwise null.
     */
    private Component lastFocusOwner;

   /**
    * Constructs a grid showing a single field, with rows taken from the
    * field's provider.
    * 
    * @param p the iterator provider used to query data
    * @param f the field used for the column
    */
   public SimpleFieldInputGrid(FieldIteratorProvider p, Field f) {
      // Builds a one-column model (width 100) for the field and a GridBlock keyed by the field's
      // provider id.
      this(p, new SimpleFieldInputGridColumnModel(f), new GridBlock(f.getProviderId()));
      this.listeningToSelection = false;
      // These calls run after the delegated constructor, so they replace its selection mode and
      // policy setup.
      setSelectionUnit(4);
      setSelectionMode(0);
   }

   /**
    * Checks whether the provided field type is accepted by the grid for input display
    */
    public static boolean isAcceptedType(int fieldType, long fieldClass) {
       // Positive types are matched against the class. Zero is accepted for every class. A
       // negative type is accepted unless the class is 128L. Example: type 3 with class 2L passes
       // because 3 <= 5; type 6 with class 4L fails; type -1 with class 128L fails.
       if (fieldType > 0) {
          boolean accepted = false;
          if (fieldClass == 4L || 
                fieldClass == 32768L ||
                fieldClass == 2L) {
             // Because fieldType is positive here, the range test covers types 1 through 5.
             accepted = (fieldType <= 5 
                   || fieldType == 12 || fieldType == 19
                   || fieldType == 22 || fieldType == 17);
          } else if (fieldClass == 1L) {
             accepted = (fieldType == 6);
          } else if (fieldClass == 131072L) {
             accepted = (fieldType == 22);
          } else if (fieldClass == 64L) {
             accepted = (fieldType == 17);
          }
          return accepted;
       } else if (fieldType == 0) {
          return true;
       }
       // A positive type whose class matches none of the branches above has already returned
       // false.
       return fieldClass != 128L;
    }

   /**
    * Constructs a grid with the given iterator provider, column model and block.
    * 
    * @param iteratorProvider the provider used to query data.
    * @param columnModel the column model used by this grid.
    * @param block the block supplying the rows of this grid.
    */
    public SimpleFieldInputGrid(FieldIteratorProvider iteratorProvider, SimpleFieldInputGridColumnModel columnModel, GridBlock block) {
       // The data model is created here and never replaced, so every later cast of getDataModel()
       // to SimpleFieldInputGridDataModel relies on this instance.
       super(iteratorProvider.getSandbox(), new SimpleFieldInputGridDataModel(iteratorProvider, columnModel, block), null,
             columnModel, false, false);
       setSelectionMode(2);
       setSelectionPolicy(2);
       // The column model's field is replaced by the block's sort field. The cast on the next line
       // requires the block to be a BasicBlock.
       columnModel.setField(block.getSortField());
       columnModel.setEnabled(((BasicBlock) block).enabled);
       // The data model is registered as a data listener and also given a reference back to the
       // grid, so the two can reach each other.
       addGridDataListener((GridDataListener) (SimpleFieldInputGridDataModel) getDataModel());
       ((SimpleFieldInputGridDataModel)getDataModel()).setGrid(this);
       addGridSelectionListener((GridSelectionListener) this);

       // adding a delete key action
       Action action = new ExtAction(bundle, "Delete", "Delete_View_Record", null) { //NOI18N
          private static final long serialVersionUID = 1L;

          @Override
          public void actionPerformed(ActionEvent e) {
              deleteSelected();
             }
          };
       // The action's NAME is the key that links the input map entry to the action map entry.
       Object key = action.getValue(Action.NAME);
       getGridComponent().getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), key);
       getGridComponent().getActionMap().put(key, action);

       // The listener goes on the inner grid component, so focus events concern that component
       // rather than this container.
       getGridComponent().addFocusListener(this);

       textEditor3.getTextComponent().setEditable(false);
       buttonCellEditor.getButton().addActionListener(new ActionListener() {
           @Override
          public void actionPerformed(ActionEvent e) {
              // The row comes from ClearSelection(), and the column from the current selection.
              int row = ClearSelection();
              int column = getSelectedColumn();
              GridDataModel model = getDataModel();
              if (model instanceof FieldGridDataModel) {
                 FieldGridDataModel gridModel = (FieldGridDataModel)model;
                 FieldDataProvider provider = gridModel.getProvider(row, column, false);
                 Field fieldUtil = gridModel.getField(row, column, provider);
                 int domain = provider.getFieldDataProviderId();
                 // Saves the domain's current context so the finally block can restore it even if
                 // the dialog throws.
                 FieldDataProvider partialProvider = iteratorProvider.getCurrent(domain);

                 // While the dialog is open, the iterator provider's context for this domain is
                 // the clicked row's provider.
                 iteratorProvider.putContext(domain, (Object) provider);
                 try {
                    SimpleInputGridDlg dlg = new SimpleInputGridDlg(iteratorProvider, fieldUtil);
                    dlg.show();
                 } finally {
                    iteratorProvider.putContext(domain, (Object) partialProvider);
                 }
              }
              // The view is refreshed even when the model is not a FieldGridDataModel and no
              // dialog was shown.
              refreshView();
          }
       });
    }

    /**
     * The read-only flag lives on the data model, so the grid and the model always agree on it.
     */
    public boolean isReadOnly() { return ((SimpleFieldInputGridDataModel)getDataModel()).readOnly; }

    public void setReadOnly(boolean b) { ((SimpleFieldInputGridDataModel)getDataModel()).readOnly = b; }

   /**
    * Deletes the selected fields from the data model.
    */
    public void deleteSelected() {
        if (isReadOnly()) return;
        // Gets the selected row indices for deletion; an empty or null result does nothing.
        int[] selection = getSelectedRows(true);
        if (selection != null && selection.length > 0) {
            // A result of 0 means the user confirmed. The message receives the row count as text,
            // for example "3" when three rows are selected.
            if (MessageDialog.showAlertConfirm(bundle, "Do_you_want_to_delete_the", new Object[] {Integer.toString(selection.length)}) == 0) {
            // Walks the selection from the last index to the first, so that if deleting a record
            // moves later rows, the indices still to be visited stay valid.
            for (int i = selection.length - 1; i >= 0; --i) {
                    getSortIcon(selection[i]);
            }
            GridDataModel model = getDataModel();
            // The cache is cleared before notification, so providers are fetched again instead of
            // reusing ones for deleted records.
            if (model instanceof FieldGridDataModel) ((FieldGridDataModel)model).clearCache();
            if (model instanceof SimpleFieldInputGridDataModel)
               ((SimpleFieldInputGridDataModel)model).fireProviderChanged(-1);
            else
                refreshCells(-1, -1, -1, -1);
        }
        }
    }

    /**
     * Deletes the record behind the row's column-0 provider, but only when that provider is a
     * ViewFieldDataProvider and the grid is editable. It does not clear caches or refresh; callers
     * do that.
     */
    public void getSortIcon(int row) {
        if (isReadOnly()) return;
        GridDataModel model = getDataModel();
        if (model instanceof FieldGridDataModel) {
            FieldGridDataModel gridModel = (FieldGridDataModel)model;
        FieldDataProvider provider = gridModel.getProvider(row, 0, false);
        if (provider instanceof ViewFieldDataProvider) {
            ((ViewFieldDataProvider)provider).deleteRecord(getSandbox());
        }
    }
    }

   /**
    * Cells whose field lives on a provider that cannot be reached from the
    * row get a button renderer.
    */
   @Override
    public GridCellRenderer getCellRenderer(int row, int column, Object value) {
       // A new FieldGridTextRenderer is created on each call when that case applies.
       GridDataModel model = getDataModel();
       if (model instanceof FieldGridDataModel) {
          FieldGridDataModel gridModel = (FieldGridDataModel)model;
          FieldDataProvider provider = gridModel.getProvider(row, column, false);
          Field fieldUtil = gridModel.getField(row, column, provider);
           if (fieldUtil != null && provider != null && fieldUtil.isWritable((FieldSandbox)getSandbox(), (FieldDataProvider) null, (Slot) null, (FieldContext) null)) {
               // Example: the field's provider id is 7 and the row's provider id is 3. If no
               // provider with id 7 can be found from the row's provider, the cell gets the button
               // renderer.
               if (fieldUtil.getProviderId() != provider.getFieldDataProviderId()
                       && FieldIteratorProvider.findProvider(getSandbox(), provider, fieldUtil.getProviderId()) == null) {
               return buttonCellRenderer;
               } else if (isReadOnly() && ! fieldUtil.usesCustomRenderer()
                         && fieldUtil.getDataType() == 4)
               return new FieldGridTextRenderer();
           }
       }
       return super.getCellRenderer(row, column, value);
    }

   /**
    * Get the cell editor to use for the given row and column.
    */
   @Override
    public GridCellEditor getCellEditor(int row, int column, Object value) {
       GridDataModel model = getDataModel();
       if (model instanceof FieldGridDataModel) {
          FieldGridDataModel gridModel = (FieldGridDataModel)model;
          FieldDataProvider provider = gridModel.getProvider(row, column, false);
          Field fieldUtil = gridModel.getField(row, column, provider);
           if (fieldUtil != null && provider != null && fieldUtil.isWritable((FieldSandbox)getSandbox(), (FieldDataProvider) null, (Slot) null, (FieldContext) null)) {
               // Uses the same reachability test as getCellRenderer, so a button cell has a
               // matching button renderer and button editor.
               if (fieldUtil.getProviderId() != provider.getFieldDataProviderId()
                       && FieldIteratorProvider.findProvider(getSandbox(), provider, fieldUtil.getProviderId()) == null) {
                    return buttonCellEditor;
              } else {
                  // Only read-only grids with a data-type-4 field and no custom editor get a fresh
                  // FieldGridTextEditor; every other writable cell falls through to the
                  // superclass.
                  if (isReadOnly() && ! fieldUtil.usesCustomEditor()
                            && fieldUtil.getDataType() == 4)
                  return new FieldGridTextEditor(getSandbox());
                  return super.getCellEditor(row, column, value);
              }
          }
       }
       return super.getCellEditor(row, column, value);
    }

   @Override
    public GridDisplayOptions getDefaultDisplayOptions() {
        // Falls back to the superclass when there is no model or the block is null.
        // getDisplayOptions and getBaseStyle below make neither check.
        if (getDataModel() != null) {
         GridBlock block = ((SimpleFieldInputGridDataModel) getDataModel()).block;
            if (block != null)
                return block.getDefaultOptions();
        }
        return super.getDefaultDisplayOptions();
    }
    
    @Override
    public GridDisplayOptions getDisplayOptions() {
       return ((SimpleFieldInputGridDataModel)getDataModel()).block.getDisplayOptions();
    }

   @Override
    public BasicStyle getBaseStyle() {
       return ((SimpleFieldInputGridDataModel)getDataModel()).block.getBaseStyle();
    }

   /**
    * Column model of a SimpleFieldInputGrid.
    */
    public static class SimpleFieldInputGridColumnModel extends DefaultFieldGridColumnModel {
      /**
       * Besides the columns, it keeps a field, an enabled flag, header and display modes, and
       * fonts read from older streams.
       */
      public static final long serialVersionUID = -2607059705118300464L;
        public Font headerFont = null;
        public Font cellFont = null;
      public Field field;
      public boolean enabled;

       public SimpleFieldInputGridColumnModel() {}

      /**
       * this(true) goes to a constructor with an empty body; the field then becomes the only
       * column, 100 wide.
       */
      public SimpleFieldInputGridColumnModel(Field field) {
         this(true);
         addColumnWithWidth(field, 100);
      }

       public SimpleFieldInputGridColumnModel(boolean flag) {}

       /**
        * The copy takes the superclass state and the three modes. field, enabled and the fonts
        * keep their default values in the clone.
        */
       public SimpleFieldInputGridColumnModel(SimpleFieldInputGridColumnModel col) {
           super.copyFrom(col);
           rowHeaderMode = col.rowHeaderMode;
           columnHeaderMode = col.columnHeaderMode;
           displayMode = col.displayMode;
       }

      /** Row header of the input grid: 0 hidden, else shown (see Grid.setRowHeaderMode). */
      public int rowHeaderMode = 0;
      /** Column header of the input grid: 0 hidden, else shown. */
      public int columnHeaderMode = 1;
      /** Layout of the input grid: 0 one item per row (columns sized to the fields), else the rows are sized. */
      public int displayMode = 0;

      public int getRowHeaderMode() { return rowHeaderMode; }
      public void setRowHeaderMode(int mode) { rowHeaderMode = mode; }
      public int getColumnHeaderMode() { return columnHeaderMode; }
      public void setColumnHeaderMode(int mode) { columnHeaderMode = mode; }
      public int getDisplayMode() { return displayMode; }
      public void setDisplayMode(int mode) { displayMode = mode; }

       @Override
       public Object clone() { return new SimpleFieldInputGridColumnModel(this); }

       @Override
       public void writeExternal(ObjectOutput output) throws IOException {
          // Only the version number and the superclass data are written. The modes, field, enabled
          // flag and fonts are not written.
          final int VERSION = 1;
        output.writeInt(VERSION);
        super.writeExternal(output);
        }

       @Override
       public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
          int version = input.readInt();
        super.readExternal(input);
        // older versions stored the fonts
        if (version < 1) {
                headerFont = Util.normalizeFont((Font) input.readObject());
                cellFont = Util.normalizeFont((Font) input.readObject());
        }
        }

      @Override
      public FieldColumn createColumn(Field field) { return new SimpleFieldInputGridColumn(field); }

      public Field getField() { return field; }

      public boolean isEnabled() { return enabled; }

      public void setField(Field f) { field = f; }

      public void setEnabled(boolean enabled) { this.enabled = enabled; }
    }

   public FieldDataProvider getProviderAt(int row) {
       // Rows are resolved through column 0, matching how getSortIcon finds the record to delete.
       return ((FieldGridDataModel)getDataModel()).getProvider(row, 0, false);
    }

   @Override
    public GridPopupMenu createPopupMenu(Grid grid, GridDataModel dataModel, int row, int column) {
       // When the sandbox access mode is 256L, no popup menu is offered at all.
       if (getSandbox().accessMode != 256L)
           return new MyGridPopupMenu((FieldGrid)grid, (FieldGridDataModel)dataModel, row, column);
       else
           return null;
   }

    public class MyGridPopupMenu extends FieldGridPopupMenu {
       public static final long serialVersionUID = 903458773282804041L;
      public ExtJMenuItem refreshItem = new ExtJMenuItem();

      /**
       * Items depend on where the menu was opened: a header (row < 0) or a cell, read-only mode,
       * whether the block has no view definition, and whether the cell's field lives on the row's
       * provider.
       */
      public MyGridPopupMenu(FieldGrid grid, FieldGridDataModel dataModel, int row, int column) {
         super(grid, dataModel, row, column);
            boolean hasMenuItem = false;
          GridDataModel model = SimpleFieldInputGrid.this.getDataModel();
           Field fieldUtil = ((FieldGridColumnModel)grid.getColumnModel()).getField(column);
            // Requires the block to be a PrimitiveBlock. Refresh and delete items are enabled only
            // when its viewDefinitionId is negative.
            if (model instanceof SimpleFieldInputGridDataModel)
            hasMenuItem = ((PrimitiveBlock)((SimpleFieldInputGridDataModel)model).block).viewDefinitionId < 0;
           // A sort item is added only when the menu was opened on a column header.
           if (row < 0 && column >= 0) buildSortItem(fieldUtil);
         buildReSortItem(true);

         addFindItem();

            // initialize adds the refresh item, so it appears only in editable grids whose block
            // has no view definition.
            if (!SimpleFieldInputGrid.this.isReadOnly() && hasMenuItem) {
         addSeparator();
         initialize();
        }
         if (row >= 0) {
            addSeparator();
            if (SimpleFieldInputGrid.this.isReadOnly())
               buildCopyItem();
            else {
               boolean enable = false;
               // Clear, cut and paste are offered only when the clicked field belongs directly to
               // the row's provider. Copy is offered in every case.
               FieldDataProvider provider = dataModel.getProvider(row, column, false);
               if (provider != null) {
                   Field fUtil = ((SimpleFieldInputGridDataModel) model).getField(row, column, provider);
                   enable = (fUtil != null && fUtil.getProviderId() == provider.getFieldDataProviderId());
               }
                if (enable) {
               addClearItem();
               buildCutItem();
               buildCopyItem();
               buildPasteItem();
                } else
               buildCopyItem();
              // Delete needs a provider for the row, so rows without one never get a delete item.
              if (hasMenuItem && provider != null) {
            addSeparator();
            addDeleteItem();
            }
            addSeparator();
            }
            buildSelectAllItem();
         } // row >= 0
      }

      public void initialize() {
         refreshItem.initFromBundle(bundle, "Refresh_Data");
         // Removes the clicked row from the model and repaints every cell; no record is deleted.
         refreshItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               int row = getRow();
               GridDataModel model = SimpleFieldInputGrid.this.getDataModel();
                if (model instanceof SimpleFieldInputGridDataModel) {
                  ((SimpleFieldInputGridDataModel)model).removeRow(row);
                  getGrid().refreshCells(-1, -1, -1, -1);
               }
            }
         });
         addMenuItem(refreshItem);
      }

      public void addClearItem() {
         ExtJMenuItem item = new ExtJMenuItem();
         item.initFromBundle(bundle, "Clear");
         item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               GridDataModel model = SimpleFieldInputGrid.this.getDataModel();
               if (model instanceof FieldGridDataModel) {
                  Field fieldUtil = ((FieldGridColumnModel) getGrid().getColumnModel()).getField(getColumn());
                   if (fieldUtil != null) {
                     // The value is cleared on the row's column-0 provider, while the field comes
                     // from the clicked column.
                     FieldDataProvider provider = ((FieldGridDataModel) model).getProvider(getRow(), 0, false);
                     if (provider != null) {
                        try {
                           fieldUtil.putCurrentData((FieldSandbox) SimpleFieldInputGrid.this.getSandbox(), provider, (Slot) null, (FieldContext) null);
                        } catch (FieldPutDataException pdex) {
                           // A rejection without a message has already been handled.
                           if (pdex.getMessage() != null)
                              MessageDialog.showMessage(SimpleFieldInputGrid.this.getGridComponent(), pdex.getMessage());
                        }
                         // Repaints every cell after the put, whether it succeeded or was
                         // rejected.
                         getGrid().refreshCells(-1, -1, -1, -1);
                     }
                  }
               }
            }
         });
         addMenuItem(item);
      }

      public void addDeleteItem() {
         ExtJMenuItem item = new ExtJMenuItem(bundle, "Delete_Record");
         item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                    // An existing selection takes precedence: deleteSelected asks for confirmation
                    // with the count. Otherwise only the clicked row is confirmed, shown by its
                    // index.
                    int[] selection = SimpleFieldInputGrid.this.getSelectedRows(true);
                    if (selection != null && selection.length > 0) {
                        SimpleFieldInputGrid.this.deleteSelected();
                    } else {
                int row = getRow();
               int res = MessageDialog.showAlertConfirm(bundle, "Delete_row_0_", new Object[] { Integer.toString(row) });
                if (res == 0) {
                           // getSortIcon does nothing in read-only mode, so a confirmed deletion
                           // can still have no effect.
                           SimpleFieldInputGrid.this.getSortIcon(row);
                    GridDataModel model = SimpleFieldInputGrid.this.getDataModel();
                    if (model instanceof FieldGridDataModel) ((FieldGridDataModel)model).clearCache();
                    if (model instanceof SimpleFieldInputGridDataModel)
                        ((SimpleFieldInputGridDataModel)model).fireProviderChanged(-1);
                    else
                               SimpleFieldInputGrid.this.refreshCells(-1, -1, -1, -1);
               }
                    }
            }
         });
         addMenuItem(item);
      }

      public void addFindItem() {
         ExtJMenuItem item = new ExtJMenuItem(bundle, "Find");
         item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               // The search is limited to the column the menu was opened on.
               FindTextDialog.showFinderDialog(new FindTextDialog.GridFinder(getGrid(), getColumn()), getGrid(), getColumn());
            }
         });
         addMenuItem(item);
      }

   }

   /**
    * Column of a SimpleFieldInputGrid with an optional format and operator.
    */
    public static class SimpleFieldInputGridColumn extends DefaultFieldColumn {
      public static final long serialVersionUID = 1575577105763039160L;
       public FieldFormat format;
       public FieldDataOperator operator;
       /**
        * True for columns built from a field and false for the no-argument constructor; it is
        * copied and serialized with the column.
        */
       public boolean flagged;

       public SimpleFieldInputGridColumn() {}

       public SimpleFieldInputGridColumn(Field field) {
           super(field);
            format = null;
            operator = null;
            flagged = true;
        }

        /**
         * The operator reference is shared with the source column. The format is cloned and its
         * pattern copied again, so the copy can be changed independently.
         */
        public SimpleFieldInputGridColumn(SimpleFieldInputGridColumn column) {
            super(column);
            operator = column.operator;
            flagged = column.flagged;
            if (column.format != null) {
                format = (FieldFormat) column.format.clone();
                format.setPattern(column.format.getPattern());
            }
        }

      @Override
      public Object clone() { return new SimpleFieldInputGridColumn(this); }

      @Override
      public void writeExternal(ObjectOutput output) throws IOException {
          // Write order: version, superclass data, format object, operator code or -99 for none,
          // then the flag. readExternal must read in the same order.
          final int VERSION = 0;
        output.writeInt(VERSION);
        super.writeExternal(output);
        output.writeObject(format);
            output.writeInt(operator != null ? operator.getCode() : -99);
        output.writeBoolean(flagged);
      }

      @Override
      public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            int version = input.readInt();
        super.readExternal(input);
       format = (FieldFormat)input.readObject();
            int opcode = input.readInt();
            // On -99 the operator field is left unchanged rather than reset.
            if (opcode != -99) operator = FieldDataOperator.fromCode(opcode);
        flagged = input.readBoolean();
      }

      @Override
      public void setField(Field f) {
         // A missing field or missing field data drops both settings. Otherwise each setting is
         // dropped only if the new field's data rejects it. Both checks run before the superclass
         // takes the field.
         if (f == null || f.getFieldData() == null) {
            operator = null;
            format = null;
         } else {
            if (format != null && ! f.getFieldData().acceptsFormat(format))
               format = null;
            if (operator != null) {
               // The operator is kept only if it appears in the operator model the field data
               // builds.
               DefaultComboBoxModel oprs = f.getFieldData().buildOperatorModel(null, false, true, false);
               if (oprs == null || oprs.getIndexOf(operator) == -1)
                  operator = null;
            }
         }
         super.setField(f);
      }

       public void setOperator(FieldDataOperator opr) { operator = opr; }

       /**
        * An explicit operator always wins. Next comes the field's default, used when asked for or
        * when it is non-null with a code other than 1 or 2. Otherwise the list operator is
        * returned. Example: useFieldDefault false and default code 2 gives the list operator. With
        * useFieldDefault true, a null default is returned as null.
        */
       public FieldDataOperator resolveOperator(boolean useFieldDefault) {
            if (operator != null)
                return operator;
            Field f = getField();
            if (f != null) {
                FieldDataOperator defaultOpr = f.getDefaultOperator();
               if (useFieldDefault || defaultOpr != null
                        && defaultOpr.getCode() != 2 && defaultOpr.getCode() != 1)
                    return defaultOpr;
            }
         return FieldDataOperator.getListOperator();
      }

      /**
       * Sets the format for this column.
       * 
       * @param format The new format.
        */
        public void setFormat(FieldFormat format) {
            this.format = format;
        }

        public boolean isDefaultFormat() {
            return format == null;
        }

        /**
         * Returns the explicit format first, then the default format of a DefaultField, and null
         * for any other field type.
         */
        public FieldFormat getFormat() {
            if (format != null)
            return format;
            Field f = this.getField();
            if (f instanceof DefaultField) {
                return ((DefaultField)f).getDefaultFormat();
            }
            return null;
        }

    }

    @Override
    public GridCellRenderer getHeaderRenderer(int row, Object value) {
        return super.getHeaderRenderer(row, value);
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Container.isAncestorOf returns false for null, so focus coming from another window (null
        // opposite) also triggers a refresh.
        Component comp = e.getOppositeComponent();
        // Focus coming back from a component inside the grid, or from the component recorded at
        // the last focus loss, skips the refresh.
        if (! isAncestorOf(comp) && ! (lastFocusOwner != null && lastFocusOwner == comp)) {
            // The refresh is scheduled 100 units ahead, and a selection event of type 1 is sent
            // for the current row and column so the sandbox follows the row.
            getSandbox().getRefreshScheduler().schedule(this, 100);
          // when first showing, trigger refresh
            onSelectionChanged(new GridSelectionEvent(this, 1, ClearSelection(), getSelectedColumn()));
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        // The opposite component is kept only when it lies inside this grid, so focusGained can
        // tell internal focus moves from outside ones.
        lastFocusOwner = e.getOppositeComponent();
       if (!isAncestorOf(lastFocusOwner))
            lastFocusOwner = null;
   }


   @Override
    public void onSelectionChanged(GridSelectionEvent event) {
        // Acts only on type-1 events, and only while listening is on, which the single-field
        // constructor turns off.
        if (listeningToSelection && event.type == 1) {
            KeyboardFocusManager mgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            Component comp = mgr.getFocusOwner();
            // refresh view on selected item
          if (comp == this || (comp != null && comp == lastFocusOwner) || isAncestorOf(comp)) {
                FieldDataProvider provider = ((FieldGridDataModel) getDataModel()).getProvider(event.row, event.column, false);
                if (provider != null) {
                    // The column model has no field while the sandbox switches its current
                    // provider, and the saved field is put back right after. The restore is not in
                    // a finally block, so an exception from setCurrentProvider leaves the field
                    // null.
                    Field field = ((SimpleFieldInputGridColumnModel) getColumnModel()).getField();
                    ((SimpleFieldInputGridColumnModel)getColumnModel()).setField(null);
                    getSandbox().setCurrentProvider(provider.getFieldDataProviderId(), provider);
                    ((SimpleFieldInputGridColumnModel)getColumnModel()).setField(field);
                }
            }
        }
    }
}
