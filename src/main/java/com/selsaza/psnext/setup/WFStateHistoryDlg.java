/*
 * Modal dialog in which the user picks a new state for each deleted workflow state in a history,
 * working on new HistoryItem objects built from the caller's. The constructor copies the items,
 * builds the inner StateMappingGrid over those copies and lays out the window; the grid reads and
 * writes the copies directly. OK, or closing the window when not read-only, runs
 * validateAndMapStates. It rejects any row without a new state, then collapses chains where one
 * item's new state is a later item's deleted state. Only on success is the caller's history list
 * cleared and refilled with the copies; Cancel disposes and leaves that list as it was, and
 * getFieldData reports which happened.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowItem.HistoryItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;

public class WFStateHistoryDlg extends ExtJDialog
{
    /**
     * Static initializers run in textual order, so this bundle exists before the static block
     * below reads header texts from it; the dialog title, labels and messages use it too.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("setup.WFStateHistoryDlg");

    private static final GridColHeaderInfo[] columnHeaders;
    static
    {
        // The header order must match the column numbers the grid uses: 0 is the deleted state, 1
        // the editable new state, 2 the last update date.
        columnHeaders = new GridColHeaderInfo[3];
        columnHeaders[0] = new GridColHeaderInfo(resourceBundle, "Deleted_State");
        columnHeaders[1] = new GridColHeaderInfo(resourceBundle, "New_State");
        columnHeaders[2] = new GridColHeaderInfo(resourceBundle, "Last_Update");
    }

    public JPanel contentPanel = new JPanel();
    public BorderLayout contentLayout = new BorderLayout();
    private JPanel buttonPanel = new JPanel();
    private ExtJButton closeButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private ExtGridBagLayout buttonLayout = new ExtGridBagLayout();
    private JPanel centerPanel = new JPanel();
    private BorderLayout centerLayout = new BorderLayout();
    private JPanel gridPanel = new JPanel();
    private JScrollPane scrollPane = new JScrollPane();
    private BorderLayout gridLayout = new BorderLayout();
    private StateMappingGrid mappingGrid;
    /**
     * Set only by a successful validateAndMapStates; it stays false if the dialog is cancelled or
     * closed in read-only mode.
     */
    private boolean accepted = false;

    /**
     * Working list that the grid edits; the caller's list receives these objects only after
     * validation succeeds.
     */
    public List historyItems = new ArrayList();
    /**
     * The caller's list, which is cleared and refilled in place on acceptance rather than
     * replaced, so the caller sees the result through its own reference.
     */
    public List history;
    public List states;
    /**
     * readOnly hides OK and makes every cell non-editable; noCancel, used only when not read-only,
     * hides Cancel so the dialog can only end through a valid mapping.
     */
    public boolean readOnly, noCancel;

    public WFStateHistoryDlg(Sandbox sandbox, List history, List states, boolean noCancel, boolean readOnly)
    {
        super(Util.getMainFrame(), WFStateHistoryDlg.resourceBundle, "Dialog_title", true);
        for (int i = 0; i < history.size(); i++)
        {
            // The grid edits these new HistoryItem objects rather than the caller's own instances.
            historyItems.add(new HistoryItem((HistoryItem) history.get(i)));
        }
        this.history = history;
        this.states = states;
        this.readOnly = readOnly;
        this.noCancel = noCancel;
        if (historyItems == null) historyItems = new ArrayList();
        if (this.states == null)
        {
            MessageDialog.showMessage(resourceBundle, "No_states", 2);
            dispose();
        }
        try
        {
            DefaultMutableTreeNode root = new DefaultMutableTreeNode();
            mappingGrid = new StateMappingGrid(sandbox, historyItems, states);
            initComponents();
            pack();
            // The fixed size set after pack replaces the packed size.
            setSize(500, 300);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Unless read-only, closing the window runs the same validation as OK. If a row has no new
        // state, the window stays open.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                if (WFStateHistoryDlg.this.readOnly)
                    dispose();
                else
                    applyChanges();
            }
        });
    }

    /**
     * True only after a valid mapping was accepted through OK or by closing the window.
     */
    public boolean getFieldData()
    {
        return accepted;
    }

    /**
     * Component initialization
     *
     * @throws Exception
     */
    private void initComponents() throws Exception
    {
        setName("dlgWFStateHistory");

        okButton.setBundleText(resourceBundle, "OK");
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                handleOk(e);
            }
        });
        // In read-only mode Close is the default button and OK is hidden, so Enter closes without
        // validation; otherwise Enter triggers OK.
        if (readOnly)
        {
            closeButton.setBundleText(resourceBundle, "Close");
            this.okButton.setVisible(false);
            this.getRootPane().setDefaultButton(closeButton);
        }
        else
        {
            this.getRootPane().setDefaultButton(okButton);
            closeButton.setBundleText(resourceBundle, "Cancel");
            if (noCancel) this.closeButton.setVisible(false);
        }
        closeButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                // Disposes without copying back, so the caller's history is untouched and accepted
                // stays false.
                dispose();
            }
        });
        helpButton.setBundleText(resourceBundle, "Help");
        helpButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                openHelp("dlgWorkflowDeletedStateMap");
            }
        });
        contentPanel.setLayout(contentLayout);
        buttonPanel.setLayout(buttonLayout);
        centerPanel.setLayout(centerLayout);
        gridPanel.setLayout(gridLayout);
        centerPanel.setBorder(BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151)));
        getContentPane().add(contentPanel);
        // buttons panel
        JLabel label = new JLabel();
        // The empty label has horizontal weight, so it takes part of the spare width and pushes
        // the buttons toward the right.
        buttonPanel.add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0),
                0, 0));
        buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        buttonPanel.add(closeButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        buttonPanel.add(helpButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        contentPanel.add(centerPanel, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        JPanel topPanel = new JPanel(new BorderLayout());
        ExtJLabel helpText = new ExtJLabel();
        helpText.setBundleHtmlText(resourceBundle, "Explaination_text_HTML");
        topPanel.add(helpText);
        topPanel.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 6));
        centerPanel.add(topPanel, BorderLayout.NORTH);
        gridPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        centerPanel.add(gridPanel, BorderLayout.CENTER);
        gridPanel.add(scrollPane, BorderLayout.CENTER);
        scrollPane.getViewport().add(mappingGrid, null);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    }

    public void handleOk(ActionEvent e)
    {
        // The caller's list is touched only after validation, so a failed check leaves it as it
        // was and keeps the dialog open.
        if (validateAndMapStates())
        {
            history.clear();
            history.addAll(historyItems);
            dispose();
        }
    }

    /**
     * At the first row whose new state is missing it warns the user and returns false, before any
     * linking is done. Otherwise it walks the items from last to first. Each item whose new-state
     * id equals the item id of a later item takes that later item's new state, and the flag is
     * set.
     */
    private boolean validateAndMapStates()
    {
        for (int i = 0; i < historyItems.size(); i++)
        {
            HistoryItem hItem = (HistoryItem) historyItems.get(i);
            if (hItem.getModifierLabel() == null)
            {
                MessageDialog.showMessage(resourceBundle, "Missing_new_state", 2);
                mappingGrid.repaint();
                return false;
            }
        }
        for (int i = historyItems.size() - 1; i >= 0; i--)
        {
            HistoryItem hItem = (HistoryItem) historyItems.get(i);
            {
                // try to link the histories together
                for (int j = i + 1; j < historyItems.size(); j++)
                {
                    HistoryItem jItem = (HistoryItem) historyItems.get(j);
                    // Example: A maps to id 2 and B, whose item id is 2, maps to id 3; B is
                    // visited first and finds nothing later, then A matches B and is remapped to
                    // id 3 with B's name.
                    if (hItem.getModifierId() == jItem.getItemId())
                    {
                        hItem.setModifier(jItem.getModifierId(), jItem.getModifierName());
                        // Only the first matching later item is followed, and only one step per
                        // item. Items are resolved from the end of the list, so that later item
                        // is already resolved.
                        break;
                    }
                }
            }
        }
        accepted = true;
        return true;
    }

    /**
     * Same work as handleOk but reports the outcome; the window-closing handler calls it, so a
     * failed validation keeps the window open.
     */
    public boolean applyChanges()
    {
        if (validateAndMapStates())
        {
            history.clear();
            history.addAll(historyItems);
            dispose();
            return true;
        }
        return false;
    }

    /**
     * Grid mapping each deleted state to a new state.
     */
    class StateMappingGrid extends PopupMenuGrid implements GridDataModel, GridSelectionListener
    {
        private int editingRow;
        private Sandbox sandbox;
        public List historyItems;
        public List states;

        private GridCellComboBoxRenderer comboRenderer;
        private DefaultComboBoxModel comboModel;
        private GridCellComboBoxEditor comboEditor;

        public StateMappingGrid(Sandbox sandbox, List historyItems, List states)
        {
            super(null, null, null, false, true);
            setGridName("gridStateMapping");
            this.sandbox = sandbox;
            this.historyItems = historyItems;
            this.states = states;
            addSelectionListener(this);

            // combo box model and editor for the new state column
            if (comboEditor == null)
            {
                comboModel = new DefaultComboBoxModel();
                comboEditor = new GridCellComboBoxEditor(comboModel);
            }
            // The grid takes its data from the GridDataModel methods of this same object.
            setDataModel((GridDataModel) this);

            initGrid();
            comboRenderer = new GridCellComboBoxRenderer();

            // a blank entry followed by the available states
            comboModel.removeAllElements();
            comboModel.addElement(" ");
            for (int i = 0; i < states.size(); i++)
            {
                comboModel.addElement(states.get(i));
            }

            this.setFreezeMode(2);
            // The row count is taken from the working list when the grid is built.
            this.setRowCount(historyItems.size());
        }

        public int getNumColumns()
        {
            return 3;
        }

        public int getNumRows()
        {
            return historyItems.size();
        }

        public Object getColumnHeaderValue(int col)
        {
            if (col >= 0 && col < getNumColumns())
            {
                // Text comes from the dialog's static header array, indexed by column; columns out
                // of range get an empty string.
                return WFStateHistoryDlg.getColumnHeaders()[col].text;
            }
            return "";
        }

        public HelpInfo getColumnHeaderHelpInfo(int col)
        {
            if (col >= 0 && col < getNumColumns())
            {
                return new HelpInfo(WFStateHistoryDlg.getColumnHeaders()[col]);
            }
            return null;
        }

        public Object getRowHeaderValue(int row)
        {
            return "";
        }

        public GridCellRenderer getCellRenderer(int row, int col, Object value)
        {
            switch (col)
            {
                // Only the new-state column is drawn as a combo; the other columns use the grid's
                // default renderer.
                case 1:
                    return comboRenderer;
                default:
                    return super.getCellRenderer(row, col, value);
            }
        }

        public boolean isCellEditable(int row, int col)
        {
            // Only the new-state column is editable, and only when not read-only. The deleted
            // state and the date are display only.
            if (col == 1 && !WFStateHistoryDlg.this.readOnly)
                return true;
            else
                return false;
        }

        public GridCellEditor getCellEditor(int row, int col, Object value)
        {
            editingRow = row;
            switch (col)
            {
                case 1:
                    return comboEditor;
                default:
                    return super.getCellEditor(row, col, value);
            }
        }

        public Object getCellValue(int row, int col)
        {
            // Rows outside 0 to size minus 1, or a null list, yield null instead of throwing.
            if (historyItems == null || row >= historyItems.size() || row <= -1) return null;

            switch (col)
            {
                case 0:
                    return ((HistoryItem) historyItems.get(row)).getLabel();
                case 1: // combo box for the new state
                    return ((HistoryItem) historyItems.get(row)).getModifierLabel();
                case 2:
                    return ((HistoryItem) historyItems.get(row)).getFormattedDate();
                default:
                    return null;
            }
        }


        /**
         * Only column 1 is stored: the chosen combo value is cast to String and passed to
         * parseModifier on that row's item, which validateAndMapStates later checks through
         * getModifierLabel. Out-of-range rows and other columns change nothing, and every call
         * returns true.
         */
        public boolean setCellValue(Object newVal, int row, int col)
        {
            int scrolled = 0;
            int otherGridCols = 0;
            if (historyItems == null || row >= historyItems.size() || row <= -1) return true;
            switch (col)
            {
                case 1: // combo box for the new state
                    ((HistoryItem) historyItems.get(row)).parseModifier((String) newVal);
                default:
                    break;
            }
            return true;
        }

        public void onSelectionChanged(GridSelectionEvent e)
        {
        }

        /**
         * Returns false for every cell and changes nothing.
         */
        public boolean clear(int col, int row)
        {
            return false;
        }
    }

    /**
     * Used by the inner grid for both header text and header help.
     */
    public static GridColHeaderInfo[] getColumnHeaders()
    {
        return columnHeaders;
    }
}
