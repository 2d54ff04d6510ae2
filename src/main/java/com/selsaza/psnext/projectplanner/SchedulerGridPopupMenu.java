/*
 * Context menu for the scheduler grid, built on FieldGridPopupMenu. When the model is sortable and
 * the click is on the column header (negative row), it looks the column's field up by id in the
 * sort list: a field already sorted gets change-direction and stop-sorting items, any other field
 * gets sort and also-sort items. Every sortable model adds a re-sort item, enabled only when the
 * sort list is non-empty. Clicks on a data row (row zero or more) get cut, copy and paste items,
 * after a separator if sort items came first.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.FieldSortObject;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridPopupMenu;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.util.ExtJMenuItem;

import java.util.Iterator;

/**
 * Build the popup menu for the scheduler grid
 */
public class SchedulerGridPopupMenu extends FieldGridPopupMenu {

    public ExtJMenuItem sortItem = new ExtJMenuItem();

    public SchedulerGridPopupMenu(final FieldGrid     table,
    						final FieldGridDataModel  gdm,
                            final int                      row,
                            final int                      col,
                            final FieldSortListProvider in_fslp) {
    
        super(table, gdm, row, col);
        // Add in the Sort actions and the copy cut/paste actions
        boolean sep = false;
        if (gdm.isSortable()) {
        	if (row < 0) {
	        	// The column model must be a FieldGridColumnModel for this cast to succeed.
	        	Field bf = ((FieldGridColumnModel)table.getColumnModel()).getField(col);
	            boolean foundSortField = false;
	            for (Iterator ite = in_fslp.getSortList().iterator(); ite.hasNext();) {
	                FieldSortObject sf = (FieldSortObject)ite.next();
	                // Fields are matched by id, not by object, and the scan stops at the first
	                // match.
	                if (sf.getFieldId() == bf.getFieldId()) {
	                    foundSortField = true;
	                    break;
	                }
	            }
	            
	            // if this field is in the sort list then display sort list 
	            // related menuitems else display sort, also sort related menuitems
	            if (foundSortField) {
		            buildChangeSortDirectionItem();
		            buildStopSortingItem(bf);
	            } else {
	            	buildSortItem(bf);
		            buildAlsoSortItem(bf);
	            }
        	}
        	// Example: a null or empty sort list disables re-sort; one sorted field enables it.
        	boolean enable = (in_fslp.getSortList() != null && 
        			!in_fslp.getSortList().isEmpty());
            buildReSortItem(enable);
            sep = true;
        }
        // Header clicks get no edit items; the separator is added only when sort items precede
        // these.
        if (row >= 0)  {
	        if (sep)
	            addSeparator();
	        buildCutItem();
	        buildCopyItem();
	        buildPasteItem();
        }
    }
}
