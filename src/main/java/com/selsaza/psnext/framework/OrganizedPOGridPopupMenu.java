/*
 * A context menu for an organized PO grid. For a header (row < 0), it looks for the column's field
 * among the sort objects of that field's provider and builds either the sort and group items or
 * the change-direction and stop items. The Re-sort, Find and Refresh Data items follow for any
 * row. Cut, copy, paste and select-all are added only for cells. Refresh and Find act on the grid
 * and model the menu was built with.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridPopupMenu;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;

public class OrganizedPOGridPopupMenu extends FieldGridPopupMenu {
	public final static long serialVersionUID = 903458773282804041L;
   public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.OrganizedPOGridPopupMenu"); //$NON-NLS-1$

   public OrganizedPOGridPopupMenu(FieldGrid grid, FieldGridDataModel model, int row, int column, ActivePreferenceManager pm, boolean enableSorting) {
      super(grid, model, row, column);

      // Requires the preference manager's current item to be an OrganizedPOViewPreferenceItem.
      if (row < 0) {
         final OrganizedPOViewPreferenceItem item = (OrganizedPOViewPreferenceItem) pm.getCurrentItem();
         final Field field = ((FieldGridColumnModel) grid.getColumnModel()).getField(column);
         final FieldSortObjectList fsol = item.getSortObjectsFor(field.getProviderId());
         boolean sorted = false;
         boolean grouped = false;
         // The first sort object with the same field ID decides the outcome: grouped or sorted. No
         // match leaves both flags false.
         for (Iterator iter = fsol.iterator(); iter.hasNext();) {
            final FieldSortObject fso = (FieldSortObject) iter.next();
            if (fso.getFieldId() != field.getFieldId())
                continue;
            if (fso.getGrouped())
               grouped = true;
            else
               sorted = true;
            break;
         }
         // Group items appear only when enableSorting is true. A column that is neither sorted nor
         // grouped always gets the sort items. A grouped column gets only change-direction, plus
         // stop-grouping when enableSorting is true.
         if (!sorted && !grouped) {
            if (enableSorting) {
               buildGroupItem(field);
               buildAlsoGroupItem(field);
            }
            buildSortItem(field);
            buildAlsoSortItem(field);
         } else {
            buildChangeSortDirectionItem();
            if (sorted) {
               if (enableSorting) {
                  buildGroupItem(field);
                  buildAlsoGroupItem(field);
               }
               buildStopSortingItem(field);
            } else {
               if (enableSorting) {
                  buildStopGroupingItem(field);
               }
            }
         }
      }

      buildReSortItem(true);      
      addFindItem();       
		addSeparator();
       
       
      // Adds the Refresh Data item. refreshItem is already built at this point, because field
      // initializers run before the constructor body.
      initialize();

      // only add copy and paste items if we are working on a cell item
      //
      if (row >= 0) {
      	addSeparator();
         buildCutItem();
         buildCopyItem();
         buildPasteItem();
         buildSelectAllItem();
      }
   }

   public ExtJMenuItem refreshItem = new ExtJMenuItem();

   public void initialize() {
      refreshItem.initFromBundle(resourceBundle, "Refresh_Data"); //$NON-NLS-1$
      refreshItem.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onRefresh(e);
         }
      }
      );
      addMenuItem(refreshItem);
   }

   /**
    * Requires the menu's model to be an OrganizedPOGridDataModel, which then reloads from the
    * server and refilters.
    */
   public void onRefresh(ActionEvent e) {
      ((OrganizedPOGridDataModel) getFieldGridModel()).refreshFromServer();
   }   
  
	public void addFindItem() {
		final ExtJMenuItem menuItem = new ExtJMenuItem(resourceBundle, "FindMenuItem"); //$NON-NLS-1$
		menuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The search covers the grid and column the menu was opened on.
				FindTextDialog.GridFinder gridFinder = new FindTextDialog.GridFinder(getGrid(), getColumn());
				FindTextDialog.showFinderDialog(gridFinder, getGrid(), getColumn());
			}

		});
		addMenuItem(menuItem);
	}   


}
