/*
 * Builds a Swing editor for a node color style, shape style and border style, each shown as a grid
 * whose rows pair a filter with a look, plus a shadow toggle and a background color override.
 * Every button and check box reports to the single actionPerformed, which edits the style objects
 * in place and repaints the matching grid. Each grid is its own data model, reading and writing
 * rows in the style object at its current style index; writing into the trailing blank row appends
 * a new set. A category change reloads all three grids with the same selectedIndex.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.FDPIdsComboPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellColorDrawerEditor;
import com.selsaza.psnext.spreadsheet.GridCellColorDrawerRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.PolygonPanel;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

/**
 * A panel for editing the color, shape and border styles of nodes.
 */
public class NodeStyleEditPanel extends JPanel implements ActionListener {
    // Initialization Globals
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("projectplanner.NodeStyleEditPanel");

    /**
     * Column headers for every BorderStyleGrid: filter, then border. The array length is what
     * BorderStyleGrid.getNumColumns returns, so adding an entry adds a column.
     */
    private static final GridColHeaderInfo[] borderColumnHeaders = new GridColHeaderInfo[2];

    static {
        borderColumnHeaders[0] = new GridColHeaderInfo(resourceBundle,"Filter1");
        borderColumnHeaders[1] = new GridColHeaderInfo(resourceBundle,"Border2");
    }

    /**
     * Column headers for every ShapeStyleGrid: filter, then shape. The length sets
     * ShapeStyleGrid's column count.
     */
    private static final GridColHeaderInfo[] shapeColumnHeaders = new GridColHeaderInfo[2];

    static {
        shapeColumnHeaders[0] = new GridColHeaderInfo(resourceBundle,"Filter1");
        shapeColumnHeaders[1] = new GridColHeaderInfo(resourceBundle,"Shape");
    }

    /**
     * Column headers for every ColorStyleGrid: filter, then the primary color (column 1) and the
     * secondary color (column 2), matching the cases in getCellValue and setCellValue.
     */
    private static final GridColHeaderInfo[] colorColumnHeaders = new GridColHeaderInfo[3];

    static {
        colorColumnHeaders[0] = new GridColHeaderInfo(resourceBundle,"Filter");
        colorColumnHeaders[1] = new GridColHeaderInfo(resourceBundle,"Border1");
        colorColumnHeaders[2] = new GridColHeaderInfo(resourceBundle,"Fill");
    }

    /**
     * Handed to each new color, shape and border set, and used by the grids to get the filter
     * choices for a category.
     */
    private Sandbox sandbox;
    /**
     * Category ids offered by the combo. A position in this array doubles as the style index
     * passed to the style objects, so entry i and style index i must describe the same category.
     */
    private int[] categoryIds;
    /**
     * Position in categoryIds of the category being edited, starting at 0. It is both the style
     * index for every insert and delete and the index used to look up the category id.
     */
    private int selectedIndex;

    /**
     * Style objects edited in place; the panel keeps the references and writes to them directly,
     * so callers see changes immediately without a save step.
     */
    private NodeColorStyle colorStyle;
    private NodeShapeStyle shapeStyle;
    private NodeBorderStyle borderStyle;

    /**
     * Category chooser. It is added to the layout only when there is more than one category id,
     * but its listener is attached either way.
     */
    private FDPIdsComboPanel categoryCombo;

    private ExtJTitledPanel colorPanel = new ExtJTitledPanel();
    /**
     * Public so callers can reach the grid directly; isAllValid also goes through these fields.
     */
    public ColorStyleGrid colorGrid;

    private ExtJToolBar colorToolBar = new ExtJToolBar();
    /**
     * Insert puts a new color set at the grid's current row; delete removes the selected rows
     * except row 0.
     */
    private ExtJButton insertColorButton = new ExtJButton(ImageUtil.getIcon("insertbefore.png"));
    private ExtJButton deleteColorButton = new ExtJButton(ImageUtil.getIcon("delete.png"));

    private ExtGridBagLayout colorLayout = new ExtGridBagLayout();

    private ExtJTitledPanel shapePanel = new ExtJTitledPanel();
    public ShapeStyleGrid shapeGrid;

    private ExtJToolBar shapeToolBar = new ExtJToolBar();
    private ExtJButton insertShapeButton = new ExtJButton(ImageUtil.getIcon("insertbefore.png"));
    private ExtJButton deleteShapeButton = new ExtJButton(ImageUtil.getIcon("delete.png"));

    private ExtGridBagLayout shapeLayout = new ExtGridBagLayout();

    private ExtGridBagLayout mainLayout = new ExtGridBagLayout();

    private ExtJTitledPanel borderPanel = new ExtJTitledPanel();
    public BorderStyleGrid borderGrid;

    private ExtJToolBar borderToolBar = new ExtJToolBar();
    private ExtJButton insertBorderButton = new ExtJButton(ImageUtil.getIcon("insertbefore.png"));
    private ExtJButton deleteBorderButton = new ExtJButton(ImageUtil.getIcon("delete.png"));

    private ExtGridBagLayout borderLayout = new ExtGridBagLayout();

    /**
     * Shadow state is stored on borderStyle through setEnabled, not on a separate object.
     */
    private ExtJTitledPanel shadowPanel = new ExtJTitledPanel();
    private ExtJCheckBox shadowCheckBox = new ExtJCheckBox();
    private ExtJTitledPanel backgroundPanel = new ExtJTitledPanel();
    /**
     * When checked, borderStyle holds a non-null background color; when unchecked, borderStyle's
     * color is null and the swatch shows the default background.
     */
    private ExtJCheckBox overrideBackgroundCheckBox = new ExtJCheckBox();
    /**
     * Shows the effective background color: the override color if set, otherwise
     * Util.getDefaultBackgroundColor().
     */
    private JPanel backgroundSwatch = new JPanel();
    /**
     * Opens a color chooser; picking a color also turns the override on.
     */
    private ExtJButton backgroundColorButton = new ExtJButton();
    /**
     * Remembers the override color across uncheck and recheck so turning the override back on
     * restores it. It stays null until the override is first turned off or a color is picked while
     * unchecked.
     */
    private Color lastBackgroundColor;

