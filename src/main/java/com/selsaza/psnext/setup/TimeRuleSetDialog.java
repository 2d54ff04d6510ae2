/*
 * Modal dialog that edits a working copy of a time entry rule set: its name, its description and
 * which of the supplied rules belong to it. While the dialog is open, each rule's modified flag
 * serves as its "in this set" check mark. buildLayout sets those flags from the set's rule names,
 * the grid's first column reads and writes them, and onOk gathers the flagged rules into the set.
 * Because the flags live on the caller's TimeRuleItem objects, they stay changed after the dialog
 * closes, whichever button was used. After the modal dialog returns, callers read getFieldData for
 * the outcome and getRuleSet for the edited copy.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Dialog for editing a time entry rule set.
 */
public class TimeRuleSetDialog extends ExtJDialog {
    public static ResourceBundle resources =
            ExtResourceBundle.loadBundle("setup.TimeRuleSetDialog");
    /**
     * Shared by every dialog instance and filled once in the static block; each index matches a
     * grid column, so the model's column count must stay equal to this array's length.
     */
    private static final GridColHeaderInfo columnHeaders[] = new GridColHeaderInfo[3];

    public javax.swing.JPanel mainPanel = new javax.swing.JPanel();
    public javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
    public ExtJButton okButton = new ExtJButton();
    public ExtJButton cancelButton = new ExtJButton();
    private GridLayout buttonLayout = new GridLayout();
    private Border emptyBorder;
    private ExtJButton helpButton = new ExtJButton();
    /* Private data */
    private PopupMenuTextField nameField = new PopupMenuTextField();
    private ExtJLabel nameLabel = new ExtJLabel();
    private ExtJLabel rulesLabel = new ExtJLabel();
    private ExtJTitledPanel rulesPanel = new ExtJTitledPanel();
    private ExtJLabel descriptionLabel = new ExtJLabel();
    private PopupMenuTextField descriptionField = new PopupMenuTextField();
    private TimeRulesGrid rulesGrid;
    private TimeRulesGridModel rulesGridModel;
    
    /**
     * Working copy that the dialog edits and getRuleSet returns; it starts with the default id of
     * -1.
     */
    private TimeRuleSetItem ruleSet = new TimeRuleSetItem();
    public ExtGridBagLayout rulesPanelLayout = new ExtGridBagLayout();
    public ExtGridBagLayout mainLayout = new ExtGridBagLayout();
    /**
     * Caller's Vector of TimeRuleItem objects, shown one per grid row; its items are changed in
     * place through their modified flags.
     */
    private Vector rules;
    /**
     * Used only by the duplicate name check in onOk.
     */
    private Vector existingRuleSets;
    private int ownerId;
    
    /**
     * 1 after OK and 0 after Cancel; it also stays 0 if the dialog is closed any other way.
     */
    private int result;
    static {
        columnHeaders[0] = new GridColHeaderInfo(resources, "BlankCol");
        columnHeaders[1] = new GridColHeaderInfo(resources, "Rule_name");
        columnHeaders[2] = new GridColHeaderInfo(resources, "Description");
    }

