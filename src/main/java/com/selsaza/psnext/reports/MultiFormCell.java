/*
 * Shows a report cell that lays out one embedded form per record of a block's data, arranged in a
 * grid inside a scroll pane. The cell holds the block, a rows/columns shape and a form reference,
 * and resolves the embedded report from the form through the sandbox stored by resolveFields.
 * createRenderer and createEditor each build a SwimlaneFormEditor, which picks an iterator for the
 * block (grouped, or filtered and optionally offset and capped), wraps every record's
 * FieldDataProvider in a SwimlaneFormPane showing a copy of the report, and adds it to a
 * MultiFormPanel. Field, project and map operations are forwarded to the resolved report when
 * there is one.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellEditorListener;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridEditorEvent;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A cell whose value is a grid of forms rather than a single field; equality, serialization and
 * copying all cover block, columns, rows and form.
 */
public class MultiFormCell extends Cell {
    private static final long serialVersionUID = -2944616230680614767L;

    public static ResourceBundle messages = ExtResourceBundle.forBaseName("reports.MultiFormCell");

    /**
     * Set in resolveFields and used by getReport and the field queries to resolve the form's
     * report.
     */
    public Sandbox sandbox;
    /**
     * Reference to the embedded report; only its reportId and reportName are read directly here.
     */
    private FormObject form;
    /**
     * Supplies the viewDefinitionId (read through a PrimitiveBlock cast) and the record limit and
     * offset settings used by the editor.
     */
    public BasicBlock block;
    /**
     * Shape hints for MultiFormPanel; the default constructor gives 3 columns and 0 rows, which
     * leaves the grid at a plain 3 columns.
     */
    public int columns;
    public int rows;
    /**
     * Enclosing report found by findReport; transient, so it is looked up again after
     * deserialization.
     */
    public transient MasterReport cachedReport = null;

    /**
     * Form pane bound to one record's data provider instead of building its own, loaded in the
     * constructor and refreshed only for selected messages.
     */
    static class SwimlaneFormPane extends ReportFormsPane {
        public FieldDataProvider dataProvider;

        public SwimlaneFormPane(Sandbox s, MasterReport r, FieldDataProvider dataProvider) {
            super(s, r, s.reportSpace);
            this.dataProvider = dataProvider;
            // Loads the report right away, which is why isLoadOnInit returns false.
            loadReport(r);
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        }

        @Override
        public boolean isLoadOnInit() {
            return false;
        }

        @Override
        public FieldDataProvider createProvider() {
            // Registers the record's provider in the shared context under its own id so report
            // fields can find it; with a null provider nothing is registered and null is returned.
            if (dataProvider != null) {
                fieldProvider.putContext(dataProvider.getFieldDataProviderId(), (Object) dataProvider);
            }
            return dataProvider;
        }

        @Override
        public boolean isActive2() {
            return true;
        }

        @Override
        public void refreshContent() {
            // Redraws with the current provider, then applies whatever update is pending.
            panel.showReport(report, fieldProvider);
            applyPendingUpdate();
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void onMessage(Object message, int id) {
            // The first group of ids is treated as a field code: the pane updates only when no
            // field has that code or the report uses it; the second group always updates, and both
            // bracket the update with pushState and popState so the provider's state is restored
            // afterwards.
            switch (id) {
                case 4:
                case 8:
                case 12:
                case 16:
                case 42:
                case 105:
                case 162:
                case 210:
                case 212:
                case 213: {
                    // reload only if the changed field is unknown or used by our report
                    Field f = sandbox.getRootProvider().getFieldByCode(id);
                    if (f == null || report.containsField(sandbox, f)) {
                        fieldProvider.pushState();
                        applyPendingUpdate();
                        fieldProvider.popState();
                    }
                }
                break;
                case 43:
                case 101:
                case 102:
                case 103:
                case 104:
                case 107:
                case 110:
                case 113:
                case 157:
                case 158:
                    fieldProvider.pushState();
                    applyPendingUpdate();
                    fieldProvider.popState();
                    break;
            }
        }
    };

    /**
     * Wraps one form pane so it fills its grid slot with the form background colour.
     */
    static class BorderPanel extends JPanel {
        public BorderPanel(Component aPanel) {
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            setLayout(new BorderLayout());
            add(aPanel, BorderLayout.CENTER);
            setBackground(Util.getFormBackground());
        }

