/*
 * Edits, in a modal dialog, a map from criteria to numeric values together with a parallel list of
 * weightings, shown as a three-column grid. The constructor splits the map into two vectors
 * (criteria and values) and copies the weightings into a third, and these three vectors are the
 * only data the grid works on. The inner DataModel reads and writes them through the static
 * accessors, and DataGrid gives column 2 a text-area editor. The toolbar buttons insert, delete
 * and move rows in all three vectors at the same index. Pressing OK rebuilds the caller's map and
 * list from the vectors; read-only mode hides the editing buttons and refuses writes.
 */
package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.TextAreaDialog;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JLabel;

/**
 * Every button registers this dialog as its listener, and actionPerformed tells the buttons apart
 * by event source.
 */
public class MetricFieldDialog extends ExtJDialog implements ActionListener
{
    public static ResourceBundle resources = ExtResourceBundle.forBaseName("portfoliocontrol.MetricFieldDialog");
    /**
     * One header info per grid column; entry 1 carries only a tip, because its caption comes from
     * the weighting label in getColumnHeaderValue.
     */
    private static final GridColHeaderInfo[] columnHeaders = new GridColHeaderInfo[3];

    static {
        columnHeaders[0] = new GridColHeaderInfo(resources, "Criteria");
        columnHeaders[1] = new GridColHeaderInfo(resources, null, "Col2_Tip");
        columnHeaders[2] = new GridColHeaderInfo(resources, "Description");
    }

    /**
     * Construct a modal editor dialog for an Metric Field.
     */
    public MetricFieldDialog(String dialogTitle, String weightingLabel, Map metricMap, Vector weightList, boolean isReadOnly)
    {
        // The field initializers (buttons, toolbar, panel, hint label, default weighting label)
        // run right after this super call and before the rest of the body, so all of them exist by
        // the time initComponents runs.
        super(Client.getMainFrame(), dialogTitle, true);
        // Replaces the resource default set by the field initializer, even when the argument is
        // null.
        m_weightingLabel = weightingLabel;

        setName("dlgMetricField");

        // Initialize dialog data
        m_metricMap = metricMap;
        // A null map or list is replaced by an empty one, so the loops below and the OK handler
        // always have an object to work on; the dialog then edits its own object.
        if (m_metricMap == null)
            m_metricMap = new LinkedHashMap();

        m_weightList = weightList;
        if (m_weightList == null)
            m_weightList = new Vector();

        m_isReadOnly = isReadOnly;

        // Working copies: index i of each vector is row i of the grid, and edits stay here until
        // OK copies them back.
        m_criterias = new Vector();
        m_metricValues = new Vector();
        m_weightings = new Vector();

        // Criteria and values are taken in the map's iteration order, which is insertion order
        // when the map is a LinkedHashMap, so the rows keep the caller's order.
        Iterator it = m_metricMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry metric = (Entry) it.next();
            Object key = metric.getKey();
            Object value = metric.getValue();
            m_criterias.add(key);
            m_metricValues.add(value);
        }
        m_weightings.addAll(m_weightList);
        // Pads with empty strings so that each criterion has a weighting; for example, a map of 3
        // entries with a list of 1 weighting w gives [w, "", ""].
        while (m_weightings.size() < m_metricMap.size())
            m_weightings.add("");

        // Instantiate the GUI model used by the grid.
        m_model = new DataModel();

        // Create the grid
        m_grid = new DataGrid(m_model, null, null, false, true);
        m_grid.setSelectionMode(2);

