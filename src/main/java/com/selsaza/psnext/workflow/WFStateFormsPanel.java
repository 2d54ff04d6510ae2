/*
 * Shows a grid for one workflow state, with one row per form category that the sandbox returns for
 * that state, and lets the user choose which forms each row controls. The constructor builds a
 * WFFormInfoItem for each template edit info and passes the list to a WFFormsListGrid. It then
 * lays out the panel and sets its enabled state. onNodeChanged copies the selected node's forms
 * into every item and reloads the grid rows from formItems. save writes the items' controlled
 * forms back into that node.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.spreadsheet.RowObjectListGrid;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class WFStateFormsPanel extends WFPanel {
    /**
     * Shared static bundle: TypeColumn and FormsColumn also read their column headers from it.
     */
    public static ResourceBundle bundle = ExtResourceBundle.loadBundle("workflow.WFStateFormsPanel");
    public static final String title = bundle.getString("State_Forms");

    private Component parent;
    private Sandbox sandbox;
    public WorkFlowNode node;
    private boolean readOnly;
    private int stateId;
    private ExtGridBagLayout layout = new ExtGridBagLayout();
    /**
     * One item per form category, in the order the sandbox iterator yields them; these are the
     * grid's rows.
     */
    private List formItems;
    public WFStateTreePanel treePanel;
    public WFRowObjListGrid formsGrid;


    public WFStateFormsPanel(Component parent, WFStateTreePanel treePanel, Sandbox sandbox, List formItems, int stateId, boolean readOnly) {
        super();

        this.formItems = new ArrayList();
        this.parent = parent;
        this.treePanel = treePanel;
        this.sandbox = sandbox;
        this.readOnly = readOnly;
        this.stateId = stateId;

        // build list from sandbox
        for (Iterator it = sandbox.getFormsIterator(this.stateId); it.hasNext();) {
            TemplateSetup.TemplateEditInfo editInfo = (TemplateSetup.TemplateEditInfo) it.next();
            WFFormInfoItem formInfoItem = new WFFormInfoItem(editInfo.getCategoryId(), editInfo.toString());
            this.formItems.add(formInfoItem);
        }
        formsGrid = new WFFormsListGrid(parent, sandbox, this.formItems, this.stateId);

        // Order matters: the grid must exist before buildLayout adds it. Because node is still
        // null here, updateEnabledState leaves the grid disabled.
        buildLayout();

        // set initial enabled state
        updateEnabledState();

        validate();
        repaint();
    }


    public void buildLayout() {
        setName("panelWFStateForms");
        formsGrid.setGridName("gridWFStateForms");
        setLayout(layout);

        // The grid is the only child and takes all extra space, with weight 1.0 and BOTH fill.
        add(formsGrid, new GridBagConstraints( 0, 0,
                                               1, 1,
                                               1.0, 1.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets( 0, 0, 0, 0 ),
                                               0, 0 ) );
    }


    /**
     * Rule: with a node, the grid is enabled exactly when the panel is not read-only. Without a
     * node the grid is always disabled. The panel itself follows only readOnly.
     */
    public void updateEnabledState() {
        boolean enabled = !readOnly;
        if(node != null) {
            formsGrid.setEnabled(enabled);
        } else {
            setGridEnabled(false);
        }

        setEnabled(!readOnly);
        repaint();
    }


    @Override
    public void onNodeChanged(WorkFlowNode node) {
        this.node = node;

        if(this.node != null) {
            // Every item receives the same node.getForms() collection.
            for (Iterator it = formItems.iterator(); it.hasNext();) {
                WFFormInfoItem formInfoItem = (WFFormInfoItem)(it.next());
                formInfoItem.setControlledForms(this.node.getForms());
            }

            // Rows are reloaded only for a non-null node. A null node leaves the previous rows
            // visible, but updateEnabledState disables them.
            formsGrid.setRows(formItems);
            formsGrid.repaint();
        }
        updateEnabledState();
    }


    public void setGridEnabled(boolean enabled) {
        formsGrid.setEnabled(enabled);
        repaint();
    }


    /**
     * Empty: this panel reacts to no action events.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
    }


    @Override
    public boolean save() {
        // Always true. With no node nothing is written.
        boolean result = true;
        
        if(node != null) {
            // Clearing first means forms the user removed do not remain. Each item's forms are
            // then appended in list order. Example: items controlling {A} and {B, C} leave the
            // node holding A, B, C.
            node.getForms().clear();
            for (Iterator it = formItems.iterator(); it.hasNext();) {
                WFFormInfoItem formInfo = (WFFormInfoItem)(it.next());
                node.addForms(formInfo.getControlledForms());
            }
        }

        return result;
    }

    /**
     * Fixed two-column grid over the panel's form items. createRowObject returns null, so the grid
     * supplies no new row objects of its own.
     */
    static class WFFormsListGrid extends WFRowObjListGrid {
        public ArrayList columns;
        public int stateId=-1;

        public WFFormsListGrid(Component parent, Sandbox sandbox, List rowObjects, int stateId) {
            super(rowObjects);

            this.stateId = stateId;
            // Position in this list is the column index: 0 is Type and 1 is Forms. The grid is
            // passed as each column's parent, which FormsColumn needs.
            columns = new ArrayList();
            // add column objects to the columnObject array
            columns.add(new TypeColumn(this, sandbox, this.stateId, null));
            columns.add(new FormsColumn(this, sandbox, this.stateId, null));
            GridColumnModel colModel = getColumnModel();
            colModel.moveColumn(0,200);
            colModel.moveColumn(1,400);
            setColumnFixed(2);
            setColumnLocked(2);
            setColumnSortable(2);
            setFixedColumnCount(4);
        }

        @Override
        public ColumnObject getColumnObject(int index) {
            // An index at or past the end yields null. A negative index throws from ArrayList.get.
            if( index < columns.size() ) {
                return (ColumnObject) columns.get(index);
            } else {
                return null;
            }
        }

        @Override
        public int getNumColumns() {
            return columns.size();
        }

        @Override
        public Object createRowObject() {
            return null;
        }

        @Override
        public boolean saveRows() {
            // Only refreshes the grid. The node's form data is written by the panel's save, not
            // here.
            super.refresh();
            return true;
        }
    }

    /**
     * Read-only column that shows each row item's label.
     */
    public static class TypeColumn extends RowObjectGrid.ColumnObject {
        public GridCellRenderer renderer;
        public int stateId=-1;
        public Component parent;
        public Sandbox sandbox;

        public TypeColumn(Component parent, Sandbox sandbox, int stateId, String dataObjectName) {
            super(WFStateFormsPanel.bundle, "Type", dataObjectName);

            this.parent = parent;
            this.stateId = stateId;
            this.sandbox = sandbox;
        }


        @Override
        public boolean isEditable(Object rowObject) {
            return false;
        }


        @Override
        public boolean setValue(Object rowObject, Object value) {
            // Discards any value but reports success.
            return true;
        }


        @Override
        public Object getValue(Object rowObject) {
            if( rowObject instanceof WFFormInfoItem ) {
                WFFormInfoItem formItem = (WFFormInfoItem) rowObject;
                return formItem.toString();
            }
            // Non-item rows show an empty cell.
            return "";
        }


        @Override
        public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int col, Object rowObject) {
            // Created once and reused for every row of this column.
            if(renderer == null) {
                renderer = new GridCellComboBoxRenderer();
            }
            return renderer;
        }


        @Override
        public GridCellEditor createCellEditor(RowObjectGrid grid, int row, int col, Object rowObject) {
            return new GridCellTextEditor();
        }

    }


    /**
     * Shows a text summary of each item's controlled forms. The cell's button opens a
     * ShowHideFormsDialog to change them.
     */
    public static class FormsColumn extends RowObjectGrid.ColumnObject {
        /* grid components */
        private GridCellWithButtonEditor editor;
        private GridCellWithButtonRenderer renderer;
        public Component parent;
        public int stateId=-1;
        public WFFormInfoItem currentItem;
        public Sandbox sandbox;
        public RowObjectListGrid listGrid = null;

        public FormsColumn(Component parent, Sandbox sandbox, int stateId, String dataObjectName) {
            super(WFStateFormsPanel.bundle, "Forms", dataObjectName);

            this.parent = parent;
            this.stateId = stateId;
            this.sandbox = sandbox;
            // listGrid is set only when the parent is a Grid. WFFormsListGrid passes itself, and
            // isEditable reads the selected row and row count from it.
            if(parent instanceof Grid) {
                listGrid = (RowObjectListGrid)(parent);
            }
        }


        @Override
        public boolean isEditable(Object rowObject) {
            // Editable when a row object exists and the selected row index is below the row count.
            // Example: with 3 rows, a selected index of 2 is editable, and 3 is not.
            if(rowObject != null){
                if(listGrid.getSelectedRow() < listGrid.getRows().size()){
                    return true;
                }
            }
            return false;
        }


        @Override
        public boolean setValue(Object rowObject, Object value) {
            // Always false: typed text is never stored, and forms change only through the dialog.
            return false;
        }


        @Override
        public Object getValue(Object rowObject) {

            if (rowObject != null && ((rowObject instanceof WFFormInfoItem))){
                WFFormInfoItem formItem = (WFFormInfoItem) rowObject;
                // A null summary is shown as an empty string.
                if(formItem.describeForms() != null) {
                    return formItem.describeForms();
                }
            }
            return "";
            
        }


        @Override
        public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int col, Object rowObject) {
            if (renderer == null){
                renderer = new GridCellWithButtonRenderer(new GridCellTextRenderer(), 1);
            }
            return renderer;
        }


        @Override
        public GridCellEditor createCellEditor(RowObjectGrid grid, int row, int col, Object rowObject) {
            // save model for current item for use in the cell editor
            if(rowObject != null && (rowObject instanceof WFFormInfoItem)) {
                // Stored in a field because the button listener is created only once and reads
                // currentItem at click time. The dialog therefore opens for the row whose editor
                // was requested most recently. A non-item row object keeps the previous value.
                currentItem = (WFFormInfoItem) rowObject;
            }

            // The editor and its single listener are built on the first call. Later calls reuse
            // them, so the button never gets a second listener.
            if(editor == null) {
                editor = new GridCellWithButtonEditor(new GridCellTextEditor());
                editor.getButton().addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // When the dialog reports a change, editing is stopped and a cancel event
                        // is fired so the grid leaves edit mode. Otherwise the editor stays
                        // active.
                        if(confirmShowHide(currentItem)){
                            getEditor(FormsColumn.this).stopEditing();
                            getEditor(FormsColumn.this).fireEditingCancelled();
                        }
                    }
                });
            }
            return editor;
        }

        public boolean confirmShowHide(WFFormInfoItem currentItem){
            // The dialog starts from the item's form data and its current controlled forms. Its
            // getFieldData flag decides the result.
            ShowHideFormsDialog showHideForms = new ShowHideFormsDialog(currentItem.findFormData(),
                                                                        currentItem.getControlledForms());

            showHideForms.show();

            if(showHideForms.getFieldData()){
                return true;
            }else {
                return false;
            }
        }

        /**
         * Returns the column's editor, which is null until createCellEditor first runs.
         */
        public static GridCellWithButtonEditor getEditor(FormsColumn col) {
            return col.editor;
        }


    }


}