        /**
         * Overriding paint this way skips the panel's own background and border painting.
         */
        @Override
        public void paint(Graphics g) {
            // paints only the children
            super.paintChildren(g);
        }
    }

    /**
     * Holds the form panes in an inner grid panel anchored to the top left, with fill NONE and
     * weighty 1, so spare space collects below and to the right instead of stretching the forms.
     */
    static class MultiFormPanel extends JPanel {
        public GridLayout layout;
        public JPanel innerPanel = new JPanel();

        public MultiFormPanel(int rows, int columns) {
            setLayout(new ExtGridBagLayout());
            setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            setBackground(Util.getGridBackground());
            innerPanel.setBackground(Util.getGridBackground());
            innerPanel.setBorder(null);

            add(innerPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

            // GridLayout that rescales the configured shape to the number of forms, fixing only
            // one dimension and setting the other to 0 so GridLayout derives it.
            layout = new GridLayout(rows, columns, 2, 2) {
                public double lastComponentCount = -1;

                public void adjustGrid(Container parent) {
                    // Skipped when either hint is 0, so the default 0 rows and 3 columns stays a
                    // fixed 3-column grid.
                    if (rows > 0 && columns > 0 && lastComponentCount != parent.getComponentCount()) {
                        // recompute the grid only when the component count changed
                        lastComponentCount = parent.getComponentCount();

                        // Scales the longer side by the square root of components per cell: rows 2
                        // and columns 3 with 24 forms gives sqrt(24 / 6) * 3 = 6 columns; rows 3
                        // and columns 2 with 24 forms gives 6 rows; the result is never below 1.
                        if (rows >= columns) {
                            this.setRows(Math.max(1, (int) Math.round(Math.sqrt(lastComponentCount / (rows * columns)) * rows)));
                            this.setColumns(0);
                        } else {
                            this.setColumns(Math.max(1, (int) Math.round(Math.sqrt(lastComponentCount / (rows * columns)) * columns)));
                            this.setRows(0);
                        }
                    }
                }

                @Override
                public Dimension preferredLayoutSize(Container parent) {
                    adjustGrid(parent);
                    return super.preferredLayoutSize(parent);
                }

                @Override
                public Dimension minimumLayoutSize(Container parent) {
                    adjustGrid(parent);
                    return super.minimumLayoutSize(parent);
                }

                @Override
                public void layoutContainer(Container parent) {
                    adjustGrid(parent);
                    super.layoutContainer(parent);
                }
            };
            innerPanel.setLayout(layout);
        }

        /**
         * Redirects add to the inner grid panel, so callers that add form panes place them in the
         * grid.
         */
        @Override
        public Component add(Component aComponent) {
            return innerPanel.add(aComponent);
        }
    }