        // Build the dialog GUI
        try {
            // The model and grid must already exist, because initComponents borders the grid and
            // adds it; a failure is only reported, and construction carries on with whatever was
            // built.
            initComponents();
        }
        catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Initialization error in MetricFieldDialog");
        }

        setSize(375, 210);
        // Every button, toolbar buttons included, is handled by actionPerformed below.
        m_ok.addActionListener(this);
        m_cancel.addActionListener(this);
        m_help.addActionListener(this);
        insertButton.addActionListener(this);
        deleteButton.addActionListener(this);
        moveUpButton.addActionListener(this);
        moveDownButton.addActionListener(this);

        // This runs after initComponents so that it can replace the OK default button set there
        // with the cancel button, which is relabelled Close.
        if (m_isReadOnly)
        {
            m_ok.setVisible(false);

            // Change cancel button to close and make it the default.
            m_cancel.setBundleText(resources, "Close");
            getRootPane().setDefaultButton(m_cancel);

            deleteButton.setVisible(false);
            insertButton.setVisible(false);
            moveDownButton.setVisible(false);
            moveUpButton.setVisible(false);
        }
    }

    // ===============================================================================
    // Initializes the components of the dialog.
    // ===============================================================================
    private void initComponents() throws Exception
    {
        // Each toolbar action gets an empty caption, a tip key and an icon from the resources, and
        // is then installed on its button.
        ExtAction newAction;

        // Install the actions in the toolbar with their tips and icons
        newAction = new ExtAction(resources, "", "InsertBefore_Tip", ImageUtil.loadMenuIcon("insertbefore.png"));
        newAction.setPrimaryText("tbactionInsertRowBeforeDialog");
        insertButton.installAction(newAction);

        newAction = new ExtAction(resources, "", "ArrowUp_Tip", ImageUtil.loadMenuIcon("arrowup.png"));
        newAction.setPrimaryText("tbactionMoveRowUpDialog");
        moveUpButton.installAction(newAction);

        newAction = new ExtAction(resources, "", "ArrowDown_Tip", ImageUtil.loadMenuIcon("arrowdown.png"));
        newAction.setPrimaryText("tbactionMoveRowDownDialog");
        moveDownButton.installAction(newAction);

        newAction = new ExtAction(resources, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
        newAction.setPrimaryText("tbactionDeleteRowDialog");
        deleteButton.installAction(newAction);


        // Main layout is a grid/bag layout
        getContentPane().setLayout(new ExtGridBagLayout());

        m_grid.setBorder(BorderFactory.createLoweredBevelBorder());

        // The toolbar cannot be dragged off the dialog and takes no focus when clicked.
        m_toolBar.setRequestFocusEnabled(false);
        m_toolBar.setBorderPainted(false);
        m_toolBar.setFloatable(false);
        m_toolBar.add(insertButton);
        m_toolBar.add(deleteButton);
        m_toolBar.add(moveUpButton);
        m_toolBar.add(moveDownButton);

        // Take setting for button text from resources	
        m_cancel.setBundleText(resources, "Cancel");
        m_ok.setBundleText(resources, "OK");
        m_help.setBundleText(resources, "Help");

        // A GridLayout gives the OK, Cancel and Help buttons equal widths, with 12 pixels between
        // them.
        m_buttonPanel.setLayout(m_buttonLayout);
        m_buttonLayout.setHgap(12);

        // Make default ok button
        getRootPane().setDefaultButton(m_ok);

        // The GridBag rows, counted by gridy, are toolbar, grid, hint label and buttons; only the
        // grid has nonzero weights, so it takes all extra space when the dialog is resized.
        int gridy = 0;
        getContentPane().add(m_toolBar, new GridBagConstraints(0, gridy, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 6, 6, 6), 0, 0));
        gridy++;

        getContentPane().add(m_grid, new GridBagConstraints(0, gridy, 3, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));
        gridy++;

        // The row below the grid holds the field's hint (empty and hidden when there is none)
        m_hintLabel.setVisible(false);
        getContentPane().add(m_hintLabel, new GridBagConstraints(0, gridy, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 6, 6), 0, 0));
        gridy++;

        // Put the ok-cancel panel
        getContentPane().add(m_buttonPanel, new GridBagConstraints(0, gridy, 3, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        m_buttonPanel.add(m_ok, null);
        m_buttonPanel.add(m_cancel, null);
        m_buttonPanel.add(m_help, null);

        // Apropos read-only, disable the toolbar buttons.
        if (m_isReadOnly) {
            // The constructor also hides these buttons in read-only mode.
            insertButton.setEnabled(false);
            deleteButton.setEnabled(false);
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
        }
    }

    /**
     * Move a row in the list contained inside the specified vector.
     */
    public static void moveRowUp(Vector vector, int nRow)
    {
        // Row 0 and out-of-range rows leave the vector unchanged; for [a,b,c] and nRow 2 the
        // result is [a,c,b].
        if (nRow <= 0 || nRow >= vector.size())
            return;

        Object obj = vector.get(nRow);
        vector.remove(nRow);
        vector.insertElementAt(obj, nRow - 1);
    }

    /**
     * Move a row in the list contained inside the specified vector.
     */
    public static void moveRowDown(Vector vector, int nRow)
    {
        // Accepts nRow from 0 to size-2 only, since the last row has nowhere to go.
        if (nRow < 0 || nRow >= vector.size() - 1)
            return;

        // If it's the second to last row, then this job is similar to a moveup
        if (nRow == vector.size() - 2) {
            // For [a,b,c,d] and nRow 2, moving c down is the same as moving d up, which gives
            // [a,b,d,c].
            moveRowUp(vector, nRow + 1);
        }
        else {
            // For nRow 1, b is removed to give [a,c,d] and then inserted at 2 to give [a,c,b,d].
            Object obj = vector.get(nRow);
            vector.remove(nRow);
            vector.insertElementAt(obj, nRow + 1);
        }
    }

    @Override
    public void show()
    {
        // Focus is requested first because, for a modal dialog, super.show() does not return until
        // the dialog is closed.
        m_grid.requestFocus();
        super.show();
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Only OK writes back, and only when editable; in read-only mode OK just closes the dialog
        // like Cancel.
        if (event.getSource() == m_ok) {
            if (!m_isReadOnly) {
                // Synchronize result object with dialog components
                m_metricMap.clear();
                m_weightList.clear();
                int row;
                String crit;

                // Keys and weightings are written in row order, so the n-th weighting pairs with
                // the n-th key; for example, criteria ["a","","a","b"] give keys a and b, with the
                // weightings of rows 0 and 3.
                for (row = 0; row < m_criterias.size(); row++) {
                    crit = (String) m_criterias.get(row);
                    // Rows with a blank criterion are dropped with their value and weighting, so
                    // the map and list stay aligned. A row repeating an earlier criterion is
                    // dropped the same way, so the first occurrence is kept.
                    if (crit.trim().length() > 0 && !m_metricMap.containsKey(crit)) {
                        m_metricMap.put(crit, m_metricValues.get(row));
                        m_weightList.add(m_weightings.get(row));
                    }
                }
            }
            dispose();
        }
        else if (event.getSource() == m_cancel) {
            dispose();
        }
        else if (event.getSource() == m_help) {
            showHelp();
        }
        else if (event.getSource() == insertButton) {    // Insert a new row
            // The index from the grid sets the insertion point: the row count (the blank last row)
            // appends, a data row gets a blank row inserted before it, and a negative index adds
            // nothing.
            int rowIndex = m_grid.ClearSelection();
            if (rowIndex == m_criterias.size()) {
                m_criterias.add(new String(""));
                m_metricValues.add(new Double(0.0));
                m_weightings.add(new String(""));
            }
            else if (rowIndex >= 0) {
                m_criterias.insertElementAt(new String(""), rowIndex);
                m_metricValues.insertElementAt(new Double(0.0), rowIndex);
                m_weightings.insertElementAt(new String(""), rowIndex);
            }
            m_grid.repaint();
        }
        else if (event.getSource() == deleteButton) {  // Delete one or more selected rows
            int[] selectedRows = m_grid.getSelectedRows(true);
            // No selected row: fall back to the row given by the grid.
            if (selectedRows.length == 0) {
                selectedRows = new int[1];
                selectedRows[0] = m_grid.ClearSelection();
            }

            // Rows are removed from the highest index down so that a removal does not shift rows
            // still waiting; with rows 1 and 3 selected, removing 1 first would turn row 3 into
            // row 2.
            for (int i = selectedRows.length - 1; i >= 0; --i) {
                int rowIndex = selectedRows[i];
                // Indexes outside the data, such as the blank last row, are skipped.
                if (rowIndex >= 0 && rowIndex < m_criterias.size()) {
                    m_criterias.remove(rowIndex);
                    m_metricValues.remove(rowIndex);
                    m_weightings.remove(rowIndex);
                }
            }
            m_grid.repaint();
        }
        else if (event.getSource() == moveUpButton) {	// Move an existing row up
            int[] selectedRows = m_grid.getSelectedRows(true);
            // No selected row: fall back to the row given by the grid.
            if (selectedRows.length == 0) {
                selectedRows = new int[1];
                selectedRows[0] = m_grid.ClearSelection();
            }

            // The move runs only when the first array entry is above row 0, and entries are moved
            // in array order; for [2,3], row 2 goes to 1, then row 3 goes to 2, and the selection
            // becomes [1,2].
            if (selectedRows[0] > 0) {
                for (int i = 0; i < selectedRows.length; i++) {
                    int rowIndex = selectedRows[i];
                    moveRowUp(m_criterias, rowIndex);
                    moveRowUp(m_metricValues, rowIndex);
                    moveRowUp(m_weightings, rowIndex);

                    // Kept in step with the move so that the selection can be restored on the new
                    // positions.
                    selectedRows[i]--;
                }

                m_grid.scrollToRow(selectedRows[0]);

                // Restore the selection on the moved rows.
                m_grid.refreshSelection();
                m_grid.selectRows(selectedRows);

                m_grid.repaint();
            }
        }
        else if (event.getSource() == moveDownButton) {	// Move an existing row down
            int[] selectedRows = m_grid.getSelectedRows(true);
            // No selected row: fall back to the row given by the grid.
            if (selectedRows.length == 0) {
                selectedRows = new int[1];
                selectedRows[0] = m_grid.ClearSelection();
            }

            // Runs only when the last array entry is above the last data row, and works from the
            // end so that a moved row is not swapped back; with 4 rows and [1,2] selected, row 2
            // goes to 3, then row 1 goes to 2, and the selection becomes [2,3].
            if (selectedRows[selectedRows.length - 1] < m_criterias.size() - 1) {
                for (int i = selectedRows.length - 1; i >= 0; --i) {
                    int rowIndex = selectedRows[i];
                    moveRowDown(m_criterias, rowIndex);
                    moveRowDown(m_metricValues, rowIndex);
                    moveRowDown(m_weightings, rowIndex);

                    selectedRows[i]++;
                }

                m_grid.scrollToRow(selectedRows[0]);

                // Restore the selection on the moved rows.
                m_grid.refreshSelection();
                m_grid.selectRows(selectedRows);

                m_grid.repaint();
            }
        }
    }

    /**
     * Presents the dialog's three parallel vectors to the grid, reaching them through the static
     * accessors.
     */
    class DataModel implements GridDataModel
    {
        public DataModel() {}

        /**
         * Returns the number of rows in the model.
         */
        @Override
        public int getNumRows()
        {
            // One more than the data rows, because the last row is a blank entry row; with 2
            // criteria the grid shows 3 rows, and row 2 reads as empty cells.
            return getCriteria(MetricFieldDialog.this).size() + 1;
        }

        /**
         * Asks whether a cell is editable.
         */

        @Override
        public boolean isCellEditable(int nRow, int nCol)
        {
            // The same answer applies to every cell, so read-only mode locks the whole grid.
            return !isReadOnly(MetricFieldDialog.this);
        }

        @Override
        public boolean clear(int nRow, int nCol)
        {
            return false;
        }

        /**
         * Returns the number of columns in the model.
         */
        @Override
        public int getNumColumns()
        {
            return 3;
        }

        /**
         * Returns the header of the specified Row
         */
        @Override
        public Object getRowHeaderValue(int nRow)
        {
            return "";
        }

        /**
         * Returns the header of the specified column
         */
        @Override
        public Object getColumnHeaderValue(int nCol)
        {
            // Columns 0 and 2 take their captions from the header infos, column 1 uses the
            // dialog's weighting label, and any other column is blank.
            switch (nCol) {
                case 0:
                case 2:
                    return getFieldData()[nCol].text;
                case 1:
                    return getWeightingLabel(MetricFieldDialog.this);
            }
            return "";
        }

        /**
         * Return the help tool tip for the specified column.
         */
        @Override
        public HelpInfo getColumnHeaderHelpInfo(int col)
        {
            // Valid columns get help built from their header info; any other column gets null.
            if (col >= 0 && col < getNumColumns())
                return new HelpInfo(getFieldData()[col]);
            return null;
        }

        /**
         * Returns the object at the specified column / row
         */
        @Override
        public Object getCellValue(int nRow, int nCol)
        {
            // Column 0 reads the criteria, column 1 the metric values and column 2 the weightings;
            // a row past the end of its vector, such as the blank last row, reads as an empty
            // string.
            if (nCol == 0) {
                if (nRow < getCriteria(MetricFieldDialog.this).size())
                    return getCriteria(MetricFieldDialog.this).get(nRow);
            }
            else if (nCol == 1) {
                if (nRow < getValues(MetricFieldDialog.this).size())
                    return getValues(MetricFieldDialog.this).get(nRow);
            }
            else if (nCol == 2) {
                if (nRow < getWeights(MetricFieldDialog.this).size())
                    return getWeights(MetricFieldDialog.this).get(nRow);
            }
            return "";
        }

        /**
         * Sets the object at the specified column / row
         */
        @Override
        public boolean setCellValue(Object value, int nRow, int nCol)
        {
            // Read-only mode refuses every write and reports false.
            if (isReadOnly(MetricFieldDialog.this))
                return false;

            // A write at or past the end of a vector (the blank last row) appends a row to all
            // three vectors, with the new value in its column and defaults elsewhere (empty
            // string, 0.0), then repaints so that a fresh blank row appears.
            if (nCol == 0) {
                if (nRow < getCriteria(MetricFieldDialog.this).size())
                    getCriteria(MetricFieldDialog.this).set(nRow, value);
                else {
                    getCriteria(MetricFieldDialog.this).add(value);
                    getValues(MetricFieldDialog.this).add(new Double(0.0));
                    getWeights(MetricFieldDialog.this).add(new String(""));
                    getGrid(MetricFieldDialog.this).repaint();
                }
            }
            else if (nCol == 1) {
                // Column 1 always stores a Double: a Double is kept, and any other value is parsed
                // from its text, so "2.5" gives 2.5 and "abc" gives 0.0.
                Double d = new Double(0.0);
                if (value instanceof Double)
                    d = (Double) value;
                else
                    try {
                        d = new Double(value.toString());
                    }
                    catch (NumberFormatException ex) {
                        // Fall back to zero when the text is not a number.
                        d = new Double(0.0);
                    }

                if (nRow < getValues(MetricFieldDialog.this).size())
                    getValues(MetricFieldDialog.this).set(nRow, d);
                else {
                    getValues(MetricFieldDialog.this).add(d);
                    getCriteria(MetricFieldDialog.this).add(new String(""));
                    getWeights(MetricFieldDialog.this).add(new String(""));
                    getGrid(MetricFieldDialog.this).repaint();
                }

            }
            else if (nCol == 2) {
                if (nRow < getWeights(MetricFieldDialog.this).size())
                    getWeights(MetricFieldDialog.this).set(nRow, value);
                else {
                    getCriteria(MetricFieldDialog.this).add(new String(""));
                    getValues(MetricFieldDialog.this).add(new Double(0.0));
                    getWeights(MetricFieldDialog.this).add(value);
                    getGrid(MetricFieldDialog.this).repaint();
                }
            }
            return true;
        }
    }

    /**
     * This class is the specialized, grid used to display the Metric Field data
     */
    class DataGrid extends PopupMenuGrid
    {
        public DataGrid(GridDataModel aModel, GridRowModel aRowModel, GridColumnModel aColModel, boolean canSelectRows, boolean canSelectCols)
        {
            super(aModel, aRowModel, aColModel, canSelectRows, canSelectCols);
            setGridName("gridMetricField");
            // Set the col widths to minimum for a readable display
            getColumnModel().setColumnWidth(0, 100);
            getColumnModel().setColumnWidth(1, 100);
            getColumnModel().setColumnWidth(2, 200);
        }

        /**
         * Builds the column-2 editor for one row: a text field with a button that opens a
         * text-area dialog on the cell's current text; the row is captured, so each editor is
         * bound to its row.
         */
        public GridCellEditor createTextButtonEditor(final int row)
        {
            //	 Create the text/button editor
            final GridCellTextEditor txtEditor = new GridCellTextEditor();
            final GridCellWithButtonEditor container = new GridCellWithButtonEditor(txtEditor);

            // Install a listener for the button
            container.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Get current text
                    String text = (String) MetricFieldDialog.getModel(MetricFieldDialog.this).getCellValue(row, 2);

                    // Get description from user
                    TextAreaDialog dlg = new TextAreaDialog(Client.getMainFrame(), MetricFieldDialog.resources.getString("Enter_a_description_of_the"), text);
                    dlg.setMessageFromBundle(MetricFieldDialog.resources, "Description");
                    dlg.setHelpPage("dlgPortRankingDescription");
                    dlg.show();

                    // Only a dialog result of 1 writes the text back, through the model so that it
                    // gets the same read-only check and blank-row append as typed edits; the
                    // editor is closed in either case.
                    if (dlg.getResult() == 1) {
                        // Set modified object in the model
                        text = dlg.getText();
                        MetricFieldDialog.getModel(MetricFieldDialog.this).setCellValue(text, row, 2);
                        container.notifyValueChanged();
                    }
                    container.closeEditor();
                }
            });
            return container;
        }

        /**
         * Creates a cell editor object based on the type of the cell.
         */
        @Override
        public GridCellEditor getCellEditor(int row, int col, Object type)
        {
            // Column 2 gets a new text/button editor on each call; other columns get the grid's
            // default editor for the cell type.
            switch (col) {
                case 2: {
                    return createTextButtonEditor(row);
                }
            }
            return super.getCellEditor(row, col, type);
        }

        /**
         * Creates a cell renderer object based on the type of the cell.
         */
        @Override
        public GridCellRenderer getCellRenderer(int row, int col, Object type)
        {
            // Matches the column-2 editor with a label that has a button; other columns use the
            // default renderer.
            switch (col) {
                case 2: {
                    return new GridCellWithButtonRenderer(new GridCellLabelRenderer());
                }
            }
            return super.getCellRenderer(row, col, type);
        }
    }

    /**
     * The caller's map and list, or empty ones when null was passed; they are rewritten only when
     * OK is pressed in an editable dialog.
     */
    private Map m_metricMap;
    private Vector m_weightList;

    /**
     * Insert, delete, move and setCellValue's append all change these three vectors at the same
     * index.
     */
    private Vector m_criterias;
    private Vector m_metricValues;
    private Vector m_weightings;

    /**
     * Set once in the constructor and checked by both the model and the OK handler.
     */
    private boolean m_isReadOnly;

    private DataGrid m_grid;
    private DataModel m_model;
    private String m_weightingLabel = resources.getString("Weighting");

    // Buttons should be self-describing. No Tip!
    private ExtJToolBar m_toolBar = new ExtJToolBar();
    private ExtJButton insertButton = new ExtJButton();
    private ExtJButton deleteButton = new ExtJButton();

    private JPanel m_buttonPanel = new JPanel();
    private ExtJButton m_cancel = new ExtJButton();
    private ExtJButton m_ok = new ExtJButton();
    private ExtJButton m_help = new ExtJButton();
    private JLabel m_hintLabel = new JLabel();

    /** Shows the metrics field's hint below the grid; a null or empty hint hides the line. */
    public void setHint(String hint)
    {
        m_hintLabel.setText(hint == null ? "" : hint);
        m_hintLabel.setVisible(hint != null && hint.length() > 0);
    }

    private GridLayout m_buttonLayout = new GridLayout();
    private ExtJButton moveUpButton = new ExtJButton();
    private ExtJButton moveDownButton = new ExtJButton();

    /**
     * Static accessors through which the inner model and grid reach a dialog's state; they return
     * the dialog's own objects, so changes made through them change the dialog.
     */
    public static DataModel getModel(MetricFieldDialog dlg)
    {
        return dlg.m_model;
    }

    public static Vector getCriteria(MetricFieldDialog dlg)
    {
        return dlg.m_criterias;
    }

    public static boolean isReadOnly(MetricFieldDialog dlg)
    {
        return dlg.m_isReadOnly;
    }

    public static String getWeightingLabel(MetricFieldDialog dlg)
    {
        return dlg.m_weightingLabel;
    }

    /**
     * One array shared by every dialog, since the headers are static.
     */
    public static GridColHeaderInfo[] getFieldData()
    {
        return columnHeaders;
    }

    public static Vector getValues(MetricFieldDialog dlg)
    {
        return dlg.m_metricValues;
    }

    public static Vector getWeights(MetricFieldDialog dlg)
    {
        return dlg.m_weightings;
    }

    public static DataGrid getGrid(MetricFieldDialog dlg)
    {
        return dlg.m_grid;
    }
}
