package com.selsaza.psnext.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.GridFieldCellEditorContainer;
import com.selsaza.psnext.framework.StaticContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
}
