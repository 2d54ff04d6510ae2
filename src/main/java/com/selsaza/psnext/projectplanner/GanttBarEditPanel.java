/*
 * Builds a panel that edits one GanttBarStyleSet. The category combo picks which GanttBarStyle is
 * edited. The upper FiltersGrid lists that style's region sets by their filters, and the lower
 * GanttBarGrid shows the regions of whichever region set is selected in the filters grid. The
 * outer panel and its inner classes share the mutable fields barStyle and barGrid, so a category
 * change must reassign barStyle before the bar grid is pointed at one of its region sets. Insert,
 * delete and filter edits change the style's region sets in place. applyChanges ends pending cell
 * edits, writes the completed-region field and the child-style flag back to the style set, then
 * calls pruneEmptyRegions.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.FilterGridCellEditor;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class GanttBarEditPanel extends JPanel implements ActionListener
{
    // ---------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------

    public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("projectplanner.GanttBarEditPanel");

    // Column headers
    private static GridColHeaderInfo filterColHeader =
        new GridColHeaderInfo(resourceBundle, "FilterCol");

    /**
     * Sandbox whose project and task providers supply the category entries, the fields for the
     * completed combo and the context for each filter editor.
     */
    public Sandbox sandbox;
    /**
     * Style set passed in by the caller and changed in place: styles are fetched from it by combo
     * index, and applyChanges writes back into it.
     */
    public GanttBarStyleSet styleSet;
    /**
     * Style currently being edited. The category combo replaces it, and FiltersGrid and
     * FilterProvider read it on every cell access, so the filter rows always follow the current
     * category without copying.
     */
    public GanttBarStyle barStyle;

    // Top half: filters grid with insert/delete buttons
    private ExtJTitledPanel filtersBox = new ExtJTitledPanel();
    private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
    private ExtJTitledPanel styleBox = new ExtJTitledPanel();
    /**
     * Row index in this grid is also the region set index in barStyle, and actionPerformed relies
     * on that when it inserts, deletes or shows a region set.
     */
    public FiltersGrid filtersGrid;

    /**
     * Shows the regions of one region set at a time; the filters grid selection and the insert,
     * delete and category actions decide which.
     */
    public GanttBarGrid barGrid;
    private ExtJButton insertButton = new ExtJButton();
    private ExtJToolBar toolBar = new ExtJToolBar();
    private ExtJButton deleteButton = new ExtJButton();
    private ExtGridBagLayout filtersBoxLayout = new ExtGridBagLayout();
    private JPanel categoryPanel = new JPanel();
    /**
     * Its selected index is passed straight to styleSet.getStyle, so the entry order (project,
     * task, task data band) must match the style order inside the set.
     */
    public ExtJComboBox categoryCombo = new ExtJComboBox();
    private ExtJLabel categoryLabel = new ExtJLabel();
    private JPanel completedPanel = new JPanel();
    public ExtJLabel completedLabel =
        new ExtJLabel(resourceBundle, "Field_used_for_the_Completed");
    /**
     * Lists only task provider fields accepted by CompletedRegionFieldCriteria; the chosen Field
     * is stored as the style set's default filter in applyChanges.
     */
    public ExtJComboBox completedCombo = new ExtJComboBox();
    private ExtJCheckBox useChildStyleCheck =
        new ExtJCheckBox(resourceBundle, "UseChildStyle");

    // ---------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------

    // Constructors
    /**
    * Constructs the panel with a sandbox.
    */
    public GanttBarEditPanel(Sandbox sandbox, GanttBarStyleSet styleSet)
    {
        // Remember the sandbox
        this.sandbox = sandbox;
        // The starting style index 1 has to match comboEntries[1], the task entry selected below.
        // The combo listener is only attached at the end of the constructor, so that
        // setSelectedItem does not run actionPerformed to sync them.
        this.styleSet = styleSet;

        // Initially, select the bar style matching the preselected category
        this.barStyle = this.styleSet.getStyle(1);

        // Create the category combo model
        GanttStyleCategoryWrapper[] comboEntries =
            {
                new GanttStyleCategoryWrapper(
                    this.sandbox.getProjectProvider()),
                new GanttStyleCategoryWrapper(
                    this.sandbox.getTaskProvider()),
                new GanttStyleCategoryWrapper(
                    resourceBundle.getString("Task_Data_Band"),
                    this.sandbox.getTaskProvider())
            };
        // Three entries: the project provider, the task provider, and a second task provider entry
        // labelled with the Task_Data_Band text. The filter editor later takes the provider of the
        // selected entry.
        this.categoryCombo.setModel(
            new DefaultComboBoxModel<GanttStyleCategoryWrapper>(comboEntries));
        this.categoryCombo.setSelectedItem(
            comboEntries[1]);   // by default, show Task bar style first

        // Create sub-components
        this.filtersGrid = new FiltersGrid();
        // Starts with no region set, so at first only region names are shown and no style cell is
        // editable. It is built before the filters grid gets a selection because
        // onSelectionChanged dereferences barGrid.
        this.barGrid = new GanttBarGrid(null);
        this.filtersGrid.selectCell(0,0);

        // The checkbox shows the style set's autoScale flag; applyChanges writes the checkbox
        // state back to the same flag.
        this.useChildStyleCheck.setSelected(this.styleSet.isAutoScale());

        // Create the completed region combo
        this.completedCombo.setModel(
            new IteratorListModel(
                new CriteriaExtIterator(
                    this.sandbox.getTaskProvider().getFields(),
                    new CompletedRegionFieldCriteria()
                    )
                )
            );
        // Preselects the style set's current default filter; if that field is not in the filtered
        // list, the combo keeps its own default.
        this.completedCombo.setSelectedItem(this.styleSet.getDefaultFilter());

        // Build the layout
        try
        {
            // Layout failures are reported rather than thrown, so the constructor still finishes
            // and the listeners below are still attached even if the layout is only partly built.
            buildLayout();
        }
        catch (Exception e)
        {
            ErrorProcessing.reportError(e, "Initialization of GanttBarEditPanel failed");
        }

        // Listen to events
        this.insertButton.addActionListener(this);
        this.deleteButton.addActionListener(this);
        // Attaching the category listener last means the default selection made earlier does not
        // trigger the category branch of actionPerformed.
        this.categoryCombo.addActionListener(this);

    }

    /**
    * Layout of the panels.
    */
    private void buildLayout() throws Exception
    {
        // *** Tool bar ***

        // Insert action
        ExtAction insertAction =
            new ExtAction(
                resourceBundle, "", "InsertBefore_Tip",
                ImageUtil.getIcon("insertbefore.png"));
        // The command names are stored on the actions, but actionPerformed tells the two buttons
        // apart by event source, not by these names.
        insertAction.setCommandName("tbactionInsertRowBeforeDialog");
        this.insertButton.setExtAction(insertAction);

        // Delete action
        ExtAction deleteAction =
            new ExtAction(
                resourceBundle, "", "Delete_Tip",
                ImageUtil.getIcon("delete.png"));
        deleteAction.setCommandName("tbactionDeleteRowDialog");
        this.deleteButton.setExtAction(deleteAction);

        // mainLayout holds a single cell, the split pane added at the end, which takes all the
        // space with 6-pixel insets.
        this.setLayout(this.mainLayout);
        this.toolBar.setRequestFocusEnabled(false);
        this.toolBar.setBorderPainted(false);
        // A fixed toolbar without border or focus, so it reads as part of the filters box rather
        // than a floating bar.
        this.toolBar.setFloatable(false);
        this.categoryLabel.setTextFromBundle(resourceBundle, "CategoryLabel");

        this.categoryCombo.setName("cbCategory");
        // Linking the label to the combo lets the label's mnemonic move focus to the combo.
        this.categoryLabel.setLabelFor(this.categoryCombo);
        this.toolBar.add(insertButton);
        this.toolBar.add(deleteButton);
        this.filtersBox.setTitleFromBundle(resourceBundle, "FiltersBox");

        this.filtersBox.setLayout(this.filtersBoxLayout);

        // Toolbar at row 0 keeps its preferred size in the top-left corner; the filters grid at
        // row 1 has weights of 1.0 and fills all remaining space.
        this.filtersBox.add(
            this.toolBar,
            new GridBagConstraints(
                0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 6, 6),
                0, 0)
            );

        this.filtersBox.add(
            this.filtersGrid,
            new GridBagConstraints(
                0, 1, 1, 1,
                1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0, 0)
            );

        this.styleBox.setTitleFromBundle(resourceBundle, "StyleBox");
        this.styleBox.setLayout(new BorderLayout());
        this.styleBox.add(this.barGrid, BorderLayout.CENTER);

        this.categoryPanel.setLayout(new BorderLayout(6, 6));
        this.categoryPanel.add(this.categoryLabel, BorderLayout.WEST);
        this.categoryPanel.add(this.categoryCombo, BorderLayout.CENTER);

        this.completedCombo.setName("cbCompletedRegion");
        this.completedLabel.setLabelFor(this.completedCombo);
        this.completedPanel.setLayout(new BorderLayout(6, 6));
        this.completedPanel.add(this.completedLabel, BorderLayout.WEST);
        this.completedPanel.add(this.completedCombo, BorderLayout.CENTER);

        // Vertical split with continuous layout: the category row and filters box on top, the
        // region style grid, completed combo and checkbox below.
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new ExtGridBagLayout());
        topPanel.add(
            this.categoryPanel,
            new GridBagConstraints(
                0, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6),
                0, 0)
            );
        topPanel.add(
            this.filtersBox,
            new GridBagConstraints(
                0, 1, 1, 1,
                1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH,
                new Insets(0, 6, 6, 6),
                0, 0)
            );
        // Only the filters box in the top panel has a vertical weight, so extra height goes to it
        // and the category row stays one line high.
        splitPane.setTopComponent(topPanel);
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new ExtGridBagLayout());
        // The style box takes all extra height in the bottom panel; the completed row and the
        // checkbox below it get a vertical weight of 0.
        bottomPanel.add(
            this.styleBox,
            new GridBagConstraints(
                0, 0, 1, 1,
                1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH,
                new Insets(6, 6, 6, 6),
                0, 0)
            );
        bottomPanel.add(
            this.completedPanel,
            new GridBagConstraints(
                0, 1, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6),
                0, 0)
            );
        // Left inset 0 here, compared with 6 for the other rows, so the checkbox sits slightly
        // further left.
        bottomPanel.add(
            this.useChildStyleCheck,
            new GridBagConstraints(
                0, 2, 1, 1,
                1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(6, 0, 6, 6),
                0, 0)
            );
        splitPane.setBottomComponent(bottomPanel);

        this.add(
            splitPane,
            new GridBagConstraints(
                0, 0, 1, 1,
                1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH,
                new Insets(6, 6, 6, 6),
                0, 0)
            );
    }

    // ---------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------

    // Methods
    /**
     * Listens for actions from Add, Delete and Category combo.
     */
    public void actionPerformed(ActionEvent e)
    {
        // The new set starts with all regions disabled and is inserted at the selected row index.
        // barGrid is then shown the set now at that same index, which is the inserted one, so the
        // user can enable regions straight away.
        if (e.getSource() == this.insertButton)
        {
            // Create a new region set with all regions disabled
            GanttBarStyle.RegionSet newRegionSet =
                new GanttBarStyle.RegionSet(false);

            // Add it before the currently selected one
            this.barStyle.insertRegionSet(
                this.filtersGrid.getSelectedRow(), newRegionSet);

            // Update the bar region to match the selected region set
            this.barGrid.setRegionSet(
                this.barStyle.getRegionSet(this.filtersGrid.getSelectedRow()));

            // Update display
            this.repaint();
        }
        else if (e.getSource() == this.deleteButton)
        {
            // Find selected regions and remove them
            int[] selected = this.filtersGrid.getSelectedRows(false);
            // Removing from the last selected index downward keeps the indices still to be removed
            // valid when the array is ascending. For example, with rows 1 and 3 selected, set 3
            // goes first and index 1 still names the same set.
            for (int i = selected.length-1; i >= 0; --i)
                this.barStyle.removeRegionSet(selected[i]);

            // Update the bar region to match the selected region set
            this.barGrid.setRegionSet(
                this.barStyle.getRegionSet(this.filtersGrid.getSelectedRow()));

            // Update display
            this.repaint();
        }
        else if (e.getSource() == this.categoryCombo)
        {
            // The combo index selects the style directly; the filters grid reads barStyle on
            // demand, so the repaint below is enough to list the new style's filters.
            this.barStyle = this.styleSet.getStyle(this.categoryCombo.getSelectedIndex());

            // Update the bar region to match the selected region set
            this.barGrid.setRegionSet(
                this.barStyle.getRegionSet(this.filtersGrid.getSelectedRow()));

            this.repaint();
        }
    }

    /**
    * Applies the changes performed on the bar style set.
    */
    public boolean applyChanges()
    {
        // The && short-circuits: if the filters grid refuses to stop editing, barGrid.stopEditing
        // is not called. The style set settings below are written in every case; the return value
        // only reports whether both grids ended their edits.
        boolean committed = (this.filtersGrid.stopEditing() &&
                             this.barGrid.stopEditing());
        this.styleSet.setDefaultFilter(
            (Field) this.completedCombo.getSelectedItem());
        this.styleSet.setAutoScale(
            this.useChildStyleCheck.isSelected());
        // Runs after the edits are committed, so pruning sees the final state of every style.
        this.styleSet.pruneEmptyRegions();
        return committed;
    }

    // Getters
    static public GridColHeaderInfo getFilterColHeader()
    {
        // Shared header info, read by FiltersGrid for its only column's title and help.
        return filterColHeader;
    }

    // ---------------------------------------------------------------
    // Inner classes
    // ---------------------------------------------------------------

    // ---------------------------------------------------------------
    // Class CompletedRegionFieldCriteria
    // ---------------------------------------------------------------

    static class CompletedRegionFieldCriteria implements Criteria
    {
        public CompletedRegionFieldCriteria()
        {
        }

        /**
         * Accepts only Field objects whose getDataType2 is 4 or 1. Any other object, including
         * null because instanceof is false for null, is rejected.
         */
        public boolean accepts(Object obj)
        {
            if (obj instanceof Field)
            {
                Field f = (Field) obj;
                return (f.getDataType2() == 4 ||
                        f.getDataType2() == 1);
            }
            return false;
        }

        public Object clone()
        {
            // The criteria has no state, so a new instance is a full copy.
            return new CompletedRegionFieldCriteria();
        }
    }

    // ---------------------------------------------------------------
    // Class FilterProvider
    // ---------------------------------------------------------------

    /**
     * Field provider used when editing filters.
     */
    protected class FilterProvider implements MutableExpressionProvider
    {

        /**
         * True when no existing region set was given; such a set only joins barStyle once
         * setExpression is called.
         */
        public boolean isNewSet = false;

        /**
         * The region set edited.
         */
        public GanttBarStyle.RegionSet regionSet = null;

        /**
         * Anything other than a RegionSet, including the null that getRegionSet gives for the
         * trailing blank row, leads to a fresh set marked as new.
         */
        public FilterProvider(Object obj)
        {
            if (obj instanceof GanttBarStyle.RegionSet)
                this.regionSet =
                    (GanttBarStyle.RegionSet) obj;
            else
            {
                this.regionSet = new GanttBarStyle.RegionSet();
                this.isNewSet = true;
            }

            // If new set, disable the regions on it
            if (this.isNewSet)
            {
                // Disabling a new set's regions means it draws nothing until regions are enabled
                // in barGrid. A null regions array is left as it is.
                GanttBarStyle.Region[] regions = this.regionSet.regions;
                if (regions != null)
                    for (int i = 0; i < regions.length; ++i)
                        regions[i].setEnabled(false);
            }
        }

        @Override
        public ExpressionField getExpression()
        {
            return this.regionSet.getFilter();
        }

        @Override
        public boolean setExpression(ExpressionField newExpression)
        {
            this.regionSet.setFilter((FilterField) newExpression);
            if (this.isNewSet)
            {
                // Adding the new set only here means a new row appears in barStyle only once it
                // has a filter. barGrid is then pointed at it so its regions can be edited at
                // once.
                barStyle.addRegionSet(this.regionSet);
                barGrid.setRegionSet(this.regionSet);
            }
            repaint();
            barGrid.repaint();
            // Always reports success; no value is rejected.
            return true;
        }

    }

    // ---------------------------------------------------------------
    // Class FiltersGrid
    // ---------------------------------------------------------------

    /**
     * Grid listing the filters defined for the group of bar styles.
     */
    public class FiltersGrid extends PopupMenuGrid
        implements GridDataModel,
                   GridSelectionListener
    {
        // Variables
        private GridCellWithButtonRenderer buttonRenderer;

        public FiltersGrid()
        {
            // Call base constructor
            super(null, null, null, false, true);

            // The grid is its own data model, and every cell value is read live from the outer
            // barStyle.
            this.setDataModel((GridDataModel) this);
            this.setEditOnSingleClick(false);

            // Cell renderer: only one
            this.buttonRenderer = new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());

            // Registers this grid as its own selection listener, so row changes drive what barGrid
            // shows.
            this.setSelectionMode(4);
            this.addSelectionListener((GridSelectionListener) this);
        }

        // GridDataModel methods

        public boolean isCellEditable(int row, int col)
        {
            // Every row is editable, including the trailing blank row, which is how a new filter
            // gets added.
            return true;
        }

        public GridCellRenderer getCellRenderer(int row, int col, Object value)
        {
            return this.buttonRenderer;
        }

        public GridCellEditor getCellEditor(int row, int col, Object value)
        {
            // A new editor is built for each edit. It is bound to the provider of the selected
            // category entry and to a FilterProvider for this row's region set, so a confirmed
            // filter is written straight into barStyle.
            return new FilterGridCellEditor(sandbox,
                                            ((GanttStyleCategoryWrapper)categoryCombo.getSelectedItem()).provider,
                                            new FilterProvider(barStyle.getRegionSet(row)),
                                            false);
        }

        public Object getCellValue(int row, int col)
        {
            // For the trailing blank row there may be no region set, and the cell then shows no
            // filter.
            GanttBarStyle.RegionSet regionSet = barStyle.getRegionSet(row);
            if (regionSet != null)
                return regionSet.getFilter();
            return null;
        }

        public boolean setCellValue(Object value, int row, int col)
        {
            // Does the same as FilterProvider.setExpression: a row without a set gets a new set
            // with all regions disabled.
            boolean isNewSet = false;
            GanttBarStyle.RegionSet regionSet = barStyle.getRegionSet(row);
            if (regionSet == null)
            {
                regionSet = new GanttBarStyle.RegionSet(false);
                isNewSet = true;
            }

            // Only a FilterField is stored. Any other value returns false, and a new set created
            // above is dropped without being added.
            if (value instanceof FilterField)
            {
                regionSet.setFilter((FilterField) value);
                if (isNewSet)
                {
                    barStyle.addRegionSet(regionSet);
                    barGrid.setRegionSet(regionSet);
                }
                repaint();
                barGrid.repaint();
                return true;
            }
            return false;
        }

        // Cannot be cleared
        public boolean clear(int row, int col)
        {
            return false;
        }

        public int getNumRows()
        {
            // One row per region set plus one trailing blank row for adding a filter; for example,
            // 3 sets give 4 rows, with rows 0 to 2 showing sets and row 3 left for a new one.
            return barStyle.getRegionSetCount()+1;
        }

        // No row headers
        public Object getRowHeaderValue(int row)
        {
            return "";
        }

        public int getNumColumns()
        {
            return 1;
        }

        public Object getColumnHeaderValue(int col)
        {
            // Out-of-range columns get an empty title rather than an exception.
            if (col < 0 || col >= getNumColumns())
                return "";

            return getFilterColHeader().text;
        }

        public HelpInfo getColumnHeaderHelpInfo(int col)
        {
            if (col < 0 || col >= getNumColumns())
                return null;
            return new HelpInfo(getFilterColHeader());
        }

        // GridSelectionListener methods

        /**
         * Called when the selection changes.
         * We change the bar grid to show the selected region set.
         */
        @Override
        public void onSelectionChanged(GridSelectionEvent e)
        {
            // Only events of type 1 within the row count are handled. If getRegionSet gives null
            // for the blank row, barGrid then shows only region names and no editable cells.
            if (e.type == 1 &&
                e.row < getNumRows())
            {
                barGrid.setRegionSet(barStyle.getRegionSet(e.row));
                barGrid.repaint();
            }
        }
    }

}