    /**
     * Constructor
     *
     * @param existingSets existing sets
     * @param activeRules rules to choose from
     * @param ownerId ownerId
     * @param existingSet Rule set to edit
     */
    public TimeRuleSetDialog(Vector existingSets, Vector activeRules, int ownerId, TimeRuleSetItem existingSet) {
        // The true flag makes the dialog modal, so the caller blocks until onOk or onCancel
        // disposes it.
        super(Client.getMainFrame(), "", true);
        this.setName("dlgTimeSet");
        this.existingRuleSets = existingSets;
        this.rules = activeRules;
        this.ownerId = ownerId;
        
        // loadFrom copies the name, the description and the rules reference, but not the id. Until
        // onOk replaces it, ruleSet shares the same rules Vector as existingSet.
        ruleSet.loadFrom(existingSet);
        setBundleTitle(resources,"Time_Entry_Rule_Set");

        try {
            buildLayout();
            pack();

            // Initialize column widths for the rules grid.
            rulesGrid.getColumnSizes().setWidth( -1, 0 );
            // The packed width is split in tenths at a 1:3:6 ratio; for example, a width of 401
            // gives 40.0 per tenth and columns of 40, 120 and 240.
            double width = ( getSize().width - 1 ) / 10.0;
            rulesGrid.getColumnSizes().setWidth( 0, (int) ( width * 1 ) );
            rulesGrid.getColumnSizes().setWidth( 1, (int) ( width * 3 ) );
            rulesGrid.getColumnSizes().setWidth( 2, (int) ( width * 6 ) );
        }
        catch (Exception x) {
            // Any failure in layout or sizing is reported here and construction carries on, so the
            // dialog can still be shown.
            ErrorProcessing.handleException(x, "Initialization error in TimeRuleSetDialog. ");
        }

        // The dialog always opens at a fixed size, replacing the packed size.
        this.setSize(400, 350);
    }

    /**
     * Returns 1 if the user confirmed with OK, otherwise 0.
     */
    public int getFieldData() {
        return result;
    }

    /**
     * Returns the working copy, not the set passed to the constructor; after OK its rules are a
     * new Vector holding only the checked items.
     */
    public TimeRuleSetItem getRuleSet() {
        return ruleSet;
    }

