/*
 * A panel that edits a GanttSymbolStyleSet. A category combo picks one style of the set by index,
 * and the filters grid lists that style's FieldSymbolSets, one filter per row, plus a trailing
 * empty row. Selecting a row hands its set to the symbol grid panel, which edits that set's
 * symbols. The insert and delete buttons change the current style's list, and editing a filter
 * cell either updates an existing set or, on the trailing row, appends a new one. currentStyle is
 * shared state read by the grid model, the cell editors and the button handlers. apply writes the
 * child-style checkbox back to the set.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.FilterGridCellEditor;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.GanttSymbolStyle.FieldSymbolSet;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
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

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public class GanttSymbolEditPanel extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;

    public static ResourceBundle resources = ExtResourceBundle.forBaseName("projectplanner.GanttSymbolEditPanel");

    /**
     * Shared column header. It supplies both the header text and the header help of the filters
     * grid.
     */
    private static GridColHeaderInfo filterColumnHeader = new GridColHeaderInfo(resources,"Filter");

	/**
	 * Passed to the symbol grid panel and to every filter cell editor.
	 */
	public Sandbox sandbox;
    private GanttSymbolStyleSet styleSet;
    /**
     * The style whose index in styleSet equals the combo's selected index. It is replaced whenever
     * the category changes.
     */
    public GanttSymbolStyle currentStyle;

    public FiltersGrid filtersGrid;

    private GanttSymbolGridPanel symbolGridPanel;

    private ExtJTitledPanel filtersPanel = new ExtJTitledPanel();
    private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
	private ExtJButton insertRowButton = new ExtJButton();
	private ExtJButton deleteRowButton = new ExtJButton();
	private ExtJToolBar toolBar = new ExtJToolBar();
	private ExtGridBagLayout filtersLayout = new ExtGridBagLayout();
    public ExtJComboBox categoryCombo = new ExtJComboBox();
    private ExtJLabel categoryLabel = new ExtJLabel();
    /**
     * Mirrors styleSet.enabled. The value is written back only in apply.
     */
    private ExtJCheckBox useChildStyleCheck = new ExtJCheckBox(resources,"Use_child_style_instead_of");

    public GanttSymbolEditPanel(Sandbox sandbox, GanttSymbolStyleSet styleSet)
    {
		this.sandbox = sandbox;

        // remember the specified style
        this.styleSet = styleSet;
        // by default, use Task (not Project)
        currentStyle = styleSet.getStyle(1);

        // The order of these options must match the style indices, because the combo handler maps
        // the selected index straight to styleSet.getStyle(index). options[1] therefore goes with
        // the default getStyle(1).
        GanttStyleCategoryWrapper[] options = new GanttStyleCategoryWrapper[] {
                new GanttStyleCategoryWrapper(sandbox.getProjectFieldProvider()),
       		    new GanttStyleCategoryWrapper(sandbox.getTaskFieldProvider()),
       		    new GanttStyleCategoryWrapper(GanttSymbolEditPanel.resources.getString("Task_Data_Band"), sandbox.getTaskFieldProvider())
		};
        categoryCombo.setModel(new DefaultComboBoxModel<>(options));
        // set the default
        categoryCombo.setSelectedItem(options[1]);

        // Created after currentStyle is set, because the grid's model reads currentStyle. The
        // combo selection above happens before this panel listens to the combo, so it triggers no
        // style switch.
        this.filtersGrid = new FiltersGrid();
        // Starts with the field provider of the default option, matching the combo's default
        // selection.
        this.symbolGridPanel = new GanttSymbolGridPanel(sandbox, options[1].getProvider(), null);

        // Row 0 always exists, even for a style with no sets, because the grid has count + 1 rows.
        // The symbol panel already exists here, and the grid's selection listener writes to it.
        filtersGrid.selectCell(0,0);
        useChildStyleCheck.setSelected(styleSet.enabled);

       try
        {
            // A failure is reported, and the buttons and combo are still wired below.
            initComponents();
        }
        catch (Exception e)
        {
            ErrorProcessing.reportWithContext(e, "Initialization of GanttSymbolEditPanel failed");
        }

		insertRowButton.addActionListener(this);
		deleteRowButton.addActionListener(this);
		categoryCombo.addActionListener(this);
    }

    private void initComponents() throws Exception
    {
		ExtAction insertAction = new ExtAction(resources,"","InsertBefore_Tip",ImageUtil.loadMenuIcon("insertbefore.png"));
		insertAction.setPrimaryText("tbactionInsertRowBeforeDialog");
		insertRowButton.installAction(insertAction);
		ExtAction deleteAction = new ExtAction(resources,"","Delete_Tip",ImageUtil.loadMenuIcon("delete.png"));
		deleteAction.setPrimaryText("tbactionDeleteRowDialog");
		deleteRowButton.installAction(deleteAction);

		// Set the layout
		setLayout(gridBagLayout);

		// The toolbar is fixed and does not take focus.
		toolBar.setRequestFocusEnabled(false);
		toolBar.setBorderPainted(false);
		toolBar.setFloatable(false);

		toolBar.add(insertRowButton);
		toolBar.add(deleteRowButton);

        categoryLabel.setBundleText(resources, "Category_");
        categoryCombo.setName("cbCategory");
        categoryLabel.setLabelFor(categoryCombo);

		filtersPanel.setTitleFromBundle(resources,"Filters");
		filtersPanel.setLayout(filtersLayout);
		filtersPanel.add(toolBar,   new GridBagConstraints(0,0, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,       new Insets(0,0,6,6), 0,0));
        filtersPanel.add(filtersGrid, new GridBagConstraints(0,1, 1,1, 1.0,1.0, GridBagConstraints.CENTER,GridBagConstraints.BOTH,    new Insets(0,0,0,0), 0, 0));

		symbolGridPanel.setTitleFromBundle(resources,"Style_for_filter");

        // filters and symbol panels
        add(filtersPanel,  new GridBagConstraints(0,1, 2,1, 1.00,0.0, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,    new Insets(0,6,6,6), 0, 0));
        // The symbol panel takes all extra vertical space. The filters panel only stretches
        // horizontally.
        add(symbolGridPanel, new GridBagConstraints(0,2, 2,1, 1.0,1.0, GridBagConstraints.CENTER,GridBagConstraints.BOTH,    new Insets(6,6,6,6), 0, 0));

        // category row at the top
		add(categoryCombo,      new GridBagConstraints(1,0, 1,1, 0.0,0.0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,      new Insets(6,0,6,6), 0,0));
        add(categoryLabel,      new GridBagConstraints(0,0, 1,1, 0.0,0.0, GridBagConstraints.CENTER,GridBagConstraints.NONE,    new Insets(6,6,6,6), 0, 0));

        // check box at the bottom
        add(useChildStyleCheck, new GridBagConstraints(0,3, 3,1, 0.0,0.0, GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(6,0,6,6), 0, 0));
    }

	/*
	 * Insert and delete table rows.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == insertRowButton)
		{
			// Inserts a new empty set before the selected row, so that row number now refers to
			// the new set, which is then shown. For example, with rows A and B and row 1 selected,
			// the list becomes A, new, B. Nothing happens when no row is selected.
			int selectedRow = filtersGrid.getSelectedRow();
			if (selectedRow >= 0)
			{
				currentStyle.insertFieldSymbolSet(selectedRow,new FieldSymbolSet());
				this.symbolGridPanel.setSymbolSet(currentStyle.getFieldSymbolSet(filtersGrid.getSelectedRow()));
				repaint();
			}
		}
		else if (e.getSource() == deleteRowButton)
		{
			int [] selectedRows = filtersGrid.getSelectedRows(false);
			// Indices are visited from last to first, so with ascending indices, earlier removals
			// do not shift the rows still to be removed. For example, with {1,3}, removing 3 first
			// keeps 1 valid.
			for (int i = selectedRows.length - 1; i >= 0; i--)
			{
				currentStyle.removeFieldSymbolSet(selectedRows[i]);
			}
	        // Shows whatever set now occupies the selected row, which may be none for the trailing
	        // row.
	        this.symbolGridPanel.setSymbolSet(currentStyle.getFieldSymbolSet(filtersGrid.getSelectedRow()));
			repaint();
		}
		else if (e.getSource() == categoryCombo)
		{
            // The row selection is kept, so after a category change the symbol panel shows the
            // same row number of the new style, and its field list comes from the new category's
            // provider.
            int index = categoryCombo.getSelectedIndex();
            currentStyle = this.styleSet.getStyle(index);
            GanttStyleCategoryWrapper option = (GanttStyleCategoryWrapper)categoryCombo.getSelectedItem();
            symbolGridPanel.setFieldListProvider(option.getProvider());
            symbolGridPanel.setSymbolSet(currentStyle.getFieldSymbolSet(filtersGrid.getSelectedRow()));
            repaint();
		}
	}

	// Stores the child-style option and checks the filter grid and the symbol panel
	public boolean apply()
	{
        // The flag is written and the set refreshed even when this method then returns false.
        styleSet.enabled = useChildStyleCheck.isSelected();
        styleSet.refresh();
		// The && short-circuits, so hasSymbols is not checked if the cell edit could not be
		// stopped.
		return filtersGrid.stopEditing() && symbolGridPanel.hasSymbols();
	}

	public static GanttSymbolGridPanel getSymbolGridPanel(GanttSymbolEditPanel gsePanel)
	{
		// Static accessor used by the inner classes to reach the enclosing panel's symbol grid.
		return gsePanel.symbolGridPanel;
	}

	public static GridColHeaderInfo getFilterColumnHeader()
	{
		return filterColumnHeader;
	}

    // Provides a filter to a filter grid cell
    protected class FilterProvider implements MutableExpressionProvider
    {
        public FilterProvider(Object value)
        {
            // A null value, as for the trailing row, creates a fresh set marked new. That set
            // joins the style only once a filter is set.
            if (value == null)
            {
                symbolSet = new FieldSymbolSet();
                isNew = true;
            }
            else if (value instanceof FieldSymbolSet)
                symbolSet = (FieldSymbolSet) value;
        }

        @Override
        public ExpressionField getExpression()
        {
            return symbolSet.getFilterField();
        }

        @Override
        public boolean setExpression(ExpressionField filter)
        {
             // set the filter at the row at which the popup menu was selected
            symbolSet.setFilterField((FilterField)filter);
            // A new set is appended to currentStyle as it is at the time the filter is set, and
            // becomes the symbol panel's set.
            if (isNew)
            {
                currentStyle.addFieldSymbolSet(symbolSet);
                getSymbolGridPanel(GanttSymbolEditPanel.this).setSymbolSet(symbolSet);
            }

            GanttSymbolEditPanel.this.repaint();
            getSymbolGridPanel(GanttSymbolEditPanel.this).repaint();

            // and return true to properly assign/unassign the filter
            return true;
        }

        /**
         * The set the filter is read from and written to.
         */
        public FieldSymbolSet symbolSet = null;
        /**
         * True only when the set was created here rather than taken from the style.
         */
        public boolean isNew = false;
    }

    /**
     * Grid with one column listing the filters of the current style.
     */
    public class FiltersGrid extends PopupMenuGrid
        implements GridDataModel, GridSelectionListener
    {
		private static final long serialVersionUID = 1L;
		private GridCellWithButtonRenderer buttonRenderer;

        public FiltersGrid()
        {
            super(null,null,null,false,true);

            // install data model
            setDataModel(this);

            // Cells start editing on a double click (as the bar panel's filters grid).
            setEditOnSingleClick(false);

            // Configure "..." button renderer.
            buttonRenderer = new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());
            setSelectionMode(4);

            // install listener
            addSelectionListener(this);
        }

        @Override
        public boolean isCellEditable(int row, int column)
        {
            // Every row is editable, including the trailing empty one.
            return true;
        }

        @Override
        public GridCellRenderer getCellRenderer(int row, int column, Object value)
        {
            return buttonRenderer;
        }

        @Override
        public GridCellEditor getCellEditor(int row, int column, Object value)
        {
            // Creates a fresh editor for each edit, using the field provider of the current
            // category and a FilterProvider wrapping the row's set. When that set is null, the
            // FilterProvider creates a new one.
            return new FilterGridCellEditor(sandbox, ((GanttStyleCategoryWrapper)categoryCombo.getSelectedItem()).provider,
                                            new FilterProvider(currentStyle.getFieldSymbolSet(row)),
                                            false);
        }

        @Override
        public Object getCellValue(int row, int column)
        {
            FieldSymbolSet symbolSet = currentStyle.getFieldSymbolSet(row);
            // Rows without a set, such as the trailing row, show no value.
            if (symbolSet != null)
                return symbolSet.getFilterField();
            else
                return null;
        }

        @Override
        public boolean setCellValue(Object value, int row, int column)
        {
            // Works like FilterProvider.setExpression. For a row without a set, a new set is
            // created, but it is added to the style only if the value is a FilterField. Any other
            // value is rejected and the fresh set is dropped.
            boolean isNew = false;
            FieldSymbolSet symbolSet = currentStyle.getFieldSymbolSet(row);
            if (symbolSet == null)
            {
                symbolSet = new FieldSymbolSet();
                isNew = true;
            }

            if (value instanceof FilterField)
            {
                symbolSet.setFilterField((FilterField)value);
                if (isNew)
                {
                    currentStyle.addFieldSymbolSet(symbolSet);
                    getSymbolGridPanel(GanttSymbolEditPanel.this).setSymbolSet(symbolSet);
                }

                repaint();
                getSymbolGridPanel(GanttSymbolEditPanel.this).repaint();

                return true;
            }
            else
                return false;
        }

        @Override
        public boolean clear(int row, int column)
        {
            // Clearing a cell is always refused. A filter goes away only by deleting its row.
            return false;
        }

        @Override
        public int getNumRows()
        {
			// Worked example: 2 sets give 3 rows, and row 2 is the empty row used to append a new
			// filter.
			return currentStyle.getFieldSymbolSetCount() + 1; //there is always going to be one empty row at the end
        }

        @Override
        public Object getRowHeaderValue(int row)
        {
            // there isn't any row header
            return "";
        }

        @Override
        public int getNumColumns()
        {
			return 1;
        }

        @Override
        public Object getColumnHeaderValue(int column)
        {
            // The grid has only column 0. Any other index gets an empty header.
            if (column >= 0 && column < getNumColumns())
                return getFilterColumnHeader().text;
            else
                return "";
        }

        @Override
        public HelpInfo getColumnHeaderHelpInfo(int column)
        {
            if (column >= 0 && column < getNumColumns())
            {
                return new HelpInfo(getFilterColumnHeader());
            }
            else
                return null;
        }

        @Override
        public void onSelectionChanged(GridSelectionEvent e)
        {
            // Only events of type 1 whose row lies within the grid, trailing row included, update
            // the symbol panel. For the trailing row it receives whatever getFieldSymbolSet
            // returns for that index.
            if (e.type == 1 && e.row < getNumRows())
            {
                getSymbolGridPanel(GanttSymbolEditPanel.this).setSymbolSet(currentStyle.getFieldSymbolSet(e.row));
                getSymbolGridPanel(GanttSymbolEditPanel.this).repaint();
            }
        }
    }
}
