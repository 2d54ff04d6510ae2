/*
 * Lets the user edit a list of time axis lines in a modal dialog, working directly on the list
 * passed to the constructor rather than on a copy. A one-column grid shows the lines through the
 * inner DataModel, which reads and writes that list, so typing, inserting, deleting and moving all
 * change the caller's list at once. Column 0 is edited with a combo box that holds the time scales
 * followed by the current sandbox's intervals. Button and toolbar clicks all go to
 * actionPerformed; OK marks the dialog confirmed and drops null or empty lines before closing, and
 * Cancel just closes. Callers show the dialog and then ask getFieldData whether it was confirmed.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * Dialog used to edit the lines of a time axis definition.
 * Consists of a single column grid in which the user picks each line from a list of time scales and intervals
 */
public class TimeAxisDialog extends ExtJDialog implements ActionListener {
    public static ResourceBundle resources = ExtResourceBundle.forBaseName("reports.TimeAxisDialog");

    /**
     * Grid column header info describing "Interval" column
     */
    private static final GridColHeaderInfo intervalHeader = new GridColHeaderInfo(resources, "Interval");

    /**
     * The lines being edited, one per grid row.
     */
    private LinkedNodeList lines;

    /**
     * Indicates if the dialog was OK'd (true) or cancelled
     */
    private boolean confirmed;


    /**
     * The grid which contains the lines
     */
    private PopupMenuGrid grid;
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


    /**
     * Constructor.
     * @param lines - the time axis lines to edit
     */
    public TimeAxisDialog(LinkedNodeList lines) {
        // The dialog is modal and owned by the client's main frame; the title comes from the
        // bundle key.
        super(Client.getMainFrame(), resources, "Time_Axis_Line_Definition", true);
        this.lines = lines;
        confirmed = false;

        // Create combo box editor which contains the possible intervals
        DefaultComboBoxModel cb = new DefaultComboBoxModel();

        // Time scales are added first, so they come before the sandbox intervals in the combo
        // list.
        ExtIterator it = TimeScale.iterator(false);
        for (it.reset(); it.hasNext(); ) {
            cb.addElement(it.next());
        }

        it = Util.getCurrentSandbox().getIntervals().extIterator();
        // The loop body is empty: each pass adds the iterator's current element and then advances,
        // unlike the loop above, which adds what next returns.
        for (it.reset(); it.hasNext(); cb.addElement(it.current()), it.next()) ;
        GridCellComboBoxEditor editor = new GridCellComboBoxEditor(cb);

        final GridCellComboBoxEditor finalEditor = editor;
        // Column 0, the only column the model reports, always uses the shared combo editor; any
        // other column falls back to the grid's default editor.
        grid = new PopupMenuGrid(new DataModel(), null, null, false, true) {
            public GridCellEditor getCellEditor(int row, int col, Object value) {
                if (col == 0) {
                    return finalEditor;
                } else {
                    return super.getCellEditor(row, col, value);
                }
            }

        };
        grid.setSelectionMode(2);
        // A layout failure is reported instead of thrown, so the dialog is still built and its
        // listeners are still attached below.
        try {
            initLayout();
        } catch (Exception ex) {
            ErrorProcessing.reportWithContext(ex, "Initialization error in TimeAxisDialog");
        }
        setSize(300, 300);

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);

