package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Implements the Field grid menu for a given Field.
 */
public abstract class FieldGridPopupMenu extends GridPopupMenu
{
	/**
	 * One bundle shared by every instance; item labels are looked up in it by key.
	 */
	public static ResourceBundle resourceBundle =
		ExtResourceBundle.getBundle("spreadsheet.FieldGridPopupMenu");

	/**
	 * Items are created eagerly but only appear once the matching build method adds them to the
	 * menu.
	 */
	public ExtJMenuItem sortOnColumnItem = new ExtJMenuItem();
	public ExtJMenuItem sortAlsoOnColumnItem = new ExtJMenuItem();

	public ExtJMenuItem reSortItem = new ExtJMenuItem();
	public ExtJMenuItem changeSortDirectionItem = new ExtJMenuItem();

	public ExtJMenuItem groupByColumnItem = new ExtJMenuItem();
	public ExtJMenuItem groupAlsoByColumnItem = new ExtJMenuItem();

	public ExtJMenuItem stopGroupingItem = new ExtJMenuItem();
	public ExtJMenuItem stopSortingItem = new ExtJMenuItem();

	public ExtJMenuItem cutItem = new ExtJMenuItem();
	public ExtJMenuItem copyItem = new ExtJMenuItem();
	public ExtJMenuItem pasteItem = new ExtJMenuItem();
	public ExtJMenuItem selectAllItem = new ExtJMenuItem();

	/**
	 * Constructor.
	 */
	public FieldGridPopupMenu(FieldGrid grid, FieldGridDataModel model, int row, int theColumn)
	{
		// The menu name is set after the superclass constructor, so getMenuName overrides in
		// subclasses are already in effect for the items built later.
		super(grid, model, row, theColumn);
		setName(getMenuName());
		try
		{
			initialize();
		}
		catch (Exception e)
		{
			// Initialization failures are reported and swallowed, so construction always
			// completes.
			ErrorProcessing.handleException(e, "Initialization error in FieldGridPopupMenu");
		}
	}

	/**
	 * Name of this menu, also used as prefix for the names of its items.
	 */
	public String getMenuName()
	{
		// Item names are this prefix plus a suffix, so a subclass overriding it renames every item
		// consistently.
		return "mPopupFieldGrid";
	}

	/**
	 * Retrieves grid that this menu was created from.
	 */
	public FieldGrid getFieldGrid()
	{
		// Cast is unchecked; the constructor only accepts a FieldGrid, so it holds unless the
		// superclass replaces the grid.
		return (FieldGrid) getGrid();
	}

	/**
	 * Retrieves model for the grid that this menu was created
	 * for.
	 */
	public FieldGridDataModel getFieldGridModel()
	{
		return (FieldGridDataModel) getDataModel();
	}

