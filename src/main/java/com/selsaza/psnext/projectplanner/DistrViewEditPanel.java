/*
 * Options editor for the distribution grid view. It combines a field-rows editor, a hide-zero
 * panel, a time labeling panel, a small grid of per-column-type width and title-wrap settings, and
 * a grid-lines panel. It adds a date range panel or a splitter panel only when the options object
 * also implements the matching interface. Column settings are copied into ColInfo holders at
 * construction and edited there. apply commits the grid edit, applies each sub-panel, and then
 * writes the holders back to the column model.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridDistrColumnModel;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.spreadsheet.RowObjectListGrid;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class DistrViewEditPanel extends JPanel {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.DistrViewEditPanel");

    public interface Options {
        public DistrViewOptions getViewOptions();

        public FieldGridDistrColumnModel getColumnModel();
    }

    /**
     * Uses rows mode 0.
     */
    public DistrViewEditPanel(Sandbox sandbox, Options options, FieldListProvider[] providers, FieldListProvider[] extra) {
        this(sandbox, options, providers, extra, 0);
    }

    public DistrViewEditPanel(Sandbox sandbox, Options options, FieldListProvider[] providers, FieldListProvider[] extra, int rowsMode) {
        this.options = options;

        // The rows panel is built with the editable flag false and is then made editable.
        rowsPanel = new DistrFieldsEditPanel.DistrGridRowsPanel(sandbox, options.getViewOptions(), providers, extra, false, rowsMode);
        rowsPanel.setGridName("gridUtilizationDistrFields"); //$NON-NLS-1$
        rowsPanel.setEditable(true);

        hideZeroPanel = new HideZeroValuesPanel(options.getViewOptions());
        // The view options object also acts as the time labeling panel's Options.
        timeLabelingPanel = new DistrGridTimeLabelingPanel(sandbox, options.getViewOptions());

        FieldGridDistrColumnModel colModel = options.getColumnModel();
        // One holder for each column type 0 to 2, holding the width and wrap flag read from the
        // column model. The column model is not changed until apply.
        colInfos = new ArrayList();
        // column types 0 (category), 1 (field) and 2 (dated)
        for (int i = 0; i <= 2; ++i) {
            colInfos.add(new ColInfo(i, colModel.getColumnWidth(i), colModel.isTitleWrapped(i)));
        }
        columnGrid = new ColInfoGrid(colInfos);
        gridLinesPanel = new GridLinesPanel(colModel);

        // The date range panel exists only when the options object is a ManualDateRangeProvider.
        // Otherwise it stays null, and both layoutComponents and apply check for that.
        if (options instanceof ManualDateRangeProvider) {
            dateRangePanel = new ManualDateRangePanel(sandbox, (ManualDateRangeProvider) options);
        }
        else {
            dateRangePanel = null;
        }

        // If options is not a Pref, splitterPanel keeps its default null.
        if (options instanceof SplitterPositionPanel.Pref) {
            splitterPanel = new SplitterPositionPanel((SplitterPositionPanel.Pref) options);
        }

        layoutComponents();
    }

    private Options options;
    private ExtGridBagLayout layout = new ExtGridBagLayout();
    private DistrFieldsEditPanel.DistrGridRowsPanel rowsPanel;
    private HideZeroValuesPanel hideZeroPanel;
    private DistrGridTimeLabelingPanel timeLabelingPanel;
    private ManualDateRangePanel dateRangePanel;
    private SplitterPositionPanel splitterPanel;
    private RowObjectListGrid columnGrid;
    private ArrayList colInfos;
    private GridLinesPanel gridLinesPanel;

    @Override
    public void addNotify() {
        super.addNotify();
        // Runs once the component has a peer, so the current preferred size can serve as a floor
        // and the layout cannot shrink the column grid below it.
        columnGrid.setMinimumSize(columnGrid.getPreferredSize());
    }

    /**
     * Grid rows from top to bottom: column settings with grid lines, the rows panel (the only row
     * that takes extra height), hide-zero, time labeling with the optional date range, and the
     * optional splitter.
     */
    public void layoutComponents() {
        setLayout(layout);

        // columnGrid
        ExtJTitledPanel pan = new ExtJTitledPanel();
        pan.setCompoundTitle(resourceBundle, "Columns_Types");
        pan.setLayout(new BorderLayout());
        pan.add(columnGrid, BorderLayout.CENTER);

        JPanel pan2 = new JPanel(new ExtGridBagLayout());
        pan2.add(pan, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(4, 4, 4, 4), 0, 0));
        pan2.add(gridLinesPanel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

        JPanel labelPan = new JPanel(new ExtGridBagLayout());
        labelPan.add(timeLabelingPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
        if (dateRangePanel != null) {
            labelPan.add(dateRangePanel, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
        }

        add(pan2, new GridBagConstraints(0, 0, 2, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        add(rowsPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(4, 4, 4, 4), 0, 0));
        add(hideZeroPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(4, 6, 4, 4), 0, 0));
        add(labelPan, new GridBagConstraints(0, 3, 2, 1, 1.0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        if (splitterPanel != null) {
            add(splitterPanel, new GridBagConstraints(0, 4, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        }
    }

    public void setRowsMode(int mode) {
        rowsPanel.selectFieldProvider(mode);
    }

    public void apply() {
        // Commits any cell edit first, so a value still being typed reaches colInfos before the
        // loop below copies it to the column model.
        columnGrid.commitEdit();
        gridLinesPanel.apply();

        rowsPanel.save();
        hideZeroPanel.apply();
        timeLabelingPanel.apply();

        if (dateRangePanel != null) {
            dateRangePanel.applyValues();
        }
        if (splitterPanel != null) {
            splitterPanel.savePreference();
        }

        FieldGridDistrColumnModel colModel = options.getColumnModel();
        for (int i = 0; i <= 2; ++i) {
            colModel.setColumnWidth(i, ((ColInfo)colInfos.get(i)).width);
            colModel.setTitleWrapped(i, ((ColInfo)colInfos.get(i)).wrapTitle);
        }
    }

    public void setRowsFilter(String filter) {
        // The filter string is set as the rows panel's grid name.
        rowsPanel.setGridName(filter);
    }

    /**
     * Read-only column that shows a localized name for a holder's type. Null rows give null, and a
     * type outside 0 to 2 gives an empty string.
     */
    class NameCol extends RowObjectGrid.ColumnObject {
        public NameCol() {
            super(resourceBundle, "Column_Name_Type", null);
        }

        @Override
        public boolean isEditable(Object obj) {
            return false;
        }

        @Override
        public Object getValue(Object obj) {
            if (obj == null) {
                return null;
            }
            switch (((ColInfo)obj).type) {
            case 0:
                return resourceBundle.getString("Category"); //$NON-NLS-1$
            case 1:
                return resourceBundle.getString("Field"); //$NON-NLS-1$
            case 2:
                return resourceBundle.getString("Dated"); //$NON-NLS-1$
            }
            return ""; //$NON-NLS-1$
        }
    }

    class WidthCol extends RowObjectGrid.ColumnObject {
        public WidthCol() {
            super(resourceBundle, "Width", null);
        }

        @Override
        public Object getValue(Object obj) {
            return obj != null ? Integer.valueOf(((ColInfo)obj).width) : null;
        }

        /**
         * An Integer is used as is; any other value is parsed from its text. For example, "120"
         * stores 120, while "abc" or "-5" return false and leave the width unchanged. Zero is
         * accepted.
         */
        @Override
        public boolean setValue(Object obj, Object val) {
            int width = 0;
            if (val instanceof Integer) {
                width = ((Integer)val).intValue();
            }
            else if (obj != null) {
                try {
                    width = Integer.parseInt(val.toString());
                }
                catch (NumberFormatException ex) {
                    return false;
                }
            }
            if (width >= 0) {
                ((ColInfo)obj).width = width;
                return true;
            }
            return false;
        }
    }

    class WrapTitleCol extends RowObjectGrid.ColumnObject {
        public WrapTitleCol() {
            super(resourceBundle, "Wrap_Title", null);
        }

        @Override
        public Object getValue(Object obj) {
            return obj != null ? Boolean.valueOf(((ColInfo)obj).wrapTitle) : null;
        }

        @Override
        public boolean setValue(Object obj, Object val) {
            // Only a Boolean is accepted; anything else is refused and the flag stays unchanged.
            if (val instanceof Boolean) {
                ((ColInfo)obj).wrapTitle = ((Boolean)val).booleanValue();
            }
            else {
                return false;
            }
            return true;
        }
    }

    /**
     * Three columns in a fixed order: name (0), width (1) and wrap (2). getColumnObject relies on
     * this order.
     */
    class ColInfoGrid extends RowObjectListGrid {
        public ColInfoGrid(List input) {
            super(input);
            // The columns field initializer runs after super(input) returns, so the list exists by
            // this line.
            columns.add(new NameCol());
            columns.add(new WidthCol());
            columns.add(new WrapTitleCol());

            getGridColumnModel().setColumnWidth(0, 200);
            getGridColumnModel().setColumnWidth(1, 100);
            getGridColumnModel().setColumnWidth(2, 100);
            setRowSelectionMode(3);
            setColumnSelectionMode(3);
            setHeaderLineCount(2);
        }

        @Override
        public Object createRowObject() {
            return null;
        }

        @Override
        public RowObjectGrid.ColumnObject getColumnObject(int index) {
            return (RowObjectGrid.ColumnObject)columns.get(index);
        }

        @Override
        public int getNumRows() {
            // The row count comes from the superclass's row list.
            return super.rows.size();
        }

        @Override
        public int getNumColumns() {
            return columns.size();
        }

        public ArrayList columns = new ArrayList();
    }

    /**
     * Mutable holder for one column type. The type equals the column index used with
     * FieldGridDistrColumnModel, and the grid edits width and wrapTitle in place.
     */
    public static class ColInfo {
        public ColInfo(int _type, int _width, boolean _wrapTitle) {
            type = _type;
            width = _width;
            wrapTitle = _wrapTitle;
        }

        public int type;
        public int width;
        public boolean wrapTitle;
    }
}
