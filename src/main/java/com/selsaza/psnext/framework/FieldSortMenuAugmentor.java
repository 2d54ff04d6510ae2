package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridSortModel;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JSeparator;

/**
 * Utility class to add sort-related menu items to grid popup menus.
 */
public class FieldSortMenuAugmentor {
	public static ResourceBundle bundle = ExtResourceBundle
			.forBaseName("framework.FieldSortMenuAugmentor");

	/**
	 * Builds the sort and grouping entries for one column's popup menu. The items shown depend on
	 * the model state when the menu is built, and each action re-reads the model when clicked.
	 */
	public static void addSortMenuItems(final Grid grid,
			final GridSortModel<Field> sortModel, final Field field,
			GridPopupMenu menu)

	{
		if (sortModel.isSorted()) {
			// This branch is chosen by containsSortColumn(field), so a column in the sort gets the
			// "Change sort direction" and "Stop sorting" items whatever its direction.
			if (sortModel.containsSortColumn(field)) {
				// we are sorted on this column.
				// Add menu items to change the sort direction,
				// or stop sorting entirely
				ExtJMenuItem menuItem = new ExtJMenuItem(bundle,
						"Change_sort_direction");

				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Every action changes the model, then calls clearSort() and repaint().
						// Without clearSort() the grid keeps its old row order until some other
						// change happens.
						sortModel.removeSortColumn(field);
						sortModel.clearSort();
						grid.repaint();
					}
				});
				menu.addMenuItem(menuItem);

				menuItem = new ExtJMenuItem();
				menuItem.initFromBundleWithArgs(bundle, "Stop_sorting_by_0_",
						new Object[] { field });
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						sortModel.toggleSortColumn(field);
						sortModel.clearSort();
						grid.repaint();
					}
				});
				menu.addMenuItem(menuItem);

			} else {
				// we're not sorted on this column.
				// Add menu items to sort only on this field,
				// or to add this field to the existing sort.
				ExtJMenuItem menuItem = new ExtJMenuItem();
				menuItem.initFromBundleWithArgs(bundle, "Sort_by_0_",
						new Object[] { field });
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						sortModel.setDescending(field, true);
						sortModel.clearSort();
						grid.repaint();
					}
				});
				menu.addMenuItem(menuItem);
				menuItem = new ExtJMenuItem();
				menuItem.initFromBundleWithArgs(bundle, "Also_sort_by_0_",
						new Object[] { field });
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						sortModel.setSorted(field, true);
						sortModel.clearSort();
						grid.repaint();
					}
				});
				menu.addMenuItem(menuItem);
			}
			// Add a "re-sort" menu item.
			ExtJMenuItem menuItem = new ExtJMenuItem(bundle, "Re_sort");
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					sortModel.clearSort();
					grid.repaint();
				}
			});
			menu.addMenuItem(menuItem);

			// The grouping items appear only in multi-sort mode, after a separator.
			if (sortModel.isMultiSort()) {
				menu.add(new JSeparator());
				// The choice between "Stop grouping" and "Group by" depends on
				// isSortColumn(field), which is a separate test from the containsSortColumn check above.
				if (sortModel.isSortColumn(field)) {
					menuItem = new ExtJMenuItem();
					menuItem.initFromBundleWithArgs(bundle,
							"Stop_grouping_by_0_", new Object[] { field });
					menuItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							sortModel.addSortColumn(field);
							sortModel.clearSort();
							grid.repaint();
						}
					});
					menu.addMenuItem(menuItem);
				} else {
					menuItem = new ExtJMenuItem();
					menuItem.initFromBundleWithArgs(bundle, "Group_by_0_",
							new Object[] { field });
					menuItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							sortModel.setSortColumn(field, true);
							sortModel.clearSort();
							grid.repaint();
						}
					});
					menu.addMenuItem(menuItem);
					menuItem = new ExtJMenuItem();
					menuItem.initFromBundleWithArgs(bundle,
							"Also_group_by_0_", new Object[] { field });
					menuItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							sortModel.setAscending(field, true);
							sortModel.clearSort();
							grid.repaint();
						}
					});
					menu.addMenuItem(menuItem);
				}
			}
		} else {

			// When the model is unsorted, the labels come from GridSortModel.resources instead of
			// this class's bundle.
			ExtJMenuItem menuItem = new ExtJMenuItem(GridSortModel.resources,
					"Sort_on_this_column");
			// The item names are built from the menu name, so two menus with the same name give
			// their items the same names.
			menuItem.setName(menu.getName() + "SortOnThisCol");
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					// isAscending is tested when the item is clicked, not when the menu is built.
					if (sortModel.isAscending(field)) {
						sortModel.removeSortColumn(field);
					} else {
						sortModel.setDescending(field, true);
					}
					// re-sort
					sortModel.clearSort();
					grid.repaint();
				}
			});
			menu.addMenuItem(menuItem);
			menuItem = new ExtJMenuItem(GridSortModel.resources,
					"Re_sort_on_last_column_sort");
			menuItem.setName(menu.getName() + "ResortOnThisCol");
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					sortModel.clearSort();
					grid.repaint();
				}
			});
			menu.addMenuItem(menuItem);
		}

	}
}
