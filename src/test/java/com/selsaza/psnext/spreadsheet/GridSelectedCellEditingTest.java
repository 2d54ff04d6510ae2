package com.selsaza.psnext.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.spreadsheet.GridEditingTest.RowModel;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;

import javax.swing.DefaultComboBoxModel;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * Editing the focused cell of a grid whose rows can be dragged (the field grids, the Users grid):
 * a click in the selection opens the cell's combo list, a typed key starts an editable combo box
 * once, and Escape leaves the cell as it was.
 */
public class GridSelectedCellEditingTest
{
	static GridCellComboBoxEditor roles ()
	{
		return new GridCellComboBoxEditor(new DefaultComboBoxModel(new Object[] { "No Rights", "Project Manager", "Team Member" }));
	}

	/** Rows may be dragged, as setDragEnabled leaves the grid (its drop target needs a display). */
	static void enableDrag (Grid grid) throws Exception
	{
		Field drag = Grid.class.getDeclaredField("dragEnabled");
		drag.setAccessible(true);
		drag.setBoolean(grid, true);
	}

	@Test
	public void clickOnTheFocusedSelectedCellOpensTheCombo () throws Exception
	{
		RowModel model = new RowModel("No Rights");
		GridCellComboBoxEditor combo = roles();
		Grid grid = GridEditingTest.grid(model, combo);
		enableDrag(grid);

		GridEditingTest.press(grid, 0);
		assertNull("the first click selects and focuses the cell", grid.getCurrentEditor());
		// the second press lands in the selection, where a drag could begin
		GridEditingTest.press(grid, 0);
		assertSame(combo, grid.getCurrentEditor());
	}

	@Test
	public void firstTypedKeyIsTakenOnceAndEscapeKeepsTheCell () throws Exception
	{
		RowModel model = new RowModel("No Rights");
		GridCellComboBoxEditor combo = roles();
		combo.setEditable(true);
		Grid grid = GridEditingTest.grid(model, combo);
		enableDrag(grid);
		GridEditingTest.press(grid, 0);

		KeyEvent typed = new KeyEvent(grid.getCellPane(), KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, 'T');
		for (KeyListener listener : grid.getCellPane().getKeyListeners())
			listener.keyTyped(typed);
		assertSame(combo, grid.getCurrentEditor());
		JTextComponent text = (JTextComponent) combo.getComboBox().getEditor().getEditorComponent();
		assertTrue(text.getText(), text.getText().startsWith("T"));
		// the editor wrote the key itself: the grid does not hand it on a second time
		assertTrue(typed.isConsumed());

		// Escape, as the grid's keys take it from the editor
		KeyEvent escape = new KeyEvent(grid.getCellPane(), KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener listener : grid.getCellPane().getKeyListeners())
			listener.keyPressed(escape);
		assertNull(grid.getCurrentEditor());
		assertEquals("No Rights", model.cells[0]);
	}
}
