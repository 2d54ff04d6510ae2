/*
 * Shows a list of alerts as an outline grid under a toolbar: dated text items at the top level,
 * each with one or two action buttons nested beneath it. AlertNode objects live in an OutlineList,
 * and an OutlinerIterator over that list is wrapped by an IteratorIndexer that turns a grid row
 * number into a node. The data model, getCellEditor and getCellRenderer all look rows up through
 * that indexer. Column 1 shares one outline renderer and one outline editor, and each request
 * points them at a node. An outline adjustment from the editor toggles the node's expansion and
 * rebuilds the iterator and indexer, so row numbers follow the new layout.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextAreaRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellWordWrapRenderer;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.DefaultOutlineListNode;
import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.OutlineList;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.OutlinerIterator;
import com.selsaza.psnext.util.PlainTimeZone;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Places the toolbar along the top and lets the alert grid fill the remaining space.
 */
public class AlertPanel extends JPanel {

    public ExtJToolBar toolBar = new ExtJToolBar();
    public AlertGrid grid;

    public AlertPanel() {
        super(new BorderLayout());
        toolBar.addAction(new RefreshAction());
        grid = new AlertGrid();
        add(toolBar, BorderLayout.NORTH);
        add(grid, BorderLayout.CENTER);
    }

    class RefreshAction extends ExtAction {