    /**
     * Serves as both renderer and editor for the cell; both roles return the same scroll pane, and
     * all form panes are built once in the constructor.
     */
    static class SwimlaneFormEditor extends AbstractGridCellEditor
            implements GridCellRenderer, GridCellEditorListener, GridDataListener {
        public JScrollPane scrollPane;
        public MultiFormPanel panel; /* panel that the form panes are added to */
        public MultiFormCell cell; /* the cell this editor was constructed from */

        public SwimlaneFormEditor(FieldIteratorProvider iteratorProvider, MultiFormCell fc) {
            cell = fc;

            panel = new MultiFormPanel(fc.rows, fc.columns);

            FormatInfo fInfo = fc.formatInfo;
            // Cell format colours, when set, override the default grid background on both panels.
            if (fInfo != null && fInfo.colorsSet) {
                panel.setBackground(fInfo.background);
                panel.innerPanel.setBackground(fInfo.background);
            }
            scrollPane = new JScrollPane(panel);
            scrollPane.setBorder(null);

            // for each object in the iterator; create a panel
            ExtIterator iter = iteratorProvider.groupByIterator(((PrimitiveBlock) fc.block).viewDefinitionId);

            if (iter == null) {
                ExtIterator blockIter = iteratorProvider.iteratorFor(((PrimitiveBlock) fc.block).viewDefinitionId, fc.block);

                // filter the block's iterator
                iter = iteratorProvider.filterIterator(blockIter, fc.block);

                // limit comes from maxRecords unless maxRecField yields an integer; offset starts
                // at 0.
                int limit = fc.block.maxRecords, offset = 0;

                if (fc.block.maxRecField != null) {
                    FieldData data = fc.block.maxRecField.fetchData((FieldSandbox) iteratorProvider.getSandbox(),
                            (FieldDataProvider) iteratorProvider.getSandbox().getRootProvider(), (Slot) null);

                    if (data instanceof FieldIntegerData) {
                        limit = ((FieldIntegerData) data).intValue();
                    }
                }

                if (fc.block.startRecField != null) {
                    FieldData data = fc.block.startRecField.fetchData((FieldSandbox) iteratorProvider.getSandbox(),
                            (FieldDataProvider) iteratorProvider.getSandbox().getRootProvider(), (Slot) null);

                    if (data instanceof FieldIntegerData) {
                        // The start field is 1-based, so a start of 1 gives offset 0; values of 0
                        // or below are clamped to 0.
                        offset = ((FieldIntegerData) data).intValue() - 1;
                    }

                    if (offset < 0) {
                        offset = 0;
                    }

                    // Got an offset, no limit, use the default
                    if (limit < 1 && offset != 0) {
                        // An offset without a positive limit still needs a cap for
                        // LimitedExtIterator, so 10000 records are allowed.
                        limit = 10000;
                    }
                }

                // With no positive limit and no offset the filtered iterator is used unwrapped.
                if (limit > 0) {
                    iter = new LimitedExtIterator(iter, offset, limit);
                }
            }

            // reset must come first; on a LimitedExtIterator it also skips the first offset
            // records.
            iter.reset();
            while (iter.hasNext()) {
                // Each record becomes one panel in the grid, in iterator order.
                panel.add(buildPanel(iter.next()));
            }
        }

        /**
         * Iterator window that skips offset items on reset and then returns at most limit items.
         */
        class LimitedExtIterator extends ExtIteratorAdapter {
            public ExtIterator source;
            public int limit;
            public int position;
            public int offset;

            public LimitedExtIterator(ExtIterator src, int o, int l) {
                // Stores the end position, not the count: offset 2 and limit 5 give 7, so after
                // skipping 2 items on reset, items 3 to 7 are returned.
                limit = l + o;
                source = src;
                offset = o;
            }

            public LimitedExtIterator(LimitedExtIterator se) {
                limit = se.limit;
                // The copy gets its own clone of the source, so advancing it leaves this iterator
                // where it is.
                source = (ExtIterator) se.source.clone();
                position = se.position;
                offset = se.offset;
            }

            @Override
            public void reset() {
                source.reset();
                position = 0;

                // Skipping goes through next, so position counts skipped items and the end check
                // in hasNext covers offset plus limit.
                while (this.hasNext() && position < offset) {
                    this.next();
                }
            }

            @Override
            public Object next() {
                position++;
                return source.next();
            }

            @Override
            public boolean hasNext() {
                return position < limit && source.hasNext();
            }

            @Override
            public Object current() {
                return source.current();
            }

            @Override
            public Object clone() {
                return new LimitedExtIterator(this);
            }
        }

        public void collectFields(MasterReport report, Set set) {
        }

        /**
         * Non-provider records and cells without a resolvable report get the Could_not_find_form
         * label.
         */
        public JPanel buildPanel(Object nextObject) {
            if (nextObject instanceof FieldDataProvider) {
                FieldDataProvider p = (FieldDataProvider) nextObject;

                MasterReport r2 = cell.getReport();
                if (r2 != null) {
                    MasterReport cur = cell.findReport();
                    // With no enclosing report, or when that report's loop chain already holds
                    // this form's report id, an empty label stands in for the form.
                    if (cur == null || cur.isInLoopChain(r2.getId())) {
                        return new BorderPanel(new JLabel(""));
                    }
                    // Each record gets its own copy with the original id, and the enclosing
                    // report's ancestors are copied into it so loop checks made inside nested
                    // cells see the whole chain.
                    MasterReport copy = r2.duplicate(Util.getCurrentSandbox());
                    copy.setId(r2.getId());
                    copy.copyAncestors(cur);
                    SwimlaneFormPane pane = new SwimlaneFormPane(Util.getCurrentSandbox(), copy, p);

                    collectFields(copy, new HashSet());

                    return new BorderPanel(pane);
                }
            }

            return new BorderPanel(new JLabel(messages.getString("Could_not_find_form")));
        }

        // GridCellEditor CONTRACT
        @Override
        public void setValue3(Object newValue) {
        }

        @Override
        public Component prepareRenderer(GridCellRendererInfo info, Object value) {
            return scrollPane;
        }

        @Override
        public Component prepareEditor(GridCellEditorInfo info, Object value) {
            return scrollPane;
        }

        @Override
        public boolean hasEdit() {
            return false;
        }

        @Override
        public Object getValue3() {
            return null;
        }

        @Override
        public boolean canEditCell(GridCellEditorInfo editInfo, int row, int col) {
            return true;
        }

        @Override
        public void focusEditor(EventObject triggerEvent, Component content, GridCellEditorInfo info) {
        }

        @Override
        public void onDataChanged(GridDataEvent e) {
            // Any grid data change ends editing with committed set and cancelled not set.
            fireEditingStopped(true, false);
        }

        @Override
        public void editingStarted(GridEditorEvent e) {
            fireEditingStarted();
        }

        @Override
        public void editingStopped(GridEditorEvent e) {
            fireEditingStopped(e.committed, e.cancelled);
        }

        @Override
        public void editingCanceled(GridEditorEvent e) {
            fireEditingCancelled();
        }
    }