    /* Private methods */
    private void buildLayout() throws Exception {
        nameField.setName("tfSetName");
        descriptionField.setName("tfDescription");
        emptyBorder = BorderFactory.createEmptyBorder();
        getContentPane().setLayout(new ExtGridBagLayout());

        okButton.setBundleText(resources, "OK");
        okButton.addActionListener(
                new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                      onOk(e);
                   }
                }
        );
        // Pressing Enter runs onOk, with the same validation as clicking OK.
        this.getRootPane().setDefaultButton(okButton);

        // 4 is SwingConstants.RIGHT.
        cancelButton.setHorizontalAlignment(4);
        cancelButton.setBundleText(resources, "Cancel");
        cancelButton.addActionListener(
                new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                      onCancel(e);
                   }
                }
        );
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.setBorder(emptyBorder);

        /* Set up Help button */
        helpButton.setBundleText(resources, "Help");
        helpButton.addActionListener(
                new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                      onHelp(e);
                   }
                }
        );

        mainPanel.setLayout(mainLayout);
        nameLabel.setBundleText(resources,"Set_Name_");
        nameLabel.setLabelFor(nameField);
        // Both fields are filled from ruleSet, so the constructor must call loadFrom before
        // buildLayout.
        nameField.setText( ruleSet.getName() );
        descriptionLabel.setBundleText(resources, "Description_");
        descriptionLabel.setLabelFor(descriptionField);
        descriptionField.setText( ruleSet.getDescription() );

        rulesLabel.setBundleText(resources, "Rule_Names");
        rulesPanel.setCompoundTitle(resources, "Rules");
        rulesPanel.setLayout(rulesPanelLayout);
        // The model has to exist before the grid, and the grid takes its column count (3) from it.
        rulesGridModel = new TimeRulesGridModel();
        rulesGrid = new TimeRulesGrid(rulesGridModel);
        rulesGrid.setNumColumns(rulesGridModel.getNumColumns());
        rulesGrid.setShowHorizontalLines(true);
        rulesGrid.setShowVerticalLines(true);
        rulesGrid.setSelectionMode(2);
        rulesGrid.setAutoResizeMode(1,
                false, false);
        // A single click edits the check cell, which toggles that rule's membership through
        // setCellValue.
        rulesGrid.setEditOnSingleClick(true);
        rulesGrid.setGridName("gridTimeRules");
        buttonLayout.setHgap(5);
        rulesPanel.add(rulesGrid,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                        , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 12, 0, 12), 0, 0));
        mainPanel.add(rulesPanel,
                new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0
                        , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 40, 6));
        getContentPane().add(mainPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                        , GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(12, 12, 12, 12), 0, 0));

        getContentPane().add(buttonPanel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 0, 12, 12), 0, 0));
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);

        mainPanel.add(nameLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                        , GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 10, 4));
        mainPanel.add(nameField,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 6, 0, 0), 150, 0));
        mainPanel.add(descriptionLabel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                        , GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 0, 0, 0), 0, 0));
        mainPanel.add(descriptionField,
                new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0
                        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(6, 6, 0, 4), 277, 0));

        // Mark rules that are in this set.
        for (int i=0; i<rules.size(); i++) {
            // Every element must be a TimeRuleItem. Membership is matched by name, so two rules
            // with the same name get the same check state. A null rules Vector throws on size()
            // above, and the constructor's handler catches it.
            TimeRuleItem r = (TimeRuleItem) rules.get(i);
            String name = r.getName();
            if ( ruleSet.hasRuleNamed(name) ) {
                r.setModified(true);
            } else {
                r.setModified(false);
            }
        }
        // Repaints so the grid shows the flags that were just set.
        refreshRulesGrid();
    }

    /**
     * Validation stops at the first failure and leaves the dialog open. Name and description are
     * written into ruleSet before the rules check, so a failure there leaves them already updated.
     */
    public void onOk(ActionEvent e) {
        // Ensure name present and not duplicate.
        String name = nameField.getText().trim();
        // The text is trimmed first, so a name of only spaces counts as blank.
        if ( name.length() < 1 ) {
            MessageDialog.showMessage( resources, "Set_name_must_not_be_blank_n", 0 );
            nameField.requestFocus();
            return;
        } else if ( TimeTrackingObject.timeEntryRuleSetExists(this.existingRuleSets, name, ownerId) ) {
            // Reached when timeEntryRuleSetExists finds this name for this owner in
            // existingRuleSets; focus returns to the name field so the user can change it.
            MessageDialog.showMessage( resources, "Set_name_already_exists_n", 0 );
            nameField.requestFocus();
            return;
        }
        ruleSet.setName( name );

        // Update description.
        ruleSet.setDescription( descriptionField.getText() );

        // Rules will be updated as user checks and unchecks them.  Here we gather them and ensure that at
        // least one is selected.
        Vector selected = new Vector();
        // Checked rules are collected in grid order, and they are the same objects as in rules,
        // not copies.
        for (int i=0; i<rules.size(); i++) {
            TimeRuleItem r = (TimeRuleItem) rules.get(i);
            if ( r.isModified() ) {
                selected.add( r );
            }
        }
        // With nothing checked, the dialog stays open and the set's rules are left as they were.
        if ( selected.size() < 1 ) {
            MessageDialog.showMessage(resources, "There_must_be_at_least_one",
                    0);
            rulesGrid.requestFocus();
            return;
        }
        // Storing a new Vector breaks the link to existingSet's rules Vector that loadFrom
        // created, so existingSet's rule list is not changed.
        ruleSet.setRules( selected );

        // Set before dispose, so the caller finds 1 once the modal call returns.
        result = 1;
        dispose();
    }

    public void onCancel(ActionEvent e) {
        // Discards the edits in ruleSet, but any check flags already toggled on the rule items
        // stay as the user left them.
        result = 0;
        dispose();
    }

    public void onHelp(ActionEvent e) {
        // The string is the help topic key passed to openHelp.
        openHelp("dlgTimeEntryRuleSet");
    }
    
    public void refreshRulesGrid() {
        rulesGrid.repaint();
    }
    
    /**
     * @return List of TimeRuleItem objects.
     */
    public static Vector getRules(TimeRuleSetDialog c) {
        // Returns the live Vector and not a copy; the inner model reaches it through
        // TimeRuleSetDialog.this.
        return c.rules;
    }
    
    /**
     * Handles grid cell appearance in the time rules grid.
     */
    class TimeRulesGrid extends PopupMenuGrid {
        public TimeRulesGrid(GridDataModel dataModel) {
            super(dataModel, null, null);
        }
        @Override
        public void configureRenderer(int row, int col, GridCellRendererInfo info) {
            super.configureRenderer(row, col, info);
            // Column 0 holds the Boolean in-set flag.
            if ( col == 0 ) {
                info.setAlignment(2);
            }
            // Tint every body cell that is not highlighted.
            if ( row > -1 && col > -1 && !info.isHighlighted() ) {
                // Header cells have a negative row or column, so only body cells are tinted;
                // highlighted cells keep their default background.
                info.setBackground(new Color(220, 225, 240));
            }
        }
        
        /**
         * Uses white borders for body cells and black borders for header cells.
         */
        @Override
        public void prepareBorderInfo( int row, int col, GridCellBorderInfo info ) {
            super.prepareBorderInfo( row, col, info );
            // A negative row or column marks a header cell, which gets the black border.
            info.borderColor = (row >= 0 && col >= 0 ? Color.white : Color.black);
        }
    }
    
    /**
     * Grid model over the dialog's list of time rules.
     */
    class TimeRulesGridModel implements GridDataModel {
        /**
         * A null or empty list gives 0 rows. getCellValue and setCellValue assume the row index is
         * within the list's range.
         */
        public int getNumRows() {
            int numRules = 0;
            if ( getRules(TimeRuleSetDialog.this) != null && !getRules(TimeRuleSetDialog.this).isEmpty() ) {
                numRules = getRules(TimeRuleSetDialog.this).size();
            }
            return numRules;
        }
        
        public int getNumColumns() {
            return 3;
        }
        
        /**
         * Returns false for any cell, so clearing is not supported.
         */
        public boolean clear(int left, int top) {
            return false;
        }
        
        public boolean isCellEditable(int row, int col) {
            // Only the check box column is editable.
            if ( col == 0 )
                return true;
            else
                return false;
        }
        
        public Object getRowHeaderValue( int row ) {
            return "";
        }
        
        public Object getColumnHeaderValue( int col ) {
            // Reads from the shared static headers; any column outside 0 to 2 gives an empty
            // string.
            return (col >= 0 && col < getNumColumns()) ? getColumnHeaders()[col].text : "";
        }
        
        /**
         * Returns null for any column outside 0 to 2.
         */
        public HelpInfo getColumnHeaderHelpInfo( int col ) {
            HelpInfo helpInfo = null;
            if ( col >= 0 && col < getNumColumns() ) {
                helpInfo = new HelpInfo( getColumnHeaders()[col] );
            }
            return helpInfo;
        }
        
        public Object getCellValue( int row, int col ) {
            // Column 0 comes from the modified flag, column 1 is the rule name, column 2 is the
            // description, and any other column gives an empty string.
            TimeRuleItem r = (TimeRuleItem) getRules(TimeRuleSetDialog.this).get(row);
            if ( col == 0 )
                return new Boolean(r.isModified());
            else if ( col == 1 )
                return r.getName();
            else if ( col == 2 )
                return r.getDescription();
            else
                return "";
        }

        /**
         * Only column 0 changes anything, yet true is returned for every column. A String is
         * parsed with Boolean.valueOf, so "true" in any case sets the flag, while "yes" or "1"
         * clears it. A value that is neither String nor Boolean is ignored.
         */
        public boolean setCellValue(Object value, int row, int col) {
            TimeRuleItem r = (TimeRuleItem) getRules(TimeRuleSetDialog.this).get(row);
            if ( col == 0 ) {
                if ( value instanceof String ) {
                    value = Boolean.valueOf((String) value);
                }
                if ( value instanceof Boolean ) {
                    boolean inSet = (Boolean) value;
                    r.setModified(inSet);
                }
            }
            return true;
        }
    }

    /**
     * Returns the shared static array itself, so a change made through it affects every instance
     * of the dialog.
     */
    public static GridColHeaderInfo[] getColumnHeaders() {
        return columnHeaders;
    }
}