        public RefreshAction() {
            super("Refresh", "Refresh_Data", 0, 0,
                ImageUtil.loadMenuIcon("refresh.png"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {}
    }

    /**
     * Grid whose second column is the outline column; it listens to its own node editor for expand
     * and collapse clicks.
     */
    static class AlertGrid extends Grid implements OutlineAdjustmentListener {

        public OutlineList list;
        public Outliner outliner;
        /**
         * Rebuilt together with indexer by rebuildIterator; every cell accessor resolves a row
         * through indexer, so both must be replaced whenever expansion changes.
         */
        public OutlinerIterator iterator;
        public IteratorIndexer indexer;
        /**
         * One renderer and one editor instance serve every row of column 1; each request
         * re-targets them at the requested node, so a returned instance reflects only the latest
         * request.
         */
        public OutlineNodeRenderer nodeRenderer;
        public OutlineNodeEditor nodeEditor;

        /**
         * Holds either a String or a JButton as its content, with a date that is null for the
         * button entries so their date cell shows empty.
         */
        class AlertNode extends DefaultOutlineListNode {
            public Object component;
            public Date date;

            public AlertNode(Object component, Date date) {
                super();
                this.component = component;
                this.date = date;
                // A button node shows the button's label in a message dialog when clicked, then
                // stops editing so the grid leaves the cell editor that hosts the button.
                if (component instanceof JButton) {
                    ActionListener listener = new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            JOptionPane.showMessageDialog(null,
                                ((JButton) e.getSource()).getText());
                            nodeEditor.stopEditing();
                        }
                    };
                    ((JButton) component).addActionListener(listener);
                }
            }

        }

        /**
         * Read-only view of the alert nodes: clear and setCellValue always return false, and each
         * row is resolved through the indexer.
         */
        class AlertDataModel implements GridDataModel {

            public AlertDataModel() {
                // Builds the iterator and indexer used by every accessor below; it reads outliner
                // and list, so those must already be assigned when the model is created.
                rebuildIterator();
            }

            public boolean clear(int row, int column) {
                return false;
            }

            /**
             * Column 0 gives the node's date, formatted with a PlainTimeZone from its millisecond
             * value, or an empty string when the date is null; column 1 hands back the raw
             * content, String or JButton, for the renderer to display.
             */
            public Object getCellValue(int row, int column) {
                AlertNode node = (AlertNode) indexer.getItem(row);
                switch (column) {
                    case 0:
                        if (node.date != null)
                            return FieldDateData.formatDate(new PlainTimeZone(),
                                node.date.getTime());
                        return "";
                    case 1:
                        return node.component;
                    default:
                        return null;
                }
            }

            public HelpInfo getColumnHeaderHelpInfo(int column) {
                return null;
            }

            public Object getColumnHeaderValue(int column) {
                switch (column) {
                    case 0:
                        return "Date";
                    case 1:
                        return "Name";
                    default:
                        return null;
                }
            }

            public int getNumColumns() {
                return 2;
            }

            public int getNumRows() {
                // Reports exactly the rows the indexer holds; the cell accessors cast
                // indexer.getItem(row) with no bound check.
                return indexer.size();
            }

            public Object getRowHeaderValue(int row) {
                return null;
            }

            public boolean isCellEditable(int row, int column) {
                AlertNode node = (AlertNode) indexer.getItem(row);
                // Cells in the outline column can be edited, which lets a click reach the outline
                // handle or the button through the editor.
                return column == 1;
            }

            public boolean setCellValue(Object value, int row, int column) {
                return false;
            }

        }

        /**
         * Column model that also drops cached row heights when columns are reordered.
         */
        class AlertColumnModel extends DefaultGridColumnModel {
            public AlertColumnModel() {}

            // Row heights depend on column widths, so the row model is reset
            @Override
            public void moveColumn(int columnFrom, int columnTo) {
                super.moveColumn(columnFrom, columnTo);
                ((DefaultGridRowModel) AlertGrid.this.getRowModel()).invalidateCache();
            }
        }

        /**
         * The outline column is set to 1, the same column for which getCellRenderer and
         * getCellEditor return the outline renderer and editor.
         */
        public AlertGrid() {
            super(null, null, null);
            setSelectionMode(2);
            setOutlineColumn(1);
            setRowMargin(8);
            setResizeMode(2);
            setColumnModel(new AlertColumnModel());
            outliner = new DefaultOutliner();
            list = new OutlineList();
            nodeRenderer = new OutlineNodeRenderer(new GridCellTextAreaRenderer());
            nodeEditor = new OutlineNodeEditor(new GridCellTextEditor());
            // Expand and collapse clicks on the outline handle reach adjustmentChanged through
            // this registration.
            nodeEditor.addAdjustmentListener(this);
            // The autosizing row model measures rows from this grid, so row heights follow the
            // word-wrapped content set in the configure methods.
            setRowModel(new DefaultGridRowModel.WithAutosizing(this));
            // Creating the model runs rebuildIterator, which needs outliner and list assigned
            // above; the nodes are added after this, and the model is handed to the grid only once
            // the hierarchy is built.
            GridDataModel model = new AlertDataModel();
            // Eleven nodes are added in order; the String items sit at indexes 0, 2, 5, 7 and 9
            // and the buttons at 1, 3, 4, 6, 8 and 10.
            list.add(new AlertNode("Apply time cards on project: "
                + "Willow Glenn Apartment Project", new Date(2009 - 1900, 10, 5)));
            list.add(new AlertNode(new JButton("Apply Timesheet"), null));
            list.add(new AlertNode("Apply time cards on project: "
                + "Cedar Hollow Community Center Project", new Date(2009 - 1900, 10, 5)));
            list.add(new AlertNode(new JButton("Load Project"), null));
            list.add(new AlertNode(new JButton("Apply Timesheet"), null));
            list.add(new AlertNode("Apply time cards on project: "
                + "Summit Center Nursing Home Project", new Date(2009 - 1900, 10, 5)));
            list.add(new AlertNode(new JButton("Apply Timesheet"), null));
            list.add(new AlertNode("Import new objectives on project: "
                + "Summit Center Nursing Home Project", new Date(2009 - 1900, 10, 5)));
            list.add(new AlertNode(new JButton("Load Project"), null));
            list.add(new AlertNode("Review report: Monthy Subcontractor Cost",
                new Date(2009 - 1900, 10, 5)));
            list.add(new AlertNode(new JButton("Go To Reports"), null));
            ((AlertNode) list.get(1)).setOutlineLevel(1);
            ((AlertNode) list.get(3)).setOutlineLevel(1);
            ((AlertNode) list.get(4)).setOutlineLevel(1);
            ((AlertNode) list.get(6)).setOutlineLevel(1);
            ((AlertNode) list.get(8)).setOutlineLevel(1);
            ((AlertNode) list.get(10)).setOutlineLevel(1);
            // Runs after every outline level is set so the hierarchy reflects them: the six
            // level-1 buttons nest under the text item before each, 1 under 0, 3 and 4 under 2, 6
            // under 5, 8 under 7 and 10 under 9.
            list.updateHierarchy();
            setDataModel(model);
            refresh();
        }

        /**
         * Replaces both the iterator and the indexer built on it; called from the data model
         * constructor and after every expand or collapse.
         */
        public void rebuildIterator() {
            iterator = new OutlinerIterator(outliner, new CollectionExtIterator(list), null,
                false);
            indexer = new IteratorIndexer(iterator);
        }

        /**
         * Column 0 gets a fresh text editor on each call; column 1 returns the shared node editor
         * aimed at the row's node, wrapping the node's own JButton so the listener attached in
         * AlertNode handles the click, or a text editor for String content.
         */
        @Override
        public GridCellEditor getCellEditor(int row, int column, Object value) {
            AlertNode node = (AlertNode) indexer.getItem(row);

            switch (column) {
                case 0:
                    return new GridCellTextEditor();
                case 1:
                    nodeEditor.setNodeValue(node);
                    if (node.component instanceof JButton)
                        nodeEditor.setEditor(new GridCellButtonEditor((JButton) node.component));
                    else
                        nodeEditor.setEditor(new GridCellTextEditor());
                    return nodeEditor;
                default:
                    return null;
            }
        }

        /**
         * Mirrors getCellEditor: a new label renderer for the date column, and for column 1 the
         * shared node renderer with a button renderer around the node's JButton or a word-wrap
         * renderer for text.
         */
        @Override
        public GridCellRenderer getCellRenderer(int row, int column, Object value) {
            AlertNode node = (AlertNode) indexer.getItem(row);

            switch (column) {
                case 0:
                    return new GridCellLabelRenderer();
                case 1:
                    nodeRenderer.setNode(node);
                    if (node.component instanceof JButton)
                        nodeRenderer.setContentRenderer(new GridCellButtonRenderer(
                            (JButton) node.component));
                    else
                        nodeRenderer.setContentRenderer(new GridCellWordWrapRenderer());
                    return nodeRenderer;
                default:
                    return null;
            }
        }

        @Override
        public void configureEditor(int row, int column, EventObject evt, GridCellEditorInfo info,
            Object value) {
            super.configureEditor(row, column, evt, info, value);
            // Set after the base configuration so word wrap stays on whatever the superclass
            // chose; the renderer path below does the same.
            info.setWordWrap(true);
        }

        @Override
        public void configureRendererWithValue(int row, int column, GridCellRendererInfo info, Object value) {
            super.configureRendererWithValue(row, column, info, value);
            info.setWordWrap(true);
        }

        @Override
        public void adjustmentChanged(OutlineAdjustmentEvent evt) {
            // Only adjustments whose source is an AlertNode are handled; others are ignored.
            if (evt.getSource() instanceof AlertNode) {
                AlertNode node = (AlertNode) evt.getSource();
                node.setExpanded(!node.isExpanded());
                // Editing is cancelled before the rebuild because the open editor was set up for a
                // row number that the new indexer may map to a different node.
                cancelEditing();
                rebuildIterator();
                repaint();
            }
        }
    }
}
