package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditDialog;
import com.selsaza.psnext.spreadsheet.FieldGridComparator;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellExpander;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridOutlineModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowDataModel;
import com.selsaza.psnext.spreadsheet.GridSortModel;
import com.selsaza.psnext.spreadsheet.IndexerGridRowDataModel;
import com.selsaza.psnext.util.CompoundCriteria;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.Slot;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * This is a base class for showing a set of FieldDataProvider entities in a
 * tree or list.
 */
public abstract class FieldDataProviderTreeGrid extends FieldGrid implements GridCellExpander {
	
    public interface Options {
    	
    }

    //--------------------------------------------- 
    // DATA
    //--------------------------------------------- 

    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("framework.FieldDataProviderTreeGrid");
    public Sandbox sandbox3;
    public GridOutlineModel outlineModel;
    public FieldDataProviderDataModel dataModel;
    public FilteredRowDataModel filteredRowModel;
    public DefaultFieldGridColumnModel columnModel;
    public GridSortModel sortModel;
	
    //--------------------------------------------- 
    // CONSTRUCTION AND INITIALIZATION
    //--------------------------------------------- 

    /**
     * Construct a Grid that will display a list of FieldDataProvider entities.
     * 
     * @param sandbox3  		The sandbox in which all the data will come from.
     * 
     * @param columnModel  	The columns to show.
     */
	public FieldDataProviderTreeGrid(Sandbox sandbox3, DefaultFieldGridColumnModel columnModel) {
        	super(sandbox3, null, null, columnModel, false, false);
        	this.sandbox3 = sandbox3;
        	this.columnModel = columnModel;
        	// Selection mode and type 2 are set here and again in initializeGrid.
        	setSelectionMode(2);
        	setSelectionType(2);
    		String filterOnColumnKey = "filter on column";
    		// Column -1 makes the action use the grid's selected column when it fires, so one
    		// shared instance serves the keyboard shortcut for every column.
    		getActionMap().put(filterOnColumnKey, new FilterOnColumnAction(this, -1));
    		// Ctrl+F opens the filter dialog for the current column
    		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK), filterOnColumnKey);
	}
	
    public void initializeGrid() {
    	    // Models must exist before they are handed to the grid; setDataModel and
    	    // setOutlineModel below pass along whatever resetModels left in the fields.
    	    resetModels();
	    setDataModel(dataModel);
	    setSelectionType(2);
	    setRowModel(new DefaultGridRowModel.WithAutosizing(this, true));
	    setFixedColumns(1, true, true);
	    refreshLayout();
	    // The column model is set after refreshLayout and the fixed-column setup.
	    setColumnModel(columnModel);
	    setOutlineModel(outlineModel);
    }
	
	/**
	 * Allows subclasses to initialize the models prior to initialization
	 * of the grid.
	 */
	public void resetModels() {
	    	filteredRowModel = null;
	    	outlineModel = null;
	    	// sortModel is assigned before dataModel is built, so dataModel receives the current
	    	// sortModel, and filteredRowModel and outlineModel are null
	    	// here; subclasses overriding this must set them before initializeGrid uses them.
		sortModel = new SingleFieldGridSortModel(sandbox3);
	    	dataModel = new FieldDataProviderDataModel(sandbox3, filteredRowModel, columnModel, sortModel);
	}
	
    /**
     * Opens the column editor dialog. Returns true if the columns
     * were changed.
     */
	@Override
    	public boolean handleDoubleClick(MouseEvent me) {
    		FieldGridColumnModelEditDialog dialog = new FieldGridColumnModelEditDialog(
				getSandbox(), columnModel, getFieldProviders(), 7);
    		dialog.show();
    		if (dialog.isConfirmed()) {
    			setColumnModel(columnModel);
    			return true;
    		}
			return false;
	}
	
	/**
	 * The field providers offered by the column editor dialog.
	 */
	public abstract FieldListProvider[] getFieldProviders();
    
	//--------------------------------------------- 
	// RELATED GETTERS/SETTERS
	//--------------------------------------------- 

    @Override
    public void setColumnModel(GridColumnModel newModel) {
    		super.setColumnModel(newModel);
    		// The cast requires every column model passed in to be a DefaultFieldGridColumnModel;
    		// the data model is repointed too so getField and getNumColumns follow the new
    		// columns.
    		columnModel = (DefaultFieldGridColumnModel) newModel;
    		applyColumnModel(columnModel);
    		// dataModel must already exist, so this only works after resetModels has run.
    		dataModel.columnModel = columnModel;
    }
	
    public GridOutlineModel getOutlineModel() {
    		return outlineModel;
    }
    
    public FilteredRowDataModel getFilteredRowModel() {
		return filteredRowModel;
    }
	
    public GridSortModel getSortModel() {
		return sortModel;
    }
    
    /**
     * Lets the outline model decorate the cell renderer.
     */
    @Override
    public GridCellRenderer getCellRenderer(int row, int column, Object userObject) {
        // outlineModel must be non-null before any cell is painted or edited.
        return outlineModel.getCellRenderer2(super.getCellRenderer(row, column, userObject), row, column, userObject);
    }
    
    /**
     * Lets the outline model decorate the cell editor.
     */
    @Override
    public GridCellEditor getCellEditor(int row, int column, Object userObject) {
        GridCellEditor editor = outlineModel.getCellEditor2(super.getCellEditor(row, column, userObject), row, column, userObject);
        return editor;
    }
    
    /**
     * This method decorates the header renderer to show a filter icon
     * when the user filter applies to the column, and clears the icon
     * otherwise. See {@link #getFilteredRowModel()}.
     */
    @Override
    public GridCellRenderer getHeaderRenderer(int column, Object userObject) {
    	    GridCellHeaderRenderer renderer = (GridCellHeaderRenderer) super.getHeaderRenderer(column, userObject);
    	    // Only a ColumnTextCriteria on this same column shows the icon; any other user
    	    // criteria, or none, clears it, because renderers may be reused between columns.
    	    Criteria filterCriteria = getFilteredRowModel().getUserCriteria();
    	    if (filterCriteria instanceof ColumnTextCriteria && ((ColumnTextCriteria) filterCriteria).getColumn() == column)
    	    		renderer.setIconAt(ImageUtil.getIcon("setfilter.png"), "West");
    	    else
        		renderer.setIconAt((Icon) null, "West");
    	    return renderer;
    }
    
    /**
     * Builds the popup menu; column headers get sort and filter entries.
     */
	@Override
	public GridPopupMenu createPopupMenu(Grid grid, GridDataModel dataModel, int row, int column) {
		GridPopupMenu popupMenu = new GridPopupMenu(grid, dataModel, row, column);
		// A negative row means the popup was opened on a column header.
		if (row < 0) {
			Field reportingField = columnModel.getField(column);
			FieldSortMenuAugmentor.addSortMenuItems(grid, sortModel, reportingField, popupMenu);
			popupMenu.add(new JSeparator());
		}
		// The filter entry needs a FieldGridDataModel because ColumnTextCriteria reads fields
		// through it.
		if (row < 0 && grid.getDataModel() instanceof FieldGridDataModel) {
			popupMenu.addMenuItem(new ExtJMenuItem(new FilterOnColumnAction(this, column)));
		}
		return popupMenu;
	}

	//--------------------------------------------- 
	// EXPANSION (delegated to the outline model)
	//--------------------------------------------- 

	@Override
	public boolean canExpandRow(int viewRow, int mapped) {
		return outlineModel.canExpandRow(viewRow, mapped);
	}

	@Override
	public boolean canCollapseRow(int viewRow, int mapped) {
		return outlineModel.canCollapseRow(viewRow, mapped);
	}

	@Override
	public boolean canExpandColumn(int col, int mapped) {
		return outlineModel.canExpandColumn(col, mapped);
	}

	@Override
	public boolean canCollapseColumn(int col, int mapped) {
		return outlineModel.canCollapseColumn(col, mapped);
	}
    	    
	//--------------------------------------------- 
	// RELATED SUPPORT METHODS
	//--------------------------------------------- 

	private void addOutlineChildren(Outliner outliner, Collection pool, Object obj) {
		if (outliner.isExpandable(obj)) {
			ExtIterator it = outliner.childrenOf(obj);
			if (it != null) {
				it.reset();
				while (it.hasNext()) {
					obj = it.next();
					pool.add(obj);
					addOutlineChildren(outliner, pool, obj);
				}
			}
		}
	}
	
    /**
     * Gets the collection of rows currently visible in the grid.
     * 
     * @param pool		A pre-allocated set into which to store the
     * 				list of rows
     * 
     * @param includeChildren	Whether to also add all descendants of
     * 				the visible rows
     */
    public Collection getRows(Collection pool, boolean includeChildren) {
    		// The caller's collection is emptied first, so anything already in it is lost.
    		pool.clear();
    		if (includeChildren) {
    			Outliner outliner = outlineModel.getOutliner();
    			Collection rootObjects = outlineModel.collectVisibleRows(new ArrayList());
    			Iterator it = rootObjects.iterator();
    			while (it.hasNext()) {
    				Object obj = it.next();
    				pool.add(obj);
    				// Children are only added for rows the outline model reports as collapsible.
    				if (outliner.hasChildrenOf(obj) && outlineModel.isCollapsible(obj))
    					addOutlineChildren(outliner, pool, obj);
    			}
    			return pool;
    		} else
    			return outlineModel.collectVisibleRows(pool);
    }
        
    /**
     * Gets the objects of the selected rows, in row order.
     *
     * @param pool		A pre-allocated collection, emptied first, into which to store the
     * 				selected objects
     *
     * @param includeFocus	Whether the focused row counts when no row is selected
     */
    public Collection getSelection(Collection pool, boolean includeFocus) {
    		pool.clear();
    		ExtIterator it = dataModel.getRowIterator(getSelectedRows(includeFocus), false);
    		for (it.reset(); it.hasNext();) {
    			Object obj = it.next();
    			if (obj != null)
    				pool.add(obj);
    		}
    		return pool;
    }

    //-----------------------------------------------
    // FILTER MECHANISM
    //-----------------------------------------------

    public void setSortField(Field sortField, boolean ascending) {
    		// The second argument is passed straight through to setDescending as given.
    		sortModel.setDescending(sortField, ascending);
    }
    
    public Field getSortField() {
    		// The casts require sortModel to be a SingleFieldGridSortModel, as resetModels
    		// creates.
    		return ((SingleFieldGridSortModel) sortModel).getSortField();
    }
    
    public boolean isSortAscending() {
    		return ((SingleFieldGridSortModel) sortModel).isAscending(getSortField());
    }
    
    public abstract static class FilteredRowDataModel extends IndexerGridRowDataModel {
		private Criteria filterCriteria = new PassesFilterFieldCriteria();
		private Criteria userCriteria;
		/**
		 * The compound criteria combine the filter field test with the optional user criteria; it
		 * is rebuilt on every change so both stay in effect.
		 */
		public CompoundCriteria compoundCriteria = new CompoundCriteria(filterCriteria, null);

		/** Filters the rows by the given filter field. **/
		public void setFilterField(FilterField field) {
			((PassesFilterFieldCriteria) filterCriteria).setFilter(field);
			// setFilterField changes the existing criteria object in place, so compoundCriteria
			// needs no rebuild, only a reset of the rows.
			reset();
		}
		public Criteria getUserCriteria() {
			return userCriteria;
		}
		public void setFilterCriteria(Criteria c) {
			// Replacing filterCriteria with a non-PassesFilterFieldCriteria makes a later
			// setFilterField throw ClassCastException.
			filterCriteria = c;
			compoundCriteria = new CompoundCriteria(filterCriteria, userCriteria);
			reset();
		}
		public void setUserCriteria(Criteria c) {
			userCriteria = c; 
			compoundCriteria = new CompoundCriteria(filterCriteria, userCriteria);
			reset();
		}
    }

    public FilterTextDialog openFilterDialog(final int column, String existingText) {
    		FilterTextDialog dlg = FilterTextDialog.create(this, column, existingText);
    		dlg.addPropertyChangeListener("FilterTextDialog.text", new PropertyChangeListener() {
    			@Override
			public void propertyChange(PropertyChangeEvent evt) {
    				String text = (String) evt.getNewValue();
    				
    				// Empty text removes the user filter instead of matching everything; text must
    				// be non-null.
    				getFilteredRowModel().setUserCriteria(text.isEmpty() ? null : new ColumnTextCriteria(FieldDataProviderTreeGrid.this, text, column));
    				repaint();
    			}
    		});
    		return dlg;
    }
        
	static class FilterOnColumnAction extends ExtAction {
    	public FieldDataProviderTreeGrid grid;
    	/**
    	 * -1 means use the grid's selected column at action time.
    	 */
    	public int column = -1; 
    	public FilterOnColumnAction(FieldDataProviderTreeGrid grid, int column) {
    		super(resourceBundle, "Filter_on_this_column", null, null);
    		this.grid = grid;
    		this.column = column;
    	}
        @Override
        public void actionPerformed(ActionEvent e)  {
        	// -1 means the grid's current column
        	int column = this.column == -1 ? grid.getSelectedColumn() : this.column;
        		// No selected column (negative) opens no dialog.
        		if (column >= 0) {
        			String defaultFilter = "";
        			Criteria existingFilter = grid.getFilteredRowModel().getUserCriteria();
        			if (existingFilter instanceof ColumnTextCriteria) {
        				// The dialog starts with the current text only when the existing filter is
        				// on this same column.
        				if (((ColumnTextCriteria) existingFilter).getColumn() == column) {
        					defaultFilter = ((ColumnTextCriteria) existingFilter).getText();
        				}
        			}
        			FilterTextDialog dlg = grid.openFilterDialog(column, defaultFilter);
        			dlg.setVisible(true);
        		}
        }
    }
	static class ColumnTextCriteria implements Criteria {
		public Grid grid; public String text, upperText; public int column;
		public ColumnTextCriteria(Grid grid, String text, int column) {
			this.grid = grid;
			this.text = text;
			// Upper-cased once here so accepts only upper-cases each cell value; for example "ab"
			// matches a cell showing "xAbc".
			this.upperText = text.toUpperCase();
			this.column = column;
		}
		@Override
		public Object clone() {
			return new ColumnTextCriteria(grid, text, column);
		}
		public String getText() {
			return text;
		}
		public int getColumn() {
			return column;
		}
		@Override
		public boolean accepts(Object userObject) {
			FieldDataProvider provider = null;
			// Rows may wrap their provider; any other row object never matches.
			if (userObject instanceof FieldDataProviderProvider) {
				provider = ((FieldDataProviderProvider) userObject).getFieldDataProvider();
			} else if (userObject instanceof FieldDataProvider) {
				provider = (FieldDataProvider) userObject;
			}
			if (provider != null) {
				GridDataModel dataModel = grid.getDataModel();
				if (dataModel instanceof FieldGridDataModel) {
					// Row -1 is passed because the field depends only on column and provider.
					Field field = ((FieldGridDataModel) dataModel).getField(-1, column, provider);
					if (field != null) {
						// case-insensitive substring match on the formatted value
						String v = field.formatData(
								(FieldSandbox) ((FieldGridDataModel) dataModel).getSandbox(),
								provider, 
								(Slot) null, (ExtIterator) null, 
								field.getDefaultFormat());
						if (v != null && v.toUpperCase().indexOf(upperText) >= 0)
							return true;
					}
				}
			}
			return false;
		}
	}
    //***********************************************
    // DATA MODEL
    //***********************************************
    
    public static class FieldDataProviderDataModel extends FieldGridDataModel {
    		public GridRowDataModel rowModel;
    		public FieldGridColumnModel columnModel;
    		public GridSortModel sortModel;
    		
    	    public FieldDataProviderDataModel(Sandbox sandbox, GridRowDataModel rowModel, FieldGridColumnModel columnModel, GridSortModel sortModel) {
    	    		super(sandbox);
    	    		this.rowModel = rowModel;
    	    		this.columnModel = columnModel;
    	    		this.sortModel = sortModel;
    	    }
    	    @Override
    	    public void setProvider(int row, int column, FieldDataProvider value) {
    	    }
    		@Override
    		public Field getField(int row, int column, FieldDataProvider provider) {
			return columnModel.getFieldForProvider(column, provider);
    		}
    		@Override
    		public FieldDataProvider getProvider(int row, int column, boolean consider) {
    			return getFieldDataProvider(row, column, consider);
    		}
    		/** The provider of a row's cells: the row object, unless a model's rows hold their provider (OpenSaveGrid). */
    		@Override
    		public FieldDataProvider getFieldDataProvider(int row, int column, boolean consider) {
    			// Row objects must be FieldDataProviders or this cast fails.
    			return (FieldDataProvider) rowModel.getRowData(row);
    		}
		@Override
		public int getNumColumns() {
			// a grid built before its columns are given (OrgTreeView) has none yet
			return columnModel == null ? 0 : columnModel.getFieldCount();
		}
		@Override
		public int getNumRows() {
			return rowModel.getNumRows();
		}
	    @Override
	    public FieldGridComparator getComparator() {
	    		return (FieldGridComparator) sortModel.getComparator();
	    }
    }

}
