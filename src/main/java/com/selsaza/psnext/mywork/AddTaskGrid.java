/*
 * Shows a read-only outline of an AddTaskTree in a field grid, where the user browses projects,
 * work packages and tasks, and selecting a task leaf calls tree.toggleExpanded and passes its
 * answer to the dialog's OK button. Rows map to tree nodes through tree.getNodeAtRow. The two
 * outline fields render and edit through one shared outline renderer and editor, and every row is
 * coloured by node kind. Expanding or collapsing goes through adjustmentChanged and toggleNode,
 * which load project or work-package children on first expand and then rebuild the row map and
 * repaint. A double click outside any row opens the data model's column editor and reapplies the
 * column settings.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellExpander;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridOutlineModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.util.CursorMgr;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class AddTaskGrid extends FieldGrid implements GridDataListener, OutlineAdjustmentListener, GridCellExpander 
{
	// Color coding (backgrounds)
	public Color projectColor = TimesheetGrid.headerBlue;
	public Color groupColor = TimesheetGrid.lightBlue;
	public Color planColor = TimesheetGrid.altBlue;
	public Color inactiveColor = TimesheetGrid.purple;
	public Color lockedColor = TimesheetGrid.pink;
	public Color highlightColor = TimesheetGrid.gray;
	
	public int selectedRow = -1;
	
	/**
	 * Both listeners are created with the grid and registered in the constructor; they forward to
	 * onSelectionChanged and onScroll.
	 */
	public AddTaskGridListener gridListener = new AddTaskGridListener();
	public AddTaskHorizontalScrollListener scrollListener = new AddTaskHorizontalScrollListener();
	/**
	 * Set in the constructor; configureColumns and isOutlineColumn read it, so it must be non-null
	 * before either runs.
	 */
	public AddTaskGridDataModel dataModel;
	public AddTaskTree tree;
	public AddTaskDlg dialog;
	public AddTaskTreeRenderer treeRenderer;
	public OutlineNodeRenderer outlineRenderer;
	public OutlineNodeEditor outlineEditor;
	public AddTaskOutlineIconProvider iconProvider;
	/**
	 * Holds the fields with ids (1, 1) and (2, 4), the same pair for which the data model's
	 * getCellValue returns the node's display text.
	 */
	public GridOutlineModel.OutlineColumnObjects outlineColumns;
	
	/**
	 * Scroll events forwarded by AddTaskHorizontalScrollListener end here and are ignored.
	 */
	public void onScroll(ScrollEvent e) 
	{
		// nothing to do
	}
	
	public class AddTaskGridListener implements GridSelectionListener 
	{
		@Override
		public void onSelectionChanged(GridSelectionEvent se) 
		{     
			AddTaskGrid.this.onSelectionChanged(se);
		}
	}
	
	public class AddTaskHorizontalScrollListener implements ScrollListener 
	{
		@Override
		public void scrolled(ScrollEvent se) 
		{
			onScroll(se);
		}
	}
	
	public void onSelectionChanged(GridSelectionEvent gse1) 
	{
		// The node is taken from the row that ClearSelection returns, not from the event row; an
		// event of type 1 acts on any row, while type 2 acts only when its row equals that
		// returned row.
		int sr = ClearSelection();
		int r = gse1.row;

		if (gse1.type == 1 || (gse1.type == 2 && r == sr)) 
		{
			AddTaskTreeNode node = tree.getNodeAtRow(sr);
			
			// Only leaves that are not highlighted and carry a myWorkTask go on; a null node, for
			// a row outside the tree, also ends here.
			if (node == null || !node.isLeaf() || node.highlighted || node.myWorkTask == null)
			{
				return;
			}
			else
			{
				// The tree's boolean answer becomes the dialog's OK-button state directly.
				boolean okpressed = tree.toggleExpanded(node);
				
				dialog.setOkEnabled(okpressed);
			}
		}
	}

	// Repaints the changed row of the source grid
	@Override 
	public void onDataChanged(GridDataEvent gde) 
	{
		// Only repaints when the event comes from a Grid, passing the event row as both row bounds
		// and -1 for both column bounds.
		if ((gde.getSource() instanceof Grid)) {
			((Grid)gde.getSource()).repaintCells(gde.row, -1, gde.row, -1);
		}
	}
	
	// whether this is a column holding the outline
	private boolean isOutlineColumn(int col)
	{
		// The field is looked up for row 0 with no provider; AddTaskGridDataModel.getField ignores
		// the row and asks the column model by column index alone.
		Field f = dataModel.getField(0, col, null);
		return outlineColumns.containsObject(f);
	}
	
	/**
	 * Static entry used by AddTaskMouseListener to reapply the column settings after a confirmed
	 * column edit.
	 */
	public static void reconfigure(AddTaskGrid grid)
	{
		grid.configureColumns();
	}
	
	// Applies the column model's settings to the grid
	private void configureColumns()
	{
		// Grid lines
		AddTaskGridDataModel.Options o = dataModel.getOptions();
		// Called from the constructor and after a confirmed column edit; it pushes only the
		// grid-line flags and the stored selected index to the grid.
		AddTaskGridDataModel.AddTaskColumnModel model = o.getColumnModel();
		setShowHorizontalGridLines(model.isShowHorizontalGridLines());
		setShowVerticalGridLines(model.isShowVerticalGridLines());
		
		// Set the grid selected row by default
		int selrow = model.getSelectedIndex();
		// For a freshly built AddTaskColumnModel this index is 1, set by its constructor.
		setSelectedRow(selrow);
	}
	
	public class AddTaskMouseListener extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e) 
		{
			// Single clicks are ignored; only a second or later click of a sequence goes on.
			if (e.getClickCount() < 2)
				return;

			// A double click on a row is left to normal grid handling; only a point where
			// rowAtPoint finds no row opens the editor.
			if (rowAtPoint(e.getPoint()) != -1) 
				return;

			// The editor opens only if no other listener consumed the event, and reconfiguring and
			// repainting happen only when the user confirms it.
			if (!e.isConsumed() && dataModel.editColumns(getSandbox()))
			{
				reconfigure(AddTaskGrid.this);
				repaint();
			}
		}
	}
	
	public AddTaskGrid(Sandbox psb, AddTaskDlg dialog, AddTaskGridDataModel dm)
	{
		// superclass constructor
		super(psb, dm, null, dm.getOptions().getColumnModel(), true, true);
		
		// The superclass call above already reads the column model from dm's options, so dm must
		// hold options with a column model before this constructor runs.
		this.dialog = dialog;
		dataModel = dm;
		tree = dataModel.getTree();
		// configureColumns reads dataModel, so it has to follow the assignment above.
		configureColumns();
		
		setCellPaddingX(2);
		setCellPaddingY(2);
		// Starts with the selection model pointed at row -1, column 0.
		getSelectionModel().select(-1, 0);
		setSelectionMode(1);
		
		// Renderer and editor share one AddTaskTreeRenderer and one icon provider, so both draw
		// nodes the same way; setTree later repoints that shared renderer.
		treeRenderer = new AddTaskTreeRenderer(tree);
		outlineRenderer = new OutlineNodeRenderer(treeRenderer);
		outlineEditor = new OutlineNodeEditor(treeRenderer);
		iconProvider = new AddTaskOutlineIconProvider();
		outlineRenderer.getNodePanel().setIconProvider(iconProvider);
		outlineEditor.getNodePanel().setIconProvider(iconProvider);
		// Expand and collapse clicks inside the outline editor arrive at adjustmentChanged.
		outlineEditor.addAdjustmentListener(this);
		outlineColumns = new GridOutlineModel.OutlineColumnObjects();
		outlineColumns.addObject(FieldSandboxUtilities.findFieldByIds(psb, 1, 1));
		outlineColumns.addObject(FieldSandboxUtilities.findFieldByIds(psb, 2, 4));
		
		addGridSelectionListener(gridListener);
		addScrollListener(scrollListener);
		// The grid listens to its own data events so changed rows get repainted by onDataChanged.
		addGridDataListener((GridDataListener)this);
		getGridPanel().addMouseListener(new AddTaskMouseListener());
		
		setGridName("gridAddTask");
	}
	
	/**
	 * Updates only the grid side, meaning the shared tree renderer and both outline components;
	 * the data model keeps its own tree reference, changed through its own setTree.
	 */
	public void setTree(AddTaskTree t) 
	{
		tree = t;
		treeRenderer.tree = t;
		outlineRenderer.setOutliner(treeRenderer);
		outlineEditor.setOutliner(treeRenderer);
	}
	
	@Override
	public void adjustmentChanged(OutlineAdjustmentEvent e) 
	{  
		// The event source must be an AddTaskTreeNode, as it is for the events built in
		// canExpandRow and canCollapseRow; any other source throws ClassCastException.
		AddTaskTreeNode node = (AddTaskTreeNode)e.getSource();
		toggleNode(node, true);
	}
	
	/**
	 * Flips the node's child visibility; bChange2Expanded only decides whether refresh runs
	 * afterwards, so passing false leaves the row map as it was until refresh is called.
	 */
	public void toggleNode(AddTaskTreeNode node, boolean bChange2Expanded) 
	{
		if (node.isChildrenVisible())
		{
			node.setChildrenVisible(false);
		}
		else 
		{
			node.setChildrenVisible(true);

			// Children are loaded only while showing them and only while the node reports not
			// loaded; collapsing never loads, and each load runs under a wait cursor.
			if (((node.isProject) || (node.isNonProject)) && (!node.isLoaded())) 
			{
				CursorMgr.pushWaitCursor(AddTaskGrid.this);
				tree.loadProject(node, dialog.isAllowSelection());
				CursorMgr.popCursor(AddTaskGrid.this);
			}
			if ((node.isWorkPackage) && (!node.isLoaded())) 
			{
				CursorMgr.pushWaitCursor(AddTaskGrid.this);
				tree.loadWorkPackage(node, dialog.isAllowSelection());
				CursorMgr.popCursor(AddTaskGrid.this);
			}

		}

		if (bChange2Expanded)
		{
			refresh();
		}
	}
	
	// redraws the grid
	public void refresh()
	{
		// The row map is rebuilt before repainting so the repaint reads rows after the latest
		// visibility change.
		tree.refreshRowMap();
		repaintCells(-1, -1, -1, -1);
	}
	
	@Override
	public GridCellRenderer getCellRenderer(int row, int column, Object value)
	{
		// In outline columns, tree rows get the one shared outline renderer, repointed at the
		// row's node on every call; the row at rowCount gets a new combo-box renderer and later
		// rows fall through to the superclass. With rowCount 5, rows 0 to 4 use the outline
		// renderer, row 5 the combo box and row 6 the default.
		if (isOutlineColumn(column))
		{
			if (row < tree.rowCount)
			{
				outlineRenderer.setNode(tree.getNodeAtRow(row));
				return outlineRenderer;
			}
			else if (row == tree.rowCount)
				return new GridCellComboBoxRenderer();
		}
		
		return super.getCellRenderer(row, column, value);
	}
	
	@Override
	public GridCellEditor getCellEditor(int row, int column, Object value) 
	{
		// Only outline cells of tree rows get the shared outline editor, set to that row's node;
		// every other cell uses the superclass editor.
		if (isOutlineColumn(column) && row < tree.rowCount)
		{
			outlineEditor.setNodeValue(tree.getNodeAtRow(row));
			return outlineEditor;
		}
		
		return super.getCellEditor(row, column, value);
	}
	
	@Override
	public void configureRendererWithValue(int theRow, int theColumn, GridCellRendererInfo rendererInfo, Object value) 
	{
		super.configureRendererWithValue(theRow, theColumn, rendererInfo, value);

		// Focus drawing is always turned off, and the foreground is reset to black before the node
		// kind may switch it to white.
		rendererInfo.setFocused(false);
		
		// A null node, for a row outside the tree, keeps the superclass background with black
		// text.
		AddTaskTreeNode node = tree.getNodeAtRow(theRow);
		rendererInfo.setForeground(Color.black);
		if (node != null) 
		{
			// Flags are tested in this order and the first true one wins, so a node flagged both
			// as project and work package is coloured as a project.
			if (node.isProject) 
			{
				rendererInfo.setBackground(projectColor);
				rendererInfo.setForeground(Color.white);
			} 
			
			else if (node.isWorkPackage) 
			{
				rendererInfo.setBackground(groupColor);
			} 
			
			else if (node.isBasicTask) 
			{
				// Basic tasks and tasks share planColor.
				rendererInfo.setBackground(planColor);
			} 
			
			else if (node.isTask) 
			{
				rendererInfo.setBackground(planColor);
			} 
			
			else if (node.isNonProject) 
			{
				// Non-project and summary rows share inactiveColor with white text, as projects
				// do.
				rendererInfo.setBackground(inactiveColor);
				rendererInfo.setForeground(Color.white);
			} 
			
			else if (node.isSummary) 
			{
				rendererInfo.setBackground(inactiveColor);
				rendererInfo.setForeground(Color.white);
			} 
			
			else if (node.isProjectTask) 
			{
				rendererInfo.setBackground(lockedColor);
			}

		}
	}

	@Override
	public boolean canExpandRow(int row, int col) 
	{
		// Expanding toggles the node through adjustmentChanged, which also refreshes the grid;
		// false means the row has no node or its children were already showing.
		boolean processed = false;
		
		AddTaskTreeNode node = tree.getNodeAtRow(row);
		// getNodeAtRow may return null for rows outside the tree, so this method checks
		// for it.
		if (node != null && !node.isChildrenVisible())
		{
			adjustmentChanged(new OutlineAdjustmentEvent(node));
			processed = true;
		}
		
		return processed;
	}

	@Override
	public boolean canCollapseRow(int row, int col) 
	{
		boolean processed = false;
		
		// Mirror of canExpandRow: only a node whose children are showing is toggled, here to
		// hidden.
		AddTaskTreeNode node = tree.getNodeAtRow(row);
		if (node != null && node.isChildrenVisible()) 
		{
			adjustmentChanged(new OutlineAdjustmentEvent(node));
			processed = true;
		}
		
		return processed;
	}

	@Override
	public boolean canExpandColumn(int row, int col) 
	{
		boolean processed = false;
		
		// Takes no action; reports true only when the row's node already shows its children.
		AddTaskTreeNode node = tree.getNodeAtRow(row);
		if (node != null && node.isChildrenVisible())
			processed = true;
		
		return processed;
	}

	@Override
	public boolean canCollapseColumn(int row, int col) 
	{
		boolean processed = false;
		
		AddTaskTreeNode node = tree.getNodeAtRow(row);
		if (node != null) 
		{
			// Takes no action; true for any node with children, whether they are shown or not.
			if (node.hasChildren())
			{
				processed = true;
			}
		}
		
		return processed;
	}

}
