/*
 * Modal dialog that edits the preferences object returned by prefs.clone(): the tab name, an
 * ordered list of columns with widths, the column sizing mode with a frozen-column count, and bit
 * masks for the field types and data types shown. The constructor clones the prefs, builds the
 * grid and the three tabs in buildUi, then routes every button to actionPerformed. The grid reads
 * and writes the prefs through the inner DataModel, and the toolbar buttons insert, delete and
 * reorder columns in the prefs right away. Only OK copies the other controls back into the prefs
 * and sets accepted, which callers read through isAccepted.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DefineFieldsPreferenceDialog extends ExtJDialog implements
        java.awt.event.ActionListener
{
    /**
     * Bundle for all labels, tips, button texts and grid header texts in this dialog.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle
            .loadBundle("setup.DefineFieldsPreferenceDialog");

    /**
     * Headers for the two grid columns, label and width, filled by the static block below;
     * DataModel reads them through getColumnHeaders.
     */
    private final static GridColHeaderInfo[] columnHeaders = new GridColHeaderInfo[2];

    static
    {
        columnHeaders[0] = new GridColHeaderInfo(resourceBundle, "Column");
        columnHeaders[1] = new GridColHeaderInfo(resourceBundle, "Width");
    }

    public DefineFieldsPreferenceDialog(FieldDefinitionGrid.Prefs prefs)
    {
        super(Client.getMainFrame(), resourceBundle, "Define_Fields_Tab", true);
        setName("dlgDefineFieldsPref");

        // The grid is built after this assignment because OutlineGrid's constructor reads prefs to
        // build its combo editor choices.
        this.prefs = (FieldDefinitionGrid.Prefs) prefs.clone();
        accepted = false;

        grid = new OutlineGrid(new DataModel(), null, null, false, true);
        grid.setSelectionMode(2);

        // The buttons are created by field initializers, so the listeners below can still be
        // attached if buildUi fails part way and the error is only reported.
        try
        {
            buildUi();
        }
        catch (Exception e)
        {
            ErrorProcessing.reportError(e, "Initialization error in PickListDialog");
        }

        setSize(375, 425);

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
        insertButton.addActionListener(this);
        deleteButton.addActionListener(this);
        moveUpButton.addActionListener(this);
        moveDownButton.addActionListener(this);
    }

    private void buildUi() throws Exception
    {
        // Each toolbar button gets an icon-and-tip action from the bundle; the same variable is
        // reused for all four actions.
        ExtAction da = new ExtAction(resourceBundle, "", "InsertBefore_Tip",
                ImageUtil.loadMenuIcon("insertbefore.png"));
        da.setPrimaryText("tbactionInsertRowBeforeDialog");
        insertButton.installAction(da);

        da = new ExtAction(resourceBundle, "", "ArrowUp_Tip", ImageUtil
                .loadMenuIcon("arrowup.png"));
        da.setPrimaryText("tbactionMoveRowUpDialog");
        moveUpButton.installAction(da);

        da = new ExtAction(resourceBundle, "", "ArrowDown_Tip", ImageUtil
                .loadMenuIcon("arrowdown.png"));
        da.setPrimaryText("tbactionMoveRowDownDialog");
        moveDownButton.installAction(da);

        da = new ExtAction(resourceBundle, "", "Delete_Tip", ImageUtil
                .loadMenuIcon("delete.png"));
        da.setPrimaryText("tbactionDeleteRowDialog");
        deleteButton.installAction(da);

        getContentPane().setLayout(new ExtGridBagLayout());
        grid.setBorder(BorderFactory.createLoweredBevelBorder());

        toolBar.setRequestFocusEnabled(false);
        toolBar.setBorderPainted(false);
        toolBar.setFloatable(false);

        toolBar.add(insertButton);
        toolBar.add(deleteButton);
        toolBar.add(moveUpButton);
        toolBar.add(moveDownButton);

        cancelButton.setBundleText(resourceBundle, "Cancel");
        okButton.setBundleText(resourceBundle, "OK");
        helpButton.setBundleText(resourceBundle, "Help");

        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setHgap(12);

        // With OK as the default button, Enter runs the OK branch of actionPerformed.
        getRootPane().setDefaultButton(okButton);

        ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
        // i counts content-pane rows: the tab name on row 0, the tabbed pane on row 1 and the
        // button panel on row 2.
        int i = 0;

        // tab name label
        ExtJLabel label = new ExtJLabel(resourceBundle, "Tab_Name_");
        getContentPane().add(label, new GridBagConstraints(0, i, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(8, 6, 6, 6),
                0, 0));

        // tab name text field
        tabNameField = new ExtJTextField(prefs.name);
        tabNameField.setName("tfTabName");
        getContentPane().add(tabNameField,
                new GridBagConstraints(1, i, 2, 1, 1.0, 0.0,
            GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(8, 6, 6, 6),
               0,0));

        i++;

        label.setLabelFor(tabNameField);

        ExtJPanel columnsPanel = new ExtJPanel(new ExtGridBagLayout());
        // j counts rows inside the Columns tab: toolbar, grid, auto-size radio, scroll radio, then
        // the frozen-columns label and field.
        int j = 0;
        columnsPanel.add(toolBar, new GridBagConstraints(0, j, 3, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(12, 6, 6, 6), 0, 0));
        j++;
        columnsPanel.add(grid, new GridBagConstraints(0, j, 3, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 6, 6, 6), 0, 0));
        j++;

        autoSizeRadio = new ExtJRadioButton(resourceBundle, "Automatically_size_columns");
        columnsPanel.add(autoSizeRadio, new GridBagConstraints(0, j, 3, 1,
                1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 6), 0, 0));
        j++;

        ExtJRadioButton scrollRadio = new ExtJRadioButton(resourceBundle, "Scroll");
        columnsPanel.add(scrollRadio, new GridBagConstraints(0, j, 2, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(3, 6, 0, 6), 0, 0));
        j++;

        frozenColsLabel = new ExtJLabel(resourceBundle, "Frozen_Columns_");
        columnsPanel.add(frozenColsLabel, new GridBagConstraints(0, j, 2, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 30, 6, 6), 0, 0));
        frozenColsField = new ExtJTextField();
        frozenColsField.setColumns(3);
        frozenColsField.setName("tfFrozenCols");
        columnsPanel.add(frozenColsField, new GridBagConstraints(2, j, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 6, 6, 6), 0, 0));
        j++;

      frozenColsLabel.setLabelFor(frozenColsField);

        // Grouping makes the two sizing radios mutually exclusive.
        ButtonGroup widthChoiceGroup = new ButtonGroup();
        widthChoiceGroup.add(scrollRadio);
        widthChoiceGroup.add(autoSizeRadio);

        // sortColumn also encodes the sizing mode. A negative value selects auto-size, disables
        // the frozen field and remembers "0". Any other value selects scroll mode and shows the
        // value as the frozen count; for example, 2 shows "2".
        if (prefs.sortColumn < 0)
        {
            autoSizeRadio.setSelected(true);
            frozenColsField.setEnabled(false);
            frozenColsLabel.setEnabled(false);
            frozenColsValue = "0";
        }
        else
        {
            scrollRadio.setSelected(true);
            frozenColsField.setEnabled(true);
            frozenColsLabel.setEnabled(true);
            frozenColsValue = Integer.toString(prefs.sortColumn);
            frozenColsField.setText(frozenColsValue);
        }

        // Both radios call updateFrozenColumns, so the frozen field's enabled state and text
        // follow the selection.
        autoSizeRadio.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                updateFrozenColumns();
            }
        });
        scrollRadio.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                updateFrozenColumns();
            }
        });

        tabbedPane.addTabFromBundle(columnsPanel, resourceBundle, "Columns");

        ExtJPanel fieldTypesPanel = new ExtJTitledPanel(new ExtGridBagLayout());
        ((ExtJTitledPanel)fieldTypesPanel).setTitleFromBundle(null, ""); // don't display a border title

        int fieldTypePos = 0;

        builtInCheck = new ExtJCheckBox(resourceBundle, "Built_In");
        // Each checkbox reflects one bit of fieldTypeMask: 1 built-in, 4 filter, 2 formula, 8
        // user-defined, 0x2000 view-based. The OK branch writes the same bits back.
        builtInCheck.setSelected((prefs.fieldTypeMask & 1) != 0);
        fieldTypesPanel.add(builtInCheck, new GridBagConstraints(0, fieldTypePos++, 1, 1,
                                0.0, 0.0, GridBagConstraints.WEST,
                                GridBagConstraints.NONE,
                                new Insets(3, 7, 0, 0),
                                0, 0));

        filterCheck = new ExtJCheckBox(resourceBundle, "Filter");
        filterCheck.setSelected((prefs.fieldTypeMask & 4) != 0);
        fieldTypesPanel.add(filterCheck, new GridBagConstraints(0, fieldTypePos++, 1, 1,
                                0.0, 0.0, GridBagConstraints.WEST,
                                GridBagConstraints.NONE,
                                new Insets(3, 7, 0, 0),
                                0, 0));

        formulaCheck = new ExtJCheckBox(resourceBundle, "Formula");
        formulaCheck.setSelected((prefs.fieldTypeMask & 2) != 0);
        fieldTypesPanel.add(formulaCheck, new GridBagConstraints(0, fieldTypePos++, 1, 1,
                                0.0, 0.0, GridBagConstraints.WEST,
                                GridBagConstraints.NONE,
                                new Insets(3, 7, 0, 0),
                                0, 0));

        userDefinedCheck = new ExtJCheckBox(resourceBundle, "User_Defined");
        userDefinedCheck.setSelected((prefs.fieldTypeMask & 8) != 0);
        fieldTypesPanel.add(userDefinedCheck, new GridBagConstraints(0, fieldTypePos++, 1, 1,
                                0.0, 0.0, GridBagConstraints.WEST,
                                GridBagConstraints.NONE,
                                new Insets(3, 7, 0, 0),
                                0, 0));

        viewBasedCheck = new ExtJCheckBox(resourceBundle, "View_Based");
        viewBasedCheck.setSelected((prefs.fieldTypeMask & 0x2000) != 0);
        fieldTypesPanel.add(viewBasedCheck, new GridBagConstraints(0, fieldTypePos++, 1, 1,
                                0.0, 0.0, GridBagConstraints.WEST,
                                GridBagConstraints.NONE,
                                new Insets(3, 7, 0, 0),
                                0, 0));

        // An empty label with weight 1 in column 1 takes up the spare space, so the checkboxes
        // stay packed at the top left.
        fieldTypesPanel.add(new JLabel(), new GridBagConstraints(1, fieldTypePos++, 1, 1,
                                1.0, 1.0, GridBagConstraints.WEST,
                                GridBagConstraints.BOTH,
                                new Insets(3, 7, 0, 0),
                                0, 0));


        tabbedPane.addTabFromBundle(fieldTypesPanel, resourceBundle, "Field_Types_Shown");

        ExtJPanel dataTypesPanel = new ExtJTitledPanel(new ExtGridBagLayout());
        ((ExtJTitledPanel)dataTypesPanel).setTitleFromBundle(null, ""); // don't display a border title

        // One checkbox and one wrapper are made per entry of the type combo model, and the two
        // arrays share indexes so OK can pair them again.
        DefaultComboBoxModel el = FieldData.buildTypeComboModel(Util.getSandbox());

        // perColumn is the size divided by 3, rounded up, and checkboxes fill up to three columns
        // from top to bottom. For example, 8 types give (8+2)/3 = 3, so positions 0 to 7 go to
        // columns 0,0,0,1,1,1,2,2 at rows pos%3.
        int perColumn = (el.getSize() + 2) / 3;

        int dataTypePos = 0;
        dataTypeChecks = new ExtJCheckBox[el.getSize()];
        fieldWrappers = new FieldData.Wrapper[el.getSize()];
        for (int x = 0; x < el.getSize(); x++)
        {
            fieldWrappers[x] = (FieldData.Wrapper)el.getElementAt(x);
            dataTypeChecks[x] = new ExtJCheckBox(((FieldData.Wrapper)
                                el.getElementAt(x)).toString());

            // The tip key is "chkDataType" followed by the wrapper's code when its owner's type id
            // is 2 and the code is non-zero, and otherwise by the owner's type id; type id 5 gives
            // "chkDataType5_Tip".
            String key = "chkDataType";

            if ((fieldWrappers[x].getOwner().getTypeId() == 2) &&
                (fieldWrappers[x].getCode() != 0))
            {
                key = key + fieldWrappers[x].getCode();
            }
            else
            {
                key = key + fieldWrappers[x].getOwner().getTypeId();
            }

            String tipKey = key + "_Tip";

            dataTypeChecks[x].setTipKeyFromBundle(resourceBundle, tipKey);
            //reload the preferences
            if (fieldWrappers[x].getCode() != 0)
            {
                if ((prefs.specialTypeMask & fieldWrappers[x].getCode()) != 0)
                {
                    dataTypeChecks[x].setSelected(true);
                }
            }
            else if ((prefs.dataTypeMask & (1 << fieldWrappers[x].getType())) !=
                     0)
            {
                dataTypeChecks[x].setSelected(true);
            }

            dataTypesPanel.add(dataTypeChecks[x], new GridBagConstraints(dataTypePos / perColumn,
                                                   dataTypePos % perColumn, 1, 1,
                                                   0.0, 0.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(3, 7, 0, 0),
                                                   0, 0));
            dataTypePos++;

        }

        // A filler in column 3, below the last row, carries the weight so extra space gathers at
        // the bottom right.
        dataTypesPanel.add(new JLabel(), new GridBagConstraints(3, perColumn + 1, 1, 1,
                                1.0, 1.0, GridBagConstraints.WEST,
                                GridBagConstraints.NONE,
                                new Insets(3, 7, 0, 0),
                                0, 0));

        tabbedPane.addTabFromBundle(dataTypesPanel, resourceBundle, "Data_Types_Shown");

        getContentPane().add(tabbedPane,
                             new GridBagConstraints(0, i, 3, 1, 1.0, 1.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(3, 6, 0, 6),
                                                    0, 0));
        i++;

        getContentPane().add(buttonPanel,
                             new GridBagConstraints(0, i, 3, 1, 0.0, 0.0,
                                                    GridBagConstraints.EAST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(6, 6, 6, 6),
                                                    0, 0));

        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);

    }

        /**
         * Switching to auto-size saves the typed text in frozenColsValue and clears the field.
         * Switching back restores that text, so the count survives toggling the radios.
         */
        public void updateFrozenColumns()
        {
            if (autoSizeRadio.isSelected())
            {
                frozenColsField.setEnabled(false);
                frozenColsLabel.setEnabled(false);
                frozenColsValue = frozenColsField.getText();
                frozenColsField.setText("");
            }
            else
            {
                frozenColsField.setEnabled(true);
                frozenColsLabel.setEnabled(true);
                frozenColsField.setText(frozenColsValue);
            }
        }

    public void show()
    {
        // Grid focus is requested before the dialog is shown.
        grid.requestFocus();
        super.show();
    }

    public boolean isAccepted()
    {
        return accepted;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == okButton)
        {
            accepted = true;
            // Columns whose default label is null or empty are dropped through the iterator's
            // remove, so blank entries are not kept in the prefs.
            for (Iterator i = prefs.columnIterator(); i.hasNext(); )
            {
                String s = ((FieldDefinitionGrid.ColumnObject)i.next()).getDefaultLabel();
                if (s == null || s.length() == 0) i.remove();
            }

            String newName = tabNameField.getText();
            // An empty field or an unchanged name leaves both name and bundle as they were; a new
            // name replaces the name and clears bundle.
            if ((newName.length() > 0) && (!newName.equals(prefs.toString())))
            {
                prefs.name = newName;
                prefs.bundle = null;
            }

            if (autoSizeRadio.isSelected())
            {
                // -1 marks auto-size, which buildUi reads back through its sortColumn < 0 test.
                prefs.sortColumn = -1;
            }
            else
            {
                // 0 is kept when the text is not an integer; "abc" stores 0 and "3" stores 3.
                prefs.sortColumn = 0;
                try
                {
                    prefs.sortColumn = Integer.parseInt(frozenColsField.getText());
                }
                catch (NumberFormatException ex)
                {
                }
            }

            // fieldTypeMask is rebuilt from zero, so only the five bits below can be set
            // afterwards.
            prefs.fieldTypeMask = 0;
            if (builtInCheck.isSelected())
            {
                prefs.fieldTypeMask |= 1;
            }
            if (filterCheck.isSelected())
            {
                prefs.fieldTypeMask |= 4;
            }
            if (formulaCheck.isSelected())
            {
                prefs.fieldTypeMask |= 2;
            }
            if (userDefinedCheck.isSelected())
            {
                prefs.fieldTypeMask |= 8;
            }
            if (viewBasedCheck.isSelected())
            {
                prefs.fieldTypeMask |= 0x2000;
            }

            // specialTypeMask and dataTypeMask are instead changed bit by bit, so bits that belong
            // to no listed type keep their earlier value.
            for (int x = 0; x < fieldWrappers.length; x++)
            {
                if (fieldWrappers[x].getCode() != 0)
                {
                    int nCode;
                    nCode = fieldWrappers[x].getCode();
                    if (dataTypeChecks[x].isSelected())
                    {
                        prefs.specialTypeMask |= nCode;
                    }
                    else
                    {
                        prefs.specialTypeMask &= ~nCode;
                    }
                }
                else
                {
                    int masks;
                    masks = 1 << fieldWrappers[x].getType();
                    if (dataTypeChecks[x].isSelected())
                    {
                        prefs.dataTypeMask |= masks;
                    }
                    else
                    {
                        prefs.dataTypeMask &= ~masks;
                    }
                }
            }

            dispose();
        }
        else if (e.getSource() == cancelButton)
        {
            dispose();
        }
        else if (e.getSource() == helpButton)
        {
            openHelp("dlgDefineFieldsTab");
        }
        else if (e.getSource() == insertButton)
        {
            // A current row equal to columnCount is the trailing blank row, so insertColumn(-1) is
            // used there, the same call setCellValue uses to add past the end. Any other current
            // row inserts at that row, clamped to at least 0.
            if (grid.getCurrentRow() == prefs.columnCount()) prefs.insertColumn(-1);
            else prefs.insertColumn(Math.max(grid.getCurrentRow(), 0));
            grid.repaint();
        }
        else if (e.getSource() == deleteButton)
        {
            // Walks the selection from its end; when indexes ascend, removing later rows first
            // keeps earlier indexes valid. The blank row at index columnCount is skipped.
            int[] selected = grid.getSelectedRows(true);
            for (int i = selected.length - 1; i >= 0; i--)
            {
                if (selected[i] < prefs.columnCount()) prefs.removeColumn(selected[i]);
            }

            grid.repaint();
        }
        else if (e.getSource() == moveUpButton)
        {
            // With nothing selected, the current row is moved instead. Rows move only when the
            // first one is above row 0, and the selection moves with them; for example, {2,3}
            // becomes {1,2}.
            int[] selected = grid.getSelectedRows(true);
            if (selected.length == 0)
            {
                selected = new int[1];
                selected[0] = grid.getCurrentRow();
            }

            if (selected[0] > 0)
            {
                for (int i = 0; i < selected.length; i++)
                {
                    int row = selected[i];
                    prefs.moveColumnUp(row);
                    selected[i]--;
                }
                grid.setCurrentRow(selected[0]);
                grid.clearSelection();
                grid.selectRows(selected);
                grid.repaint();
            }
        }
        else if (e.getSource() == moveDownButton)
        {
            // Rows move only when the last one is below the last column index, and they are
            // processed from last to first. For example, with 5 columns {1,2} becomes {2,3}, while
            // {3,4} does not move.
            int[] selected = grid.getSelectedRows(true);
            if (selected.length == 0)
            {
                selected = new int[1];
                selected[0] = grid.getCurrentRow();
            }

            if (selected[selected.length - 1] < (prefs.columnCount() - 1))
            {
                for (int i = selected.length - 1; i >= 0; i--)
                {
                    int row = selected[i];
                    prefs.moveColumnDown(row);
                    selected[i]++;
                }
                grid.setCurrentRow(selected[0]);
                grid.clearSelection();
                grid.selectRows(selected);
                grid.repaint();
            }
        }
    }

    public static GridColHeaderInfo[] getColumnHeaders()
    {
        return columnHeaders;
    }

    /**
     * Exposes one row per column in prefs plus one trailing blank row for adding a column; grid
     * column 0 is the label and column 1 is the width.
     */
    class DataModel implements GridDataModel
    {
        public int getNumRows()
        {
            return prefs.columnCount() + 1;
        }

        public boolean isCellEditable(int row, int col)
        {
            return true;
        }

        public boolean clear(int row, int col)
        {
            return false;
        }

        public int getNumColumns()
        {
            return 2;
        }

        public Object getRowHeaderValue(int row)
        {
            return "";
        }

        public Object getColumnHeaderValue(int col)
        {
            if (col < 0 || col >= getNumColumns()) return "";
            return getColumnHeaders()[col].text;
        }

        public HelpInfo getColumnHeaderHelpInfo(int col)
        {
            if (col < 0 || col >= getNumColumns()) return null;
            return new HelpInfo(getColumnHeaders()[col]);
        }

        public Object getCellValue(int row, int col)
        {
            // Rows at or past columnCount, the blank row, show an empty string.
            if ((col != 0 && col != 1) || row >= prefs.columnCount()) return "";
            FieldDefinitionGrid.ColumnObject col2 = prefs.getColumn(row);
            return col == 0 ? col2.getDefaultLabel() : new Integer(col2.getWidth());
        }

        /**
         * Editing the blank row first appends a new column. The label column copies the chosen
         * value through copyFrom. The width column takes an Integer or numeric text and ignores
         * negatives or text that won't parse; "120" sets 120 and "x" leaves the width as it was.
         * The result is always true.
         */
        public boolean setCellValue(Object newValue, int row, int col)
        {
            if (col != 0 && col != 1) return true;
            Object oldValue = prefs.getColumn(row);
            FieldDefinitionGrid.ColumnObject col2;
            if (row >= prefs.columnCount())
            {
                col2 = prefs.insertColumn(-1);
            }
            else
            {
                col2 = prefs.getColumn(row);
            }
            if (col == 0)
            {
                col2.copyFrom(newValue);
            }
            else
            {
                int width = -1;
                if (newValue instanceof Integer) width = ((Integer)newValue).intValue();
                else
                {
                    try
                    {
                        width = Integer.parseInt(newValue.toString());
                    }
                    catch (NumberFormatException ex)
                    {
                        // just ignore error - width will be -1
                    }
                }

                if (width >= 0)
                {
                    col2.setWidth(width);
                }
            }
            return true;
        }
    }

    /**
     * Grid whose column 0 uses a combo renderer and editor, with the editor's choices taken from
     * prefs.buildAllColumns; column 1 uses the default cell handling of the superclass.
     */
    class OutlineGrid extends PopupMenuGrid
    {
        public GridCellComboBoxRenderer renderer;

        public GridCellComboBoxEditor editor;

        public OutlineGrid(GridDataModel data, GridRowModel rowModel,
                           GridColumnModel colModel, boolean showRowHeader,
                           boolean showColHeader)
        {
            super(data, rowModel, colModel, showRowHeader, showColHeader);
            setGridName("gridDefineFieldPreference");

            renderer = new GridCellComboBoxRenderer();

            editor = new GridCellComboBoxEditor(new DefaultComboBoxModel(
                    prefs.buildAllColumns(Util.getSession())));
        }

        public GridCellEditor getCellEditor(int row, int col, Object value)
        {
            if (col == 0)
            {
                return editor;
            }
            else
            {
                return super.getCellEditor(row, col, value);
            }
        }

        public GridCellRenderer getCellRenderer(int row, int col, Object value)
        {
            if (col == 0)
            {
                return renderer;
            }
            else
            {
                return super.getCellRenderer(row, col, value);
            }
        }
    }

    private OutlineGrid grid;

    private ExtJToolBar toolBar = new ExtJToolBar();
    private ExtJButton insertButton = new ExtJButton();
    private ExtJButton deleteButton = new ExtJButton();
    private JPanel buttonPanel = new JPanel();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private GridLayout buttonLayout = new GridLayout();
    private ExtJButton moveUpButton = new ExtJButton();
    private ExtJButton moveDownButton = new ExtJButton();
    private ExtJRadioButton autoSizeRadio;
    private ExtJTextField frozenColsField;
    private ExtJLabel frozenColsLabel;
    private ExtJTextField tabNameField;

    private ExtJCheckBox builtInCheck;
    private ExtJCheckBox filterCheck;
    private ExtJCheckBox formulaCheck;
    private ExtJCheckBox userDefinedCheck;
    private ExtJCheckBox viewBasedCheck;

    /**
     * Shares indexes with fieldWrappers, one checkbox per data type entry.
     */
    public ExtJCheckBox dataTypeChecks[];
    public FieldData.Wrapper fieldWrappers[];
    /**
     * The prefs copy this dialog edits; callers read it after isAccepted returns true.
     */
    public FieldDefinitionGrid.Prefs prefs;
    private boolean accepted;
    /**
     * Holds the frozen-columns text while auto-size is selected, so updateFrozenColumns can
     * restore it.
     */
    public String frozenColsValue;
}
