/*
 * Wraps a SortOptionsGrid with a small toolbar whose buttons insert a new sort entry before the
 * selected row or delete the selected rows. The panel and its grid hold the same SortOptions
 * object, so both toolbar actions edit it directly and then repaint the grid to show the change.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class SortOptionsPanel
	extends JPanel
	implements ActionListener
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.SortOptionsPanel");

	private SortOptions sortOptions;
	private SortOptionsGrid grid;
	public ExtJButton deleteButton = new ExtJButton();
	public ExtJButton insertButton = new ExtJButton();
	public ExtJToolBar toolBar = new ExtJToolBar();

	public SortOptionsPanel(Sandbox sb,
							SortOptions options,
							FieldListProvider fieldProvider,
							Field defaultField,
							boolean allowEdit,
							String fieldHelpText,
							String ascendingHelpText)
	{
		sortOptions = options;

		ExtAction action = new ExtAction(bundle, "", "InsertBefore_Tip", ImageUtil.loadMenuIcon("insertbefore.png"));
		action.setPrimaryText("tbactionInsertRowBeforeDialog");
		insertButton.installAction(action);

		action = new ExtAction(bundle, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
		action.setPrimaryText("tbactionDeleteRowDialog");
		deleteButton.installAction(action);

		toolBar.setRequestFocusEnabled(false);
	 	toolBar.setBorderPainted(false);
	 	toolBar.setFloatable(false);
	 	toolBar.add(insertButton);
	 	toolBar.add(deleteButton);


		grid = new SortOptionsGrid(sb, options, fieldProvider, defaultField, allowEdit, fieldHelpText, ascendingHelpText);

		setLayout(new ExtGridBagLayout());
		add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
						, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));
		add(grid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
						, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 0, 6), 0, 0));

		insertButton.addActionListener(this);
		deleteButton.addActionListener(this);
	}

	public SortOptionsPanel(Sandbox sb, SortOptions options, boolean allowEdit, String fieldHelpText, String ascendingHelpText)
	{
		// Uses the sandbox's own field list provider and that provider's default field.
		this(sb, options, sb.getFieldListProvider(), sb.getFieldListProvider().defaultField, allowEdit, fieldHelpText, ascendingHelpText);
	}

	public void setGridEnabled(boolean enabled)
	{
		grid.setEnabled(enabled);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == insertButton)
		{
			int row = grid.getSelectedRow();

			// Nothing is inserted without a selection; selecting the trailing blank row appends
			// the new entry at the end.
			if (row >= 0)
			{
				Object rowObj = grid.createRowObject();
				grid.setRowObject(grid.getSelectedRow(), rowObj);
				grid.repaint();
			}
		}
		else if (e.getSource() == deleteButton)
 		{
			int[] rows = grid.getSelectedRows(true);

			// Removing from the last selected index back to the first keeps the remaining indices
			// pointing at the same entries when the array is in ascending order; for example, rows
			// 1 and 3 remove 3 first, so row 1 is unaffected.
			for (int i = rows.length - 1;i >= 0;--i)
			{
				int row = rows[i];
				// removeOption ignores an index past the last entry, so a selected trailing blank
				// row deletes nothing.
				sortOptions.removeOption(row);
			}

			grid.repaint();
		}
	}

	public void selectColumn(String columnName)
	{
		grid.setGridName(columnName);
	}

	public void refreshGrid()
	{
		grid.refresh();
	}
}
