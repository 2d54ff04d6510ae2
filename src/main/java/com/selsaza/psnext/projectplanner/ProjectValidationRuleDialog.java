/*
 * Edits a project validation rule in a dialog by working on a clone: the name field and a grid of
 * validation items change the clone, and only a successful OK copies it back into the caller's
 * rule. The nested ValidationPanel wraps the grid with add and delete buttons. ValidationGrid is
 * its own data model, showing one row per item plus a trailing blank row where entering a value
 * appends a new item. Each row holds a field list provider, a filter field and two check boxes for
 * the item's create and update flags. On OK, a non-blank name for which the rule list's findByName
 * returns null is accepted, open edits are committed, items without a filter field are dropped,
 * and isConfirmed then reports true.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.FilterGridCellEditor;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorListener;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridEditorEvent;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.workflow.WorkFlow;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public class ProjectValidationRuleDialog extends ExtJDialog implements ActionListener {

    /**
     * Loaded once for the class and shared by the dialog, the nested panel's tool bar texts and
     * title, and the static column headers.
     */
    static public ResourceBundle resourceBundle =
            ExtResourceBundle.loadBundle("projectplanner.ProjectValidationRuleDialog");

    /**
     * Headers for the grid's four columns, filled by the static block below; ValidationGrid looks
     * them up by column index, so their order must match the column cases in getCellValue and
     * setCellValue.
     */
    private static final GridColHeaderInfo[] columnHeaders = new GridColHeaderInfo[4];
    static {
        columnHeaders[0] = new GridColHeaderInfo(resourceBundle, "CatCol");
        columnHeaders[1] = new GridColHeaderInfo(resourceBundle, "ReqFilterCol");
        columnHeaders[2] = new GridColHeaderInfo(resourceBundle, "SavCol");
        columnHeaders[3] = new GridColHeaderInfo(resourceBundle, "PubCol");
    }

    /**
     * Gives access to the sandbox's rule list, which the OK handler searches for a name clash.
     */
    private Sandbox sandbox;
    /**
     * The caller's rule; the only write to it in this file is copyFrom on a successful OK, so
     * Cancel or Close leaves it as it was.
     */
    private ProjectValidationRule originalRule;
    /**
     * Working copy made by clone in the constructor; the name and the validation panel's edits are
     * applied to it.
     */
    private ProjectValidationRule editedRule;
    private boolean saved = false;
    private JPanel contentPanel = new JPanel();
    private ExtGridBagLayout contentLayout = new ExtGridBagLayout();
    private ValidationPanel validationPanel;
    private JPanel buttonPanel = new JPanel();
    private GridLayout buttonLayout = new GridLayout();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private ExtJLabel nameLabel = new ExtJLabel();
    private PopupMenuTextField nameField = new PopupMenuTextField();

    /**
     * Constructs the dialog for editing a project validation rule.
     */
    public ProjectValidationRuleDialog(Sandbox sandbox, ProjectValidationRule rule, boolean readOnly) {
        super(Client.getMainFrame(), resourceBundle, "Work_Flow", true);
        this.sandbox = sandbox;
        this.originalRule = rule;
        // The panel below is given this clone rather than rule, and originalRule is written only
        // through copyFrom when OK succeeds.
        editedRule = (ProjectValidationRule)rule.clone();

        validationPanel = new ValidationPanel(sandbox, editedRule, readOnly);

        buildLayout();

        // pack sizes the dialog from the preferred sizes of the components buildLayout added, so
        // it has to follow buildLayout.
        pack();
        validationPanel.grid.setAutoResizeMode(2);

        // Shows the caller's rule name; OK trims it and stores it on the clone.
        nameField.setText(rule.getName());
        nameField.setEnabled(!readOnly);

        // In read-only mode there is nothing to save: OK is hidden, and Cancel, relabelled Close,
        // replaces the OK default button that buildLayout set, so Enter closes the dialog.
        if (readOnly) {
            okButton.setVisible(false);
            cancelButton.setBundleText(resourceBundle, "Close");
            getRootPane().setDefaultButton(cancelButton);
        }

        // All three buttons report to actionPerformed, which tells them apart by event source.
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
    }

    /**
     * Layout constructor
     */
    private void buildLayout() {
        nameField.setName("tfName");

        contentPanel.setLayout(contentLayout);
        getContentPane().add(contentPanel);

        nameLabel.setBundleText(resourceBundle, "Name_");
        nameLabel.setLabelFor(nameField);

        buttonPanel.setLayout(buttonLayout);
        okButton.setBundleText(resourceBundle, "OK");
        cancelButton.setBundleText(resourceBundle, "Cancel");
        helpButton.setBundleText(resourceBundle, "Help");

        buttonLayout.setColumns(2);
        buttonLayout.setHgap(5);

        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        // OK starts as the default button; the constructor switches this to Cancel in read-only
        // mode.
        this.getRootPane().setDefaultButton(okButton);

        // Row 0 holds the label at natural size and the name field, which takes all horizontal
        // slack; row 1 gives the validation panel both columns and all extra space in both
        // directions; row 2 keeps the buttons at natural size against the east edge.
        contentPanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        contentPanel.add(nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
        contentPanel.add(validationPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
        contentPanel.add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    }

    /**
     * Performs a dialog box command.
     *
     * @see  java.awt.event.ActionListener#actionPerformed
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == okButton) {
            // Trimming first means a name made only of spaces counts as blank.
            String name = nameField.getText().trim();

            //
            // Check name
            //
            if (name.length() == 0) {
                // Both rejection branches show a notice and skip dispose, so the dialog stays open
                // for the user to correct the name.
                MessageDialog.showNotice(resourceBundle, "Blank_name_not_allowed_");
            } else if (sandbox.getProjectValidationRules().findByName(name, originalRule) != null) {
                // The clashing name is the single format argument of the "There_is_already"
                // message.
                Object[] arguments = {name};
                MessageDialog.showFormattedNotice(resourceBundle, "There_is_already", arguments);
            } else {
                // Order matters: the name is set and commitEdits stops any open cell edit and
                // drops items lacking a filter field before copyFrom, so the caller's rule
                // receives the finished clone.
                editedRule.setName(name);
                validationPanel.commitEdits();

                originalRule.copyFrom(editedRule);
                // saved becomes true only on this path; Cancel, Close and the window close leave
                // isConfirmed returning false.
                saved = true;
                dispose();
            }
        } else if (event.getSource() == cancelButton) {
            // Cancel and Close are the same button; it disposes without touching originalRule.
            dispose();
        } else if (event.getSource() == helpButton) {
            setHelpPage("dlgProjValRules");
            showHelp();
        }
    }

    /**
     * Gets the user's OK/Cancel response.
     */
    public boolean isConfirmed() {
        return saved;
    }

    /**
     *
     * @return column header
     */
    public static GridColHeaderInfo[] getColumnHeaders() {
        // Returns the shared static array itself, so changing an element changes the headers every
        // grid shows.
        return columnHeaders;
    }

    /**
     * The panel that presents the list of validation items.
     */
    public static class ValidationPanel extends ExtJTitledPanel implements ActionListener {
        /**
         * The rule whose item list the buttons add to, delete from and clean up; in the dialog
         * this is the edited clone.
         */
        public ProjectValidationRule rule;
        private ExtGridBagLayout layout = new ExtGridBagLayout();
        /**
         * Public so the dialog can set its resize mode after pack.
         */
        public ValidationGrid grid;
        private ExtJButton addButton = new ExtJButton();
        private ExtJToolBar toolBar = new ExtJToolBar();
        private ExtJButton deleteButton = new ExtJButton();

        /**
         * Creates the panel for editing the validation items of a rule.
         */
        public ValidationPanel(Sandbox sandbox, ProjectValidationRule rule, boolean readOnly) {
            this.rule = rule;
            // The grid's items come from rule.getValidationItems(), the same call the add, delete
            // and commit code below goes through.
            grid = new ValidationGrid(sandbox, rule.getValidationItems());
            // Read-only disables the grid and, below, both buttons.
            grid.setEnabled(!readOnly);
            buildToolBar();

            addButton.setEnabled(!readOnly);
            deleteButton.setEnabled(!readOnly);
            addButton.addActionListener(this);
            deleteButton.addActionListener(this);
        }

        /**
         * constructs the tool bar
         */
        private void buildToolBar() {
            ExtAction action;

            action = new ExtAction(resourceBundle, "", "InsertBefore_Tip",
                                ImageUtil.loadMenuIcon("insertbefore.png"));
            action.setPrimaryText("tbactionInsertRowBeforeDialog");
            addButton.installAction(action);

            action = new ExtAction(resourceBundle, "", "Delete_Tip",
                                ImageUtil.loadMenuIcon("delete.png"));
            action.setPrimaryText("tbactionDeleteRowDialog");
            deleteButton.installAction(action);

            setCompoundTitle(resourceBundle, "ReqBeforeSavPub");
            this.setLayout(layout);

            // The tool bar is fixed, unbordered and does not take focus on a mouse click, so
            // keyboard focus stays in the grid.
            toolBar.setRequestFocusEnabled(false);
            toolBar.setBorderPainted(false);
            toolBar.setFloatable(false);
            toolBar.add(addButton);
            toolBar.add(deleteButton);

            // Row 0 stretches the tool bar across; row 1 gives the grid all remaining space.
            this.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
            this.add(grid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));

        }

        /**
         * Handles the add and delete buttons.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            // The new item is inserted at the selected row, pushing that row down; Math.max turns
            // a negative selected row into 0, putting the item at the top. Example: with row 2
            // selected, the new item becomes index 2 and the old item 2 becomes 3.
            if (event.getSource() == addButton) {
                rule.getValidationItems().add(Math.max(grid.getSelectedRow(),0), new WorkFlow.ValidationItem());
                repaint();
            } else if (event.getSource() == deleteButton) {
                int[] rows = grid.getSelectedRows(false);
                // Removal runs from the last selected entry to the first, so for an ascending
                // selection each removal leaves the lower indices still to be removed unchanged;
                // e.g. selection {1, 3} removes 3, then 1.
                for (int i = rows.length -1; i >= 0; --i) {
                    // The selection can include the trailing blank row at index items.size(),
                    // which has no item; this bound check skips it and any index past the list.
                    if (rows[i] < rule.getValidationItems().size())
                        rule.getValidationItems().remove(rows[i]);
                }
                repaint();
            }
        }

        /**
         * Stops editing in the grid, removes items without a filter field
         * and returns the result of stopping the edit.
         */
        public boolean commitEdits() {
            // Stopping the edit first lets a value still in an open cell editor reach setCellValue
            // and the item list before the clean-up runs.
            boolean valid = grid.stopEditing();

            // Remove bad items with no filter field
            ExtIterator iterator = rule.getValidationItems().extIterator();
            // Removal goes through the iterator so the walk stays consistent while items are
            // dropped.
            for (iterator.reset(); iterator.hasNext(); ) {
                WorkFlow.ValidationItem item = (WorkFlow.ValidationItem)iterator.next();
                if (item.getFilterField() == null) {
                    iterator.remove();
                }
            }

            grid.repaint();

            // Returns stopEditing's result; the clean-up above runs whatever that result is.
            return valid;
        }

        /**
         * Grid to display and edit list of required validation fields.
         */
        public static class ValidationGrid extends PopupMenuGrid
                implements GridDataModel, GridCellEditorListener {

            private Sandbox sandbox;
            /**
             * Project provider first, task provider second; index 0 is the fallback in
             * providerFor, and this order is the order of choices in the column-0 combo box.
             */
            private FieldListProvider[] providers;
            private WorkFlow.ValidationItemList items;
            private GridCellComboBoxRenderer providerRenderer;
            private GridCellWithButtonRenderer fieldRenderer;
            /**
             * Item created by getCellEditor for column 1 of the trailing blank row; it collects
             * the filter editor's edits until editingStopped appends it, or editingCanceled or
             * setCellValue clears it.
             */
            private WorkFlow.ValidationItem pendingItem = null;
            /**
             * One filter editor serves every column-1 cell; setProviders points it at the edited
             * row's item before each use.
             */
            private FilterGridCellEditor filterEditor;

            /**
             * Constructor
             */
            public ValidationGrid(Sandbox sandbox, WorkFlow.ValidationItemList items) {
                super(null, null, null, false, true);

                setGridName("gridValidation");

                this.sandbox = sandbox;
                this.items = items;

                this.providers = new FieldListProvider[] {
                    sandbox.getProjectFieldListProvider(), sandbox.getTaskFieldListProvider()
                };
                // The grid is its own data model, so the GridDataModel methods below supply the
                // rows, columns and values.
                setDataModel((GridDataModel)this);
                GridColumnModel model = getGridColumnModel();

                model.moveColumn(0, 88);
                model.moveColumn(1, 128);
                model.moveColumn(2, 88);
                model.moveColumn(3, 88);

                // Renderers for columns 0 and 1 are built once and reused, while the check-box
                // renderer is created on each call.
                this.providerRenderer = new GridCellComboBoxRenderer();
                this.fieldRenderer = new GridCellWithButtonRenderer(
                        new GridCellComboBoxRenderer());
                filterEditor = new FilterGridCellEditor(sandbox, null, null, false);
                // Registering lets editingStopped and editingCanceled settle pendingItem.
                filterEditor.addEditorListener(this);

                setVisibleRowCount(5);
                setVisibleColumnCount(4);
            }

            /**
             * Gets the cell renderer for the specified row and column.
             */
            @Override
            public GridCellRenderer getCellRenderer(int row, int column, Object cellValue) {
                // Columns 0 and 1 reuse the renderers built in the constructor; any other column
                // falls back to the grid's default renderer.
                switch (column) {
                case 0:
                    return this.providerRenderer;
                case 1:
                    return this.fieldRenderer;
                case 2:
                case 3:
                    return new GridCellCheckBoxRenderer();
                }

                return super.getCellRenderer(row, column, cellValue);
            }

            /**
             * Returns false if the user should not be allowed to edit the given cell.
             */
            @Override
            public boolean isCellEditable(int row, int column) {
                // Provider and field cells are editable on every row, including the blank trailing
                // row where a new item starts; check boxes only on rows that hold an item.
                // Example: with 3 items, row 3 accepts edits in columns 0 and 1 but not 2 or 3.
                return column == 0 || column == 1 || row < items.size();
            }

            /**
             * Finds the provider to use for the given row.  This is based on the
             * data provider used by the keying field.
             */
            private FieldListProvider providerFor(WorkFlow.ValidationItem item) {
                // The field's provider id is compared with each provider's data-provider id, and
                // the first match wins.
                Field field = item.getFilterField();
                if (field != null) {
                    for (int i = 0; i < providers.length; ++i) {
                        if (field.getProviderId() == providers[i].getFieldDataProviderId()) {
                            return providers[i];
                        }
                    }
                }

                // With no filter field or no matching id, the project provider at index 0 is used.
                return providers[0];
            }

            /**
             * Gets the cell editor component for the specified cell.
             */
            @Override
            public GridCellEditor getCellEditor(int row, int column, Object cellValue) {
                switch (column) {
                case 0:
                    // A new combo editor on each call, listing both providers.
                    return new GridCellComboBoxEditor(new DefaultComboBoxModel(providers));

                case 1:
                    WorkFlow.ValidationItem item;
                    // The trailing row has no item yet, so a fresh pendingItem stands in and
                    // receives whatever the filter editor writes through
                    // ValidationItemFilterProvider.
                    if (row < items.size()) {
                        item = (WorkFlow.ValidationItem)items.get(row);
                    } else {
                        pendingItem = new WorkFlow.ValidationItem();
                        item = pendingItem;
                    }

                    // Points the shared editor at this row's provider and item before handing it
                    // out.
                    filterEditor.setProviders(providerFor(item),
                            new ValidationItemFilterProvider(item));
                    return filterEditor;
                case 2:
                case 3:
                    // Check-box cells on the trailing row get no editor here and fall through to
                    // the superclass.
                    if (row < items.size()) {
                        return new GridCellCheckBoxEditor();
                    }
                    break;
                }

              return super.getCellEditor(row, column, cellValue);
           }

            /**
             * Gets the value of the specified cell.
             */
            @Override
            public Object getCellValue(int row, int column) {
                // The trailing row, and any column past 3, reads as an empty string.
                if (row < items.size()) {
                    WorkFlow.ValidationItem item = (WorkFlow.ValidationItem)items.get(row);

                    switch (column) {
                    case 0:
                        // The provider is derived from the item's filter field each time rather
                        // than stored.
                        return providerFor(item);
                    case 1:
                        return item.getFilterField();
                    case 2:
                        // Column 2 maps to isAppliesToCreate, column 3 to isAppliesToUpdate.
                        return new Boolean(item.isAppliesToCreate());
                    case 3:
                        return new Boolean(item.isAppliesToUpdate());
                    }
                }

                return "";
            }

            /**
             * Sets the value of the specified cell.
             */
            @Override
            public boolean setCellValue(Object cellValue, int row, int column) {
                // An edit on the trailing row goes into a new item, which is appended only if the
                // edit changed something; the method returns true in every case.
                boolean changed = false;
                boolean appendingItem = false;
                WorkFlow.ValidationItem item;
                if (row < items.size()) {
                    item = (WorkFlow.ValidationItem)items.get(row);
                } else {
                    item = new WorkFlow.ValidationItem();
                    appendingItem = true;
                }

                switch (column) {
                case 0:
                    //
                    // If the provider changed, then change to the first field in the
                    // new provider.
                    //
                    if (cellValue instanceof FieldListProvider) {
                        // changed is set first and cleared only when the chosen provider lists no
                        // fields.
                        changed = true;
                        FieldListProvider p = (FieldListProvider)cellValue;
                        // A field already belonging to the chosen provider is kept; otherwise the
                        // provider's first listed field is taken. Example: an item with a task
                        // field switched to the project provider gets the project provider's first
                        // field; choosing the provider it already has leaves the field alone but
                        // still counts as a change.
                        if (item.getFilterField() == null
                                || item.getFilterField().getProviderId() != p.getFieldDataProviderId()) {
                            ExtIterator fields = p.getFields(4);
                            fields.reset();
                            if (fields.hasNext()) {
                                item.setFilterField((FilterField)fields.next());
                            } else {
                                // An empty field list leaves the item untouched with changed
                                // false, so a trailing-row item is not appended.
                                changed = false;
                            }
                        }
                    }
                    break;
                case 1:
                    // The shared editor is pointed at this item, which may be the new one, so
                    // applyText writes the parsed filter through ValidationItemFilterProvider; its
                    // result decides whether a new item is appended.
                    filterEditor.setProviders(providerFor(item),
                            new ValidationItemFilterProvider(item));
                    changed = filterEditor.applyText(cellValue);
                    break;
                case 2:
                    // Text is turned into a Boolean, where Boolean.valueOf gives true only for
                    // "true" in any letter case; values of other types leave the item and changed
                    // untouched.
                    if (cellValue instanceof String) {
                        cellValue = Boolean.valueOf((String)cellValue);
                    }
                    if (cellValue instanceof Boolean) {
                        item.setAppliesToCreate(((Boolean)cellValue).booleanValue());
                        changed = true;
                    }
                    break;
                case 3:
                    if (cellValue instanceof String) {
                        cellValue = Boolean.valueOf((String)cellValue);
                    }
                    if (cellValue instanceof Boolean) {
                        item.setAppliesToUpdate(((Boolean)cellValue).booleanValue());
                        changed = true;
                    }
                    break;
                }

                if (appendingItem && changed) {
                    // Appending at the end puts the new item where the trailing row was, so it
                    // takes the row that was edited.
                    items.add(item);
                }

                repaintCells(row,-1,appendingItem ? -1 : row, -1);
                // Any item getCellEditor created is dropped because the edit went into the item
                // above, so a later editingStopped does not append it as well.
                pendingItem = null;

                return true;
            }

            /**
             * Called when a cell editor will receive the edit focus.
             */
            @Override
            public void editingStarted(GridEditorEvent ev) {
            }

            /**
             * Called when a cell editor has committed a change and will be stopping editing.
             */
            @Override
            public void editingStopped(GridEditorEvent ev) {
                // Appends the trailing-row item the filter editor filled in, unless setCellValue
                // has already cleared it, then repaints to show the new row.
                if (pendingItem != null) {
                    items.add(pendingItem);
                    pendingItem = null;
                    repaint();
                }
            }

            /**
             * Called when a cell editor has canceled editing and will be stopping editing.
             */
            @Override
            public void editingCanceled(GridEditorEvent ev) {
                // Cancelling discards the trailing-row item; nothing was added to items.
                pendingItem = null;
            }

            /**
             * Returns true if supported.
             */
            @Override
            public boolean clear(int rows, int columns) {
                // Clearing a range of cells is not supported, which false reports.
                return false;
            }

            /**
             * Gets the number of rows.
             */
            @Override
            public int getNumRows() {
                // One row beyond the items is the blank trailing row used to append. Example: 2
                // items give 3 rows, rows 0 and 1 showing items and row 2 empty.
                return items.size() + 1;
            }

            /**
             * Gets the value for the specified row header entry.
             */
            @Override
            public Object getRowHeaderValue(int row) {
                return "";
            }

            /**
             * Gets the number of columns.
             */
            @Override
            public int getNumColumns() {
                // Must agree with the four header entries and the column cases above.
                return 4;
            }

            /**
             * Gets the value for the specified column header entry.
             */
            @Override
            public Object getColumnHeaderValue(int column) {
                // Indices outside 0 to 3 get an empty label instead of an array index error.
                if (column >= 0 && column < getNumColumns()) {
                    return getColumnHeaders()[column].text;
                }

                return "";
            }

            /**
             * Gets the help info for the specified column header entry.
             */
            @Override
            public HelpInfo getColumnHeaderHelpInfo(int column) {
                if (column >= 0 && column < getNumColumns()) {
                    return new HelpInfo(getColumnHeaders()[column]);
                }

                return null;
            }

            /**
             * MutableExpressionProvider backed by the filter field of a validation item.
             */
            class ValidationItemFilterProvider implements MutableExpressionProvider {

                /**
                 * The item whose filter field this provider reads and writes; a new provider is
                 * made for each item the shared editor works on.
                 */
                public WorkFlow.ValidationItem item;

                public ValidationItemFilterProvider(WorkFlow.ValidationItem item) {
                    this.item = item;
                }

                /**
                 * Gets the expression field.
                 */
                @Override
                public ExpressionField getExpression() {
                    return item.getFilterField();
                }

                /**
                 * Sets the expression field.
                 */
                @Override
                public boolean setExpression(ExpressionField field) {
                    // The cast accepts only FilterField instances, and success is always reported.
                    item.setFilterField((FilterField)field);
                    return true;
                }
            }
        }
    }
}
