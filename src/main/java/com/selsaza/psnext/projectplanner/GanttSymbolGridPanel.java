/*
 * Wraps a GanttSymbolGrid in a titled panel, with a toolbar of insert and delete buttons above it.
 * The panel listens to both buttons. Insert puts a default FieldSymbol before the selected row,
 * and delete removes every selected row. Both act directly on the grid's current FieldSymbolSet.
 * The setters and setEnabled pass through to the grid.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.GanttSymbolStyle.FieldSymbol;
import com.selsaza.psnext.projectplanner.GanttSymbolStyle.FieldSymbolSet;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

//**********************************************************************************************

public class GanttSymbolGridPanel extends ExtJTitledPanel implements ActionListener
{
	/**
	 * Supplies the keys for the buttons' tooltips and texts.
	 */
	public static ResourceBundle 	resources = ExtResourceBundle.forBaseName("projectplanner.GanttSymbolGridPanel");
	private ExtJToolBar				toolBar = new ExtJToolBar();
	public GanttSymbolGrid			grid;
	private ExtJButton				addButton = new ExtJButton();
	private ExtJButton				deleteButton = new ExtJButton();

	//--------------------------------------------------------------------------------------------------

	public GanttSymbolGridPanel(Sandbox sandbox, FieldListProvider provider, FieldSymbolSet symbols)
	{
		// The grid must exist before buildLayout, which adds it to the panel.
		grid = new GanttSymbolGrid(sandbox, provider, symbols);

		buildLayout();

		// Both buttons share this listener; actionPerformed tells them apart by event source.
		addButton.addActionListener(this);
		deleteButton.addActionListener(this);
	}

	//--------------------------------------------------------------------------------------------------

	public void buildLayout()
	{
		// Each button gets its icon and tooltip key through an ExtAction, with the label key set
		// separately through setPrimaryText.
		ExtAction addAction = new ExtAction(resources, "", "InsertBefore_Tip", ImageUtil.loadMenuIcon("insertbefore.png"));
		addAction.setPrimaryText("tbactionInsertRowBeforeDialog");
		addButton.installAction(addAction);

		ExtAction deleteAction = new ExtAction(resources, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
		deleteAction.setPrimaryText("tbactionDeleteRowDialog");
		deleteButton.installAction(deleteAction);

		setLayout(new ExtGridBagLayout());
		
		// The toolbar is fixed and borderless, and clicking it does not request focus.
		toolBar.setRequestFocusEnabled(false);
		toolBar.setBorderPainted(false);
		toolBar.setFloatable(false);

		toolBar.add(addButton);
		toolBar.add(deleteButton);

		// The toolbar sits in row 0 with no weight, anchored top-left with a 6-pixel gap below and
		// to the right. The grid in row 1 takes weight 1.0 both ways, so it fills all remaining
		// space.
		add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 6), 0, 0));
		add(grid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	//--------------------------------------------------------------------------------------------------

	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == addButton)
		{
			// Nothing is inserted without a selection. Otherwise the new default symbol goes in at
			// the selected index, above the selected row.
			if(grid.getSelectedRow() >= 0)
			{
				FieldSymbolSet set = grid.getSymbolSet();
				if(set != null)
					set.insertSymbol(grid.getSelectedRow(), new FieldSymbol());
				repaint();
			}
		}
		else if (evt.getSource() == deleteButton)
		{
			FieldSymbolSet set = grid.getSymbolSet();
			if(set != null)
			{
				// remove selected symbols
				int []rows = grid.getSelectedRows(false);
				// Walks from the last selected row to the first, so that each removal does not
				// shift indices still waiting to be removed; this holds when the rows are listed
				// in ascending order. An index at or past the count, such as the blank row, is
				// ignored by removeSymbol.
				for(int iRow = rows.length - 1; iRow >= 0; iRow--)
					set.removeSymbol(rows[iRow]);
				grid.repaint();
			}
		}
	}

	//--------------------------------------------------------------------------------------------------

	public void setEnabled(boolean flag)
	{
		// Passes the flag on to the toolbar and the grid, as well as this panel.
		super.setEnabled(flag);

		toolBar.setEnabled(flag);
		grid.setEnabled(flag);
	}

	//--------------------------------------------------------------------------------------------------

	public boolean hasSymbols()
	{
		return grid.hasRows();
	}

	//--------------------------------------------------------------------------------------------------

	public void setSymbolSet(FieldSymbolSet symbolSet)
	{
		// Only replaces the grid's reference; no repaint is requested here.
		grid.setSymbolSet(symbolSet);
	}
	
	//--------------------------------------------------------------------------------------------------

	public void setFieldListProvider(FieldListProvider fieldListProvider)
	{
		grid.setFieldListProvider(fieldListProvider);
	}
}
//**********************************************************************************************
