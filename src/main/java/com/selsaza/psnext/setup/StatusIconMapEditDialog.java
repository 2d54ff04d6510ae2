package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.RangedStatusIconMap;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.BuiltInIconsModel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class StatusIconMapEditDialog extends ExtJDialog implements ActionListener {
  
  // Localization
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.StatusIconMapEditDialog");
  
  // Add column headers data. Order must match column model indexes.
  static private final GridColHeaderInfo[] columnHeaders = new GridColHeaderInfo[2];

  // Class constructor
  public StatusIconMapEditDialog(RangedStatusIconMap map, Sandbox sandbox, NamedItemList itemList, boolean disabled) {
    super(Client.getMainFrame(), bundle, "Value_List", true);

    // Set parameters
    this.readOnly = disabled;
    this.sandbox = sandbox;
    this.itemList = itemList;
    this.originalMap = map;

    // Create a clone of the original list item for editing
    this.workingMap = (RangedStatusIconMap) map.clone();
    
    // User must specifically click the "OK" button to have changes be accepted
    this.accepted = false;
    
    // Create the grid
    grid = new ValueGrid();
    
    // Create text position combo box (-1 means no text)
    TextPos[] textPosArray = new TextPos[] {
        new TextPos(bundle.getString("None"), -1),
        new TextPos(bundle.getString("Top"), SwingConstants.TOP),
        new TextPos(bundle.getString("Bottom"), SwingConstants.BOTTOM),
        new TextPos(bundle.getString("Trailing"), SwingConstants.TRAILING),
        new TextPos(bundle.getString("Leading"), SwingConstants.LEADING),
        };
    int textPosIndex = 0;
    // The position already stored in the map is selected. If it matches none of the entries,
    // "None" at index 0 is used.
    for (int i = 0; i < textPosArray.length; ++i) {
      if (textPosArray[i].textPos == workingMap.getTextPosition()) {
        textPosIndex = i;
        break;
      }
    }
    
    textPosCombo = new ExtJComboBox(textPosArray);
    textPosCombo.setSelectedIndex(textPosIndex);

    // Build the UI
    try {
      buildUi();
    }
    catch(Exception e) {
      ErrorProcessing.reportWithContext(e, "Initialization error in PickListDialog");
    }
    
    // Get data from workingMap and transfer to fields
    nameField.setText(workingMap.getName());

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);
    insertButton.addActionListener(this);
    deleteButton.addActionListener(this);
    moveUpButton.addActionListener(this);
    moveDownButton.addActionListener(this);
    
    // Pack before setting the size
    pack(); 

    // Widen the dialog and set a fixed height
    setSize((int) (getSize().width * 1.5), 400);
  }
  
  // Static initializer for column headers data
  static {
    // Index 0 is the boundary column and index 1 the icon column. getCellValue and setCellValue
    // use the same numbering.
    columnHeaders[0] = new GridColHeaderInfo(bundle, "Start_of_Range");
    columnHeaders[1] = new GridColHeaderInfo(bundle, "Icon");
  }

  private void buildUi() throws Exception {    
    // Set component names
    nameField.setName("tfName");
    dataTypeCombo.setName("cbDataType");
    textPosCombo.setName("cbTextPos");

    getContentPane().setLayout(new ExtGridBagLayout());
    
    // Hook the actions up to the corresponding UI components                                                         
    ExtAction action0 = new ExtAction(bundle, "", "InsertBefore_Tip", ImageUtil.loadMenuIcon("insertbefore.png"));
    action0.setPrimaryText("tbactionInsertRowBeforeDialog");
    insertButton.installAction(action0);
    
    ExtAction action1 = new ExtAction(bundle, "", "ArrowUp_Tip", ImageUtil.loadMenuIcon("arrowup.png"));
    action1.setPrimaryText("tbactionMoveRowUpDialog");
    moveUpButton.installAction(action1);

    ExtAction action2 = new ExtAction(bundle, "", "ArrowDown_Tip", ImageUtil.loadMenuIcon("arrowdown.png"));
    action2.setPrimaryText("tbactionMoveRowDownDialog");
    moveDownButton.installAction(action2);
    
    ExtAction action3 = new ExtAction(bundle, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
    action3.setPrimaryText("tbactionDeleteRowDialog");
    deleteButton.installAction(action3);
    
    // Use a cost data field when none is defined; only then can the data type be changed
    boolean newDataField = false;
    // When the map has no data field yet, a cost field is used. The type combo is enabled only in
    // this case; after that the type stays fixed.
    if (workingMap.getDataField() == null) {
      workingMap.setDataField(new FieldCostData());
      newDataField = true;
    }
    
    // Build the UI
    dataTypeLabel.setBundleText(bundle, "Data_Type_");
    dataTypeLabel.setLabelFor(dataTypeCombo);
    dataTypeCombo.setModel(FieldData.buildTypeComboModel(sandbox));
    dataTypeCombo.setSelectedItem(workingMap.getDataField().newWrapper());
    dataTypeCombo.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // If specialized data field selected with incompatible data type, reset definitions.
        FieldData selectedData = ((FieldData.Wrapper) dataTypeCombo.getSelectedItem()).getOwner();
        // Switching to a type that cannot take the current field as an operand makes the old
        // boundaries meaningless. All pairs are cleared and one default pair with a green light
        // icon is added. The selection is cleared because its rows no longer exist.
        if (!selectedData.acceptsOperand(workingMap.getDataField())) {
          workingMap.clearPairs();
          workingMap.addPair(new RangedStatusIconMap.FDIconPair(null, ImageUtil.loadIcon("greenlight.png")));
          grid.setSelectionRange(-1, -1, -1, -1);
        }
        // Change the data field
        workingMap.setDataField(selectedData);
      }
    });
    dataTypeCombo.setEnabled(newDataField);

    // Both match-mode buttons are hidden but still laid out and set from the map, so the current
    // matching mode is saved back unchanged on OK.
    rangeButton.setVisible(false);
    exactMatchButton.setVisible(false);

    nameLabel.setLabelFor(nameField);
    textPosLabel.setLabelFor(textPosCombo);
    
    // Add some shading effect to the border
    grid.setBorder(BorderFactory.createLoweredBevelBorder());

    // Set up the toolbar
    toolBar.setRequestFocusEnabled(false);
    toolBar.setBorderPainted(false);
    toolBar.setFloatable(false);
    
    toolBar.add(insertButton);
    toolBar.add(deleteButton);
    toolBar.addSeparator();
    toolBar.add(moveUpButton);
    toolBar.add(moveDownButton);
    
    // Buttons
    // Close instead of Cancel in read only mode
    cancelButton.setBundleText(bundle, readOnly ? "Close" : "Cancel");
    okButton.setBundleText(bundle, "OK");
    helpButton.setBundleText(bundle, "Help");
    rangeButton.bindBundle(bundle, "Values_represent_ranges_");
    exactMatchButton.bindBundle(bundle, "Values_must_match_exactly_");
    buttonPanel.setLayout(buttonLayout);
    buttonLayout.setHgap(12);
    
    // Set the OK button as the default
    getRootPane().setDefaultButton(okButton);

    // Put the controls into the dialog
    getContentPane().add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
    getContentPane().add(nameField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
    getContentPane().add(dataTypeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
    getContentPane().add(dataTypeCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
    if (!readOnly) {
      getContentPane().add(toolBar, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
    }
    getContentPane().add(grid, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
    getContentPane().add(rangeButton, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 6), 0, 0));
    getContentPane().add(exactMatchButton, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 6, 6), 0, 0));
    getContentPane().add(textPosLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    getContentPane().add(textPosCombo, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
    getContentPane().add(buttonPanel, new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

    // Force the radio button to have the proper selection state
    rangeButton.setSelected(workingMap.isAscending());
    exactMatchButton.setSelected(!workingMap.isAscending());

    // Put the radio buttons into a group
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(rangeButton);
    buttonGroup.add(exactMatchButton);

    // Without OK, read-only mode has no path that changes originalMap.
    if (!readOnly) {
      buttonPanel.add(okButton, null);
    }
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);
    
    // In read-only mode the type combo is disabled even for a new data field.
    if (readOnly) {
      dataTypeCombo.setEnabled(false);
      nameField.setEnabled(false);
      textPosCombo.setEnabled(false);
      rangeButton.setEnabled(false);
      exactMatchButton.setEnabled(false);
    }
  }
  
  // Override show to ensure that text field receives focus
  public void show() {
    // Focus is requested before super.show(), because the modal show blocks until the dialog
    // closes.
    nameField.requestFocus();
    super.show();
  }
  
  // Accessor/Mutator Methods
  
  // Returns true if the changes were accepted with the OK button.
  public boolean getFieldData() {
    return accepted;
  }
  
  //Event handler for button clicks. Fulfills ActionListener interface.
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == okButton) {
      String name = nameField.getText().trim();
      if (name.length() == 0) {
        MessageDialog.showError(this, bundle, "BlankNameErr");
      }
      else {
        // originalMap is passed so that the map being edited does not count as a duplicate of its
        // own name.
        RangedStatusIconMap existingMap = (RangedStatusIconMap) itemList.findByName(name, originalMap);
        if (existingMap != null) {
          MessageDialog.showFormattedError(this, bundle, "The_name_0_is_already", new Object[] {name, existingMap.getContainer().getDisplayName()});
        }
        else {
          // Store the name, matching mode and text position
          workingMap.setName(name);
          workingMap.setAscending(rangeButton.isSelected());
          workingMap.setTextPosition(((TextPos) textPosCombo.getSelectedItem()).textPos);

          // Remove any pairs after the default one that have no field data defined for boundary
          Iterator iter = workingMap.pairIterator();
          // Pair 0 is the implicit default and has no boundary, so it is stepped over and always
          // kept; the loop removes only later pairs whose boundary was never given.
          iter.next();
          while (iter.hasNext()) {
            RangedStatusIconMap.FDIconPair currPair = (RangedStatusIconMap.FDIconPair) iter.next();
            // Rows added through the insert button start with a cloned boundary, so only rows
            // whose pair or boundary is null are removed here. Rows with an unparsed boundary
            // stay.
            if (currPair == null || currPair.boundary == null)
              iter.remove();
          }

          // Set the originalMap to match the new definitions. This is how edits in the dialog are communicated back to the caller.
          originalMap.copyFrom(workingMap);
          accepted = true;
          dispose();
        }
      }
    }
    else if (e.getSource() == cancelButton)
      dispose();
    else if (e.getSource() == helpButton) {
      openHelp("dlgValueList.Icon"); //$NON-NLS-1$
    }
    else if (e.getSource() == this.insertButton) {
      // Insert an empty range before current row
      workingMap.insertPair(Math.max(grid.getCurrentRow(), 1),
          new RangedStatusIconMap.FDIconPair((FieldData) workingMap.getDataField().clone(), null));
      // Repaint the table
      grid.repaint();
    }
    else if (e.getSource() == deleteButton) {
      int[] rows = grid.getSelectedRows(true);

      // Traverse array of 'rows' and remove each number from the list. Start at end for easy indexing.
      for (int i = rows.length - 1; i >= 0; --i) {
        // Remove list entries for valid rows
        if (rows[i] > 0 && rows[i] < workingMap.pairCount()) {
          workingMap.removePair(rows[i]);
        }
      }

      // Repaint the table
      grid.repaint();
    }
    else if (e.getSource() == moveUpButton) {
      int currentRow = grid.getCurrentRow();
      // Row 0 is the fixed default, so row 1 cannot move up. The blank row at pairCount() cannot
      // move either.
      if (currentRow > 1 && currentRow < workingMap.pairCount()) {
        // Swap the values next to each other
        workingMap.swapPairs(currentRow, currentRow - 1);
        // Move the current cell location up 1 row
        grid.setCurrentRow(currentRow - 1);
        grid.ensureCurrentVisible();
        // Repaint the table
        grid.repaint();
      }
    }
    else if (e.getSource() == moveDownButton) {
      int currentRow = grid.getCurrentRow();
      // Rows from 1 up to pairCount()-2 can move down. The last defined pair cannot swap with the
      // blank row, and row 0 never moves.
      if (currentRow >= 1 && currentRow < workingMap.pairCount() - 1) {
        // Swap the values next to each other
        workingMap.swapPairs(currentRow, currentRow + 1);
        // Move the current cell location down 1 row
        grid.setCurrentRow(currentRow + 1);
        grid.ensureCurrentVisible();
        // Repaint the table
        grid.repaint();
      }
    }
  }
  
  // Retrieve value for a specific row
  public FieldData getRowFieldData(int row) {
    return workingMap.getPair(row).boundary;
  }

  // Set a value for a specific row
  public void setRowIcon(int row, Object value) {
    if (value instanceof ImageIcon) {
      // Only an ImageIcon is stored. Any other selection, such as the blank placeholder, leaves
      // the row with no icon.
      workingMap.getPair(row).icon = (Icon) value;
    }
    else {
      workingMap.getPair(row).icon = null;
    }
  }

  // Retrieve a value for a specific row
  public Icon getRowIcon(int row) {
    // Rows at or past pairCount() have no pair yet, so null is returned instead of calling
    // getPair.
    if (row < workingMap.pairCount()) {
      return workingMap.getPair(row).icon;
    }
    else {
      // Row not defined yet, return null by default
      return null;
    }
  }
  
  /*
   * Definitions for the User Grid and its Data Model
   */

  // Custom data model to pull data values from the object
  class DataModel implements GridDataModel {

    public DataModel() {}

    // Return the total number of rows, including default and extra row
    public int getNumRows() {
      // The extra row is the empty entry row. Typing a boundary into it adds a pair through
      // setCellValue. With 3 pairs the grid shows 4 rows.
      return workingMap.pairCount() + 1;
    }

    public boolean isCellEditable(int row, int column) {
      // Grid is read only in read only mode
      if (readOnly) {
        return false;
      }

      // Disable editing for the default value boundary. The default value is implicit.
      if (row == 0 && column == 0) {
        return false;
      }

      // Editable if the row is defined or if column is boundary. Only the boundary of the new row is editable.
      return (row < workingMap.pairCount()) || (column == 0);
    }

    public boolean clear(int row, int column) {
      return false; // Nothing is cleared
    }

    // Return the total number of columns(fields) for each record
    public int getNumColumns() {
      return 2;
    }

    // Return the row header value
    public Object getRowHeaderValue(int row) {
      // Always blank for this grid
      return "";
    }

    // Retrieve column header text for a specific column index
    public Object getColumnHeaderValue(int column) {
      if (column >= 0 && column < getNumColumns()) {
          return columnHeaders[column].text;
      } else {
        return "";
      }
    }

    // Retrieve the Help key for a specific column index
    public HelpInfo getColumnHeaderHelpInfo(int column) {
      if (column >= 0 && column < getNumColumns()) {
        return new HelpInfo(columnHeaders[column]);
      } else {
        return null;
      }
    }

    // Retrieve value for a specific row and column
    public Object getCellValue(int row, int column) {
      // Return the value held by the object for the column
      if (row < workingMap.pairCount()) {
        if (column == 0) {
          // Show "_Default_" for default range
          if (row == 0) {
            return bundle.getString("_Default_");
          }
          else {
            return getRowFieldData(row);
          }
        } else {
          Icon result = getRowIcon(row);
          // Return blank when no icon is set
          return (result != null)? result : "";
        }
      } else {
        // Row not defined yet, return blank by default
        return "";
      }
    }

    // Set the value for a specific row and column
    public boolean setCellValue(Object data, int row, int column) {
      // Before setting the information, make sure that the input row exists
      if (row >= workingMap.pairCount()) {
        // Add a new pair
        workingMap.addPair(new RangedStatusIconMap.FDIconPair((FieldData) workingMap.getDataField().clone(), null));
        // Repaint the table
        grid.repaint();
      }

      if (column == 0) {
        // Convert the input data to the current field data type.
        if (getRowFieldData(row).parse2(data.toString().trim(), null) > 0) {
          return true;
        }
      }
      else if (column == 1) {
        setRowIcon(row, data);
      }
      return false;
    }
  }

  class ValueGrid extends PopupMenuGrid implements ActionListener, GridCellRenderer {

    private GridCellRenderer textRenderer = new FieldGridTextRenderer();
    private FieldGridTextEditor dateEditor = new FieldGridTextEditor(sandbox);

    private GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer(textRenderer);
    private GridCellWithButtonEditor buttonEditor = new GridCellWithButtonEditor(dateEditor);
    
    public DefaultComboBoxModel iconModel = new DefaultComboBoxModel<>();
    public GridCellComboBoxEditor iconEditor = new GridCellComboBoxEditor(iconModel);

    // A 1x15 icon that shows as a 'blank' row
    public Object blankIcon = new Icon() {
      public void paintIcon(Component c, Graphics g, int x, int y) { }
      public int getIconWidth() { return 1; }
      public int getIconHeight() { return 15; }
    };
    
    public ValueGrid() {
      super(new DataModel(), null, null, false, true);
      setFixedColumns(2);
      
      buttonEditor.getButton().addActionListener(this);
      
      // Set up icon combo box
      iconModel.addElement(blankIcon);
      // The blank placeholder is added first so it sits ahead of the built-in icons.
      BuiltInIconsModel.findBuiltInIcon(iconModel, null, null);
    }

    /**
     * Use this grid as the renderer for date data (type code 4), the default renderer otherwise
     */
    public GridCellRenderer getCellRenderer(final int row, final int column, final Object data) {
      // The grid renders cells itself only for type code 4. prepareRenderer then adds the calendar
      // button to the focused column 0 cell.
      if (workingMap.getDataField().getTypeCode() == 4) {
        return this;
      }
      else {
        return super.getCellRenderer(row, column, data);
      }
    }

    /**
     * Return the appropriate editor based on the column ID
     */
    public GridCellEditor getCellEditor(final int row, final int column, final Object data) {
      if (column == 0) {
        if (workingMap.getDataField().getTypeCode() == 4) {
          return buttonEditor;
        }
        else {
          return super.getCellEditor(row, column, data);
        }
      }
      else {
        // Update the icon model with the latest selection for this row
        Icon currIcon = getRowIcon(row);
        if (currIcon == null) {
          // A row without an icon shows the blank placeholder, which was added as the first model
          // entry.
          iconModel.setSelectedItem(blankIcon);
        }
        else {
          iconModel.setSelectedItem(currIcon);
          // A built-in icon held by the row may be a different instance from the model entry. When
          // setSelectedItem does not select it, the matching entry is found and stored back into
          // the row, so later comparisons use the same instance.
          if (iconModel.getSelectedItem() != currIcon) { // This condition is true if internal item isn't found (just added)
            Icon newIcon = (Icon) BuiltInIconsModel.findIconInModel(iconModel, getRowIcon(row));
            iconModel.setSelectedItem(newIcon);
            // Update the icon in the object
            workingMap.getPair(row).icon = newIcon;
          }
        }
        return iconEditor;
      }
    }
    
    /**
     * Respond to the button click events for date values.
     */
    public void actionPerformed(final ActionEvent event) {
      if (event.getSource() == buttonEditor.getButton()) {
        CalendarDialog dlg = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultWorkSchedule(), dateEditor.getTextComponent().getText());
        dlg.show();
        String ret = dlg.getFormattedDate();

        if (ret != null) {
          dateEditor.setValue3(ret);
          // stopEditing commits the chosen date text through the normal editing path. When the
          // calendar is dismissed, the edit is cancelled.
          stopEditing();
        } 
        else {
          cancelEditing(); // cancel the editing
        }
        // The button editor wraps the text editor, so a second cancel also closes the button
        // editing after either branch.
        cancelEditing(); // cancel the button editing
      }
    }
    
    /**
     * We are the renderer(s).
     */
    @Override
    public Component prepareRenderer(GridCellRendererInfo rendererInfo, Object value) {
      if ((workingMap.getDataField().getTypeCode() == 4) && 
              (rendererInfo.getColumn() == 0) &&  rendererInfo.isFocused()) {
        return buttonRenderer.prepareRenderer(rendererInfo, value);
      } 
      else {
        // Plain text renderer otherwise
        return textRenderer.prepareRenderer(rendererInfo, value);
      }
    }
  }
  
  class TextPos {
    public String label;
    public int textPos;
    
    public TextPos(String displayString, int textPositionVal) {
      label = displayString;
      textPos = textPositionVal;
    }
    
    public String toString() {
      return label;
    }
  }

  // Controls and UI support Objects
  private ExtJLabel dataTypeLabel = new ExtJLabel();
  private ExtJComboBox dataTypeCombo = new ExtJComboBox();
  private ExtJLabel nameLabel = new ExtJLabel(bundle, "NameLabel"); //$NON-NLS-1$
  private ExtJTextField nameField = new ExtJTextField();
  private PopupMenuGrid grid;
  private ExtJLabel textPosLabel = new ExtJLabel(bundle, "TextPosLabel"); //$NON-NLS-1$
  private ExtJComboBox textPosCombo;
  private ExtJToolBar toolBar = new ExtJToolBar();
  private ExtJButton insertButton = new ExtJButton();
  private ExtJButton deleteButton = new ExtJButton();
  private ExtJRadioButton rangeButton = new ExtJRadioButton();
  private ExtJRadioButton exactMatchButton = new ExtJRadioButton();
  private JPanel buttonPanel = new JPanel();
  private ExtJButton cancelButton = new ExtJButton();
  private ExtJButton okButton = new ExtJButton();
  private ExtJButton helpButton = new ExtJButton();
  private GridLayout buttonLayout = new GridLayout();
  private ExtJButton moveUpButton = new ExtJButton();
  private ExtJButton moveDownButton = new ExtJButton();

  // Class data fields
  public Sandbox sandbox;
  private RangedStatusIconMap originalMap; // The actual List being edited and its clone
  private RangedStatusIconMap workingMap;  //   "
  private NamedItemList itemList; // The set of Lists that are being manipulated
  private boolean accepted; // True if data was accepted by the OK button
  public boolean readOnly; // True if no changes should be allowed

}