    // Construction
    public NodeStyleEditPanel(
            Sandbox sandbox,
            NodeColorStyle colorStyle,
            NodeShapeStyle shapeStyle,
            NodeBorderStyle borderStyle)
    {
        // Single-category form: a one-element array means the category combo is never laid out and
        // style index 0 is always used.
        this(sandbox, colorStyle, shapeStyle, borderStyle, new int[] { 2 });
    }

    /**
     * Builds the grids for the first category, lays out the panel, attaches listeners, then loads
     * the shadow state. categoryIds must hold at least one element, since entry 0 is read right
     * away.
     */
    public NodeStyleEditPanel(
            Sandbox sandbox,
            NodeColorStyle colorStyle,
            NodeShapeStyle shapeStyle,
            NodeBorderStyle borderStyle,
            int[] categoryIds)
    {
        this.sandbox = sandbox;
        this.colorStyle = colorStyle;
        this.shapeStyle = shapeStyle;
        this.borderStyle = borderStyle;
        // The array is kept by reference and not copied, so later changes to it by the caller
        // affect lookups in actionPerformed.
        this.categoryIds = categoryIds;
        this.selectedIndex = 0;

        // Init Grids
        categoryCombo = new FDPIdsComboPanel(resourceBundle, "_Category_", categoryIds);
        // All three grids start at categoryIds[0] with style index 0, matching selectedIndex set
        // just above.
        colorGrid = new ColorStyleGrid(sandbox, colorStyle, categoryIds[selectedIndex], false);
        shapeGrid = new ShapeStyleGrid(sandbox, shapeStyle, categoryIds[selectedIndex], false);
        borderGrid = new BorderStyleGrid(sandbox, borderStyle, categoryIds[selectedIndex], false);

        // Layout
        try {
            // A layout failure is reported and construction carries on, so listeners are still
            // attached and the panel may simply show fewer parts.
            buildLayout();
        }
        catch (Exception ex) {
            ErrorProcessing.reportWithContext(ex, "Initialization of GanttBarEditPanel failed");
        }

        // Events
        categoryCombo.getIdCombo().addActionListener(this);

        insertColorButton.addActionListener(this);
        backgroundColorButton.addActionListener(this);
        deleteColorButton.addActionListener(this);
        insertShapeButton.addActionListener(this);
        deleteShapeButton.addActionListener(this);
        insertBorderButton.addActionListener(this);
        deleteBorderButton.addActionListener(this);
        shadowCheckBox.addActionListener(this);
        // Listeners are attached before the shadow box is set below; a programmatic setSelected on
        // a Swing check box does not fire an ActionEvent, so loading the value does not write back
        // to borderStyle.
        overrideBackgroundCheckBox.addActionListener(this);

        // Load Properties
        shadowCheckBox.setSelected(borderStyle.isEnabled());
    }

    // Layout
    private void buildLayout() throws Exception {
        // Assembles the outer grid bag: an optional category combo on row 0, the color, shape and
        // border panels side by side on row 1, and the shadow and background panels on row 2. It
        // also reads the initial background override from borderStyle.
        this.setLayout(mainLayout);

        insertColorButton.setNameFromBundle(resourceBundle, "bInsertColor");
        deleteColorButton.setNameFromBundle(resourceBundle, "bDeleteColor");
        insertShapeButton.setNameFromBundle(resourceBundle, "bInsertShape");
        deleteShapeButton.setNameFromBundle(resourceBundle, "bDeleteShape");
        insertBorderButton.setNameFromBundle(resourceBundle, "bInsertBorder");
        deleteBorderButton.setNameFromBundle(resourceBundle, "bDeleteBorder");
        // Button names come from the resource bundle keys given here.
        backgroundColorButton.setNameFromBundle(resourceBundle, "bBGColor");

        // Color buttons
        colorToolBar.setRequestFocusEnabled(false);
        // The toolbar stays fixed in place, draws no border and does not take focus when clicked.
        colorToolBar.setBorderPainted(false);
        colorToolBar.setFloatable(false);
        colorToolBar.add(insertColorButton);
        colorToolBar.add(deleteColorButton);

        this.colorPanel.setTitleFromBundle(resourceBundle, "Color");
        this.colorPanel.setLayout(colorLayout);
        // Toolbar sits at row 0 with no weight, so it keeps its preferred size.
        this.colorPanel.add(
                colorToolBar,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        // The grid takes row 1 with full weight and fills both directions, so it absorbs all extra
        // space in the panel.
        this.colorPanel.add(
                colorGrid,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(2, 2, 2, 2), 0, 0));

        // Shadow
        this.shadowPanel.setTitleFromBundle(resourceBundle, "Shadows");
        // The check box gets full weight so it spans the panel width, with its text kept at the
        // left edge.
        this.shadowPanel.setLayout(new ExtGridBagLayout());
        this.shadowCheckBox.setTextFromBundle(resourceBundle, "Enable_node_drop_shadows");
        this.shadowCheckBox.setHorizontalAlignment(AbstractButton.LEFT);
        this.shadowCheckBox.setAlignmentX(0);
        this.shadowPanel.add(
                shadowCheckBox,
                 new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(2, 2, 2, 2), 0, 0));

