/*
 * Modal dialog that edits a log preference through a clone of it, so the original changes only
 * when OK passes the name checks and the clone is copied back. The inner grid is its own data
 * model and reads and writes the working copy directly. It always shows one extra blank row, and a
 * value written there appends a new log item, which is removed again if the value is rejected. An
 * item's category is the field provider that owns its key field, and that provider decides which
 * fields the source, target and filter columns offer. When the category column is hidden, each
 * column index is shifted up by one, so the same cases serve both layouts.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.FilterGridCellEditor;
import com.selsaza.psnext.framework.LogPreference;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * Dialog that lets the user edit a LogPreference. It displays the preference's set of LogItems in a grid.
 */
 public class LogPreferenceEditDialog extends ExtJDialog implements ActionListener {
     public static ResourceBundle resourceBundle = ExtResourceBundle.load("setup.LogPreferenceEditDialog");
     
     /**
      * Indexed by the full four-column layout; grids without the category column shift their index
      * before reading it.
      */
     private static final GridColHeaderInfo columnHeaders[] = new GridColHeaderInfo[4];
     
     static {
         columnHeaders[0] = new GridColHeaderInfo(resourceBundle, "Category"  );
         columnHeaders[1] = new GridColHeaderInfo(resourceBundle, "Source_Field");
         columnHeaders[2] = new GridColHeaderInfo(resourceBundle, "Target_Field");
         columnHeaders[3] = new GridColHeaderInfo(resourceBundle, "Filter"      );
     }

     public Sandbox sandbox;
     public LogPreference preference;
     /**
      * All edits land here; the original preference is untouched until OK copies this back.
      */
     public LogPreference workingCopy;
     /**
      * findFieldProvider falls back to entry 0, so the array must not be empty.
      */
     public FieldListProvider[] fieldProviders;
     /**
      * Besides disabling the name field and the delete button, this makes isCellEditable reject
      * every cell.
      */
     private boolean readOnly;
     /**
      * Becomes true only on a successful OK, so Cancel and closing the window leave it false.
      */
     private boolean saved = false;
     private JPanel contentPanel = new JPanel();
     private ExtGridBagLayout layout = new ExtGridBagLayout();
     private ExtJLabel nameLabel = new ExtJLabel();
     private ExtJTextField nameField = new ExtJTextField();
     private ExtJButton deleteButton = new ExtJButton();
     private LogItemGrid logItemGrid; 
     private JPanel buttonPanel = new JPanel();
     private ExtJButton cancelButton = new ExtJButton();
     private GridLayout buttonLayout = new GridLayout();
     private ExtJButton okButton = new ExtJButton();
     private ExtJButton helpButton = new ExtJButton();
     private ExtJToolBar toolBar = new ExtJToolBar();
     /**
      * Used on OK to reject a name that is already taken.
      */
     private NamedItemList existingPreferences;
     
    public LogPreferenceEditDialog(Sandbox sandbox, FieldListProvider[] fieldProviders, LogPreference preference, NamedItemList existingPreferences, boolean readOnly, boolean showCategoryColumn) {
        super(Client.getMainFrame(), resourceBundle, "Field_Logging", true);
    
        this.sandbox = sandbox;
        this.fieldProviders = fieldProviders;
        this.preference = preference;
        // Working on a clone lets Cancel leave the caller's preference unchanged.
        this.workingCopy = (LogPreference)preference.clone();
        this.readOnly = readOnly;
        this.existingPreferences = existingPreferences;
    
        // The grid must exist before buildLayout, which adds it to the content panel.
        logItemGrid = new LogItemGrid(showCategoryColumn);
        logItemGrid.setVisibleRowCount(5);
        buildLayout();
        pack(); 
     
        nameField.setText(workingCopy.getName());
        nameField.setEnabled(!readOnly);
        deleteButton.setEnabled(!readOnly);
     
        okButton.addActionListener(this);
        helpButton.addActionListener(this);
        cancelButton.addActionListener(this);
        deleteButton.addActionListener(this);
     }
     
     private void buildLayout() {
         setName("dlgLogPrefEdit");
         nameField.setName("tfLogPrefName");
         ExtAction deleteAction = new ExtAction(resourceBundle, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
         deleteAction.setPrimaryText("tbactionDeleteRowDialog"); 
         deleteButton.installAction(deleteAction);
        
         contentPanel.setLayout(layout);
        
         getContentPane().add(contentPanel);  
         
         nameLabel.setBundleText(resourceBundle, "Name_");
         nameLabel.setLabelFor(nameField);
         
         toolBar.setRequestFocusEnabled(false);
         toolBar.setBorderPainted(false);
         toolBar.setFloatable(false);
         toolBar.add(deleteButton);
         
         okButton.setBundleText(resourceBundle, "OK");
         helpButton.setBundleText(resourceBundle, "Help");
         cancelButton.setBundleText(resourceBundle, "Cancel");
         buttonLayout.setColumns(2);
         buttonLayout.setHgap(12);
         buttonPanel.setLayout(buttonLayout); 
         buttonPanel.add(okButton, null);
         buttonPanel.add(cancelButton, null);
         buttonPanel.add(helpButton, null);
         
         // Pressing Enter triggers the OK handling.
         getRootPane().setDefaultButton(okButton);
         
         // Row 0 holds the label and the name field, which takes the extra width; row 1 holds the
         // toolbar across both columns; row 2 holds the grid, which takes all spare space; row 3
         // holds the buttons, right-aligned.
         contentPanel.add(nameLabel,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
             ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
         contentPanel.add(nameField,  new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
             ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
         contentPanel.add(toolBar,  new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
             ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
         contentPanel.add(logItemGrid,  new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0
             ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));
         contentPanel.add(buttonPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0
             ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
     }

     /**
      * Action events handled
      *  <ul>
      *    <li>Ok - copies the working copy to the original LogPreference and closes dialog.
      *    <li>Cancel - closes dialog
      *    <li>Help - calls open help
      *    <li>Delete - removes the selected rows from the working copy
      *  </ul>
      */
     @Override
     public void actionPerformed(ActionEvent event) {
         if (event.getSource() == okButton) 
         {
             String name = nameField.getText().trim();
             // A blank name or a name that findByName already finds shows a notice and leaves the
             // dialog open with nothing copied.
             if (name.length() == 0)
             {
                 MessageDialog.showNotice(resourceBundle, "Blank_name_not_allowed_");
             }
             else if (existingPreferences.findByName(name, preference) != null)
             {
                 MessageDialog.showNotice(resourceBundle, "The_name_must_be_unique_");
             }
             else
             {
                 // Any cell edit still in progress is ended first, so it is part of the working
                 // copy before that copy is pruned and copied back.
                 logItemGrid.stopEditing();
                 // Items are pruned from the working copy, so removed items never reach the
                 // original preference.
                 workingCopy.removeNonMatchingItems();
                 workingCopy.setName(name);
                 // The changes are copied into the caller's own object, so its existing references
                 // see them.
                 preference.copyFrom(workingCopy);
                 saved=true;
                 dispose();
             }
         }
         else if (event.getSource() == cancelButton) {
             dispose();
         }
         else if (event.getSource() == helpButton) {
             openHelp("dlgFieldLogging");
         }
         else if (event.getSource() == deleteButton) {
             // getNumRows counts the blank row, so this is the item count, and row indexes at or
             // past it are the blank row, which is skipped.
             int numRows = logItemGrid.getNumRows()-1;
             
             ExtIterator it=logItemGrid.getSelectedRanges(true);
             // walk the selection backwards so removals don't shift the remaining rows
             it.moveToEnd();
             while (it.hasPrevious())
             {
                 Rectangle r = (Rectangle)it.previous();
                 // Only selection ranges whose x is -1 are acted on.
                 if (r.x==-1)
                 {
                     // Each range is walked from its bottom row up, so removing a row never shifts
                     // the rows still to be removed.
                     int y=r.y+r.height-1;
                     for (int j=0;j<r.height;j++)
                     {
                        if (y>=0 && y<numRows)
                        {
                            workingCopy.removeItem(y);
                            // Lowering the bound to the removed index keeps later ranges from
                            // touching a row twice. Example: with 5 items and rows 3 to 5
                            // selected, row 5 is skipped as blank, then rows 4 and 3 are removed.
                            numRows=y;
                        }
                        y--;
                     }
                 }
             }
             logItemGrid.repaint(); 
         }
     }
 
     /**
      * Indicates whether user saved data or cancelled.
      */
     public boolean getFieldData() {
         return saved;
     }
  
     /**
      * Grid listing the log items of the working copy.
      */
    public class LogItemGrid extends PopupMenuGrid implements GridDataModel {
         private GridCellComboBoxRenderer categoryRenderer;
         private GridCellComboBoxEditor   categoryEditor;
         private GridCellComboBoxRenderer fieldRenderer;
         private GridCellComboBoxEditor   fieldEditor;
         private FilterGridCellEditor     filterEditor;
         private boolean showCategoryColumn; 

         public LogItemGrid(boolean inShowCategoryColumn) {
            super(null,null,null,false,true);
            setGridName("gridLogitem");
            setDataModel((GridDataModel)this);
            setVisibleColumnCount(4);
            setVisibleRowCount(4);
             
            showCategoryColumn = inShowCategoryColumn;
            // showCategoryColumn is set above because getNumColumns, used in this loop, reads it.
            Dimension d = Util.getTextSize(15, 1);
            GridColumnModel columnModel = getColumnModel();
            // Every column gets the same value from the size of a 15-character text, passed to
            // moveColumn.
            for(int i=0; i<getNumColumns(); i++)
               columnModel.moveColumn(i, d.width);
             
            categoryRenderer = new GridCellComboBoxRenderer();
            categoryEditor   = new GridCellComboBoxEditor();
            fieldRenderer    = new GridCellComboBoxRenderer();
            fieldEditor      = new GridCellComboBoxEditor();
            // The filter editor is created without providers; getCellEditor and setCellValue give
            // it the current row's providers before each use.
            filterEditor     = new FilterGridCellEditor(sandbox, null,  null, true);
             
            setMenuOptions(2);
         }

         @Override
         public int getNumRows() {
             // The extra row is the blank entry row; the code treats a null from getItem as that
             // row.
             return workingCopy.getItemCount() + 1;
         }

         @Override
         public int getNumColumns() {
             return showCategoryColumn ? 4 : 3;
         }

         @Override
         public Object getColumnHeaderValue(int column) {
             // Example: with the category column hidden, displayed column 0 reads the Source_Field
             // header.
             if (!showCategoryColumn)
                 column++;
             if (column < 0  ||  column >= 4)
                 return "";
             return getColumnHeaders()[column].text;
         }
         
         @Override
         public HelpInfo getColumnHeaderHelpInfo(int column) {
             if (!showCategoryColumn)
                 column++;
             if (column < 0  ||  column >= 4)
                 return null;
             return new HelpInfo(getColumnHeaders()[column]);
         }
         
         @Override
         public Object getRowHeaderValue(int row) {
               return null;
         }

         private FieldListProvider findFieldProvider(Field field) {
             // Matches the field's provider id to each provider's data provider id; a null field
             // or no match falls back to the first provider, so blank rows default to the first
             // category.
             if (field != null) {
                 for (int i=0; i<fieldProviders.length; i++)
                     if (field.getProviderId() == fieldProviders[i].getFieldDataProviderId())
                         return fieldProviders[i];
             }
             return fieldProviders[0];
         }
         
         @Override
         public GridCellRenderer getCellRenderer(int row, int column, Object value) {
             if (!showCategoryColumn)
                 column++;
             // Source and target cells use the field combo renderer, the filter column wraps it
             // with a button renderer built per call, and the category column uses its own
             // renderer.
             if (column==1 || column==2)
                 return fieldRenderer;
             if (column==3)
                 return new GridCellWithButtonRenderer(fieldRenderer);
             return categoryRenderer;
         }

         @Override
         public Object getCellValue(int row, int column) {
             if (!showCategoryColumn)
                 column++;
             LogPreference.LogItem logItem = workingCopy.getItem(row);
             if (logItem != null) {
                 switch (column) {
                   // Returns the provider object itself, not its name, for the category combo.
                   case 0: return findFieldProvider(logItem.getKeyField());
                   case 1: {
                         Field sourceField = logItem.getKeyField();
                         if (sourceField != null)
                             return sourceField.getName();
                         break;
                     }
                   case 2: {
                         Field destField = logItem.getValueField();
                         if (destField != null)
                             return destField.getName();
                         break;
                     }
                   case 3: {
                         FilterField filterField = logItem.getFilter();
                         if (filterField != null)
                             return filterField.toString();
                         break;
                     }
                 }
             }
             // The blank row, and items whose field or filter is unset, show an empty string.
             return "";
         }

         @Override
         public boolean isCellEditable(int row, int column) {
             if (!showCategoryColumn)
                 column++;
             if (LogPreferenceEditDialog.isReadOnly(LogPreferenceEditDialog.this))
                 return false;
             // Category and source cells are editable even on the blank row, so typing there
             // starts a new item, while target and filter need an existing item.
             if (column == 0 || column == 1)
                 return true;
             // the other columns are only editable once the row has an item.
             return workingCopy.getItem(row) != null;
         }

         @Override
         public GridCellEditor getCellEditor(int row, int column, Object value) {
             if (!showCategoryColumn)
                 column++;
             switch (column) {
                 case 0: {
                         // The category combo offers all field providers, in array order.
                         DefaultComboBoxModel model = new DefaultComboBoxModel(fieldProviders);
                         categoryEditor.setModel(model);
                         return categoryEditor;
                     }
                 case 1: {
                     LogPreference.LogItem logItem = workingCopy.getItem(row);
                     // The blank row has no key field, so it is offered the fields of the first
                     // provider.
                     IteratorListModel model = new IteratorListModel(findFieldProvider(logItem!=null ? logItem.getKeyField() : null).getFields(8203));
                     fieldEditor.setModel(model);
                     return fieldEditor;
                     }
                 case 2: {
                     LogPreference.LogItem logItem = workingCopy.getItem(row);
                     if (logItem != null) {
                         ExtIterator fields = findFieldProvider(logItem.getKeyField()).getFields(8203);
                         // Limits the target choices to fields that matchesKeyField accepts, the
                         // same test setCellValue applies when a target is typed in.
                         class TargetFieldCriteria implements Criteria {
                             private LogPreference.LogItem item;
                             public TargetFieldCriteria(LogPreference.LogItem item) { this.item = item; }      
                             @Override
                             public boolean accepts(Object obj) {
                                 return item.matchesKeyField((Field)obj);
                             } 
                             @Override
                             public Object clone() {return new TargetFieldCriteria(item); }
                         }
                         CriteriaExtIterator targetFields = new CriteriaExtIterator(fields, new TargetFieldCriteria(logItem));
                         IteratorListModel model = new IteratorListModel(targetFields);
                         fieldEditor.setModel(model);
                         return fieldEditor;
                     }
                     // On the blank row no target editor is built, and control falls through to
                     // the superclass editor.
                     break;
                    }
                 case 3: {
                     LogPreference.LogItem logItem = workingCopy.getItem(row);
                     // The blank row gets a null expression provider, as it has no item to hold a
                     // filter.
                     filterEditor.setProviders(findFieldProvider(logItem!=null ? logItem.getKeyField() : null),  logItem!=null ? new LogItemFilterProvider(logItem) : null);
                     return  filterEditor;
                     }
             }
             return super.getCellEditor(row, column, null);
         }

         /**
          * Lets the filter editor read and replace one log item's filter; setExpression casts to
          * FilterField and always reports success.
          */
         class LogItemFilterProvider implements MutableExpressionProvider {
             public LogPreference.LogItem item;
             public LogItemFilterProvider(LogPreference.LogItem item) {
                 this.item = item;
             }
             @Override
             public ExpressionField getExpression() {
                 return item.getFilter();
             }
             @Override
             public boolean setExpression(ExpressionField filter) {
                 item.setFilter((FilterField)filter);
                 return true;
             }
         }
        
         @Override
         public boolean setCellValue(Object value, int row, int column) {
             if (!showCategoryColumn)
                 column++;
             boolean result = true;
             boolean added = false;
             LogPreference.LogItem logItem = workingCopy.getItem(row);
             // A write to the blank row appends a new item first; the check before the repaint
             // removes it again if the value is rejected.
             if (logItem == null) {
               logItem = new LogPreference.LogItem();
               workingCopy.addItem(logItem);
               added = true;
             }
             switch (column) {
               case 0: {
                   result=false;
                   for (int i=0; i<fieldProviders.length; i++) {
                       // The name match ignores case, and only a provider other than the key
                       // field's current one qualifies, so picking the current category also ends
                       // with result false and the warning.
                       if (fieldProviders[i].toString().equalsIgnoreCase(value.toString()) &&
                           (logItem.getKeyField()==null || logItem.getKeyField().getProviderId() != fieldProviders[i].getFieldDataProviderId()))
                       {
                           // A new category resets the key field to its provider's field 0 and
                           // clears the target, which was checked against the old key field.
                           logItem.setKeyField(fieldProviders[i].getField(0));
                           logItem.setValueField(null);
                           result=true;
                           break;
                       }
                   }
                   if (!result)
                     MessageDialog.showWarning(this, resourceBundle, "Invalid_category");
                   break;
               }
               case 1: {
                   // Source names are looked up only within the item's current provider.
                   Field field = FieldSandboxUtilities.findProviderFieldByName(findFieldProvider(logItem.getKeyField()), value.toString());
                   if (field != null)
                       logItem.setKeyField(field);
                   else {
                       result=false;
                       MessageDialog.showWarning(this, resourceBundle, "Invalid_field");
                   }
                   break;
               }
               case 2: {
                   Field field = FieldSandboxUtilities.findProviderFieldByName(findFieldProvider(logItem.getKeyField()), value.toString());
                   // A target is accepted only when matchesKeyField accepts it for this item's key
                   // field.
                   if (logItem.matchesKeyField(field))
                       logItem.setValueField(field);
                   else {
                       result=false;
                       MessageDialog.showWarning(this, resourceBundle, "Target_field_must_be_a_dated_");
                   }
                   break;
               }
               case 3: {
                   // The editor is pointed at this row's provider and item first, so the text is
                   // applied to this item's filter through LogItemFilterProvider.
                   filterEditor.setProviders(findFieldProvider(logItem.getKeyField()),  new LogItemFilterProvider(logItem));
                   if (!filterEditor.applyText(value)) {
                       result=false;
                       MessageDialog.showWarning(this, resourceBundle, "Invalid_filter");
                   }
                   break;
               }
             }
             // Example: typing an unknown source name into the blank row appends an item, fails
             // the lookup, and removes the item again, leaving the grid unchanged.
             if (!result && added)
                 workingCopy.removeItem(row);
             // The whole grid is repainted, because a category change also clears the target cell
             // of the same row.
             repaintCells(-1,-1,-1,-1);
             return result;
         }
        
         @Override
         public boolean clear(int row, int column) {
             return false;
         }
     }

    public static GridColHeaderInfo[] getColumnHeaders() {
        return columnHeaders;
    }

    public static boolean isReadOnly(LogPreferenceEditDialog inst) {
        // Lets the inner grid read the read-only flag of its owning dialog.
        return inst.readOnly;
    }

}
