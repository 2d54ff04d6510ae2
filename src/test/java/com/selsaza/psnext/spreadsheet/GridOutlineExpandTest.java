package com.selsaza.psnext.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.spreadsheet.GridEditingTest.RowModel;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Outliner;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A row that can't be edited (an organization in the Documents and Collaboration grids) still
 * expands from its outline cell: a click on the expander icon opens the outline node editor
 * read-only, its node panel hands the click to the grid's adjustment listener, and the editor
 * closes without writing the cell. A click on its text opens nothing.
 */
public class GridOutlineExpandTest
{
	/** One expandable node at the top level, expanded by the adjustments it is handed. */
	static class OneNodeOutliner implements Outliner
	{
		boolean expanded;

		public Object getParentOf (Object node) { return null; }
		public int getLevelOf (Object node) { return 0; }
		public boolean isExpandable (Object node) { return true; }
		public boolean hasChildrenOf (Object node) { return expanded; }
		public void setExpanded (Object node, boolean expanded) { this.expanded = expanded; }
		public ExtIterator childrenOf (Object node) { return null; }
	}

	/** A grid of read-only rows whose first column is its outline, as CollaborationGrid is. */
	static class ReadOnlyOutlineGrid extends Grid implements GridCellExpander, OutlineAdjustmentListener
	{
		final OneNodeOutliner outliner = new OneNodeOutliner();
		final OutlineNodeEditor outlineEditor = new OutlineNodeEditor(new GridCellTextEditor(), outliner);
		int adjustments;

		ReadOnlyOutlineGrid (RowModel model)
		{
			super(model, null, null);
			outlineEditor.addAdjustmentListener(this);
		}

		@Override
		public GridCellEditor getCellEditor (int row, int col, Object value)
		{
			if (col != 0)
				return super.getCellEditor(row, col, value);
			outlineEditor.setNodeValue("Entire Organization");
			return outlineEditor;
		}

		public void adjustmentChanged (OutlineAdjustmentEvent event)
		{
			adjustments++;
			outliner.setExpanded(event.getSource(), !outliner.expanded);
		}

		public boolean canExpandRow (int viewRow, int mapped) { return false; }
		public boolean canCollapseRow (int viewRow, int mapped) { return false; }
		public boolean canExpandColumn (int col, int mapped) { return false; }
		public boolean canCollapseColumn (int col, int mapped) { return false; }
	}

	@Before
	public void createContainer ()
	{
		StaticContainer.createExclusiveContainer();
	}

	@After
	public void clearContainer ()
	{
		StaticContainer.clearExclusiveContainer();
	}

	static void pressAt (Grid grid, int x)
	{
		Rectangle cell = grid.getCellRect(0, 0);
		Grid.CellPane pane = grid.getCellPane();
		pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK,
				cell.x + x, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void expanderIconOfAReadOnlyRowExpandsItAndTheTextOpensNoEditor ()
	{
		final RowModel model = new RowModel("Entire Organization", "");
		RowModel readOnly = new RowModel(model.cells)
		{
			@Override
			public boolean isCellEditable (int row, int column) { return false; }

			@Override
			public boolean setCellValue (Object value, int row, int column) { throw new AssertionError("written"); }
		};
		ReadOnlyOutlineGrid grid = new ReadOnlyOutlineGrid(readOnly);
		grid.setRowModel(new DefaultGridRowModel(grid));
		grid.setSize(400, 200);
		grid.doLayout();
		// the editor's panel laid out in the cell as a shown grid lays it out (headless, validate
		// lays out nothing)
		grid.outlineEditor.setNodeValue("Entire Organization");
		grid.outlineEditor.panel.setBounds(grid.getCellRect(0, 0));
		grid.outlineEditor.panel.doLayout();
		grid.outlineEditor.nodePanel.doLayout();

		// the expander icon follows the 2 pixel indent of a top-level node
		pressAt(grid, 5);
		assertEquals(1, grid.adjustments);
		assertEquals(true, grid.outliner.expanded);
		assertNull("the editor closed with the adjustment", grid.getCurrentEditor());

		pressAt(grid, 5);
		assertEquals(false, grid.outliner.expanded);

		pressAt(grid, 150);
		assertNull(grid.getCurrentEditor());
		assertEquals(2, grid.adjustments);
		assertEquals("Entire Organization", model.cells[0]);
	}
}
