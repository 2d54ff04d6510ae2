/*
 * Edits a matrix lookup's name, cell data type, row and column ranges and cell values, working on
 * a copy of the lookup that is passed in. The constructor copies the lookup and builds the widgets
 * in initialize. It then loads each axis mapper into either the simple-range fields or a slot
 * mapper, and calls updateMappers, which installs the mapper chosen by the radio buttons into the
 * copy and refreshes the grid. Radio, combo and range-field actions all go through refresh to
 * updateMappers, while leaving a range field reparses both axes and reformats their fields. OK
 * validates the name and references before setting the result read by getFieldData.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.MatrixLookupListPanel;
import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Each axis has two mappings: a RealValueMapper that mirrors the start, finish and interval
 * fields, and a SlotValueMapper for variable ranges. editedLookup points at whichever one the
 * radio buttons select.
 */
public class MatrixLookupDefDialog extends ExtJDialog {

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.MatrixLookupDefDialog");

    /**
     * Stays 0 until onOk passes every check, then becomes 1; onCancel sets it back to 0, and
     * getFieldData turns it into a boolean.
     */
    private int result = 0;


    private ExtJButton okButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();

    // Data Table
    private MatrixLookupDefDialog.DateInputGrid dateInputGrid;

    private ExtJLabel nameLabel = new ExtJLabel();
    private ExtJLabel dataTypeLabel = new ExtJLabel();
    private ExtJComboBox dataTypeComboBox = new ExtJComboBox();
    private ExtJTextField nameField = new ExtJTextField();
    private ExtJTitledPanel rowRangesPanel = new ExtJTitledPanel();
    private ExtJButton rowHeaderButton = new ExtJButton();
    private ExtJRadioButton simpleRowRadio = new ExtJRadioButton();
    private ExtJRadioButton variableRowRadio = new ExtJRadioButton();
    private JPanel rowRangePanel = new JPanel();
    private ExtJLabel startLabel = new ExtJLabel();
    private ExtJTextField intervalField = new ExtJTextField();
    private ExtJLabel intervalLabel = new ExtJLabel();
    private ExtJTextField startField = new ExtJTextField();
    private ExtJTextField finishField = new ExtJTextField();
    private ExtJLabel finishLabel = new ExtJLabel();
    private ExtJTitledPanel columnRangesPanel = new ExtJTitledPanel();
    private ExtJRadioButton simpleColumnRadio = new ExtJRadioButton();
    private ExtJButton colHeaderButton = new ExtJButton();
    private ExtJRadioButton variableColumnRadio = new ExtJRadioButton();
    private JPanel columnRangePanel = new JPanel();
    private ExtJTextField columnIntervalField = new ExtJTextField();
    private ExtJLabel columnIntervalLabel = new ExtJLabel();
    private ExtJTextField columnStartField = new ExtJTextField();
    private ExtJLabel columnStartLabel = new ExtJLabel();
    private ExtJLabel columnFinishLabel = new ExtJLabel();
    private ExtJTextField columnFinishField = new ExtJTextField();

    /**
     * Simple-range mappers exist even while variable mode is selected, so switching back to the
     * simple range reuses the last start, finish and interval values.
     */
    public MatrixLookup.RealValueMapper rowMapper;
    public MatrixLookup.RealValueMapper columnMapper;
    /**
     * Null until the axis is loaded as a slot mapper or first switched to variable mode; after
     * that the same instance is reused on later switches.
     */
    public MatrixLookup.ValueMapper rowSlotMapper;
    public MatrixLookup.ValueMapper columnSlotMapper;
    /**
     * The working copy that every control edits. This class only reads originalLookup, to build
     * the copy and, in onOk, to exclude it from the duplicate-name test and to compare
     * definitions.
     */
    public final MatrixLookup editedLookup;
    private MatrixLookup originalLookup;

    public Sandbox sandbox;
    /**
     * The constructor overwrites this before initialize runs, and initialize reads it to choose
     * the default button and the cancel button's text.
     */
    public boolean readOnly = true;

