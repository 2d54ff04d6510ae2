/*
 * Presents the sandbox's cost categories as grid rows, with the columns and their fields taken
 * from a FieldGridColumnModel. A row index counts only categories whose DBstate is not 4, and one
 * extra empty row follows them. Requesting that extra row with the create flag adds a new category
 * in state 2. Clearing a row removes a state-2 category and puts any other into state 4.
 * onDataChanged moves an edited category into state 3 unless it is in state 2 or 4. setGrid must
 * be called before getProvider can create a row, because creation clears the grid's selection.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IteratorIndexer;

/**
 * <p> GridDataModel for cost categories.
 * 
 */

public class CostCategoryGridDataModel extends FieldGridDataModel implements GridDataListener {
    private IteratorIndexer indexer;
    private CostCategoryGrid grid;
    private boolean readOnly;
    private FieldGridColumnModel columnModel; 

    public CostCategoryGridDataModel(Sandbox sandbox, FieldGridColumnModel columnModel) {
        super(sandbox);
        setIndexer(new IteratorIndexer(getSandbox().getCostCategories()));
        setColumnModel(columnModel);
    }

    private FieldGridColumnModel getColumnModel() {
      return columnModel;
    }

    private void setColumnModel(FieldGridColumnModel columnModel) {
      this.columnModel = columnModel;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private void setIndexer(IteratorIndexer indexer) {
        this.indexer = indexer;
    }
    
    private CostCategoryGrid getGrid() {
		return grid;
	}

	public void setGrid(CostCategoryGrid grid) {
		this.grid = grid;
	}

    @Override
    public int getNumColumns() {
        return ((FieldGridColumnModel)getColumnModel()).getFieldCount();
    }


  @Override
  public boolean isCellEditable(int row, int column) {
    // Read-only mode overrides whatever the base model allows for every cell.
    if (isReadOnly()) {
      return false;
    } else {
      return super.isCellEditable(row, column);
    }
  }

  @Override
  public Field getField(int row, int col, FieldDataProvider provider) {
    // Only the column picks the field, so every row shows the same field in a given column.
    return getColumnModel().getField(col);
  }

    /**
     * Counts the categories not marked as deleted, plus one empty row for a new entry.
     */
    @Override
    public int getNumRows() {
        int numRows = 0;
        ExtIterator iter = getSandbox().getCostCategories();
        // The iterator is reset before each scan so that counting always starts from the first
        // category, wherever a previous walk stopped.
        iter.reset();
        while (iter.hasNext()) {
        	CostCategory category = (CostCategory)iter.next();
        	if (category.getDBstate() != 4) {
        		numRows++;
        	}
        }
        // For example, three categories of which one is in state 4 give 2 + 1 = 3 rows. The extra
        // row is the empty entry row.
        return numRows + 1;
    }

    /**
     * New categories are removed directly; stored ones are marked as deleted.
     */
    @Override
    public void setProvider(int row, int col, FieldDataProvider provider) {
        // Row, column and null providers are ignored, so a null provider changes nothing.
        if (provider != null) {
        	if (((CostCategory)provider).getDBstate() == 2) {
        		getSandbox().getCostItemCategories().remove((CostCategory)provider);
        	} else {
        		((CostCategory)provider).setDBstate(4);
        	}
        }
    }

    /**
     * Returns the category at the given row, skipping deleted ones, or null.
     */
    public CostCategory getCategoryAt(int row) {
    	ExtIterator iter = getSandbox().getCostCategories();
    	int curIndex = 0;
    	iter.reset();
    	// For example, with categories A (state 1), B (state 4) and C (state 2), row 0 gives A and
    	// row 1 gives C. Row 2, the trailing empty row, and any negative row give null.
    	while (iter.hasNext()) {
    		CostCategory category = (CostCategory)iter.next();
    		if (category.getDBstate() != 4) {
                if (curIndex == row) {
                	return category;
                } else {
                	curIndex++;	
                }
    		}
    	}
    	return null;
    }

    @Override
    public FieldDataProvider getProvider(int row, int col, boolean createIfNotExisting) {
    	CostCategory category = getCategoryAt(row);
    	// A category is created only on the empty row and only when the caller asks for it. It
    	// gets a fresh internal id and state 2, and because it is then counted by getNumRows, a
    	// new empty row appears below it.
    	if ((category == null) && createIfNotExisting) {
    		category = new CostCategory(getSandbox());
    		category.setInternalId(Client.nextInternalId());
    		category.setDBstate(2);
    		getSandbox().addCategory(category, false);
    		// The selection is cleared through the grid reference, which is null until setGrid is
    		// called.
    		getGrid().setSelection(-1, -1, -1, -1);
    	}
    	return category;
    }

  @Override
  public void onDataChanged(GridDataEvent event) {
    // The model is refreshed first, so that the row lookup below sees the current categories.
    refresh();
    if (event.getSource() instanceof Grid) {
      ((Grid)event.getSource()).fireSelectionEvent(new GridSelectionEvent(event.getSource(), 1, event.row, event.column));
      ((Grid)event.getSource()).setSelection(-1, -1, -1, -1);
      CostCategory category = getCategoryAt(event.row);
      // Categories in state 2 or 4 keep their state, so a new category that has been edited is
      // still treated as new by setProvider.
      if ((category != null) && (category.getDBstate() != 2) && (category.getDBstate() != 4)) {
    	  category.setDBstate(3);
      }
    }
  }
}
