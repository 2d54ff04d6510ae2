package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldUnitData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.ValueListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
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
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class MatrixFilterDlg extends ExtJDialog
{

    public static ResourceBundle bundle = ExtResourceBundle.getBundle("reports.MatrixFilterDlg");
    /**
     * Header info for the six grid columns, indexed the same way FilterRowGrid numbers its
     * columns: conjunction, left operator, field, test, right operator, value.
     */
    private static final GridColHeaderInfo[] columnHeaders = new GridColHeaderInfo[6];

    static {
        columnHeaders[0] = new GridColHeaderInfo(bundle, "And_Or");
        columnHeaders[1] = new GridColHeaderInfo(bundle, "Sum");
        columnHeaders[2] = new GridColHeaderInfo(bundle, "Field");
        columnHeaders[3] = new GridColHeaderInfo(bundle, "Test");
        columnHeaders[4] = new GridColHeaderInfo(bundle, "Sum1");
        columnHeaders[5] = new GridColHeaderInfo(bundle, "Value");
    }


    /**
     * Is this field usable?
     */

    public static boolean isUsableField(Field f) {
        // A field counts as usable when its category is neither 0 nor -1. newPhrase and
        // isCellEditable use this to decide whether an operator can be set on that side of a
        // phrase.
        return (f.getCategory() != 0) && (f.getCategory() != -1);
    }


    /**
     * Whether the dialog was accepted
     */

    public boolean getFieldData() {
        // Returns the accepted flag. Only onOk sets it to true, so a cancelled or closed dialog
        // reports false.
        return accepted;
    }


    /**
     * The column headers for the rows grid
     */

    public static GridColHeaderInfo[] getColumnHeaders()
    {
        // Returns the shared static array itself rather than a copy.
        return columnHeaders;
    }


    /**
     * A choosable conjunction entry for the first grid column
     */

    static class ConjunctionEntry
    {
        /**
         * Conjunction code that setCellValue stores into a phrase's flags when this entry is
         * chosen in column 0.
         */
        public int code;


        public ConjunctionEntry(int code) {
            this.code = code;
        }


        @Override
        public String toString() {
            // The combo box shows the label that MatrixFilterPhrase gives for this code.
            return ReportMatrix.MatrixFilterPhrase.getLabelFor(code);
        }
    }


    /**
     * The criteria we need to use to match fields for input when comparing with the string on the right.
     */

    public static class FieldCriteria implements Criteria
    {
        /**
         * Bit mask tested against a candidate field's flags. A field passes this step if it shares
         * at least one bit with the mask.
         */
        private int mask;
        /**
         * Element type that a candidate must be comparable with. While this is null, accepts
         * rejects every object.
         */
        public FieldData criteriaData;


        public FieldCriteria(int mask, FieldData criteriaData)
        {
            this.mask = mask;
            setCriteriaData(criteriaData);
        }


        /**
         * List data is reduced to its element data, so candidates are compared against a single
         * element rather than against the list type.
         */
        public void setCriteriaData(FieldData d) {
            if (d instanceof FieldListData)
                criteriaData = ((FieldListData)d).getElementData();
            else
                criteriaData = d;
        }


        @Override
        public boolean accepts(Object obj) {
            // A candidate must be a Field, criteriaData must be set, and the flag mask must
            // overlap. The candidate's prototype is then unwrapped in the same way as the
            // criteria, and ReportMatrix.areComparable decides the result.
            if (obj instanceof Field && criteriaData != null) {
                Field f = (Field)obj;
                if ((f.getFlags() & mask) != 0) {
                    FieldData d = f.getDataPrototype();
                    if (d instanceof FieldListData)
                        d = ((FieldListData)d).getElementData();
                    return ReportMatrix.areComparable(criteriaData, d);
                }
            }
            return false;
        }


        @Override
        public Object clone() {
            // The new criteria shares the current criteriaData object and keeps the same mask.
            return new FieldCriteria(mask, criteriaData);
        }
    }


    /**
     * The panel that inputs filter rows.
     */

    class FilterRowPanel extends JPanel implements ActionListener
    {

        public FieldSandbox sandbox;
        public FieldListProvider provider;
        /**
         * This is the edited filter's own phrase list (see buildLayout), so grid edits change the
         * dialog's working copy directly.
         */
        public LinkedNodeList phrases;
        public JPanel layoutPanel = new JPanel();
        public GridLayout layout = new GridLayout();
        public ExtJButton deleteButton = new ExtJButton();
        public ExtJButton insertButton = new ExtJButton();
        public JPanel spacerPanel = new JPanel();
        public ExtJToolBar toolBar = new ExtJToolBar();
        private FilterRowGrid grid;


        public FilterRowPanel(FieldSandbox sandbox, FieldListProvider provider,
            LinkedNodeList phrases)
        {
            this.sandbox = sandbox;
            this.provider = provider;
            this.phrases = phrases;
            // The grid is created before initComponents because the layout adds it. Its
            // constructor reads provider, so provider must already be assigned at this point.
            grid = new FilterRowGrid();
            try {
                initComponents();
            } catch (Exception x) {
                ErrorProcessing.reportException(x, "Initialization error in FilterRowPanel");
            }
            setSize(400, 300);
            // Listeners are attached after initComponents has installed the actions on the
            // buttons.
            insertButton.addActionListener(this);
            deleteButton.addActionListener(this);
        }


        /**
         * Lays out the toolbar in row 0 across three columns, the grid in row 1 taking all extra
         * space, and layoutPanel in row 2 aligned right. layoutPanel gets a GridLayout with a
         * 12-pixel horizontal gap, but nothing is added to it here.
         */
        private void initComponents() throws Exception
        {
            ExtAction action = new ExtAction(bundle, "", "InsertBefore_Tip", ImageUtil.getIcon("insertbefore.png"));
            action.setPrimaryText("tbactionInsertRowBeforeDialog");
            insertButton.installAction(action);
            action = new ExtAction(bundle, "", "Delete_Tip", ImageUtil.getIcon("delete.png"));
            action.setPrimaryText("tbactionDeleteRowDialog");
            deleteButton.installAction(action);
            toolBar.setRequestFocusEnabled(false);
            toolBar.setBorderPainted(false);
            toolBar.setFloatable(false);
            toolBar.add(insertButton);
            toolBar.add(deleteButton);
            setBorder(new EmptyBorder(6, 6, 6, 6));
            setLayout(new ExtGridBagLayout());
            layoutPanel.setLayout(layout);
            layout.setHgap(12);
            add(grid, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
            add(layoutPanel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
            add(toolBar, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }


        @Override
        public String toString() {
            // Gives the localized "Rows" label as the panel's text.
            return bundle.getString("Rows");
        }


        /**
         * Builds the default phrase used both by the insert button and by edits on the trailing
         * row. The left field is the first field the provider returns for mask 8203, so at least
         * one such field is assumed to exist. List-typed left data gets comparison code 12 and is
         * compared per element; other data gets code 7. The right side starts as a constant
         * holding a clone of that element or value, so the two sides begin with matching types.
         */
        public ReportMatrix.MatrixFilterPhrase newPhrase()
        {
            ReportMatrix.MatrixFilterPhrase phrase = new ReportMatrix.MatrixFilterPhrase(sandbox);
            ExtIterator iter = provider.getFields(8203);
            iter.reset();
            phrase.leftField = (Field)iter.next();

            FieldData d = phrase.leftField.createData();
            if (d instanceof FieldListData) {
                phrase.comparisonOperator = 12;
                d = ((FieldListData)d).getElementData();
            }
            else
                phrase.comparisonOperator = 7;
            phrase.rightField = new ConstantField((FieldData)d.clone());

            // The left operator is chosen only for usable fields. Other fields keep whatever
            // operator the MatrixFilterPhrase constructor set.
            if (isUsableField(phrase.leftField)) {
                // Set left side "do" based on type
                if (isUsableField(phrase.leftField)) {
                    // The first capability the data has decides the code: 17 when it can
                    // increment, otherwise 16 when it can assign, otherwise 18.
                    if (d.canIncrement(sandbox, d))
                        phrase.leftOperator = 17;
                    else if (d.canAssign(sandbox, d))
                        phrase.leftOperator = 16;
                    else
                        phrase.leftOperator = 18;
                }
                else
                    phrase.leftOperator = 0;
            }

            // No right side operator
            phrase.rightOperator = 0;

            // Default conjunction
            phrase.flags = 2;
            return phrase;
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            // Inserts a default phrase before the selected row, or at index 0 when nothing is
            // selected. Selecting the trailing blank row (index equal to the phrase count) appends
            // at the end. The description is refreshed only when the insertion lands at index 0,
            // which matches the row-0 rule in setCellValue.
            if (e.getSource() == insertButton) {
                int last = grid.getSelectedRow();
                if (last == -1)
                    last = 0;
                phrases.add(last, newPhrase());
                if (last == 0)
                    refreshDescription();
                // Passing -1 for every bound repaints the whole grid.
                grid.refreshCells(-1, -1, -1, -1);
            }
            else if (e.getSource() == deleteButton) {
                // last starts as the index of the trailing blank row, which can never be deleted.
                // Ranges are walked from the last one backwards, and each range is walked bottom
                // to top, so a removal never shifts a row that is still waiting to be removed.
                // Example with three phrases (rows 0–2, blank row 3) and rows 1–3 selected: del
                // goes 3 (skipped because it is >= last), then 2 (removed, last=2), then 1
                // (removed, last=1).
                int last = grid.getNumRows() - 1;
                ExtIterator i = grid.getSelectionRanges(true);
                i.toEnd();
                while (i.hasPrevious()) {
                    Rectangle r = (Rectangle)i.previous();
                    // Only whole-row selections, marked by an x of -1, delete anything. Partial
                    // cell selections are ignored.
                    if (r.x == -1) {
                        int del = r.y + r.height - 1;
                        for (int j = 0; j < r.height; j++) {
                            if (del < 0 || del >= last) {
                                // Can't delete the "new" row
                            } else {
                                phrases.remove(del);
                                last = del;
                            }
                            del--;
                        }
                    }
                }
                // last reaches 0 only when row 0 was removed. That is the only case that refreshes
                // the description.
                if (last == 0)
                    refreshDescription();
                grid.refreshCells(-1, -1, -1, -1);
            }
        }


        @Override
        public void setEnabled(boolean enabled) {
            // Enabling or disabling the panel also applies to the grid and to both toolbar
            // buttons.
            super.setEnabled(enabled);
            grid.setEnabled(enabled);
            deleteButton.setEnabled(enabled);
            insertButton.setEnabled(enabled);
        }


        /**
         * The grid model for the grid.
         */

        class FilterRowGrid extends PopupMenuGrid implements GridDataModel
        {

            private GridCellRenderer cellRenderer;
            private GridCellComboBoxEditor conjunctionEditor;
            private Vector conjunctions;
            private GridCellComboBoxEditor leftFieldEditor;
            /**
             * Reused for column 1. getCellEditor gives it a new model every time because the
             * allowed operators depend on the row's left field data.
             */
            private GridCellComboBoxEditor operatorEditor;
            private Vector operators;
            private GridCellComboBoxEditor testEditor;
            /**
             * Reused for column 5. Its list is rebuilt in prepareEditor from the row's left field
             * each time editing starts.
             */
            private RightFieldComboBoxEditor rightFieldEditor;
            /**
             * Reused for column 4. Its model is rebuilt from the row's right field data, in the
             * same way as operatorEditor.
             */
            private GridCellComboBoxEditor rightOperatorEditor;
            /**
             * A single criteria object shared by all rows. RightFieldComboBoxEditor retargets it
             * to the edited row's left field before listing the candidate fields.
             */
            public FieldCriteria criteria = new FieldCriteria(8207, null);
            private boolean readOnly;


            /**
             * The comboBox editor for the right field with some smarts in building its contents.
             */

            class RightFieldComboBoxEditor extends GridCellComboBoxEditor
            {

                /**
                 * Editable so the user can type a literal value. setCellValue column 5 then
                 * resolves that text to a field or parses it into a constant.
                 */
                public RightFieldComboBoxEditor()
                {
                    setEditable(true);
                }


                @Override
                public Component prepareEditor(GridCellEditorInfo info, Object value)
                {
                    // Candidates are the provider fields that the shared criteria accepts. The
                    // criteria is retargeted below to this row's left field before the iterator is
                    // walked.
                    ExtIterator i = new CriteriaExtIterator(provider.getAllFields(), criteria);
                    ReportMatrix.MatrixFilterPhrase p = (ReportMatrix.MatrixFilterPhrase)phrases.get(info.getRow());
                    // When no phrase is returned for the row, the criteria keeps its previous
                    // data. Before any edit has set it, that data is null, and the list is empty.
                    if (p != null) {
                        FieldData pd = p.leftField.getDataPrototype();
                        criteria.setCriteriaData(pd);

                        // If the field is a ValueListProviders, then
                        // we use the values returned as the suggested
                        // set of choices. Otherwise, in the case of a
                        // Schedule, we use the list of work schedules.
                        if (p.leftField instanceof ValueListProvider) {

                            // Each suggested value is wrapped in double quotes, so Open becomes
                            // "Open". These quoted values are listed ahead of the comparable
                            // fields. When the value iterator is null, the filtered field iterator
                            // is used unchanged.
                            Iterator vi = p.leftField.getValueIterator();
                            if (vi != null) {
                                LinkedNodeList nl = new LinkedNodeList();
                                StringBuffer quotedString = new StringBuffer();

                                while (vi.hasNext()) {
                                    quotedString.setLength(0);
                                    quotedString.append('"');
                                    quotedString.append(vi.next().toString());
                                    quotedString.append('"');
                                    nl.add(quotedString.toString());
                                }
                                i.reset();
                                while (i.hasNext())
                                    nl.add((Field)i.next());
                                i = nl.extIterator();
                            }

                        } else {
                            // For left data with type code 13, the sandbox's work schedules are
                            // listed ahead of the comparable fields.
                            if (pd.getTypeCode() == 13) {
                                LinkedNodeList nl = new LinkedNodeList();
                                ExtIterator j = sandbox.getWorkScheduleList().extIterator();
                                j.reset();
                                while (j.hasNext())
                                    nl.add(j.next());
                                i.reset();
                                while (i.hasNext())
                                    nl.add(i.next());
                                i = nl.extIterator();
                            }
                        }
                    }
                    // The model is replaced on every edit so the choices always reflect the row's
                    // current left field.
                    setModel(new IteratorListModel(i, false));
                    return super.prepareEditor(info, value);
                }
            }


            public FilterRowGrid()
            {
                super(null, null, null, false, true);
                // The grid acts as its own data model, so all cell reads and writes below go
                // straight to the phrase list.
                setDataModel((GridDataModel)this);

                cellRenderer = new GridCellComboBoxRenderer();

                // Create the list of conjunctions and the editor
                conjunctions = new Vector();
                // The choosable conjunction codes. Code 2 is also the default flags value in
                // newPhrase and the fallback in setCellValue.
                int[] c = {2, 4, 11, 13};
                for (int i = 0; i < c.length; i++)
                    conjunctions.add(new ConjunctionEntry(c[i]));
                conjunctionEditor = new GridCellComboBoxEditor(new DefaultComboBoxModel(conjunctions));

                // The left-field choices come from mask 8235, the same mask setCellValue uses to
                // pick a field again when the left operator leaves code 88.
                leftFieldEditor = new GridCellComboBoxEditor(new IteratorListModel(provider.getFields(8235), false));

                operatorEditor = new GridCellComboBoxEditor();

                // Create the list of comparison operators and editor
                operators = new Vector();
                // The test column offers exactly the operators in FilterField.filterOperatorCodes,
                // in that order.
                for (int i = 0; i < FilterField.filterOperatorCodes.length; i++)
                    operators.add(FieldDataOperator.getOperator(FilterField.filterOperatorCodes[i]));
                testEditor = new GridCellComboBoxEditor(new DefaultComboBoxModel(operators));

                // The right field editor
                rightFieldEditor = new RightFieldComboBoxEditor();

                rightOperatorEditor = new GridCellComboBoxEditor();

                // Selection mode 2 is set here. Deletion in FilterRowPanel depends on whole-row
                // selection ranges.
                setSelectionMode(2);
                setReadOnly(false);
            }


            public boolean isReadOnly() {
                return readOnly;
            }


            public void setReadOnly(boolean b) {
                readOnly = b;
            }


            @Override
            public int getNumRows() {
                // One row per phrase plus the trailing blank row, so an empty list shows a single
                // blank row. A null list shows no rows at all.
                return phrases != null ? phrases.size() + 1 : 0;
            }


            @Override
            public int getNumColumns() {
                return 6;
            }


            @Override
            public GridCellEditor getCellEditor(int row, int column, Object value)
            {
                // Columns 1 and 4 build their operator list from the row's current field data, so
                // on the trailing row, where no phrase exists yet, they return no editor.
                switch (column) {
                    case 0: {
                        return conjunctionEditor;
                    }
                    case 1: {
                        if (row < phrases.size()) {
                            ReportMatrix.MatrixFilterPhrase p = (ReportMatrix.MatrixFilterPhrase)phrases.get(row);
                            operatorEditor.setModel(buildOperatorModel(p.leftField.createData(), true));
                            return operatorEditor;
                        }
                        return null;
                    }
                    case 2: {
                        return leftFieldEditor;
                    }
                    case 3: {
                        return testEditor;
                    }
                    case 4: {
                        if (row < phrases.size()) {
                            ReportMatrix.MatrixFilterPhrase p = (ReportMatrix.MatrixFilterPhrase)phrases.get(row);
                            rightOperatorEditor.setModel(buildOperatorModel(p.rightField.createData(), false));
                            return rightOperatorEditor;
                        }
                        return null;
                    }
                    case 5: {
                        return rightFieldEditor;
                    }
                }
                // Columns outside 0–5 fall back to the superclass editor.
                return super.getCellEditor(row, column, value);
            }


            @Override
            public GridCellRenderer getCellRenderer(int row, int column, Object value) {
                return cellRenderer;
            }


            @Override
            public Object getColumnHeaderValue(int column) {
                // Columns outside the six known ones get an empty header.
                if (column >= 0 && column < getNumColumns())
                    return getColumnHeaders()[column].text;
                return "";
            }


            @Override
            public HelpInfo getColumnHeaderHelpInfo(int column) {
                if (column >= 0 && column < getNumColumns())
                    return new HelpInfo(getColumnHeaders()[column]);
                else
                    return null;
            }


            @Override
            public Object getRowHeaderValue(int row) {
                return null;
            }


            @Override
            public Object getCellValue(int row, int column)
            {
                // Rows holding a phrase show its members, and the trailing row falls through to
                // the defaults at the end.
                if (row < getNumRows() - 1) {
                    ReportMatrix.MatrixFilterPhrase p = (ReportMatrix.MatrixFilterPhrase)phrases.get(row);
                    if (p != null) {
                        switch (column) {
                            case 0: {
                                // Row 0 always shows the label for code 1, whatever its flags
                                // hold, and isCellEditable keeps that cell read-only.
                                if (row == 0)
                                    return ReportMatrix.MatrixFilterPhrase.getLabelFor(1);
                                else
                                    return p.getLabel();
                            }
                            case 1: {
                                // Operator code 0 means no operator, and the cell breaks out of
                                // the switch to show an empty string.
                                if (p.leftOperator != 0)
                                    return FieldDataOperator.getOperator(p.leftOperator);
                                break;
                            }
                            case 2: {
                                return p.leftField.getName();
                            }
                            case 3: {
                                return FieldDataOperator.getOperator(p.comparisonOperator).getDisplayName();
                            }
                            case 4: {
                                if (p.rightOperator != 0)
                                    return FieldDataOperator.getOperator(p.rightOperator);
                                break;
                            }
                            case 5: {
                                // The right side is shown as its expression text, which works for
                                // constant values and for field references alike.
                                return ExpressionField.textOf(sandbox, p.rightField);
                            }
                        }

                    }
                }
                // On the trailing row, column 0 shows the label for code 8, except when that row
                // is also row 0. Every other fall-through cell is empty.
                if (column == 0 && row != 0)
                    return ReportMatrix.MatrixFilterPhrase.getLabelFor(8);
                return "";
            }


            /**
             * Lists only the operators the data supports, in a fixed order: increment, assign,
             * append, offset by one, then the default operator, which is always present. Code 88
             * is added only for the left side. Example: left data that can only assign gives
             * assign, default, 88. The same data on the right gives assign, default.
             */
            public DefaultComboBoxModel buildOperatorModel(FieldData left, boolean includeField)
            {
                DefaultComboBoxModel m = new DefaultComboBoxModel();
                if (left.canIncrement(sandbox, left))
                    m.addElement(FieldDataOperator.incrementOperator());
                if (left.canAssign(sandbox, left))
                    m.addElement(FieldDataOperator.assignOperator());
                if (left.canAppend(sandbox, left))
                    m.addElement(FieldDataOperator.appendOperator());
                if (left.canOffsetByOne(sandbox, left))
                    m.addElement(FieldDataOperator.offsetByOneOperator());
                m.addElement(FieldDataOperator.defaultOperator());
                if (includeField)
                    m.addElement(FieldDataOperator.getOperator(88));
                return m;
            }


            /**
             * Null values are rejected before anything changes. An edit on the trailing row first
             * inserts a default phrase and applies the edit to it. Each column saves the old
             * state, applies the value, normalizes and validates, and restores the old state when
             * the phrase is invalid. The return value tells the grid whether the edit took effect.
             */
            @Override
            public boolean setCellValue(Object value, int row, int column)
            {
                boolean ok = false;
                boolean added = false;
                if (value == null)
                    return false;

                ReportMatrix.MatrixFilterPhrase phrase = null;
                if (row >= getNumRows() - 1) {
                    phrase = newPhrase();
                    phrases.add(row, phrase);
                    added = true;
                }
                else
                    phrase = (ReportMatrix.MatrixFilterPhrase)phrases.get(row);

                switch (column) {
                    case 0: {
                        // Any value that is not a ConjunctionEntry resets flags to 2 but still
                        // counts as a failure. On the trailing row, that failure removes the new
                        // phrase again.
                        if (value instanceof ConjunctionEntry) {
                            phrase.flags = ((ConjunctionEntry)value).code;
                            ok = true;
                        }
                        else
                            phrase.flags = 2;
                        break;
                    }

                    case 1: {
                        if (value instanceof FieldDataOperator) {
                            int oldLeftOperator = phrase.leftOperator;
                            phrase.leftOperator = ((FieldDataOperator)value).getCode();
                            Field oldLeftField = phrase.leftField;
                            // Leaving operator 88 puts back a real field, the first one from mask
                            // 8235. Choosing 88 replaces the left field with ConstantOneField. On
                            // failure, only the operator and the left field are restored, not a
                            // full phrase copy as in columns 2 and 5.
                            if (oldLeftOperator == 88) {
                                ExtIterator i = provider.getFields(8235);
                                i.reset();
                                phrase.leftField = (Field)i.next();
                            }
                            else if (phrase.leftOperator == 88) {
                                phrase.leftField = new ConstantOneField();
                            }
                            phrase.normalize(sandbox);
                            if (!phrase.isValid(sandbox)) {
                                // Backout of this field
                                phrase.leftOperator = oldLeftOperator;
                                phrase.leftField = oldLeftField;
                            }
                            else
                                ok = true;
                        }
                        break;
                    }

                    case 2: {
                        if (value instanceof Field) {
                            // The phrase is snapshotted with the copy constructor so copyFrom can
                            // undo every member that normalize changed.
                            ReportMatrix.MatrixFilterPhrase oldValue = new ReportMatrix.MatrixFilterPhrase(phrase);
                            phrase.leftField = (Field)value;
                            phrase.normalize(sandbox);
                            ok = phrase.isValid(sandbox);
                            // If the current comparison does not suit the new field, code 7 is
                            // tried before the change is given up.
                            if (!ok) {
                                phrase.comparisonOperator = 7;
                                ok = phrase.isValid(sandbox);
                            }
                            if (!ok)
                                phrase.copyFrom(oldValue);
                            else
                                operatorEditor.setModel(buildOperatorModel(phrase.leftField.createData(), true));
                        }
                        break;
                    }

                    case 3: {
                        if (value instanceof FieldDataOperator) {
                            // Only the comparison operator changes here, so only it is restored on
                            // failure.
                            int oldComparisonOperator = phrase.comparisonOperator;
                            phrase.comparisonOperator = ((FieldDataOperator)value).getCode();
                            if (!phrase.isValid(sandbox))
                                phrase.comparisonOperator = oldComparisonOperator;
                            else
                                ok = true;
                        }
                        break;
                    }

                    case 4: {
                        int oldRightOperator = phrase.rightOperator;
                        // The new right operator is applied, and on failure only the right
                        // operator is restored.
                        phrase.rightOperator = ((FieldDataOperator)value).getCode();
                        phrase.normalize(sandbox);
                        if (!phrase.isValid(sandbox))
                            phrase.rightOperator = oldRightOperator;
                        else
                            ok = true;
                        break;
                    }

                    case 5: {
                        // A name that matches a provider field becomes a reference to that field.
                        // Empty text becomes a cleared value of the left field's own data type.
                        // Any other text is tried against every data type, the list form of each
                        // type, and each unit group, and the highest tryParse score wins. Because
                        // the comparison is strictly greater, ties keep the earlier candidate.
                        // When every score is 0, nothing is chosen and an error dialog is shown.
                        Field f = FieldSandboxUtilities.findProviderFieldByName(provider, value.toString());
                        if (f == null) {
                            int bestScore = 0;
                            FieldData bestMatch = null;

                            if (value.toString().length() == 0) {
                                bestMatch = phrase.leftField.createData();
                                bestMatch.clear();
                            }
                            else {
                                ExtIterator gi = sandbox.getFieldDataTypes();
                                gi.reset();
                                while (gi.hasNext()) {
                                    FieldData d = (FieldData)gi.next();
                                    int score = d.tryParse(value.toString(), d.getEffectiveFormat());
                                    if (score > bestScore) {
                                        bestScore = score;
                                        bestMatch = d;
                                    }
                                    FieldData lf = new FieldListData(sandbox, d);
                                    score = lf.tryParse(value.toString(), lf.getEffectiveFormat());
                                    if (score > bestScore) {
                                        bestScore = score;
                                        bestMatch = lf;
                                    }
                                }
                                ExtIterator i = sandbox.getUnitGroupIterator();
                                i.reset();
                                while (i.hasNext()) {
                                    UnitGroup d = (UnitGroup)i.next();
                                    FieldUnitData ud = new FieldUnitData(sandbox, d);
                                    int score = ud.tryParse(value.toString(), ud.getEffectiveFormat());
                                    if (score > bestScore) {
                                        bestScore = score;
                                        bestMatch = ud;
                                    }
                                }
                            }
                            if (bestMatch != null)
                                f = new ConstantField((FieldData)bestMatch.clone());
                        }
                        if (f != null) {
                            ReportMatrix.MatrixFilterPhrase oldValue = new ReportMatrix.MatrixFilterPhrase(phrase);
                            phrase.rightField = f;
                            phrase.normalize(sandbox);
                            ok = phrase.isValid(sandbox);
                            if (!ok)
                                phrase.copyFrom(oldValue);
                            else
                                rightOperatorEditor.setModel(buildOperatorModel(phrase.rightField.createData(), false));
                        } else {
                            MessageDialog.showError(bundle, "Unknown_value");
                        }
                        break;
                    }
                }

                // A failed edit on the trailing row removes the phrase that was inserted for it,
                // so the grid keeps exactly one blank row.
                if (!ok && added)
                    phrases.remove(row);

                // After an insertion, every row from this one down is repainted because the later
                // rows moved. Otherwise only this row is repainted.
                refreshCells(row, -1, added ? -1 : row, -1);

                // Only row 0 edits refresh the description, which matches the insert and delete
                // handling in FilterRowPanel.
                if (row == 0)
                    refreshDescription();

                return ok;
            }


            @Override
            public boolean isCellEditable(int row, int column)
            {
                // Read-only mode blocks every cell. On the trailing row, only the field column can
                // start a new phrase, plus the conjunction column when there are earlier rows. On
                // existing rows, column 1 stays editable for a ConstantOneField row with code 88,
                // so the user can switch it back.
                if (isReadOnly())
                    return false;

                if (row >= getNumRows() - 1) {
                    if (row == 0)
                        return column == 2;
                    else
                        return column == 0 || column == 2;
                }
                switch (column) {
                    case 0: {
                        return row != 0;
                    }
                    case 1: {
                        ReportMatrix.MatrixFilterPhrase p = (ReportMatrix.MatrixFilterPhrase)phrases.get(row);
                        return isUsableField(p.leftField) || p.leftOperator == 88;
                    }
                    case 4: {
                        ReportMatrix.MatrixFilterPhrase p = (ReportMatrix.MatrixFilterPhrase)phrases.get(row);
                        return isUsableField(p.rightField);
                    }
                }
                return true;
            }


            @Override
            public boolean clear(int row, int column) {
                // Clearing a cell is never allowed, so the phrase members cannot be emptied that
                // way.
                return false;
            }
        }

    }


    /**
     * The targeted filter and the working object for the dialog.
     */

    public ReportMatrix.MatrixFilter targetFilter;
    /**
     * The working copy that the grid edits. It is copied into targetFilter only in onOk, so
     * cancelling leaves the original filter unchanged.
     */
    public ReportMatrix.MatrixFilter editedFilter;
    public JTextField descriptionField = new ExtJTextField();
    /**
     * The generated description last written into the field. It is null once the user has typed
     * their own text.
     */
    public String autoText = null;
    public boolean accepted = false;


    /**
     * Construct the filter editing dialog
     */

    public MatrixFilterDlg(Sandbox c, int dim, ReportMatrix.MatrixFilter filter)
    {
        super(Client.getMainFrame(), true, true);
        setBundleTitle(bundle, "Matrix_Cell_Condition_Definition");
        // The copy is taken before buildLayout, because the row panel binds to this copy's phrase
        // list.
        editedFilter = new ReportMatrix.MatrixFilter(filter);
        targetFilter = filter;

        try {
            // The field provider for dimension dim comes from the sandbox. Any failure is reported
            // and leaves the dialog partly built.
            buildLayout(c, c.getFieldProvider(dim));
            pack();
        } catch (Exception x) {
            ErrorProcessing.reportException(x, "Initialization error in MatrixFilterDlg");
        }
    }


    public void buildLayout(FieldSandbox c, FieldListProvider fp)
    {
        descriptionField.setName("tfTitle");
        FilterRowPanel rowPanel = new FilterRowPanel(c, fp, editedFilter.phrases);
        rowPanel.setPreferredSize(new Dimension(500, 200));
        ExtJLabel descriptionLabel = new ExtJLabel();
        descriptionLabel.setBundleText(bundle, "Description");
        descriptionLabel.setLabelFor(descriptionField);
        // An empty stored text means the description was generated. The text is regenerated from
        // the filter and remembered in autoText, so later refreshes can recognise it.
        if (editedFilter.text.length() == 0) {
            autoText = editedFilter.toString();
            descriptionField.setText(autoText);
        }
        else {
            autoText = null;
            descriptionField.setText(editedFilter.text);
        }
        JPanel buttonPanel = new JPanel();
        ExtJButton cancelButton = new ExtJButton();
        ExtJButton okButton = new ExtJButton();
        ExtJButton helpButton = new ExtJButton();
        cancelButton.setBundleText(bundle, "Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onCancel(e);
            }
        });
        okButton.setBundleText(bundle, "OK");
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onOk(e);
            }
        });
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(okButton);
        helpButton.setBundleText(bundle, "Help");
        helpButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onHelp(e);
                }
            }
        );
        buttonPanel.setLayout(new GridLayout());
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        // The description label and field sit on row 0, the row panel fills row 1, and the buttons
        // are right-aligned on row 2.
        getContentPane().setLayout(new ExtGridBagLayout());
        getContentPane().add(descriptionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(7, 3, 7, 3), 0, 0));
        getContentPane().add(descriptionField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(7, 3, 7, 3), 0, 0));
        getContentPane().add(rowPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
        getContentPane().add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
    }


    /**
     * Replaces the text only while it is empty or still equals the last generated text. Any other
     * text means the user typed their own, so autoText becomes null and automatic updates stop.
     * Example: auto text "A and B" edited to "Mine" stays "Mine" from then on. If the user later
     * clears the field, automatic text resumes.
     */
    public void refreshDescription()
    {
        String s = descriptionField.getText();
        if (autoText != null || s.length() == 0) {
            if (s.length() == 0 || autoText.equals(s)) {
                autoText = editedFilter.toString();
                descriptionField.setText(autoText);
            }
            else
                autoText = null;
        }
    }


    /**
     * Cancel callback
     */

    public void onCancel(ActionEvent e)
    {
        // Disposing without copying leaves targetFilter untouched and accepted false.
        dispose();
    }


    /**
     * Help callback
     */

    public void onHelp(ActionEvent e)
    {
        openHelp("dlgMatrixCellConditionDefinition");
    }


    /**
     * OK callback
     */

    public void onOk(ActionEvent e)
    {
        // A description the user typed is stored. An unchanged generated description is stored as
        // empty text, so it is generated again the next time the dialog opens. The working copy
        // then overwrites the target filter.
        accepted = true;
        if (autoText == null || !autoText.equals(descriptionField.getText()))
            editedFilter.text = descriptionField.getText();
        else
            editedFilter.text = "";
        targetFilter.copyFrom(editedFilter);
        dispose();
    }


    /**
     * A constant field that is the integer 1
     */

    public static class ConstantOneField extends ConstantField
    {
        /**
         * A constant integer 1 created without a sandbox and shown under the base name "*".
         * setCellValue installs it as the left field when left operator code 88 is chosen.
         */
        public ConstantOneField() {
            super(new FieldIntegerData(null, 1));
        }


        @Override
        public String getBaseName() {
            return "*";
        }
    }

}