    public MatrixLookupDefDialog(Sandbox sandbox, MatrixLookup originalLookup, boolean readable) {
        super(Client.getMainFrame(), resourceBundle, "Maxtrix_Lookup_Definition", true, true);
        readOnly = readable;
        this.sandbox = sandbox;
        this.originalLookup = originalLookup;
        editedLookup = new MatrixLookup(originalLookup);
        try {
            // editedLookup must be assigned first, because the DateInputGrid built in initialize
            // passes it to its superclass. The rest of the constructor uses dateInputGrid, so this
            // call must come before it.
            initialize(editedLookup, sandbox);
        } catch (Throwable e) {
            // A failure is reported but not rethrown, so construction goes on with whatever
            // components were set up.
            ErrorProcessing.reportWithContext(e, "Matrix Lookup Dialog could not be initialized.");
        }
        dataTypeComboBox.setSelectedItem(editedLookup.cellTemplate.newWrapper());
        nameField.setLocalizedText(editedLookup.label);

        // In read-only mode only Cancel (labelled Close) and Help stay usable; the header buttons
        // and the grid are disabled later, in updateMappers.
        okButton.setVisible(!readOnly);
        dataTypeComboBox.setEnabled(!readOnly);
        nameField.setEnabled(!readOnly);
        variableRowRadio.setEnabled(!readOnly);
        simpleRowRadio.setEnabled(!readOnly);
        variableColumnRadio.setEnabled(!readOnly);
        simpleColumnRadio.setEnabled(!readOnly);
        intervalField.setEnabled(!readOnly);
        startField.setEnabled(!readOnly);
        finishField.setEnabled(!readOnly);
        columnIntervalField.setEnabled(!readOnly);
        columnStartField.setEnabled(!readOnly);
        columnFinishField.setEnabled(!readOnly);


        // A loaded slot mapper is copied into rowSlotMapper and put back into editedLookup, so
        // editedLookup.rowMapper == rowSlotMapper and the updateMappers call below does not reopen
        // the row header editor. A fresh RealValueMapper gives the simple-range fields values to
        // show in that case.
        if (editedLookup.rowMapper instanceof MatrixLookup.SlotValueMapper) {
            variableRowRadio.setSelected(true);
            rowMapper = new MatrixLookup.RealValueMapper(1.0, 3.0, 1.0);
            rowSlotMapper = editedLookup.rowMapper.copy();
            editedLookup.rowMapper = rowSlotMapper;
        } else if (editedLookup.rowMapper instanceof MatrixLookup.RealValueMapper) {
            simpleRowRadio.setSelected(true);
            // For a simple range rowSlotMapper stays null, so a later switch to variable mode
            // builds a slot mapper from whatever the range fields contain at that moment.
            rowMapper = (MatrixLookup.RealValueMapper) editedLookup.rowMapper.copy();
            rowSlotMapper = null;
        }

        // Values are shown through Double.toString, so a step of 1 appears as 1.0.
        intervalField.setText(Double.toString(rowMapper.step));
        startField.setText(Double.toString(rowMapper.minimum));
        finishField.setText(Double.toString(rowMapper.maximum));

        // Same loading rule as for rows, applied to the column mapper and its three fields.
        if (editedLookup.columnMapper instanceof MatrixLookup.SlotValueMapper) {
            variableColumnRadio.setSelected(true);
            columnMapper = new MatrixLookup.RealValueMapper(1.0, 3.0, 1.0);
            columnSlotMapper = editedLookup.columnMapper.copy();
            editedLookup.columnMapper = columnSlotMapper;
        } else if (editedLookup.columnMapper instanceof MatrixLookup.RealValueMapper) {
            simpleColumnRadio.setSelected(true);
            columnMapper = (MatrixLookup.RealValueMapper) editedLookup.columnMapper.copy();
            columnSlotMapper = null;
        }

        columnIntervalField.setText(Double.toString(columnMapper.step));
        columnStartField.setText(Double.toString(columnMapper.minimum));
        columnFinishField.setText(Double.toString(columnMapper.maximum));

        // Installs the selected mappers, applies the template and fills the grid; thanks to the
        // loading above, no header editor opens at start-up.
        updateMappers();

        dataTypeComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refresh(MatrixLookupDefDialog.this);
            }
        });

        // Shared by the four radio buttons and the six range fields, so each of these actions
        // re-runs updateMappers through refresh.
        ActionListener rangeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refresh(MatrixLookupDefDialog.this);
            }
        };

        variableColumnRadio.addActionListener(rangeListener);
        simpleColumnRadio.addActionListener(rangeListener);
        variableRowRadio.addActionListener(rangeListener);
        simpleRowRadio.addActionListener(rangeListener);
        columnFinishField.addActionListener(rangeListener);
        columnStartField.addActionListener(rangeListener);
        columnIntervalField.addActionListener(rangeListener);
        startField.addActionListener(rangeListener);
        finishField.addActionListener(rangeListener);
        intervalField.addActionListener(rangeListener);

        FocusListener rangeFocusListener = new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Both axes are reparsed whichever field lost focus, and the mapper values are
                // then written back. If setMinimum stores 5 for the text "5", the field shows 5.0
                // afterwards.
                rowMapper.setMinimum(getStartField(MatrixLookupDefDialog.this).getText());
                rowMapper.setMaximum(getFinishField(MatrixLookupDefDialog.this).getText());
                rowMapper.setStep(getIntervalField(MatrixLookupDefDialog.this).getText());

                columnMapper.setMinimum(getColumnStartField(MatrixLookupDefDialog.this).getText());
                columnMapper.setMaximum(getColumnFinishField(MatrixLookupDefDialog.this).getText());
                columnMapper.setStep(getColumnIntervalField(MatrixLookupDefDialog.this).getText());

                getIntervalField(MatrixLookupDefDialog.this).setText(Double.toString(rowMapper.step));
                getStartField(MatrixLookupDefDialog.this).setText(Double.toString(rowMapper.minimum));
                getFinishField(MatrixLookupDefDialog.this).setText(Double.toString(rowMapper.maximum));

                getColumnIntervalField(MatrixLookupDefDialog.this).setText(Double.toString(columnMapper.step));
                getColumnStartField(MatrixLookupDefDialog.this).setText(Double.toString(columnMapper.minimum));
                getColumnFinishField(MatrixLookupDefDialog.this).setText(Double.toString(columnMapper.maximum));

                // Reapplies the combo's type and redraws the grid, but does not call
                // updateMappers, so the mapper choice stays as it was.
                editedLookup.setTemplate((FieldData.Wrapper) getDataTypeComboBox(MatrixLookupDefDialog.this).getSelectedItem());

                getDateInputGrid(MatrixLookupDefDialog.this).refreshCells(-1, -1, -1, -1);
            }
        };

        columnFinishField.addFocusListener(rangeFocusListener);
        columnStartField.addFocusListener(rangeFocusListener);
        columnIntervalField.addFocusListener(rangeFocusListener);
        startField.addFocusListener(rangeFocusListener);
        finishField.addFocusListener(rangeFocusListener);
        intervalField.addFocusListener(rangeFocusListener);


        // Columns are sized before pack. The packed height is then raised by half with integer
        // arithmetic, so 400 becomes 600 and 401 becomes 601.
        dateInputGrid.resizeColumns(-1);
        pack();
        setSize(getSize().width, 3 * getSize().height / 2);
    }


    /**
     * Makes editedLookup agree with the radio buttons, range fields and data-type combo, then
     * redraws the grid. Switching an axis into variable mode opens its slot editor once. The
     * identity test against the slot mapper is true only while another mapper is installed, so
     * later refreshes in the same mode skip the editor.
     */
    private void updateMappers() {

        // Read before any header editor opens, and applied with setTemplate only after both axes
        // are set.
        Object selection = dataTypeComboBox.getSelectedItem();

        // switch the row and column mappers to match the selected range modes
        boolean isVarRow = variableRowRadio.isSelected();

        if (isVarRow) {
            //first the SLOTValueMapper
            if (editedLookup.rowMapper != rowSlotMapper) {
                // Built from the current range fields only the first time. Going back to simple
                // and then to variable again reuses the earlier slot mapper with its values,
                // though the editor opens again.
                if (rowSlotMapper == null) {
                    rowMapper.setMinimum(startField.getText());
                    rowMapper.setMaximum(finishField.getText());
                    rowMapper.setStep(intervalField.getText());
                    rowSlotMapper = new MatrixLookup.SlotValueMapper(rowMapper);
                }
                // Opens the row header editor right away, so the user sets the variable rows when
                // choosing the mode. The returned cells are stored unless the edit was abandoned.
                FieldData rowCells[][] = rowSlotMapper.editValues(true, editedLookup.cells, editedLookup.cellTemplate);
                if (rowCells != null) {
                    editedLookup.cells = rowCells;
                }
                dateInputGrid.resizeColumns(-1);
                editedLookup.rowMapper = rowSlotMapper;
            }
            editedLookup.rowMapper = rowSlotMapper;
        } else {
            // In simple mode the range fields are parsed on every refresh, so each radio click or
            // field action picks up the current text.
            rowMapper.setMinimum(startField.getText());
            rowMapper.setMaximum(finishField.getText());
            rowMapper.setStep(intervalField.getText());
            editedLookup.rowMapper = rowMapper;
        }

        // Only the controls of the selected mode are enabled, and none of them when read-only.
        rowHeaderButton.setEnabled(isVarRow && !readOnly);
        intervalField.setEnabled(!isVarRow && !readOnly);
        startField.setEnabled(!isVarRow && !readOnly);
        finishField.setEnabled(!isVarRow && !readOnly);


        boolean isVarCol = variableColumnRadio.isSelected();

        if (isVarCol) {
            // setup to use a variable column mapping
            if (editedLookup.columnMapper != columnSlotMapper) {
                if (columnSlotMapper == null) {
                    columnMapper.setMinimum(columnStartField.getText());
                    columnMapper.setMaximum(columnFinishField.getText());
                    columnMapper.setStep(columnIntervalField.getText());
                    columnSlotMapper = new MatrixLookup.SlotValueMapper(columnMapper);
                }
                editedLookup.columnMapper = columnSlotMapper;
                FieldData columnCells[][] = columnSlotMapper.editValues(false, editedLookup.cells, editedLookup.cellTemplate);
                if (columnCells != null) {
                    editedLookup.cells = columnCells;
                }
            }
        } else {
            columnMapper.setMinimum(columnStartField.getText());
            columnMapper.setMaximum(columnFinishField.getText());
            columnMapper.setStep(columnIntervalField.getText());
            editedLookup.columnMapper = columnMapper;
        }

        colHeaderButton.setEnabled(isVarCol && !readOnly);
        columnIntervalField.setEnabled(!isVarCol && !readOnly);
        columnStartField.setEnabled(!isVarCol && !readOnly);
        columnFinishField.setEnabled(!isVarCol && !readOnly);

        // Editing of grid cells follows the read-only flag on every refresh.
        dateInputGrid.setEnabled(!readOnly);
        editedLookup.setTemplate((FieldData.Wrapper) selection);
        dateInputGrid.refreshCells(-1, -1, -1, -1);
    }

    /*
      * Component initialization
      */
    public void initialize(final MatrixLookup lookup, final Sandbox sandbox) throws Exception {

        // SetName
        nameField.setName("tfName");
        dataTypeComboBox.setName("cbDataType");
        startField.setName("tfStart");
        finishField.setName("tfFinish");
        intervalField.setName("tfInterval");
        columnStartField.setName("tfStarta");
        columnFinishField.setName("tfFinisha");
        columnIntervalField.setName("tfIntervala");
        rowHeaderButton.setNameFromBundle(resourceBundle, "bRowHeaderValue");
        colHeaderButton.setNameFromBundle(resourceBundle, "bColHeaderValue");

        // The grid needs the sandbox passed to initialize and, through its superclass constructor,
        // editedLookup.
        dateInputGrid = new MatrixLookupDefDialog.DateInputGrid(sandbox);

        JPanel jPanel1 = new JPanel();
        jPanel1.setLayout(new ExtGridBagLayout());
        nameField.setColumns(25);
        getContentPane().setLayout(new ExtGridBagLayout());
        // The form panel fills the dialog at row 0 with full weight; the button row sits below it,
        // right-aligned and not stretched.
        getContentPane().add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        JPanel buttonPanel = new JPanel();
        GridLayout layout = new GridLayout();
        layout.setHgap(12);
        buttonPanel.setLayout(layout);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        okButton.setBundleText(resourceBundle, "OK");

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOk(e);
            }
        });

        // readOnly is already set by the constructor, so in read-only mode Enter triggers the
        // Close button rather than the hidden OK button.
        getRootPane().setDefaultButton(readOnly ? cancelButton : okButton);

        cancelButton.setBundleText(resourceBundle, readOnly ? "Close" : "Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel(e);
            }
        });
        helpButton.setBundleText(resourceBundle, "Help");
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onHelp(e);
            }
        });
        //icons
        rowHeaderButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        rowHeaderButton.setMargin(new Insets(2, 2, 2, 2));
        rowHeaderButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Enabled only in variable row mode, by which point rowSlotMapper has been set by
                // the constructor or by updateMappers. A null result leaves the cells untouched;
                // otherwise the new cells are stored, the mappers are re-run and the columns are
                // resized.
                FieldData cells[][] = rowSlotMapper.editValues(true, lookup.cells, lookup.cellTemplate);

                if (cells != null) {
                    lookup.cells = cells;
                    refresh(MatrixLookupDefDialog.this);
                    getDateInputGrid(MatrixLookupDefDialog.this).resizeColumns(-1);
                }
            }
        });

        colHeaderButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        colHeaderButton.setMargin(new Insets(2, 2, 2, 2));
        colHeaderButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Column counterpart of the row header handler, passing false as the first
                // editValues argument.
                FieldData cells[][] = columnSlotMapper.editValues(false, lookup.cells, lookup.cellTemplate);

                if (cells != null) {
                    lookup.cells = cells;
                    refresh(MatrixLookupDefDialog.this);
                }
            }
        });

        nameLabel.setBundleText(resourceBundle, "Matrix_Name_");
        nameLabel.setLabelFor(nameField);
        dataTypeLabel.setBundleText(resourceBundle, "Data_Type_");
        dataTypeLabel.setLabelFor(dataTypeComboBox);
        // The list of types comes from the sandbox passed in.
        dataTypeComboBox.setModel(FieldData.buildTypeComboModel(sandbox));
        rowRangesPanel.setLayout(new ExtGridBagLayout());
        rowRangesPanel.setTitleFromBundle(resourceBundle, "Row_Ranges");
        simpleRowRadio.bindBundle(resourceBundle, "Simple_Range_");
        variableRowRadio.bindBundle(resourceBundle, "Variable_Range");
        startLabel.setBundleText(resourceBundle, "Start_");
        finishLabel.setBundleText(resourceBundle, "Finish_");
        intervalLabel.setBundleText(resourceBundle, "Interval_Size_");
        intervalField.setColumns(5);
        startField.setColumns(5);
        finishField.setColumns(5);
        startLabel.setLabelFor(startField);
        finishLabel.setLabelFor(finishField);
        intervalLabel.setLabelFor(intervalField);
        columnRangesPanel.setLayout(new ExtGridBagLayout());
        columnRangesPanel.setTitleFromBundle(resourceBundle, "Column_Ranges");
        simpleColumnRadio.bindBundle(resourceBundle, "Simple_Range_2");
        variableColumnRadio.bindBundle(resourceBundle, "Variable_Range2");
        columnStartLabel.setBundleText(resourceBundle, "Start_2");
        columnFinishLabel.setBundleText(resourceBundle, "Finish_2");
        columnIntervalLabel.setBundleText(resourceBundle, "Interval_Size_2");
        columnIntervalField.setColumns(5);
        columnStartField.setColumns(5);
        columnFinishField.setColumns(5);
        columnStartLabel.setLabelFor(columnStartField);
        columnFinishLabel.setLabelFor(columnFinishField);
        columnIntervalLabel.setLabelFor(columnIntervalField);
        // jPanel1 holds the name at row 0, the data type at 1, row ranges at 3, column ranges at 6
        // and the grid at 10. Only the grid has weight, so it takes any extra space when the
        // dialog grows.
        jPanel1.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        jPanel1.add(dataTypeLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        jPanel1.add(dataTypeComboBox, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        jPanel1.add(nameField, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        jPanel1.add(rowRangesPanel, new GridBagConstraints(0, 3, 3, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        rowRangesPanel.add(simpleRowRadio, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        rowRangesPanel.add(rowRangePanel, new GridBagConstraints(2, 1, 5, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rowRangePanel.add(startLabel, null);
        rowRangePanel.add(startField, null);
        rowRangePanel.add(finishLabel, null);
        rowRangePanel.add(finishField, null);
        rowRangePanel.add(intervalLabel, null);
        rowRangePanel.add(intervalField, null);
        rowRangesPanel.add(variableRowRadio, new GridBagConstraints(1, 2, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        rowRangesPanel.add(rowHeaderButton, new GridBagConstraints(2, 2, 1, 2, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        jPanel1.add(columnRangesPanel, new GridBagConstraints(0, 6, 3, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        columnRangesPanel.add(columnRangePanel, new GridBagConstraints(2, 1, 4, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        columnRangePanel.add(columnStartLabel, null);
        columnRangePanel.add(columnStartField, null);
        columnRangePanel.add(columnFinishLabel, null);
        columnRangePanel.add(columnFinishField, null);
        columnRangePanel.add(columnIntervalLabel, null);
        columnRangePanel.add(columnIntervalField, null);
        columnRangesPanel.add(simpleColumnRadio, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        columnRangesPanel.add(variableColumnRadio, new GridBagConstraints(1, 2, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        columnRangesPanel.add(colHeaderButton, new GridBagConstraints(2, 2, 1, 2, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        // The groups keep at most one mode selected per axis; the constructor selects the initial
        // one.
        ButtonGroup rowGroup = new ButtonGroup();
        rowGroup.add(simpleRowRadio);
        rowGroup.add(variableRowRadio);
        ButtonGroup columnGroup = new ButtonGroup();
        columnGroup.add(simpleColumnRadio);
        columnGroup.add(variableColumnRadio);
        jPanel1.add(dateInputGrid, new GridBagConstraints(0, 10, 3, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }


    /**
     * True only when OK passed every check; Cancel, closing the window without OK, or a rejected
     * OK leaves it false.
     */
    public boolean getFieldData() {
        return result == 1;
    }

    public void onOk(ActionEvent e) {
        boolean ok = true;

        // The trimmed name is stored in the copy before validation, so a rejected OK still leaves
        // the new text in editedLookup.label.
        editedLookup.label.setText(nameField.getText().trim());

        // An empty or all-space name shows a message and keeps the dialog open.
        if (editedLookup.label.getText().length() < 1) {
            MessageDialog.showYesNoConfirm(MatrixLookupDefDialog.this, resourceBundle, "EmptyNotAllowed");
            return;
        }


        for (final MatrixLookup lookup : (Iterable<MatrixLookup>) sandbox.getMatrixLookups()) {
            // The original lookup is skipped by identity, so keeping the same name is accepted. A
            // name that Util.namesEqual matches to any other lookup in the sandbox is refused.
            if (lookup != originalLookup && Util.namesEqual(lookup.label.getText(), editedLookup.label.getText())) {
                MessageDialog.showYesNoConfirm(MatrixLookupDefDialog.this, resourceBundle, "DuplicatesNotAllowed");
                return;
            }
        }

        // References are searched only when the definition changed, and by the original name. If
        // any are found the user must confirm, and any answer other than 0 keeps the dialog open.
        if (!originalLookup.matchesDefinition(editedLookup)) {
            String references = MatrixLookupListPanel.findReferences(sandbox, originalLookup.label.getText());
            if (references.length() > 0) {
                Object args[] = {
                        originalLookup.label,
                        references
                };
                if (MessageDialog.showConfirm(
                            MatrixLookupDefDialog.this, resourceBundle,
                            "_0_is_used_by_the_following",
                            args) != 0) {
                    return;
                }
            }
        }

        if (ok) {
            result = 1;
            dispose();
        }
    }

    /**
     * The edits stay in editedLookup, but result 0 makes getFieldData report false.
     */
    public void onCancel(ActionEvent e) {
        result = 0;
        dispose();
    }

    public void onHelp(ActionEvent e) {
        openHelp("dlgTableLookupDefinition");
    }

    /**
     * Static entry point used by the listeners; it re-runs updateMappers for the given dialog.
     */
    static public void refresh(MatrixLookupDefDialog dialog) {
        dialog.updateMappers();
    }

    /**
     * These static accessors let the constructor's anonymous listeners reach the dialog's private
     * fields through MatrixLookupDefDialog.this.
     */
    static public ExtJTextField getStartField(MatrixLookupDefDialog dialog) {
        return dialog.startField;
    }

    static public ExtJTextField getFinishField(MatrixLookupDefDialog dialog) {
        return dialog.finishField;
    }

    static public ExtJTextField getIntervalField(MatrixLookupDefDialog dialog) {
        return dialog.intervalField;
    }

    static public ExtJTextField getColumnStartField(MatrixLookupDefDialog dialog) {
        return dialog.columnStartField;
    }

    static public ExtJTextField getColumnFinishField(MatrixLookupDefDialog dialog) {
        return dialog.columnFinishField;
    }

    static public ExtJTextField getColumnIntervalField(MatrixLookupDefDialog dialog) {
        return dialog.columnIntervalField;
    }

    static public ExtJComboBox getDataTypeComboBox(MatrixLookupDefDialog dialog) {
        return dialog.dataTypeComboBox;
    }

    static public MatrixLookupDefDialog.DateInputGrid getDateInputGrid(MatrixLookupDefDialog dialog) {
        return dialog.dateInputGrid;
    }

    /**
     * Inner grid that reads its enclosing dialog's editedLookup for both its data and the current
     * cell type. For template type code 4 it renders and edits cells itself; otherwise it defers
     * to PopupMenuGrid.
     */
    class DateInputGrid extends PopupMenuGrid implements ActionListener, GridCellRenderer {

        public Sandbox sandbox;
        private GridCellRenderer textRenderer;
        private GridCellWithButtonRenderer buttonRenderer;
        private FieldGridTextEditor textEditor;
        private GridCellWithButtonEditor buttonEditor;

        /**
         * One text renderer and one text editor are built and each is wrapped in a button variant;
         * the same instances serve every cell. The column model reports every column as visible.
         */
        public DateInputGrid(Sandbox sandbox) {
            super(editedLookup, null, new DefaultGridColumnModel() {
                @Override
                public boolean isColumnVisible(int modelColumn) {
                    return true;
                }
            }, false, false);
            textRenderer = new FieldGridTextRenderer();
            buttonRenderer = new GridCellWithButtonRenderer(textRenderer);
            // the editor is created before the sandbox field is assigned
            textEditor = new FieldGridTextEditor(sandbox);
            buttonEditor = new GridCellWithButtonEditor(textEditor);
            this.sandbox = sandbox;
            setFixedRowCount(2);
            setFixedColumnCount(2);
            // The grid listens to the editor's button, which opens the calendar in
            // actionPerformed.
            buttonEditor.getButton().addActionListener(this);
        }


        /**
         * Returning this routes rendering through prepareRenderer below, which picks the button or
         * plain-text look for each cell.
         */
        @Override
        public GridCellRenderer getCellRenderer(int row, int column, Object value) {
            // type code 4 is the date type
            if (editedLookup.getTemplate().getTypeCode() == 4) {
                return this;
            } else {
                return super.getCellRenderer(row, column, value);
            }
        }

        /**
         * Returns the editor to be used when editing a cell.
         * The editor can vary depending on given row and column indices, and value.
         *
         * @param row    row index of the edited cell.
         * @param column column index of the edited cell.
         * @param value  current value of the edited cell.
         * @return GridCellEditor  suitable for this cell.
         */
        @Override
        public GridCellEditor getCellEditor(int row, int column, Object value) {
            // For type code 4 every cell uses the shared button editor. The type is read from the
            // template on each call, so a combo change takes effect without rebuilding the grid.
            if (editedLookup.getTemplate().getTypeCode() == 4) {
                return buttonEditor;
            } else {
                return super.getCellEditor(row, column, value);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The calendar starts from the editor's current text and the sandbox's default work
            // schedule, and getFormattedDate is read after show returns. A non-null date is stored
            // in the editor and committed, while null ends the edit without storing anything.
            if (e.getSource() == buttonEditor.getButton()) {
                CalendarDialog calendarDialog = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultWorkSchedule(),
                                                                            textEditor.getTextComponent().getText());
                calendarDialog.show();

                if (calendarDialog.getFormattedDate() != null) {
                    textEditor.setValue3(calendarDialog.getFormattedDate());
                    commitEdit();
                } else {
                    endEdit();
                }
                endEdit();
            }
        }

        @Override
        public Component prepareRenderer(GridCellRendererInfo rendererInfo, Object value) {

            // The button look is limited to the focused cell whose column is not -1. All other
            // cells, and every cell of other types, use the plain-text renderer.
            if ((editedLookup.getTemplate().getTypeCode() == 4)
                && rendererInfo.getColumn() != -1
                && rendererInfo.isFocused()) {

                return buttonRenderer.prepareRenderer(rendererInfo, value);
            } else {
                return textRenderer.prepareRenderer(rendererInfo, value);
            }
        }
    }

}
