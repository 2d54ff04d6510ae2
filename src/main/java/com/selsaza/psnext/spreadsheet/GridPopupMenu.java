package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.help.ToolTipProvider;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJPopupMenu;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import javax.swing.Action;

/**
 * Grid's right click popup window menu.
 */
public class GridPopupMenu extends ExtJPopupMenu
{
	/**
	 * Shared by all instances; supplies the text of the Edit item.
	 */
	public static ResourceBundle		resources		= ExtResourceBundle.forBaseName("spreadsheet.GridPopupMenu");
	
	// Class Data members
	public int							row;
	public int							column;
	public ExtJMenuItem				menuItem		= new ExtJMenuItem();
	public ExtJMenuItem				editMenuItem	= new ExtJMenuItem();
	public GridDataModel				dataModel;
	public Grid						grid;
	
	/**
	 * Constructor taking grid, current row/column values.
	 * 
	 * @param grid
	 *            - the spread sheet grid
	 * @param dataModel
	 *            - DataModel
	 * @param row
	 *            - current row
	 * @param column
	 *            - current column value
	 */
	public GridPopupMenu (Grid grid, GridDataModel dataModel, int row, int column)
	{
		super();
		
		setGrid(grid);
		setDataModel(dataModel);
		setRow(row);
		setColumn(column);
		setName("mGridPopupMenu");
		
		try
		{
			initialize();
		}
		catch (Exception exception)
		{
			ErrorProcessing.reportWithContext(exception, "Initialization error in GridPopupMenu");
		}
	}
	
	/**
	 * Default initializer.
	 * 
	 * @throws Exception
	 */
	private void initialize() throws Exception
	{
	}
	
	/**
	 * @return subClasses should be able to get the proper Grid instance.
	 */
	public Grid getGrid()
	{
		return grid;
	}
	
	/**
	 * @param grid
	 *            - the spread sheet grid
	 */
	private void setGrid(Grid grid)
	{
		this.grid = grid;
	}
	
	/**
	 * @return subClass should be able to get the proper access to DataModel.
	 */
	public GridDataModel getDataModel()
	{
		return dataModel;
	}
	
	/**
	 * @param dataModel
	 *            - sets the DataModel to appropriate instance of this class.
	 */
	private void setDataModel(GridDataModel dataModel)
	{
		this.dataModel = dataModel;
	}
	
	/**
	 * @return current row value.
	 */
	public int getRow()
	{
		return row;
	}
	
	/**
	 * @param int row (sets the row value)
	 */
	public void setRow(int row)
	{
		this.row = row;
	}
	
	/**
	 * @return int with current column value.
	 */
	public int getColumn()
	{
		return column;
	}
	
	/**
	 * @param column
	 *            - int value of the column.
	 */
	public void setColumn(int column)
	{
		this.column = column;
	}
	
	/**
	 * Determines if popup menu has any menu items added.
	 * 
	 * @return boolean indicating if there any items in the menu list
	 */
	public boolean hasMenuItems()
	{
		return (getComponentCount() > 0);
	}
	
	/**
	 * Adds a menu item to this popup menu.
	 * 
	 * @param menuItem
	 *            - menu item to add
	 */
	public void addMenuItem(ExtJMenuItem menuItem)
	{
		add(menuItem);
	}

	public void addAction(Action action)
	{
		add(action);
	}
	
	/**
	 * Adds the 'Edit' menu item when the column header was clicked and the
	 * column has help information that can be edited.
	 */
	public void addEditMenuItem()
	{
		// Each call adds another action listener to the same editMenuItem, so calling this twice
		// on one menu runs the edit handler twice per click.
		if (Util.isEditModeEnabled() && Util.isHelpEditingEnabled())
		{
			// If row == -1 then this implies that the column header was
			// right-clicked.
			if (row == -1)
			{
				// Check to see if we have a Column Help ID associated with the
				// column.
				HelpInfo hi = dataModel.getColumnHeaderHelpInfo(getColumn());
				
				// If there is not HelpInfo or this HelpInfo does not reference
				// a help file then we do not offer the edit feature as the
				// system can not process the data if there is not help file
				// reference.
				if (hi != null && hi.hasHelpContext())
				{
					// Only if there is a MenuItem then do we add a separator
					// between the menu items that are already in the List.
					if (hasMenuItems())
					{
						addSeparator();
					}
					
					// Configure the edit menu item for display and handling.
					editMenuItem.initFromBundle(resources, "Edit");
					
					// Add the ActionListener that processes the activation of
					// the menu.
					editMenuItem.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent actionEvent)
						{
							GridPopupMenu.this.handleEditAction(actionEvent);
						}
					});
					
					// Now add the actually edit popup item to the List of items.
					addMenuItem(editMenuItem);
				}
			}
		}
	}
	
	/**
	 * This is the ActionListener for the 'Edit...' menu item, if it is added to
	 * the list.
	 * 
	 * Edits the help of the column's field or column header and, if the edit
	 * succeeds, refreshes the column. A message is shown when the column has
	 * neither.
	 * 
	 * @param event
	 */
	public void handleEditAction(ActionEvent event)
	{
		// Check to see if we have a Column Help ID associated with the column.
		HelpInfo hi = dataModel.getColumnHeaderHelpInfo(getColumn());
		// If there is not HelpInfo or this HelpInfo does not reference
		// a help file then we do not offer the edit feature as the system
		// can not process the data if there is not help file
		// reference.
		if (hi != null && hi.hasHelpContext())
		{
			String sMsg = "";
			Field field;
			ToolTipProvider ttProvider;
			GridColHeaderInfo headerInfo;
			if (hi != null)
			{
				if (hi.getField() != null)
				{
					String context = hi.getHelpKey();
					
					field = hi.getField();
					
					String toolTip = hi.getToolTip();
					
					if (Help.editFieldHelp(field))
					{
						// The field is cast to ToolTipProvider, so a field that does not implement
						// it throws ClassCastException here.
						ttProvider = (ToolTipProvider) field;
						hi.setToolTip(ttProvider.getToolTipText());
						
						// A row range of -1 to -1 stands for all rows of this one column, so the
						// refreshed tooltip is shown.
						grid.repaintCells(-1, getColumn(), -1, getColumn());
					}
				}
				else
				{
					if (hi.getColHeaderInfo() != null)
					{
						String context = "";
						String toolTip = "";
						headerInfo = hi.getColHeaderInfo();
						context = headerInfo.getBundleName();
						toolTip = headerInfo.getToolTipText();
						String colText = headerInfo.getText();
						
						if (Help.editColumnHelp(hi.getColHeaderInfo()))
						{
							if (grid instanceof PopupMenuGrid)
							{
							}
							grid.repaintCells(-1, getColumn(), -1, getColumn());
						}
					}
					else
					{
						// Reached only when the help information has neither a field nor header
						// info.
						sMsg = "Field HelpID: " + hi.getHelpKey() + " does not have bundle setup to process edits.";
						MessageDialog.showMessage(sMsg);
					}
				}
			}
		}
	}
}
