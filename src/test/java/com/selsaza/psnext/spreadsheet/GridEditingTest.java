/*
 * Exercises grid editing without a display. Each test builds a one-row grid over RowModel, an
 * array-backed data model that accepts every write, and sends mouse presses straight to the cell
 * pane and typed keys straight to its key listeners. The grid helper returns the test's editor for
 * column 0 and the grid's own choice for every other column. Tests check which editor is current
 * after each step and what reached model.cells once editing stops. RowModel, grid and press are
 * also reused by other tests in this package.
 */
package com.selsaza.psnext.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.HelpInfo;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * Clicking and typing in grid cells (headless): a combo box cell starts on the focused cell and takes
 * the typed key that starts it; a Boolean cell is shown and edited as a check box.
 */
public class GridEditingTest
{
	/** One row of cells the grid writes back to. */
	static class RowModel implements GridDataModel
	{
		/**
		 * Cell values by column, kept as the array passed in, so an array handed over whole (or
		 * shared with another RowModel) is written in place.
		 */
		final Object[] cells;

		RowModel (Object... cells)
		{
			this.cells = cells;
		}

		public int getNumRows () { return 1; }
		public int getNumColumns () { return cells.length; }
		public Object getRowHeaderValue (int row) { return "1"; }
		public Object getColumnHeaderValue (int column) { return "C" + column; }
		public HelpInfo getColumnHeaderHelpInfo (int column) { return null; }
		public Object getCellValue (int row, int column) { return cells[column]; }
		public boolean isCellEditable (int row, int column) { return true; }
		/**
		 * clear and setCellValue both report success, so this model never refuses a write.
		 */
		public boolean clear (int row, int column) { cells[column] = null; return true; }

		public boolean setCellValue (Object value, int row, int column)
		{
			cells[column] = value;
			return true;
		}
	}

	/**
	 * editor may be null, and then every column, column 0 included, gets the grid's default editor
	 * for its value.
	 */
	static Grid grid (RowModel model, final GridCellEditor editor)
	{
		Grid grid = new Grid(model, null, null)
		{
			@Override
			public GridCellEditor getCellEditor (int row, int col, Object value)
			{
				return editor != null && col == 0 ? editor : super.getCellEditor(row, col, value);
			}
		};
		grid.setRowModel(new DefaultGridRowModel(grid));
		grid.setSize(400, 200);
		// Lays out the sized grid without showing it, so getCellRect and the event coordinates
		// used by press agree.
		grid.doLayout();
		return grid;
	}

	static void press (Grid grid, int col)
	{
		press(grid, col, 1);
	}

	/**
	 * Presses 4 pixels in from the cell's left edge, halfway down row 0; clicks is the event's
	 * click count, so 2 makes a double click.
	 */
	static void press (Grid grid, int col, int clicks)
	{
		Rectangle cell = grid.getCellRect(0, col);
		Grid.CellPane pane = grid.getCellPane();
		pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK,
				cell.x + 4, cell.y + cell.height / 2, clicks, false, MouseEvent.BUTTON1));
	}

	/** A key typed on the grid, as its key listener gets it (headless: no focus owner to route it). */
	static void type (Grid grid, char ch)
	{
		KeyEvent typed = new KeyEvent(grid.getCellPane(), KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, ch);
		for (KeyListener listener : grid.getCellPane().getKeyListeners())
			listener.keyTyped(typed);
	}

	@Test
	public void comboBoxCellOpensOnTheFocusedCellAndTakesATypedKey ()
	{
		RowModel model = new RowModel("Daily");
		GridCellComboBoxEditor combo = new GridCellComboBoxEditor(new DefaultComboBoxModel(new Object[] { "Daily", "Weekly", "Monthly" }));
		Grid grid = grid(model, combo);

		press(grid, 0);
		assertNull("the first click only moves the focus", grid.getCurrentEditor());
		press(grid, 0);
		assertSame(combo, grid.getCurrentEditor());
		// Closes the combo without writing, so the typed key below has to start a new edit on its
		// own.
		grid.cancelEditing();

		// a typed key starts the edit and selects by its first letter; Enter writes it
		type(grid, 'w');
		assertSame(combo, grid.getCurrentEditor());
		// 'w' selects Weekly, the only item that starts with that letter.
		assertEquals("Weekly", combo.getComboBox().getSelectedItem());
		assertTrue(grid.stopEditing());
		assertEquals("Weekly", model.cells[0]);
	}

	@Test
	public void textWithButtonCellOpenedByAClickStaysInTheGridAndWritesItsText ()
	{
		RowModel model = new RowModel("12/13/26");
		// The editor is built inside an exclusive container, and the finally clears it even if
		// construction throws.
		StaticContainer.createExclusiveContainer();
		GridCellWithButtonEditor dateEditor;
		try {
			dateEditor = new GridCellWithButtonEditor(new GridCellTextEditor());
		} finally {
			StaticContainer.clearExclusiveContainer();
		}
		Grid grid = grid(model, dateEditor);

		press(grid, 0);
		// The first press focuses the cell, and this press with click count 2 opens the editor.
		press(grid, 0, 2);
		assertSame(dateEditor, grid.getCurrentEditor());
		// The wrapped text editor's component must stay under the cell pane, since its text is
		// what stopEditing writes back.
		JTextComponent text = ((GridCellTextEditor) dateEditor.getEditor()).getTextComponent();
		assertTrue("the editor's panel stays in the grid after it is laid out",
				SwingUtilities.isDescendingFrom(text, grid.getCellPane()));

		text.setText("12/24/26");
		assertTrue(grid.stopEditing());
		assertEquals("12/24/26", model.cells[0]);
	}

	@Test
	public void booleanCellIsShownAndEditedAsACheckBox ()
	{
		RowModel model = new RowModel(Boolean.FALSE, "x");
		Grid grid = grid(model, null);
		// Renderer and editor are chosen by the value's type: a Boolean gets the check box classes
		// and a String the text renderer.
		assertTrue(grid.getCellRenderer(0, 0, Boolean.FALSE) instanceof GridCellCheckBoxRenderer);
		assertTrue(grid.getCellRenderer(0, 1, "x") instanceof GridCellTextRenderer);

		assertTrue(grid.getCellEditor(0, 0, Boolean.FALSE) instanceof GridCellCheckBoxEditor);
	}

	@Test
	public void aTextCellIsWrittenOnceWhenItsEditorStopsAgainWhileTheValueIsWritten ()
	{
		final GridCellTextEditor text = new GridCellTextEditor();
		// A one-element array, so the anonymous model can count writes from inside its method.
		final int[] writes = { 0 };
		RowModel model = new RowModel((Object) null)
		{
			@Override
			public boolean setCellValue (Object value, int row, int column)
			{
				// The nested fireEditingStopped below re-enters the stop while this write is in
				// progress, and the test expects it to add no second write and to leave no editor
				// open.
				writes[0]++;
				// a message about the value takes the focus: the editor's input verifier stops it again
				text.fireEditingStopped(true, true);
				return super.setCellValue(value, row, column);
			}
		};
		Grid grid = grid(model, text);

		press(grid, 0);
		press(grid, 0, 2);
		assertSame(text, grid.getCurrentEditor());
		text.getTextComponent().setText("Design");
		assertTrue(grid.stopEditing());
		assertEquals("Design", model.cells[0]);
		assertEquals("the row is written once", 1, writes[0]);
		assertNull(grid.getCurrentEditor());
	}
}
