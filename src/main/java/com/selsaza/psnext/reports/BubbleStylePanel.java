/*
 * Edits a copy of a bubble chart's conditional style list in a four-column grid (condition, series
 * name, color, marker style) and writes the copy back only when storeStyles is called. The panel
 * owns the styles list, and the inner CCGrid acts as its own data model, reading and writing that
 * list row by row. The StyleToolBar is given this panel as its ActionProvider for the move, insert
 * and delete actions. The last row is the default style: its condition cell shows a fixed label
 * and cannot be edited. setSeriesIndex picks the field provider that supplies the grid's filter
 * choices, so it has to run before the grid is built and again whenever the series changes.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.FilterEditDialog;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class BubbleStylePanel extends JPanel implements StyleToolBar.ActionProvider{
    public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.BubbleStylePanel");
    /**
     * Header text for the grid columns, indexed by column number; its four entries must match
     * getNumColumns.
     */
    private static final GridColHeaderInfo columnHeaders[];

    private Sandbox sandbox;
    /**
     * Stays -1 until the constructor calls setSeriesIndex; it is then passed to every filter
     * lookup and display-name call on the styles.
     */
    private int seriesIndex = -1;
    private FieldListProvider fieldProvider;

    private CCGrid styleGrid = null;
    private ExtJLabel contextLabel = new ExtJLabel();
    private JLabel seriesLabel = new JLabel();
    private ExtJTextArea explanationArea = new ExtJTextArea();

    /**
     * Working styles, one per grid row in display order; the grid reads and edits these objects
     * directly, and the last entry is the default row.
     */
    public ArrayList styles;
    private MasterReport report;

    static {
        columnHeaders = new GridColHeaderInfo[4];
        columnHeaders[0] = new GridColHeaderInfo(bundle, "Condition");
        columnHeaders[1] = new GridColHeaderInfo(bundle, "Series_Name");
        columnHeaders[2] = new GridColHeaderInfo(bundle, "Color");
        columnHeaders[3] = new GridColHeaderInfo(bundle, "Style");
    }

    public BubbleStylePanel(Sandbox sandbox, ReportBubble2D.ChartParams params, MasterReport report) {
        this.sandbox = sandbox;
        this.report = report;
        // A new BubbleStyle is built from each entry, so grid edits leave params alone until
        // storeStyles runs.
        this.styles = new ArrayList(params.bubbleStyles.size());
        for ( int i = 0; i < params.bubbleStyles.size(); i++) {
            styles.add(new ReportBubble2D.BubbleStyle(params.getBubbleStyle(i)));
        }

        setLayout(new ExtGridBagLayout());

        contextLabel.setLocalizedText(bundle, "contextLabel_Text");

        // This call must come before the grid is created: CCGrid's constructor calls
        // reloadFilters, which reads the fieldProvider set here. Because styleGrid is still null
        // at this point, the reload inside setSeriesIndex is skipped this time.
        setSeriesIndex(((PrimitiveBlock) params).viewDefinitionId);
        styleGrid = new CCGrid();

        explanationArea.setLineWrap(true);
        explanationArea.setWrapStyleWord(true);
        explanationArea.setBorder(null);
        explanationArea.setBundleText(bundle, "explanationText_Text");
        // copy styles from contextLabel so the explanation will look like the contextLabel
        explanationArea.setBackground(contextLabel.getBackground());
        explanationArea.setForeground(contextLabel.getForeground());
        explanationArea.setFont(contextLabel.getFont());
        explanationArea.setEditable(false);

        StyleToolBar bar = new StyleToolBar(this);

        add(explanationArea, new GridBagConstraints(1, 0, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        add(contextLabel,    new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(seriesLabel,     new GridBagConstraints(2, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        // The grid spans three columns and five rows and is the only component with non-zero
        // weights, so it takes all extra space when the panel grows.
        add(styleGrid,       new GridBagConstraints(1, 3, 3, 5, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
        // The toolbar sits in the column to the right of the grid, level with the grid's top.
        add(bar,             new GridBagConstraints(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5), 0, 0));
    }

    /**
     * Any index outside 0 to styles.size()-1 throws, as ArrayList.get does.
     */
    public ReportBubble2D.BubbleStyle getStyle(int index) {
        return (ReportBubble2D.BubbleStyle) styles.get(index);
    }

    public void setSeriesIndex(int index) {
        this.seriesIndex = index;
        seriesLabel.setText(Report.getGlobalLabel(seriesIndex));
        fieldProvider = report.fieldListFor(sandbox, seriesIndex);
        // When the report has no field list for this series, a ReportFieldListProvider initialised
        // with the sandbox is used instead, so fieldProvider is never left null.
        if ( fieldProvider == null ) {
            fieldProvider = new ReportFieldListProvider();
            ((ReportFieldListProvider) fieldProvider).initialize(sandbox);
        }
        // After construction the filter choices are rebuilt for the new provider, and columns 0 to
        // 2 are refreshed so the rows show the new series.
        if ( styleGrid != null ) {
            styleGrid.reloadFilters();
            styleGrid.refreshCells(-1, 0, -1, 2);
        }
        validate();
    }

    /**
     * Moves each selected row up one place, except rows already packed against the top; the loop
     * expects the selection in ascending order. i is the first index not taken by that packed
     * block, and a selected row equal to i stays put and advances i. For example, selection {0, 1,
     * 4}: rows 0 and 1 stay (i becomes 2), row 4 swaps with row 3, and the selection becomes {0,
     * 1, 3}.
     */
    @Override
    public void moveRowUp(ActionEvent e) {
        int[] rows = styleGrid.getSelectedRows(false);
        int i = 0;
        int j;
        int row;
        for ( j = 0; j < rows.length; j++) {
            row = rows[j];
            if ( row == i ) {
                i++;
            } else {
                ReportBubble2D.BubbleStyle temp = getStyle(row);
                styles.set(row, getStyle(row-1));
                styles.set(row-1, temp);
                rows[j]--;
            }
        }
        styleGrid.setSelectedRows(rows);
        styleGrid.repaint();
    }

    /**
     * Mirror of moveRowUp that walks the selection from its end, where i is the last index not
     * blocked by selected rows packed against the bottom. For example, with 5 rows and selection
     * {2, 4}: row 4 stays (i becomes 3), row 2 swaps with row 3, and the selection becomes {3, 4}.
     */
    @Override
    public void moveRowDown(ActionEvent e) {
        int[] rows = styleGrid.getSelectedRows(false);
        int i = styles.size()-1;
        int j;
        int row;
        for ( j = rows.length-1; j>=0; j--) {
            row = rows[j];
            if ( rows[j] == i ) {
                i--;
            } else {
                ReportBubble2D.BubbleStyle temp = getStyle(row);
                styles.set(row, getStyle(row+1));
                styles.set(row+1, temp);
                rows[j]++;
            }
        }
        styleGrid.setSelectedRows(rows);
        styleGrid.repaint();
    }

    /**
     * Inserts a new style at the first selected row, or at 0 when nothing is selected, pushing
     * that row down. The new style has an empty name, red color and style index 0 (the first entry
     * of styleHolders). Because it always goes before an existing row, an existing last row stays
     * last.
     */
    @Override
    public void insertRowBefore(ActionEvent e) {
        int[] rows = styleGrid.getSelectedRows(false);
        int row = 0;
        FilterField filter = null;
        if ( rows.length > 0 ) {
            row = rows[0];
        }
        // Index 0 of filterModel is the per-row slot, so element 1 is the first filter from the
        // field provider; when there is none, a new boolean filter is created for the provider.
        if ( styleGrid.filterModel.getSize() > 1 ) {
            filter = (FilterField) styleGrid.filterModel.getElementAt(1);
        } else {
            filter = FieldBooleanData.createFilter(sandbox, fieldProvider);
        }
        styles.add(row, new ReportBubble2D.BubbleStyle("", Color.RED, filter , 0));
        styleGrid.repaint();
    }

    /**
     * Removes the selected rows from the highest selected position downward, so each removal
     * leaves the indexes still to be removed unchanged. When every row is selected, count drops by
     * one and the highest row survives: with 3 rows and selection {0, 1, 2}, rows 1 and 0 are
     * removed and the former row 2 remains. With nothing selected, nothing changes.
     */
    @Override
    public void deleteRow(ActionEvent e) {
        int[] rows = styleGrid.getSelectedRows(false);
        int count = rows.length;
        // keep one row when every row is selected
        if ( styles.size()-rows.length == 0 ) {
            count--;
        }
        if ( count > 0 ) {
            for ( int i = count-1; i>=0; i--) {
                styles.remove(rows[i]);
            }
            // Once trailing rows are deleted, rows[0] can equal the new row count, so the row that
            // moved into the first deleted position is selected only if it exists.
            if (rows[0] < styleGrid.getNumRows()) {
                styleGrid.setSelectedRows(new int[] {rows[0]});
            }
            styleGrid.repaint();
        }
    }

    /**
     * Replaces the list in params with new BubbleStyle objects built from the working list, so
     * later panel edits do not reach params until the next call.
     */
    public void storeStyles(ReportBubble2D.ChartParams params) {
        params.bubbleStyles.clear();
        for (int i = 0; i < styles.size(); i++) {
            params.bubbleStyles.add(new ReportBubble2D.BubbleStyle(getStyle(i)));
        }
    }

    /**
     * Grid that serves as its own GridDataModel over the enclosing panel's styles list, with one
     * style per row. getCellRenderer and getCellEditor choose a custom renderer and editor for
     * each column and prepare them with that row's filter or color.
     */
    class CCGrid extends PopupMenuGrid implements GridDataModel {
        /**
         * Row last passed to getCellEditor; the filter button's listener uses it to find which
         * style to edit.
         */
        private int currentRow;
        /**
         * Choices for the condition editor. Slot 0 is rewritten for each row in getCellEditor and
         * holds null right after reloadFilters; the remaining entries are the provider's filters.
         */
        private DefaultComboBoxModel filterModel;
        private GridCellLabelRenderer labelRenderer;
        private GridCellRenderer filterRenderer;
        private GridCellWithButtonEditor filterEditor;
        private GridCellComboBoxRenderer styleRenderer;
        private GridCellComboBoxEditor styleEditor;

        private ColorRenderer colorRenderer;
        private ColorEditor colorEditor;
        private GridCellWithButtonEditor colorButtonEditor;
        /**
         * Together with cachedRow, keeps the unnamed filter last shown for a row, so reopening the
         * editor on that row still offers it after the row has been given another filter; -2
         * matches no row index.
         */
        private FilterField cachedFilter = null;
        private int cachedRow = -2;

        /**
         * One entry per marker style in style-index order 0 to 6, so style.size indexes this array
         * directly. The same objects back the style drop-down and are recolored for each row.
         */
        private StyleHolder styleHolders[] = new StyleHolder[] {
                new StyleHolder(bundle.getString("Filled_Bubble"),   0, Color.BLACK),
                new StyleHolder(bundle.getString("Empty_Bubble"),    1, Color.BLACK),
                new StyleHolder(bundle.getString("Gradient_Bubble"), 2, Color.BLACK),
                new StyleHolder(bundle.getString("Diamond_Marker"),  3, Color.BLACK),
                new StyleHolder(bundle.getString("Circle_Marker"),   4, Color.BLACK),
                new StyleHolder(bundle.getString("Square_Marker"),   5, Color.BLACK),
                new StyleHolder(bundle.getString("Empty_Marker"),    6, Color.BLACK),
        };

        /**
         * The holders are shared by all rows, so each one is given the row's color before the
         * drop-down opens, which makes its icon draw in that color.
         */
        private void setHolderColors(ReportBubble2D.BubbleStyle bubbleStyle) {
            for (int i = 0; i < styleHolders.length; i++) {
                styleHolders[i].setColor(bubbleStyle.color);
            }
        }

        public CCGrid() {
            super(null, null, null, false, true);

            // Because the grid is both view and model, every cell read and write comes back to
            // this class's overrides.
            this.setDataModel((GridDataModel) this);

            setGridMode(2);

            colorRenderer = new ColorRenderer();
            colorEditor = new ColorEditor();
            // The color cell is a button editor around ColorEditor; clicking the button runs
            // ColorEditor.actionPerformed, which opens the color chooser.
            colorButtonEditor = new GridCellWithButtonEditor(colorEditor);
            colorButtonEditor.getButton().addActionListener(colorEditor);

            // A closed style cell shows the holder's name together with its marker icon.
            styleRenderer = new GridCellComboBoxRenderer(new GridCellLabelRenderer() {
                @Override
                public void setLabelValue(Object value) {
                    super.setLabelValue(value);
                    StyleHolder styleHolder = (StyleHolder) value;
                    setIcon(styleHolder.getIcon());
                }
            });
            // Renders the drop-down entries with each holder's icon; the same instance is given to
            // both the style renderer and the style editor, so both lists look alike.
            DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(
                    JList list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    StyleHolder styleHolder = (StyleHolder) value;
                    setIcon(styleHolder.getIcon());
                    return this;
                }
            };
            styleRenderer.setRenderer(renderer);

            styleEditor = new GridCellComboBoxEditor();
            styleEditor.setRenderer2(renderer);
            styleEditor.setModel(new DefaultComboBoxModel(styleHolders));

            // The condition column's label shows only the value's text, without an icon.
            labelRenderer = new GridCellLabelRenderer() {
                @Override
                public void setLabelValue(Object value) {
                    setText(value.toString());
                }
            };
            labelRenderer.setIcon(null);

            // The model has to exist before reloadFilters fills it and before the filter editor
            // wraps it.
            filterModel = new DefaultComboBoxModel();
            reloadFilters();

            filterRenderer = new GridCellWithButtonRenderer(new GridCellComboBoxRenderer(labelRenderer));
            filterEditor = new GridCellWithButtonEditor(new GridCellComboBoxEditor(filterModel));

            // Opens the filter dialog on the row recorded in currentRow. A filter with positive
            // named status is cloned first, and if the dialog succeeds the clone takes slot 0 and
            // becomes the row's filter. Any other filter is edited in place, so the dialog's
            // changes land directly on the row's style. Editing is stopped afterwards either way.
            filterEditor.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    FilterField filterField = BubbleStylePanel.this.getStyle(currentRow).getFilter(sandbox, seriesIndex);
                    if (filterField != null) {
                        FilterField editedFilter = filterField;
                        // edit a copy instead of the shared filter
                        if ( filterField.getNamedStatus() > 0 ) {
                            editedFilter = (FilterField) filterField.clone();
                        }
                        FilterEditDialog editor =
                            new FilterEditDialog(sandbox, report.fieldListFor(sandbox, editedFilter.getDataProviderIndex()), editedFilter);
                        editor.show();
                        // A true getFieldData result counts as confirmation, as in setCellValue; a
                        // filter edited in place needs no replacement.
                        if ( (editor.getFieldData() && editedFilter != filterField) ) {
                            filterModel.removeElementAt(0);
                            filterModel.insertElementAt(editedFilter, 0);
                            BubbleStylePanel.this.getStyle(currentRow).filter = editedFilter;
                        }
                        styleGrid.stopCellEditing();
                    }
                }
            });

        }

        /**
         * Rebuilds the choices as a null placeholder at index 0 followed by each type-4 field from
         * fieldProvider, after rewinding the iterator. getCellEditor later rewrites slot 0, and
         * insertRowBefore uses index 1 as its default filter.
         */
        public void reloadFilters() {
            filterModel.removeAllElements();
            filterModel.addElement(null);

            ExtIterator iterator = fieldProvider.getFieldsOfType(4);
            iterator.reset();
            while(iterator.hasNext()) {
                filterModel.addElement(iterator.next());
            }
        }

        @Override
        public void configureRenderer(int startRow, int startCol, GridCellRendererInfo rendererInfo) {
            super.configureRenderer(startRow, startCol, rendererInfo);
        }

        @Override
        public Object getRowHeaderValue(int rowIndex) {

            return "";
        }

        @Override
        public int getNumColumns() {
            // Must match the four entries of columnHeaders.
            return 4;
        }

        @Override
        public int getNumRows() {
            // The row count follows the panel's list directly, so list changes appear after a
            // repaint.
            return styles.size();
        }

        @Override
        public boolean clear(int rowIndex, int colIndex) {
            return false;
        }

        @Override
        public String toString() {
            return bundle.getString("Bubble_Styles_editor");
        }

        /**
         * The last row is the default style, so its condition cell is locked; all of its other
         * cells, and every cell in the other rows, stay editable.
         */
        @Override
        public boolean isCellEditable(int row, int col) {
            switch(col) {
            case 0 : return row != getNumRows()-1;
            default : return true;
            }
        }

        @Override
        public Object getColumnHeaderValue(int colIndex) {
            // An out-of-range index yields null instead of an array error.
            if ((colIndex >= 0) && (colIndex < getNumColumns())) {
                return columnHeaders[colIndex].text;
            } else {
                return null;
            }
        }

        @Override
        public HelpInfo getColumnHeaderHelpInfo(int index) {
            if ((index >= 0) && (index < getNumColumns())) {
                return new HelpInfo(columnHeaders[index]);
            } else {
                return null;
            }
        }

        @Override
        public GridCellRenderer getCellRenderer(int row, int col, Object value) {
            GridCellRenderer rv = null;
            // Columns 0, 2 and 3 use the custom renderers; column 1, the name, falls back to the
            // grid's default renderer.
            switch(col) {
            case 0 : rv = filterRenderer; break;
            case 2 : colorRenderer.setColor(BubbleStylePanel.this.getStyle(row).color); rv = colorRenderer; break;
            case 3 : rv = styleRenderer; break;
            default : rv = super.getCellRenderer(row, col, value);
            }
            return rv;
        }

        @Override
        public Object getCellValue(int rowIndex, int colIndex) {
            ReportBubble2D.BubbleStyle style = BubbleStylePanel.this.getStyle(rowIndex);
            Object result = "";
            switch(colIndex) {
            case 0 : {
                // For every row except the last, a style with no filter gets a new boolean filter
                // stored on it, so reading this cell can change the style. The filter's name is
                // shown when it is non-empty; otherwise its display text is shown.
                if ( rowIndex <  styles.size()-1 ) {
                    FilterField filterField = style.getFilter(sandbox, seriesIndex);
                    if (filterField == null) {
                        filterField = FieldBooleanData.createFilter(sandbox, fieldProvider);
                        style.filter = filterField;
                    }
                    if ( filterField.getName() != null && filterField.getName().length() > 0 ) {
                        result = filterField.getName();
                    } else {
                        result = filterField.getDisplayText((FieldSandbox) sandbox);
                    }

                } else {
                    result = bundle.getString("_Default_");
                }
                break;
            }

            case 1 : {
                result = style.getDisplayName(seriesIndex);
                break;
            }

            case 2: {
                result = style.color;
                break;
            }

            case 3: {
                // style.size indexes styleHolders, so it must lie between 0 and 6. A fresh holder
                // carries the row's color, and StyleHolder.equals lets it match the shared entry
                // in the editor model.
                result = new StyleHolder(
                    styleHolders[style.size].name, style.size, style.color);
                break;
            }
            }
            return result;
        }

        @Override
        public boolean setCellValue(Object value, int rowIndex, int colIndex) {
            ReportBubble2D.BubbleStyle style = BubbleStylePanel.this.getStyle(rowIndex);
            switch (colIndex) {
                case 0 : {

                    // Any value that is not a FilterField, such as the Custom label or the null
                    // placeholder in slot 0, opens the dialog on a new empty filter for the field
                    // provider. If the dialog is not confirmed, the method returns and the row
                    // keeps its old filter.
                    if ( !(value instanceof FilterField) ) {
                        FilterField defaultFilter =
                            new FilterField(
                                sandbox, fieldProvider.getFieldDataProviderId(), -1, 4, null);
                        if (defaultFilter != null) {
                            FilterEditDialog editor = new FilterEditDialog(sandbox, fieldProvider, defaultFilter);
                            editor.show();
                            if (!editor.getFieldData()) {
                                return false;
                            }
                            value = defaultFilter;
                        }
                    }
                    style.filter = (FilterField) value;
                    refreshCells(rowIndex, 1, rowIndex, 1); // the name text has changed
                    break;
                }

                case 1 : {
                    style.setName(value.toString());
                    break;
                }

                case 2 : {
                    // Values that are not a Color are ignored.
                    if (value instanceof Color) {
                        style.color = (Color) value;
                        // also update the style row as it shows the color
                        refreshCells(rowIndex, 3, rowIndex, 3);
                    }
                    break;
                }

                case 3 : {
                    if (value instanceof StyleHolder) {
                        // Only the index is stored; the name and icon color come from styleHolders
                        // and the row's color when shown.
                        style.size = ((StyleHolder)value).getStyleIndex();
                    }
                    break;
                }
            }
            return false;
        }

        @Override
        public GridCellEditor getCellEditor(int row, int col, Object value) {
            GridCellEditor rv = null;
            // The row is recorded before the editor is chosen, so the filter button's listener
            // edits this row.
            currentRow = row;
            switch(col) {
            case 0 : {
                FilterField filterField = BubbleStylePanel.this.getStyle(row).getFilter(sandbox, seriesIndex);
                // Slot 0 is rewritten for this row. A filter with negative named status goes there
                // itself and is cached. A row whose cached filter is still held gets that filter
                // back. Otherwise the Custom label goes there, and picking it makes setCellValue
                // open the dialog.
                filterModel.removeElementAt(0);
                if ( filterField.getNamedStatus() < 0 ) {
                    cachedRow = row;
                    cachedFilter = filterField;
                    filterModel.insertElementAt(filterField, 0);
                } else if ( row == cachedRow && cachedFilter != null ) {
                    filterModel.insertElementAt(cachedFilter, 0);
                } else {
                    cachedFilter = null;
                    filterModel.insertElementAt(bundle.getString("_Custom_"), 0);
                }
                filterModel.setSelectedItem(filterField);
                rv = filterEditor;
                break;
            }
            case 1 : return super.getCellEditor(row, col, value);
            case 2 : {
                // Seeds the editor with the row's color, so the chooser opens on it.
                colorEditor.setValue3(BubbleStylePanel.this.getStyle(row).color);
                rv = colorButtonEditor;
                break;
            }
            case 3 : {
                // Recolors the shared holders so the drop-down icons use this row's color.
                setHolderColors(BubbleStylePanel.this.getStyle(row));
                rv = styleEditor;
                break;
            }
            }
            return rv;
        }

        /**
         * Editor for the color column: shows a swatch and keeps the chosen color in color, which
         * getValue3 returns.
         */
        class ColorEditor extends AbstractGridCellEditor implements ActionListener {
                public JLabel label = new JLabel();
                public Color color;

                public ColorEditor() {
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                    label.setVerticalAlignment(SwingConstants.CENTER);
                }

                @Override
                public Component prepareEditor(GridCellEditorInfo editorInfo,
                    Object oValue) {
                    // The cell's background and foreground both take the value's color; oValue has
                    // to be a Color, as getCellValue supplies for column 2.
                    editorInfo.setBackground((Color) oValue);
                    editorInfo.setForeground((Color) oValue);
                    GridCellComponent.applyStyle(editorInfo, label);
                    setValue3(oValue);
                    label.setIcon(new ColorSwatchIconAdapter((Color) oValue));
                    return label;
                }

                @Override
                public Object getValue3() {
                    return color;
                }

                @Override
                public void setValue3(Object value) {
                    // A value that is not a Color leaves the current color unchanged.
                    if (value instanceof Color) {
                        this.color = (Color) value;
                    }
                }

                @Override
                public boolean canEditCell(GridCellEditorInfo editorInfo,
                    int rowIndex, int colIndex) {
                    return true;
                }

                @Override
                public void focusEditor(EventObject eo, Component compo,
                    GridCellEditorInfo editorInfo) {
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    Color newColor = ExtJColorChooser.chooseColor(BubbleStylePanel.this, bundle.getString("Bubble_Color"), color);
                    if (newColor != null && !color.equals(newColor)) {
                        color = newColor;
                        stopEditing();
                    }
                }
        }

        /**
         * Draws the color column as a centred swatch on an opaque white label, with the swatch
         * color taken from the cell value.
         */
        class ColorRenderer implements GridCellRenderer {
            public JLabel label = new JLabel();
            public Color color;

            public ColorRenderer() {
            }

            @Override
            public Component prepareRenderer(GridCellRendererInfo rendInfo, Object oValue) {
                GridCellComponent.applyStyle(rendInfo, label);
                label.setDoubleBuffered(false);
                label.setOpaque(true);
                label.setBackground(Color.WHITE);
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setVerticalAlignment(SwingConstants.CENTER);
                label.setIcon(new ColorSwatchIconAdapter((Color) oValue));
                return label;
            }

            public void setColor(Color color) {
                this.color = color;
            }
        }

        /**
         * 32 by 15 pixel swatch. The color fills the inner 30 by 13 area starting one pixel in,
         * and drawRect with width 31 and height 14 covers 32 by 15 pixels, so the black outline
         * lies exactly on the icon's edge.
         */
        public class ColorSwatchIconAdapter implements Icon {
            public Color color;

            public ColorSwatchIconAdapter (Color color) {
                this.color = color;
            }

            @Override
            public int getIconHeight() {
                return  15;
            }

            @Override
            public int getIconWidth() {
                return 32;
            }

            @Override
            public void paintIcon(Component component, Graphics g, int x, int y) {
                Rectangle r = new Rectangle(x+1, y+1, getIconWidth()-2, getIconHeight()-2);
                g.setColor(color);
                g.fillRect(r.x, r.y, r.width, r.height);
                g.setColor(Color.BLACK);
                g.drawRect(x, y, getIconWidth()-1, getIconHeight()-1);
            }
        }

        /**
         * Drop-down entry that pairs a display name with a style index and the color its icon is
         * drawn in.
         */
        class StyleHolder {
            public String name;
            public int styleIndex;
            public Color color;

            public StyleHolder(String name, int index, Color color) {
                this.name = name;
                styleIndex = index;
                setColor(color);
            }

            public void setColor(Color color) {
                this.color = color;
            }

            @Override
            public String toString() {
                return name;
            }

            public Icon getIcon() {
                // Index 6 and any higher index all use the icon for index 6.
                if ( styleIndex < 6 ) {
                    return new Bubble2DProvider.legendIconAdapter(color, styleIndex);
                } else {
                    return new Bubble2DProvider.legendIconAdapter(color, 6);
                }
            }

            public int getStyleIndex() {
                return styleIndex;
            }

            @Override
            public boolean equals(Object other) {
                // Only the style index is compared, so a holder built in getCellValue matches the
                // shared entry with that index whatever its name or color.
                return other instanceof StyleHolder && ((StyleHolder) other).styleIndex==styleIndex;
            }
        }
    }

}