    /**
     * Default is a 3-column grid with no row hint and an empty form reference.
     */
    public MultiFormCell() {
        super();
        block = new BasicBlock();
        form = new FormObject();
        columns = 3;
        rows = 0;
    }

    public MultiFormCell(MultiFormCell fc) {
        super(fc);

        // Form is cloned and block copied, so the new cell does not share them with fc.
        form = (FormObject) fc.form.clone();
        block = new BasicBlock(fc.block);
        columns = fc.columns;
        rows = fc.rows;
    }

    /**
     * Resets the form, then stores the id and title of a MasterReport, or id -1 for anything else.
     */
    public void bindReport(Object report) {
        // translate the report into a form
        form.reset();  // clear values

        if (report instanceof MasterReport) {
            form.reportId = ((MasterReport) report).getId();
            form.reportName = ((MasterReport) report).getTitleText();
        } else {
            form.reportId = -1L;
        }
    }

    public GridCellRenderer createRenderer(FieldIteratorProvider p) {
        return new SwimlaneFormEditor(p, this);
    }

    public GridCellEditor createEditor(FieldIteratorProvider p) {
        return new SwimlaneFormEditor(p, this);
    }

    /**
     * Writes block, columns, rows, then the form, or null when there is no form or it has no
     * report name.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeObject(block);
        out.writeInt(columns);
        out.writeInt(rows);

        if (form != null && form.reportName != null) {
            out.writeObject(form);
        } else {
            out.writeObject(null);
        }
    }

    /**
     * The object type tells the layouts apart: a BasicBlock is followed by columns, rows and the
     * form; any other object is taken as the form itself, leaving block, columns and rows at the
     * no-arg constructor defaults.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        Object temp = in.readObject();

        if (temp instanceof BasicBlock) {
            block = (BasicBlock) temp;
            columns = in.readInt();
            rows = in.readInt();
            temp = in.readObject();
        }

        // A null form written by writeExternal comes back as a null form here.
        form = (FormObject) temp;
    }

    /**
     * Two cells are equal when the superclass agrees and columns, rows, viewDefinitionId and form
     * reportId match; two null forms also count as equal, a null and a non-null form do not.
     */
    @Override
    public boolean equals(Object o) {
        if (super.equals(o) && (o instanceof MultiFormCell)) {
            MultiFormCell fc = (MultiFormCell) o;
            if (columns != fc.columns) return false;
            if (rows != fc.rows) return false;
            if (((PrimitiveBlock) block).viewDefinitionId != ((PrimitiveBlock) fc.block).viewDefinitionId) return false;
            if (form == null) {
                return fc.form == null;
            } else if (fc.form != null) {
                return form.reportId == fc.form.reportId;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // The name is null when the form has no reportName.
        if (form != null) {
            return form.reportName;
        } else {
            return messages.getString("_Empty_Form_");
        }
    }

    @Override
    public Cell duplicate() {
        return new MultiFormCell(this);
    }

    @Override
    public Cell copyCell(boolean deepCopy) {
        return duplicate();
    }

    @Override
    public Cell resolveCell(Sandbox s, MasterReport.ContextProvider cp) {
        return this;
    }

    /**
     * Resolves the report on every call, using the sandbox from resolveFields.
     */
    public MasterReport getReport() {
        return form.resolveReport(sandbox, ((PrimitiveBlock) block).viewDefinitionId);
    }

    /**
     * Walks up from this cell's block through parent blocks and takes the first one that has a
     * report; a found report is kept in cachedReport, while a null result is searched again next
     * time.
     */
    public MasterReport findReport() {
        if (cachedReport == null) {
            BasicBlock block = getBlock();

            while (block instanceof Block) {
                Block cur = (Block) block;
                if (cur.report != null) {
                    cachedReport = cur.report;
                    break;
                }
                block = cur.getParentBlock();
            }
        }
        return cachedReport;
    }

    /**
     * Reports fields referenced by the embedded report as well as the cell's own.
     */
    @Override
    public boolean refersToField(Field f) {
        if (super.refersToField(f)) return true;
        if (getReport() != null) return getReport().containsField(sandbox, f);
        return false;
    }

    @Override
    public void collectFields(Sandbox s, int fieldDataProviderSpaceId, Set set) {
        super.collectFields(s, fieldDataProviderSpaceId, set);
        if (getReport() != null) getReport().collectFieldIds(s, fieldDataProviderSpaceId, set);
    }

    @Override
    public void remapFields(Sandbox s, Map m) {
        super.remapFields(s, m);
    }

    @Override
    public boolean referencesItem(Object item) {
        if (item instanceof MasterReport) {
            MasterReport report = getReport();
            if (report != null && ((MasterReport) item).getInternalId() == report.getInternalId()) {
                return true;
            }
        }

        return super.referencesItem(item);
    }

    @Override
    public void collectReferencedFields(Set set) {
        super.collectReferencedFields(set);
        if (getReport() != null) getReport().addFieldsTo(sandbox, set);
    }

    @Override
    public void applyMap(Sandbox s, Map m) {
        super.applyMap(s, m);

        MasterReport report = getReport();
        if (report != null) report.applyMap(s, m);
    }

    @Override
    public void resolveFields(Sandbox s, MasterReport.ContextProvider cp) {
        // Stored before anything else so getReport can resolve through it later.
        sandbox = s;
        super.resolveFields(s, cp);

        // Loads the block context before resolving the form, which reads the block's
        // viewDefinitionId.
        block.loadContext(s, cp);
        if (form != null)
            form.resolveReport(s, ((PrimitiveBlock) block).viewDefinitionId);
    }

    @Override
    public void attachReport(MasterReport report) {
        super.attachReport(report);
    }

    /**
     * Also collects projects from the embedded report, if it resolves.
     */
    @Override
    public void attachSandbox(Sandbox s, Collection originals) {
        super.attachSandbox(s, originals);
        if (getReport() != null) {
            getReport().collectProjects(s, originals);
        }
    }

    @Override
    public boolean hasField() {
        return getReport() != null;
    }

    @Override
    public boolean isSpecial() {
        return false;
    }

    @Override
    public boolean isTextCell() {
        return false;
    }

    @Override
    public boolean isFormulaCell() {
        return false;
    }

    /**
     * Opens a modal edit dialog; show blocks until it closes, and the result is whether the user
     * applied the changes.
     */
    @Override
    public boolean editCellAt(JDialog parent, Sandbox sandbox, Line line, Cell oldCell, ReportComponent component, int origin) {
        Cell c = null;
        ReportEditMultiFormCell editor =
                new ReportEditMultiFormCell(parent, sandbox,
                        this, line, component, origin);

        editor.setModal(true);
        editor.show();

        return editor.applied;
    }

    @Override
    public void recordUndo() {
        super.recordUndo();
    }

    @Override
    public WFActionCmdInfo.CommandInfoList getCommandList() {
        return null;
    }

    @Override
    public void setCommandList(WFActionCmdInfo.CommandInfoList list) {
    }

    /**
     * Remaps the form reference first, then the superclass's own references.
     */
    @Override
    public void remapForms(Sandbox sandbox, Map formMap) {
        form.remapForms(sandbox, formMap);
        super.remapForms(sandbox, formMap);
    }
}