	/**
	 * Creates the menu item for the sort on this column.
	 * Items are automatically added to the menu.
	 */
	public void buildSortItem(Field theField)
	{
		// The field name fills the bundle message argument, giving a label such as the sort text
		// followed by the field name.
		sortOnColumnItem.initFromBundleWithArgs(resourceBundle, "Sort_by_", new Object[] { theField.getName()});
		sortOnColumnItem.setName(getMenuName() + "SortOnColumn");
		// Each call adds another listener, so building the same item twice would run the action
		// twice per click.
		sortOnColumnItem.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					sortOnColumn(e);
				}
			});
		// The item appears in the order the build methods are called.
		addMenuItem(sortOnColumnItem);
	}

	/**
	 * Creates the menu item for the sort direction.
	 * Items are automatically added to the menu.
	 */
	public void buildChangeSortDirectionItem()
	{
		changeSortDirectionItem.initFromBundle(resourceBundle, "Change_sort_direction");
		changeSortDirectionItem.setName(getMenuName() + "ChangeSortDirection");
		changeSortDirectionItem.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					changeSortDirection(e);
				}
			});
		addMenuItem(changeSortDirectionItem);
	}

	/**
	 * Creates the menu item for sorting on this field also.
	 * Items are automatically added to the menu.
	 */
	public void buildAlsoSortItem(Field theField)
	{
		sortAlsoOnColumnItem.initFromBundleWithArgs(resourceBundle, "Also_sort_by_", new Object[] { theField.getName()});
		sortAlsoOnColumnItem.setName(getMenuName() + "SortAlsoOnColumn");
		sortAlsoOnColumnItem.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					sortAlsoOnColumn(e);
				}
			});
		addMenuItem(sortAlsoOnColumnItem);
	}

	/**
	 * Creates the menu item for resort. Items are automatically
	 * added to the menu.
	 */
	public void buildReSortItem(boolean enable)
	{
		reSortItem.initFromBundle(resourceBundle, "Re_sort");
		reSortItem.setName(getMenuName() + "ReSort");
		// Only this item takes its enabled state from the caller; the others stay at their
		// default.
		reSortItem.setEnabled(enable);
		reSortItem.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					reSort(e);
				}
			});
		addMenuItem(reSortItem);

	}

	/**
	 * Creates the menu item that lets the user remove this field
	 * as one of the sort levels. Items are automatically added to the
	 * menu.
	 */
	public void buildStopSortingItem(Field theField)
	{
		stopSortingItem.initFromBundleWithArgs(resourceBundle, "Stop_sorting_by_", new Object[] { theField.getName()});
		stopSortingItem.setName(getMenuName() + "StopSortingBy");
		stopSortingItem.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					stopSortingBy(e);
				}
			});
		addMenuItem(stopSortingItem);
	}

	/**
	 * Creates the menu item that lets the user remove this field
	 * as one of the grouping levels. Items are automatically added to the
	 * menu.
	 */
	public void buildStopGroupingItem(Field theField)
	{
		stopGroupingItem.initFromBundleWithArgs(resourceBundle, "Stop_grouping_by_", new Object[] { theField.getName()});
		stopGroupingItem.setName(getMenuName() + "StopGroupingBy");
		stopGroupingItem.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					stopGroupingBy(e);
				}
			});
		addMenuItem(stopGroupingItem);
	}

	/**
	 * Creates the menu item for grouping on this field.
	 * Items are automatically added to the menu.
	 */
	public void buildGroupItem(Field theField)
	{
		groupByColumnItem.initFromBundleWithArgs(resourceBundle, "Group_by_", new Object[] { theField.getName()});
		groupByColumnItem.setName(getMenuName() + "GroupByColumn");
		groupByColumnItem.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					groupByColumn(e);
				}
			});
		addMenuItem(groupByColumnItem);
	}

	/**
	 * Creates the menu item for grouping on this field also.
	 * Items are automatically added to the menu.
	 */
	public void buildAlsoGroupItem(Field theField)
	{
		groupAlsoByColumnItem.initFromBundleWithArgs(resourceBundle, "Also_group_by_", new Object[] { theField.getName()});
		groupAlsoByColumnItem.setName(getMenuName() + "GroupAlsoByColumn");
		groupAlsoByColumnItem.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					groupAlsoByColumn(e);
				}
			});
		addMenuItem(groupAlsoByColumnItem);
	}

	/**
	 * Creates the Cut menu item.
	 */
	public void buildCutItem()
	{
		cutItem.initFromBundle(resourceBundle, "Cut");
		cutItem.setName(getMenuName() + "Cut");
		cutItem.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					cut(e);
				}
			});
		addMenuItem(cutItem);
	}

	/**
	 * Creates the Copy menu item.
	 */
	public void buildCopyItem()
	{
		copyItem.initFromBundle(resourceBundle, "Copy");
		copyItem.setName(getMenuName() + "Copy");
		copyItem.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					copy(e);
				}
			});
		addMenuItem(copyItem);
	}

	/**
	 * Creates the Paste menu item.
	 */
	public void buildPasteItem()
	{
		pasteItem.initFromBundle(resourceBundle, "Paste");
		pasteItem.setName(getMenuName() + "Paste");
		pasteItem.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					paste(e);
				}
			});
		addMenuItem(pasteItem);
	}

	/**
	 * Creates the Select All menu item.
	 */
	public void buildSelectAllItem()
	{
		selectAllItem.initFromBundle(resourceBundle, "Select_All");
		selectAllItem.setName(getMenuName() + "SelectAll");
		selectAllItem.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					selectAll(e);
				}
			});
		addMenuItem(selectAllItem);
	}

	/**
	 * Hook for additional GUI setup of this menu; currently empty.
	 */
	private void initialize() throws Exception
	{
	}

	/**
	 * Action handler.
	 * Sorts field grid on this Field
	 */
	public void sortOnColumn(ActionEvent e)
	{
		// Replaces any existing sort with this column alone, unlike sortAlsoOnColumn which adds a
		// level.
		getFieldGridModel().sortByColumn(getColumn());

		// The model is changed even when there is no grid; only the repaint is skipped.
		if (getFieldGrid() != null)
		{
			getFieldGrid().sortChanged();
			getFieldGrid().repaint();
		}
	}

	/**
	 * Action handler.
	 * Sorts field grid on also this Field
	 */
	public void sortAlsoOnColumn(ActionEvent e)
	{
		// Adds this column as a further sort level on top of the current ones.
		getFieldGridModel().addSortColumn(getColumn());

		if (getFieldGrid() != null)
		{
			getFieldGrid().sortChanged();
			getFieldGrid().repaint();
		}
	}

	/**
	 * Action handler.
	 * Changes the sort direction of this grid.
	 */
	public void changeSortDirection(ActionEvent e)
	{
		getFieldGridModel().changeSortDirection(getColumn());

		if (getFieldGrid() != null)
		{
			getFieldGrid().sortChanged();
			getFieldGrid().repaint();
		}
	}

	/**
	 * Action handler.
	 * Groups field grid on this Field
	 */
	public void groupByColumn(ActionEvent e)
	{
		getFieldGridModel().groupByColumn(getColumn());

		if (getFieldGrid() != null)
		{
			getFieldGrid().sortChanged();
			getFieldGrid().repaint();
		}
	}

	/**
	 * Action handler.
	 * Stop grouping by this field.
	 */
	public void stopGroupingBy(ActionEvent e)
	{
		getFieldGridModel().removeGroupColumn(getColumn());

		if (getFieldGrid() != null)
		{
			getFieldGrid().sortChanged();
			getFieldGrid().repaint();
		}
	}

	/**
	 * Action handler.
	 * Stop sorting by this Field
	 */
	public void stopSortingBy(ActionEvent e)
	{
		getFieldGridModel().removeSortColumn(getColumn());

		if (getFieldGrid() != null)
		{
			getFieldGrid().sortChanged();
			getFieldGrid().repaint();
		}
	}

	/**
	 * Action handler.
	 * Groups also field grid on this Field
	 */
	public void groupAlsoByColumn(ActionEvent e)
	{
		// Adds this column as a further grouping level rather than replacing existing groups.
		getFieldGridModel().addGroupColumn(getColumn());

		if (getFieldGrid() != null)
		{
			getFieldGrid().sortChanged();
			getFieldGrid().repaint();
		}
	}

	/**
	 * Action handler.
	 * Re-sorts the field grid.
	 */
	public void reSort(ActionEvent e)
	{
		getFieldGridModel().reSort();

		if (getFieldGrid() != null)
		{
			getFieldGrid().sortChanged();
			getFieldGrid().repaint();
		}
	}

	/**
	 * Cuts the current selected range to the clipboard.
	 */
	public void cut(ActionEvent e)
	{
		// Unlike the sort handlers, the clipboard handlers do not check the grid for null.
		getFieldGrid().cutSelection();
	}

	/**
	 * Copies the current selected range to the clipboard.
	 */
	public void copy(ActionEvent e)
	{
		getFieldGrid().copySelection();
	}

	/**
	 * Pastes the clipboard data into the current grid starting at the
	 * current selected range.
	 */
	public void paste(ActionEvent e)
	{
		// Pastes with the default flavor, wrapped in the paste model's begin/end calls.
		getFieldGrid().pasteFromFlavor(null);
	}

	/**
	 * Selects all items in the grid.
	 */
	public void selectAll(ActionEvent e)
	{
		getFieldGrid().selectAllCells();
	}
}