        insertButton.addActionListener(this);
        deleteButton.addActionListener(this);
        moveUpButton.addActionListener(this);
        moveDownButton.addActionListener(this);
    }

    private void initLayout() throws Exception {
        ExtAction action = new ExtAction(resources, "", "InsertBefore_Tip", ImageUtil.loadMenuIcon("insertbefore.png"));
        action.setPrimaryText("tbactionInsertRowBeforeDialog");
        insertButton.installAction(action);

        action = new ExtAction(resources, "", "ArrowUp_Tip", ImageUtil.loadMenuIcon("arrowup.png"));
        action.setPrimaryText("tbactionMoveRowUpDialog");
        moveUpButton.installAction(action);

        action = new ExtAction(resources, "", "ArrowDown_Tip", ImageUtil.loadMenuIcon("arrowdown.png"));
        action.setPrimaryText("tbactionMoveRowDownDialog");
        moveDownButton.installAction(action);

        action = new ExtAction(resources, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
        action.setPrimaryText("tbactionDeleteRowDialog");
        deleteButton.installAction(action);

        // Add action setting
        this.getContentPane().setLayout(new ExtGridBagLayout());
        grid.setBorder(BorderFactory.createLoweredBevelBorder());

        // Set up the toolbar
        toolBar.setRequestFocusEnabled(false);
        toolBar.setBorderPainted(false);
        toolBar.setFloatable(false);


        // Command buttons
        toolBar.add(insertButton);
        toolBar.add(deleteButton);
        toolBar.addSeparator();
        toolBar.add(moveUpButton);
        toolBar.add(moveDownButton);

        cancelButton.setBundleText(resources, "Cancel");
        okButton.setBundleText(resources, "OK");
        helpButton.setBundleText(resources, "Help");

        this.buttonPanel.setLayout(buttonLayout);
        this.buttonLayout.setHgap(12);
        this.getRootPane().setDefaultButton(okButton);
        // The grid is at row 1 and spans two rows with full weight, so it takes all extra space;
        // the toolbar stays at its natural size in row 0 and the OK/Cancel/Help panel sits at the
        // right in row 3.
        this.getContentPane().add(grid,
            new GridBagConstraints(0, 1, 1, 2, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                   new Insets(0, 6, 6, 6), 0, 0));
        this.getContentPane().add(toolBar,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                   new Insets(6, 6, 6,
                                              6), 0, 0));
        this.getContentPane().add(buttonPanel,
            new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                   new Insets(6, 6, 6, 6), 0, 0));
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
    }

    public void show() {
        // Focus is requested before super.show, because show on a modal dialog does not return
        // until the dialog is disposed.
        grid.requestFocus();
        super.show();
    }

    /**
     * @return true if the dialog was confirmed with OK, false if it was cancelled
     */
    public boolean getFieldData() {
        // Only meaningful after show returns; it stays false if the dialog was closed any way
        // other than OK.
        return confirmed;
    }


    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource() == okButton) {
            confirmed = true;
            // Remove null and empty lines
            ExtIterator it = lines.extIterator();
            for (it.reset(); it.hasNext(); ) {
                Object o = it.next();
                if (o == null || "".equals(o)) {
                    it.remove();
                }
            }
            dispose();
        } else if (ev.getSource() == cancelButton) {
            dispose();
        } else if (ev.getSource() == helpButton) {
            openHelp("dlgTimeAxisLineDefinitions");
        } else if (ev.getSource() == insertButton) {
            lines.add(Math.max(grid.getSelectedRow(), 0), "");
            grid.repaint();
        } else if (ev.getSource() == deleteButton) {
            int[] sel = grid.getSelectedRows(true);
            // Going backwards over the selection means that for rows 1 and 3, row 3 is removed
            // first, so removing it does not shift the index of row 1.
            for (int i = sel.length - 1; i >= 0; --i) {
                // Selected indices at or past lines.size() belong to the extra add row and are
                // skipped.
                if (sel[i] < lines.size()) {
                    lines.remove(sel[i]);
                }
            }
            grid.repaint();
        } else if (ev.getSource() == moveUpButton) {
            int index = grid.getSelectedRow();
            if (index > 0 && index < lines.size()) {
                Object o = lines.get(index);
                lines.set(index, lines.get(index - 1));
                lines.set(index - 1, o);
                grid.setSelectedRow(index - 1);
                grid.updateSelection();
                grid.repaint();
            }
        } else if (ev.getSource() == moveDownButton) {
            int index = grid.getSelectedRow();
            if (index >= 0 && index < lines.size() - 1) {
                Object o = lines.get(index);
                lines.set(index, lines.get(index + 1));
                lines.set(index + 1, o);
                grid.setSelectedRow(index + 1);
                grid.updateSelection();
                grid.repaint();
            }
        }

    }


    /**
     * Inner class that describes the data model for this grid.  There are no column or row headers
     * and it serves as a single column selector, with one extra row for adding a line.
     */
    class DataModel implements GridDataModel {

        public DataModel() {
        }

        public int getNumRows() {
            // One row more than there are lines: the last row is always blank, and entering a
            // value there appends a new line.
            return getLines(TimeAxisDialog.this).size() + 1;
        }

        public boolean isCellEditable(int row, int col) {
            return true;
        }

        public boolean clear(int row, int col) {
            return false;
        }

        public int getNumColumns() {
            return 1;
        }

        public Object getRowHeaderValue(int row) {
            return "";
        }

        public Object getColumnHeaderValue(int col) {
            if (col >= 0 && col < getNumColumns()) {
                // Every valid column shares the single static Interval header.
                return getIntervalHeader().text;
            } else {
                return "";
            }
        }

        public HelpInfo getColumnHeaderHelpInfo(int col) {
            if (col >= 0 && col < getNumColumns()) {
                return new HelpInfo(getIntervalHeader());
            } else {
                return null;
            }
        }

        public Object getCellValue(int row, int col) {
            // The add row and any column other than 0 show an empty string.
            if (col == 0 && row < getLines(TimeAxisDialog.this).size()) {
                return getLines(TimeAxisDialog.this).get(row);
            } else {
                return "";
            }
        }

        public boolean setCellValue(Object value, int row, int col) {
            if (col == 0) {
                // Writing to the add row appends to the list and repaints, because the row count
                // grows by one; writing to any other row replaces that line in place, and an empty
                // value written there is removed only when OK is pressed.
                if (row >= getLines(TimeAxisDialog.this).size()) {
                    getLines(TimeAxisDialog.this).add(value);
                    getGrid(TimeAxisDialog.this).repaint();
                } else {
                    getLines(TimeAxisDialog.this).set(row, value);
                }
            }
            return true;
        }
    }

    ;

    /**
     * Accessor for the lines of a dialog
     */
    public static LinkedNodeList getLines(TimeAxisDialog dlg) {
        // The static accessors let the inner DataModel reach the dialog's lines, grid and header
        // through TimeAxisDialog.this.
        return dlg.lines;
    }

    /**
     * Accessor for the "Interval" column header info
     */
    public static GridColHeaderInfo getIntervalHeader() {
        return TimeAxisDialog.intervalHeader;
    }

    /**
     * Accessor for the grid of a dialog
     */
    public static PopupMenuGrid getGrid(TimeAxisDialog dlg) {
        return dlg.grid;
    }

}
