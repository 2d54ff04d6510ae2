package com.selsaza.psnext.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.GridFieldCellEditorContainer;
import com.selsaza.psnext.framework.StaticContainer;

import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;

import org.junit.Test;

/**
 * A cell's button that picks a value in a dialog (as the Users grid's organization cell does,
 * User.OrgField): the value chosen is written to the cell, also when a text was typed before the click.
 */
public class CellButtonChoiceTest
{
	@Test
	public void valueChosenWithTheCellButtonIsWrittenToTheCell ()
	{
		GridEditingTest.RowModel model = new GridEditingTest.RowModel("Entire Organization");
		final GridCellTextEditor text = new GridCellTextEditor();
		StaticContainer.createExclusiveContainer();
		final GridCellWithButtonEditor editor;
		try {
			editor = new GridCellWithButtonEditor(text, false);
		} finally {
			StaticContainer.clearExclusiveContainer();
		}
		Grid grid = GridEditingTest.grid(model, editor);
		final FieldCellEditorContainer container = new GridFieldCellEditorContainer(null, grid)
		{
			@Override
			public void setEditing (boolean editing)
			{
				getGrid().repaint();
			}
		};
		// the field's button action: the chooser's path goes into the editor, committed, the edit ends
		editor.getButton().addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent event)
			{
				text.setValue3("Entire Organization.Sales");
				container.commit();
				container.finishEditing();
			}
		});

		GridEditingTest.press(grid, 0);
		GridEditingTest.press(grid, 0, 2);
		text.getTextComponent().setText("Nowhere");
		editor.getButton().doClick(0);

		assertEquals("Entire Organization.Sales", model.cells[0]);
		assertNull(grid.getCurrentEditor());
	}

	/**
	 * A list cell with a button (the view definition's Basis Field): the panel covers the whole cell,
	 * so the list keeps the cell's width less the button's and opens wide enough to pick a field.
	 */
	@Test
	public void listWithAButtonKeepsTheCellWidth ()
	{
		GridEditingTest.RowModel model = new GridEditingTest.RowModel("Num");
		GridCellComboBoxEditor list = new GridCellComboBoxEditor(new DefaultComboBoxModel(new Object[] { "Num", "FmlA" }));
		StaticContainer.createExclusiveContainer();
		GridCellWithButtonEditor editor;
		try {
			editor = new GridCellWithButtonEditor(list);
		} finally {
			StaticContainer.clearExclusiveContainer();
		}
		Grid grid = GridEditingTest.grid(model, editor);
		grid.getColumnModel().setColumnWidth(0, 80);
		grid.doLayout();

		GridEditingTest.press(grid, 0);
		GridEditingTest.press(grid, 0, 2);

		Rectangle cell = grid.getCellRect(0, 0);
		Container panel = editor.component.getParent();
		// laid out again once the button has its size, as on screen
		panel.doLayout();
		grid.doLayout();
		panel.doLayout();
		assertEquals(cell.width, panel.getWidth());
		Insets border = panel.getInsets();
		assertEquals(cell.width - border.left - border.right - editor.getButton().getWidth(), editor.component.getWidth());
		assertTrue(editor.component.getWidth() > editor.getButton().getWidth());
	}
}