        // Background color
        this.backgroundPanel.setTitleFromBundle(resourceBundle, "Background");
        this.backgroundPanel.setLayout(new ExtGridBagLayout());
        this.overrideBackgroundCheckBox.setTextFromBundle(resourceBundle, "Override_background_color");
        this.overrideBackgroundCheckBox.setHorizontalAlignment(AbstractButton.LEFT);
        this.overrideBackgroundCheckBox.setAlignmentX(0);
        // Tight side margins keep the icon-only button small next to the swatch.
        this.backgroundColorButton.setMargin(new Insets(0, 2, 0, 2));
        this.backgroundColorButton.setIcon(ImageUtil.getImageIcon("dotdotdot.gif"));
        this.backgroundPanel.add(
                overrideBackgroundCheckBox,
                 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        // The swatch has no content; only its background and black line border show, and its
        // weight lets it stretch between check box and button.
        this.backgroundSwatch.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
        this.backgroundPanel.add(
                backgroundSwatch,
                 new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(2, 5, 2, 5), 0, 0));

        // A null color on borderStyle means no override. Example: null leaves the box unchecked
        // and paints the default background; a stored red checks the box and paints red.
        Color bgc = borderStyle.getColor();
        this.overrideBackgroundCheckBox.setSelected(bgc != null);
        if (bgc == null)
            bgc = Util.getDefaultBackgroundColor();
        // lastBackgroundColor is left null here even when an override exists; it is filled when
        // the override is later switched off.
        this.backgroundSwatch.setBackground(bgc);
        this.backgroundPanel.add(
                backgroundColorButton,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 5), 0, 0));

        // Shape buttons
        shapeToolBar.setRequestFocusEnabled(false);
        // Same fixed toolbar setup as for the color toolbar.
        shapeToolBar.setBorderPainted(false);
        shapeToolBar.setFloatable(false);
        shapeToolBar.add(insertShapeButton);
        shapeToolBar.add(deleteShapeButton);

        shapePanel.setTitleFromBundle(resourceBundle, "Shape");
        shapePanel.setLayout(shapeLayout);
        shapePanel.add(
                shapeToolBar,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        shapePanel.add(
                shapeGrid,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(2, 2, 2, 2), 0, 0));

        // Border buttons
        borderToolBar.setRequestFocusEnabled(false);
        borderToolBar.setBorderPainted(false);
        borderToolBar.setFloatable(false);
        borderToolBar.add(insertBorderButton);
        borderToolBar.add(deleteBorderButton);

        borderPanel.setTitleFromBundle(resourceBundle, "Border");
        borderPanel.setLayout(borderLayout);
        borderPanel.add(
                borderToolBar,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                        new Insets(2, 2, 2, 2), 0, 0));
        // Border grid fills row 1 of its panel, below the toolbar, just as in the color and shape
        // panels.
        borderPanel.add(
                borderGrid,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(2, 2, 2, 2), 0, 0));

        // Assemble components
        if (categoryIds.length > 1)
            this.add(
                    categoryCombo,
                    new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
                            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                            new Insets(6, 6, 6, 6), 0, 0));

        // The three style panels sit in columns 0 to 2 with equal weights, so they share width
        // evenly; the combo above spans all three columns when present.
        this.add(
                colorPanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(2, 2, 2, 2), 0, 0));
        this.add(
                shapePanel,
                new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(2, 2, 2, 2), 0, 0));
        this.add(
                borderPanel,
                new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(2, 2, 2, 2), 0, 0));

        // Sub layout
        JPanel shadowAndDataPanel = new JPanel(new ExtGridBagLayout());
        // Shadow and background panels each get half the width of this sub panel and stretch only
        // horizontally.
        shadowAndDataPanel.add(
                shadowPanel,
                new GridBagConstraints(0, 1, 1, 1, .5, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(2, 2, 2, 2), 0, 0));
        shadowAndDataPanel.add(
                backgroundPanel,
                new GridBagConstraints(1, 1, 1, 1, .5, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(2, 2, 2, 2), 0, 0));
        // Row 2 spans all three columns with a small vertical weight of 0.1, so the style grids
        // above take most extra height.
        this.add(
                shadowAndDataPanel,
                new GridBagConstraints(0, 2, 3, 1, 1.0, 0.1,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
    }

    // Event handlers
    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the event source. Each branch edits one style object at selectedIndex and
        // then repaints the affected grid, or updates the background swatch.
        if (e.getSource() == categoryCombo.getIdCombo()) {
            // Category changed
            selectedIndex = categoryCombo.getIdCombo().getSelectedIndex();
            // The combo index is used directly as a position in categoryIds, so the combo entries
            // must be in the same order as the array. Each grid gets the category id for its
            // filter choices and the position as its style index.
            colorGrid.loadColorStyle(colorStyle, categoryIds[selectedIndex], selectedIndex);
            shapeGrid.loadShapeStyle(shapeStyle, categoryIds[selectedIndex], selectedIndex);
            borderGrid.loadBorderStyle(borderStyle, categoryIds[selectedIndex], selectedIndex);
        } else if (e.getSource() == insertColorButton) {
            // The new set is placed at the grid's current row, inside the style for the current
            // category; only the color set takes the category id.
            colorStyle.insertColorSet(
                    colorGrid.getCurrentRow(),
                    new NodeColorStyle.ColorSet(sandbox, categoryIds[selectedIndex]),
                    selectedIndex);
            colorGrid.repaint();
        } else if (e.getSource() == deleteColorButton) {
            // Rows are read from the grid selection; row 0 is skipped below, so the first set of
            // each style can never be deleted.
            int[] rows = colorGrid.getSelectedRows(false);
            // Walking from the end of the array means that, with rows in ascending order, each
            // removal leaves the lower rows still to be removed at their indices. Example:
            // selecting rows 1 and 3 removes 3 first, then 1.
            for (int i = rows.length - 1; i >= 0; --i)
                if (rows[i] > 0)
                    colorStyle.removeColorSet(rows[i], selectedIndex);
            colorGrid.repaint();
        } else if (e.getSource() == insertShapeButton) {
            // Same as the color insert, but a shape set is built without a category id.
            shapeStyle.insertShapeSet(
                    shapeGrid.getCurrentRow(),
                    new NodeShapeStyle.ShapeSet(sandbox),
                    selectedIndex);
            shapeGrid.repaint();
        } else if (e.getSource() == deleteShapeButton) {
            // Same backward delete as for colors; row 0 is kept.
            int[] rows = shapeGrid.getSelectedRows(false);
            for (int i = rows.length - 1; i >= 0; --i)
                if (rows[i] > 0)
                    shapeStyle.removeShapeSet(rows[i], selectedIndex);
            shapeGrid.repaint();
        } else if (e.getSource() == insertBorderButton) {
            // Border sets also take no category id.
            borderStyle.insertBorderSet(
                    borderGrid.getCurrentRow(),
                    new NodeBorderStyle.BorderSet(sandbox),
                    selectedIndex);
            borderGrid.repaint();
        } else if (e.getSource() == deleteBorderButton) {
            // Backward delete again; the first border set stays.
            int[] rows = borderGrid.getSelectedRows(false);
            for (int i = rows.length - 1; i >= 0; --i)
                if (rows[i] > 0)
                    borderStyle.removeBorderSet(rows[i], selectedIndex);
            borderGrid.repaint();
        } else if (e.getSource() == shadowCheckBox) {
            // The check box state is written straight to borderStyle.
            borderStyle.setEnabled(shadowCheckBox.isSelected());
        } else if (e.getSource() == overrideBackgroundCheckBox) {
            // Checking restores the remembered color, or the default background if none was
            // remembered. Unchecking saves the current color and sets borderStyle's color to null.
            if (overrideBackgroundCheckBox.isSelected()) {
                // Example: an unchecked box at start has no remembered color, so checking it
                // stores the default background as an explicit override.
                if (lastBackgroundColor == null)
                    lastBackgroundColor = Util.getDefaultBackgroundColor();
                borderStyle.setColor(lastBackgroundColor);
                backgroundSwatch.setBackground(lastBackgroundColor);
            } else {
                // Saved before clearing so that rechecking brings the same color back.
                lastBackgroundColor = borderStyle.getColor();
                borderStyle.setColor((Color)null);
                backgroundSwatch.setBackground(Util.getDefaultBackgroundColor());
            }
        } else if (e.getSource() == backgroundColorButton) {
            // The chooser starts from the remembered color, which may still be null at this point.
            Color c = ExtJColorChooser.chooseColor(
                    this,
                    resourceBundle.getString("Choose_Background_ColorPrompt"),
                    lastBackgroundColor);
            // A null result means nothing was picked, and no state changes.
            if (c != null) {
                // When the override was off, the picked color is also remembered and the box is
                // checked. setSelected here fires no ActionEvent, so the override branch above
                // does not run.
                if (!overrideBackgroundCheckBox.isSelected()) {
                    lastBackgroundColor = c;
                    overrideBackgroundCheckBox.setSelected(true);
                }
                borderStyle.setColor(c);
                backgroundSwatch.setBackground(c);
            }
        }
    }

    /**
     * Returns true only when none of the three grids holds a pending invalid edit (each pending
     * edit is committed first).
     */
    public boolean isAllValid() {
        // The && short-circuits: once one grid's stopEditing returns false, the grids after it are
        // not asked.
        return colorGrid.stopEditing() &&
                shapeGrid.stopEditing() &&
                borderGrid.stopEditing();
    }

    /**
     * Returns the shared static array itself, not a copy, so a change by a caller affects every
     * color grid.
     */
    public static GridColHeaderInfo[] getColorColumnHeaders() {
        return colorColumnHeaders;
    }

    public static GridColHeaderInfo[] getShapeColumnHeaders() {
        return shapeColumnHeaders;
    }

    public static GridColHeaderInfo[] getBorderColumnHeaders() {
        return borderColumnHeaders;
    }

    //
    // ColorGrid
    //

    public static class ColorStyleGrid extends PopupMenuGrid implements GridDataModel, GridSelectionListener {
        // Grid Members
        private Sandbox sandbox;

        /**
         * The style object and index this grid reads and writes; both are replaced by
         * loadColorStyle.
         */
        private NodeColorStyle colorStyle;
        /**
         * Category id used for the filter choices and for building new color sets; public and
         * reassigned on each load.
         */
        public int categoryIndex;
        /**
         * Which style inside colorStyle is shown; set to the category's position by the panel.
         */
        public int styleIndex;
        /**
         * When false, one blank row is shown after the last set; writing into it appends a new
         * set.
         */
        private boolean hideAddRow;

        /**
         * The combo pair serves the filter column; the button pair, wrapping the color drawer,
         * serves the two color columns.
         */
        private GridCellComboBoxRenderer colorComboRenderer;
        private GridCellComboBoxEditor colorComboEditor;

        private GridCellWithButtonRenderer colorButtonRenderer;
        private GridCellWithButtonEditor colorButtonEditor;

        // Construction
        public ColorStyleGrid(
                Sandbox sandbox,
                NodeColorStyle colorStyle,
                int categoryId,
                boolean hideAddRow)
        {
            // The grid is its own data model and selection listener, set just below instead of
            // through the superclass constructor.
            super(null, null, null, false, true);

            this.sandbox = sandbox;
            this.hideAddRow = hideAddRow;
            super.setDataModel((GridDataModel) this);
            // A RowModel is built for this grid; each grid gets its own.
            super.setRowModel(new RowModel(this));

            super.setSelectionMode(2);

            // Default components
            colorComboRenderer = new GridCellComboBoxRenderer();
            colorComboEditor = new GridCellComboBoxEditor();
            colorButtonRenderer = new GridCellWithButtonRenderer(new GridCellColorDrawerRenderer());
            colorButtonEditor = new GridCellWithButtonEditor(new GridCellColorDrawerEditor());
            // The wrapper's button is wired to the color drawer editor it wraps, so clicking it
            // reaches that editor.
            colorButtonEditor.getButton().addActionListener((GridCellColorDrawerEditor)colorButtonEditor.getEditor());

            // Set grid model
            loadColorStyle(colorStyle, categoryId, 0);

            // Set grid properties
            super.setGridLines(4);
            super.setRowHeightMode(3);

            // init does nothing here; the selection listener is added after it.
            init();
            super.addSelectionListener((GridSelectionListener) this);
        }

        public void init() {
        }

        /**
         * Repoints the grid at a style and index, then refills the filter combo's choices from the
         * sandbox provider for the category id and repaints. The editor instances are reused, not
         * rebuilt.
         */
        public void loadColorStyle(NodeColorStyle colorStyle, int categoryIndex, int styleIndex) {
            this.colorStyle = colorStyle;
            this.categoryIndex = categoryIndex;
            this.styleIndex = styleIndex;

            // The filter choices depend only on the category id, so a category change must come
            // through here to refresh them.
            colorComboEditor.setModel(new IteratorListModel(sandbox.getProvider(categoryIndex).getIterator(4)));
            repaint();
        }

        // Grid Handlers
        @Override
        public boolean isCellEditable(int row, int col) {
            // Row 0's filter cannot be edited. Other filters, including the blank add row's, can
            // be edited; color columns only on rows above the last row.
            if (col == 0 && row == 0)
                return false;
            // Example: two sets plus the add row give getNumRows 3; colors edit on rows 0 and 1,
            // filters on rows 1 and 2.
            return col == 0 || row < (getNumRows() - 1);
        }

        @Override
        public GridCellRenderer getCellRenderer(int row, int col, Object value) {
            // Color columns use the button renderer only on rows that have a set; the add row
            // falls back to the superclass renderer, so it draws no color button.
            switch (col) {
                case 1 :
                case 2 :
                    if (row < colorStyle.getColorSetCount(styleIndex)) {
                        return colorButtonRenderer;
                    } else {
                        return super.getCellRenderer(row, col, value);
                    }
                default :
                    return colorComboRenderer;
            }
        }

        @Override
        public GridCellEditor getCellEditor(int row, int col, Object value) {
            // The same editors are returned for every row, including the add row; isCellEditable
            // decides whether they are used.
            switch (col) {
                case 1 :
                case 2 :
                    return colorButtonEditor;
                default :
                    return colorComboEditor;
            }
        }

        @Override
        public Object getCellValue(int row, int col) {
            // A row without a set, as for the add row, yields an empty string in every column.
            NodeColorStyle.ColorSet colorSet = colorStyle.getColorSet(row, styleIndex);
            if (colorSet != null) {
                switch (col) {
                    case 0 :
                        FilterField f = colorSet.getFilterField();
                        if (f != null) {
                            return f.getName();
                        } else {
                            // A set with no filter shows the localized no-filter text instead of a
                            // blank.
                            return resourceBundle.getString("_No_Filter_");
                        }
                    case 1 :
                        return colorSet.getPrimaryColor();
                    case 2 :
                        return colorSet.getSecondaryColor();
                    default :
                        return "";
                }
            }

            return "";
        }

        @Override
        public boolean setCellValue(Object value, int row, int col) {
            // New row?
            NodeColorStyle.ColorSet colorSet = colorStyle.getColorSet(row, styleIndex);
            // Writing to a row without a set, such as the add row, first appends a new set for the
            // current category, then fills the edited column.
            if (colorSet == null) {
                // Add and repaint
                colorSet = new NodeColorStyle.ColorSet(sandbox, categoryIndex);
                colorStyle.appendColorSet(colorSet, styleIndex);
                // Cells are refreshed from this row on, since the set count and so the row count
                // have just grown.
                super.invalidateCells(row, -1, -1, -1);
            }

            // Set cell value
            switch (col) {
                // A value of any other type is ignored, though a new row has already been appended
                // by then.
                case 1 :
                    if (value instanceof Color)
                        colorSet.setPrimaryColor((Color) value);
                    break;
                case 2 :
                    if (value instanceof Color)
                        colorSet.setSecondaryColor((Color) value);
                    break;
                default :
                    if (value instanceof FilterField)
                        colorSet.setFilterField((FilterField) value);
                    break;
            }
            // Always reports success, even when the value was ignored.
            return true;
        }

        @Override
        public boolean clear(int row, int col) {
            // Clearing a cell is refused in every column.
            return false;
        }

        // Row Handlers
        @Override
        public int getNumRows() {
            // Example: three sets with hideAddRow false give four rows; with hideAddRow true,
            // three.
            return colorStyle.getColorSetCount(styleIndex) + (hideAddRow ? 0 : 1);
        }

        @Override
        public Object getRowHeaderValue(int row) {
            return "";
        }

        // Column Handlers
        @Override
        public int getNumColumns() {
            return colorColumnHeaders.length;
        }

        @Override
        public Object getColumnHeaderValue(int col) {
            // Out-of-range columns get an empty header instead of an array index error.
            if (col < 0 || col >= getNumColumns())
                return "";
            return colorColumnHeaders[col].text;
        }

        @Override
        public HelpInfo getColumnHeaderHelpInfo(int col) {
            if (col < 0 || col >= getNumColumns())
                return null;
            // Help text is built from the same header entry as the title.
            return new HelpInfo(colorColumnHeaders[col]);
        }

        @Override
        public void onSelectionChanged(GridSelectionEvent evt) {
        }
    }

    /**
     * Row model given to each of the three grid types; the row height comes from the first row.
     */
    static class RowModel extends DefaultGridRowModel {
        // Row height is measured from the first row, with a minimum of 23
        public RowModel(Grid grid) {
            super(grid);
            cachedRowHeight = Math.max(measureRowHeight(0), 23);
        }
    }

    //
    // BorderGrid
    //

    static public class BorderStyleGrid extends PopupMenuGrid implements GridDataModel, GridSelectionListener {
        // Grid Members
        private Sandbox sandbox;

        /**
         * Style and index being shown, replaced by loadBorderStyle.
         */
        private NodeBorderStyle borderStyle;
        private int styleIndex;
        private boolean hideAddRow;

        private GridCellComboBoxRenderer defaultRenderer;
        private GridCellComboBoxEditor defaultEditor;
        private GridCellComboBoxRenderer borderRenderer;
        private GridCellComboBoxEditor borderEditor;

        /**
         * The four selectable borders, built once; a border set's mode is its index in this list.
         */
        private Vector borderChoices;

        // Construction
        public BorderStyleGrid(
                Sandbox sandbox,
                NodeBorderStyle borderStyle,
                int categoryId,
                boolean hideAddRow)
        {
            super(null, null, null, false, true);

            this.sandbox = sandbox;
            this.hideAddRow = hideAddRow;
            super.setDataModel((GridDataModel) this);
            super.setRowModel(new RowModel(this));

            super.setSelectionMode(2);

            // Default components
            defaultRenderer = new GridCellComboBoxRenderer();
            defaultEditor = new GridCellComboBoxEditor();

            // The border editor and renderer draw each choice as a swatch with that border,
            // through BorderRenderer.
            borderRenderer = new GridCellComboBoxRenderer(new BorderRenderer());
            borderRenderer.setRenderer(new BorderRenderer());
            borderEditor = new GridCellComboBoxEditor();
            borderEditor.setRenderer2(new BorderRenderer());

            // Modes 0 to 3 are turned into black borders to make the choice list, so the list
            // position equals the mode.
            borderChoices = new Vector();
            for (int i = 0; i < 4; ++i)
                borderChoices.addElement(NodeBorderStyle.createBorder(Color.BLACK, i));
            // The editor offers exactly the choices in borderChoices, so a picked value maps back
            // with indexOf.
            borderEditor.setModel(new DefaultComboBoxModel(borderChoices));

            // Set grid model
            loadBorderStyle(borderStyle, categoryId, 0);

            // Set grid properties
            super.setGridLines(4);
            super.setRowHeightMode(2);

            init();
            super.addSelectionListener((GridSelectionListener) this);
        }

        public void init() {
        }

        /**
         * Unlike the color grid, the category id is not stored here; it is used only to refill the
         * filter choices.
         */
        public void loadBorderStyle(NodeBorderStyle borderStyle, int categoryIndex, int styleIndex) {
            this.borderStyle = borderStyle;
            this.styleIndex = styleIndex;

            defaultEditor.setModel(new IteratorListModel(sandbox.getProvider(categoryIndex).getIterator(4)));
            repaint();
        }

        // Grid Handlers
        @Override
        public boolean isCellEditable(int row, int col) {
            // Same rule as the color grid: row 0's filter is fixed, and the border column edits
            // only above the last row.
            if (col == 0 && row == 0)
                return false;
            return col == 0 || row < (getNumRows() - 1);
        }

        @Override
        public GridCellRenderer getCellRenderer(int row, int col, Object value) {
            // Rows with a set draw the border swatch; the add row uses the superclass renderer.
            switch (col) {
                case 1 :
                    if (row < borderStyle.getBorderSetCount(styleIndex))
                        return borderRenderer;
                    return super.getCellRenderer(row, col, value);
                default :
                    return defaultRenderer;
            }
        }

        @Override
        public GridCellEditor getCellEditor(int row, int col, Object value) {
            switch (col) {
                case 1 :
                    return borderEditor;
                default :
                    return defaultEditor;
            }
        }

        @Override
        public Object getCellValue(int row, int col) {
            // A row without a set shows an empty string in each column.
            NodeBorderStyle.BorderSet borderSet = borderStyle.getBorderSet(row, styleIndex);
            if (borderSet != null) {
                switch (col) {
                    case 0 :
                        FilterField f = borderSet.getFilterField();
                        if (f != null)
                            return f.getName();
                        // Uses its own no-filter key, distinct from the color grid's.
                        return resourceBundle.getString("_No_Filter_1");
                    case 1 :
                        try {
                            // The mode indexes borderChoices; a mode outside 0 to 3 makes get
                            // throw, and the catch falls back to a border built with the row
                            // number as the mode.
                            return borderChoices.get(borderSet.getMode());
                        } catch (Throwable t) {
                            return NodeBorderStyle.createBorder(Color.BLACK, row);
                        }
                    default :
                        return "";
                }
            }

            return "";
        }

        @Override
        public boolean setCellValue(Object value, int row, int col) {
            // Writing to a row with no set appends a fresh border set, then applies the value,
            // just like the color grid.
            NodeBorderStyle.BorderSet borderSet = borderStyle.getBorderSet(row, styleIndex);
            if (borderSet == null) {
                borderSet = new NodeBorderStyle.BorderSet(sandbox);
                borderStyle.appendBorderSet(borderSet, styleIndex);
                super.invalidateCells(row, -1, -1, -1);
            }

            // Set cell value
            switch (col) {
                case 1 :
                    // indexOf finds a value taken from borderChoices at its mode; a Border not in
                    // the list yields -1.
                    if (value instanceof Border)
                        borderSet.setMode(borderChoices.indexOf(value));
                    break;
                default :
                    if (value instanceof FilterField)
                        borderSet.setFilterField((FilterField) value);
                    break;
            }
            // Always reports success; values of other types are ignored.
            return true;
        }

        @Override
        public boolean clear(int row, int col) {
            return false;
        }

        @Override
        public int getNumRows() {
            // One extra row for appending unless hideAddRow is set.
            return borderStyle.getBorderSetCount(styleIndex) + (hideAddRow ? 0 : 1);
        }

        @Override
        public Object getRowHeaderValue(int row) {
            return "";
        }

        @Override
        public int getNumColumns() {
            return borderColumnHeaders.length;
        }

        @Override
        public Object getColumnHeaderValue(int col) {
            if (col < 0 || col >= getNumColumns())
                return "";
            return borderColumnHeaders[col].text;
        }

        @Override
        public HelpInfo getColumnHeaderHelpInfo(int col) {
            if (col < 0 || col >= getNumColumns())
                return null;
            return new HelpInfo(borderColumnHeaders[col]);
        }

        @Override
        public void onSelectionChanged(GridSelectionEvent evt) {
        }
    }

    /**
     * Renders a border choice as a small swatch carrying that border, both in the combo's popup
     * list and in a grid cell.
     */
    static public class BorderRenderer extends JPanel implements ListCellRenderer, GridCellRenderer {
        public JPanel swatch;

        public BorderRenderer() {
            setLayout(new ExtGridBagLayout());
            swatch = new JPanel();
            // The 32 by 17 swatch sits centered, unstretched, in a 32 by 24 renderer, leaving room
            // above and below the border.
            swatch.setPreferredSize(new Dimension(32, 17));
            add(
                    swatch,
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
            setPreferredSize(new Dimension(32, 24));
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Set the background colors based on the
            // selection state of the list cell
            if (isSelected) {
                // Renderer and swatch both take the list's selection or normal background so the
                // row looks uniform.
                setBackground(list.getSelectionBackground());
                swatch.setBackground(list.getSelectionBackground());
            } else {
                setBackground(list.getBackground());
                swatch.setBackground(list.getBackground());
            }

            // Set the enabled state
            setEnabled(list.isEnabled());
            setOpaque(true);

            // Show the border
            if (value instanceof Border)
                swatch.setBorder((Border) value);
            else
                swatch.setBorder(null);

            // A value that is not a Border clears the swatch's border; the same component is
            // returned for every cell.
            return this;
        }

        @Override
        public Component prepareRenderer(GridCellRendererInfo info, Object value) {
            // Grid styling goes to both the outer panel and the swatch so their colors match.
            GridCellComponent.applyStyle(info, this);
            GridCellComponent.applyStyle(info, swatch);
            // The swatch's border is set only when the value is a Border.
            if (value instanceof Border)
                swatch.setBorder((Border) value);
            return this;
        }
    }

    //
    // ShapeGrid
    //

    static public class ShapeStyleGrid extends PopupMenuGrid implements GridDataModel, GridSelectionListener {
        // Grid Members
        private Sandbox sandbox;

        /**
         * Style and index being shown, replaced by loadShapeStyle.
         */
        private NodeShapeStyle shapeStyle;
        private int styleIndex;
        private boolean hideAddRow;

        private GridCellComboBoxRenderer defaultRenderer;
        private GridCellComboBoxEditor defaultEditor;
        private GridCellComboBoxRenderer shapeRenderer;
        private GridCellComboBoxEditor shapeEditor;

        /**
         * The five selectable shapes as polygon parameters; a shape set's mode is its index here.
         */
        private Vector shapeChoices;

        // Construction
        public ShapeStyleGrid(
                Sandbox sandbox,
                NodeShapeStyle shapeStyle,
                int categoryId,
                boolean hideAddRow)
        {
            super(null, null, null, false, true);

            this.sandbox = sandbox;
            this.hideAddRow = hideAddRow;
            super.setDataModel((GridDataModel) this);
            super.setRowModel(new RowModel(this));

            super.setSelectionMode(2);

            // Default components
            defaultRenderer = new GridCellComboBoxRenderer();
            defaultEditor = new GridCellComboBoxEditor();

            // ShapeRenderer draws each choice as a polygon swatch, in the combo list and in the
            // grid cell.
            shapeRenderer = new GridCellComboBoxRenderer(new ShapeRenderer());
            shapeRenderer.setRenderer(new ShapeRenderer());
            shapeEditor = new GridCellComboBoxEditor();
            shapeEditor.setRenderer2(new ShapeRenderer());

            shapeChoices = new Vector();
            // Modes 0 to 4 are turned into parameters, so list position and mode agree.
            for (int i = 0; i < 5; ++i) {
                PolygonPanel.Parameters parameters = NodeShapeStyle.getPolygonParameters(i);
                shapeChoices.addElement(parameters);
            }
            shapeEditor.setModel(new DefaultComboBoxModel(shapeChoices));

            // Set grid model
            loadShapeStyle(shapeStyle, categoryId, 0);

            // Set grid properties
            super.setGridLines(4);
            super.setRowHeightMode(2);

            init();
            super.addSelectionListener((GridSelectionListener) this);
        }

        public void init() {
        }

        /**
         * Same as loadBorderStyle: the category id only refreshes the filter choices.
         */
        public void loadShapeStyle(NodeShapeStyle shapeStyle, int categoryIndex, int styleIndex) {
            this.shapeStyle = shapeStyle;
            this.styleIndex = styleIndex;

            defaultEditor.setModel(new IteratorListModel(sandbox.getProvider(categoryIndex).getIterator(4)));
            repaint();
        }

        // Grid Handlers
        @Override
        public boolean isCellEditable(int row, int col) {
            if (col == 0 && row == 0)
                return false;
            return col == 0 || row < (getNumRows() - 1);
        }

        @Override
        public GridCellRenderer getCellRenderer(int row, int col, Object value) {
            switch (col) {
                case 1 :
                    // Rows with a set draw the shape swatch; the add row uses the superclass
                    // renderer.
                    if (row < shapeStyle.getShapeSetCount(styleIndex))
                        return shapeRenderer;
                    return super.getCellRenderer(row, col, value);
                default :
                    return defaultRenderer;
            }
        }

        @Override
        public GridCellEditor getCellEditor(int row, int col, Object value) {
            switch (col) {
                case 1 :
                    return shapeEditor;
                default :
                    return defaultEditor;
            }
        }

        @Override
        public Object getCellValue(int row, int col) {
            // A row without a set shows an empty string.
            NodeShapeStyle.ShapeSet shapeSet = shapeStyle.getShapeSet(row, styleIndex);
            if (shapeSet == null)
                return "";

            switch (col) {
                case 0 :
                    FilterField f = shapeSet.getFilter();
                    if (f != null)
                        return f.getName();
                    return resourceBundle.getString("_No_Filter_1");
                case 1 :
                    // The mode indexes shapeChoices; a mode outside 0 to 4 makes get throw and the
                    // catch supplies the value instead.
                    try {
                        return shapeChoices.get(shapeSet.getMode());
                    } catch (Throwable t) {
                        return NodeBorderStyle.createBorder(Color.BLACK, row);
                    }
            }
            return "";
        }

        @Override
        public boolean setCellValue(Object value, int row, int col) {
            // Writing to a row with no set appends a fresh shape set before applying the value.
            NodeShapeStyle.ShapeSet shapeSet = shapeStyle.getShapeSet(row, styleIndex);
            if (shapeSet == null) {
                shapeSet = new NodeShapeStyle.ShapeSet(sandbox);
                shapeStyle.appendShapeSet(shapeSet, styleIndex);
                super.invalidateCells(row, -1, -1, -1);
            }

            // Set cell value
            switch (col) {
                case 1 :
                    // indexOf maps a picked parameters entry back to its mode; other values give
                    // -1.
                    if (value instanceof PolygonPanel.Parameters)
                        shapeSet.setMode(shapeChoices.indexOf(value));
                    break;
                default :
                    if (value instanceof FilterField)
                        shapeSet.setFilter((FilterField) value);
            }
            return true;
        }

        @Override
        public boolean clear(int row, int col) {
            return false;
        }

        @Override
        public int getNumRows() {
            return shapeStyle.getShapeSetCount(styleIndex) + (hideAddRow ? 0 : 1);
        }

        @Override
        public Object getRowHeaderValue(int row) {
            return "";
        }

        @Override
        public int getNumColumns() {
            return shapeColumnHeaders.length;
        }

        @Override
        public Object getColumnHeaderValue(int col) {
            if (col < 0 || col >= getNumColumns())
                return "";
            return shapeColumnHeaders[col].text;
        }

        @Override
        public HelpInfo getColumnHeaderHelpInfo(int col) {
            if (col < 0 || col >= getNumColumns())
                return null;
            return new HelpInfo(shapeColumnHeaders[col]);
        }

        @Override
        public void onSelectionChanged(GridSelectionEvent evt) {
        }
    }

    /**
     * Renders a shape choice as a polygon swatch; unlike BorderRenderer, it rebuilds its child
     * each time a value is drawn.
     */
    static public class ShapeRenderer extends JPanel implements ListCellRenderer, GridCellRenderer {
        public ShapeRenderer() {
        	super();
            setLayout(new ExtGridBagLayout());
            setPreferredSize(new Dimension(32, 24));
        }

        /**
         * Drops any previous child, adds a new bordered PolygonPanel for the given parameters, and
         * returns it so the caller can color it.
         */
        private JPanel buildPolygonPanel(PolygonPanel.Parameters p) {
            // Without removeAll the renderer would hold one swatch per value ever drawn.
            this.removeAll();
            JPanel swatch = new PolygonPanel(p);
            swatch.setBorder(new NodeBorderStyle.SolidBorder(Color.BLACK, 1));
            swatch.setPreferredSize(new Dimension(32, 17));
            add(
                    swatch,
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
            // Lays out the newly added swatch so it has a size before the renderer is painted.
            this.validate();
            return swatch;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JPanel swatch;
            // For a value that is not parameters, a detached panel takes the color calls below and
            // is never added, so the renderer keeps any previous child.
            if (value instanceof PolygonPanel.Parameters) {
                swatch = buildPolygonPanel((PolygonPanel.Parameters) value);
            } else {
                swatch = new JPanel();
            }

            // Set the background colors based on the
            // selection state of the list cell
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                swatch.setBackground(list.getSelectionBackground());
            } else {
                setBackground(list.getBackground());
                swatch.setBackground(list.getBackground());
            }

            // Set the enabled state
            setEnabled(list.isEnabled());
            setOpaque(true);

            return this;
        }

        @Override
        public Component prepareRenderer(GridCellRendererInfo info, Object value) {
            GridCellComponent.applyStyle(info, this);
            // Grid styling goes to the outer panel; the new swatch takes the cell's foreground and
            // background.
            if (value instanceof PolygonPanel.Parameters) {
                JPanel swatch = buildPolygonPanel((PolygonPanel.Parameters) value);
                swatch.setForeground(info.getForeground());
                swatch.setBackground(info.getBackground());
            }
            return this;
        }
    }
}
