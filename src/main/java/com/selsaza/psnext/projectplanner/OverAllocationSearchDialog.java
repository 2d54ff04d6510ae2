/*
 * Keeps an ordered list of per-provider filter rows, lets the user edit them in a grid, and
 * searches a grid for the next cell where an enabled filter for the row's provider evaluates true.
 * The dialog loads an Options object from the sandbox user preferences by index and wraps each
 * RowFlpFilter in a RowFilterObjectGrid.RowObject. On Search or Close it writes the rows that have
 * a filter field back into that same Options, and Search then hands it to the Finder.
 * IndexerDistrGridFinder implements the search over an indexer-backed grid and leaves applyMatch
 * to subclasses. RowFlpFilter, Options and OptionsList form an externalizable preference tree,
 * each written with a leading int, and applySandbox can prune it against a sandbox.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FDPHolder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterFieldBuilder;
import com.selsaza.psnext.framework.FilterGridCellEditor;
import com.selsaza.psnext.framework.IndexerFieldGridDistrDataModel;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class OverAllocationSearchDialog
		extends ExtJDialog
		implements ActionListener {
	/**
	 * Shared bundle: the dialog uses it for its texts and notices, and the nested column classes
	 * use it for their own keys.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.OverAllocationSearchDialog");
	
	/*
	 *  Every row shown by this dialog wraps a RowFlpFilter.
	 */
	
  public interface Finder {
  	/**
  	 * Called with the dialog's Options each time Search is pressed, after the grid rows have been
  	 * copied back into it.
  	 */
  	public void search(Options options);
  	/**
  	 * Both provider arrays go unchanged to the row grid's constructor as its row and category
  	 * providers.
  	 */
  	public FieldListProvider[] getRowProviders();
  	public FieldListProvider[] getColumnProviders();
  }

  // data members
  private Finder finder;
  /**
   * Obtained from user preferences; saveOptions rewrites its filter list in place rather than
   * building a new Options object.
   */
  private Options options;
  /**
   * Holds one RowObject per filter, in options order; the same list is handed to the grid, and
   * saveOptions later walks it.
   */
  private LinkedNodeList rowObjects;
  private JPanel mainPanel = new JPanel();
  private JPanel buttonPanel = new JPanel();
	/**
	 * Declared as the base grid type but holds a RowFilterObjectGrid.
	 */
	private RowFieldObjectGrid rowGrid;
  private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
  private ExtJButton helpButton = new ExtJButton();
  private ExtJButton closeButton = new ExtJButton();
  private ExtJButton searchButton = new ExtJButton();
  private ExtJToolBar toolBar = new ExtJToolBar();
  private ExtJButton insertButton = new ExtJButton();
  private ExtJButton deleteButton = new ExtJButton();
  private ExtJButton moveUpButton = new ExtJButton();
  private ExtJButton moveDownButton = new ExtJButton();

  public OverAllocationSearchDialog(
  	Sandbox sandbox, 
  	Finder finder,
  	String removedLabel,
  	int index) {
    super(Client.getMainFrame(), resourceBundle, "OverAllocationSearch", new Object[] {removedLabel}, false);
    this.finder = finder;

    // When the preferences hold an OptionsList, its getOptions creates and stores an empty Options
    // for an unknown id, so first use shows an empty grid.
    options = sandbox.getUserPreferences().getOverAllocationOptions().getOptions(index);

    rowObjects = new LinkedNodeList();
    for (RowFlpFilter filter : (ArrayList<RowFlpFilter>)options.getFilters())
    {
    	// The values 4 and -5 become the row's minIndex and maxIndex, which setProvider passes to
    	// getFieldIterator; the grid receives the same pair.
    	RowFilterObjectGrid.RowObject object = new RowFilterObjectGrid.RowObject(sandbox, filter, 4, -5);
    	rowObjects.add(object);
    }
    rowGrid = new RowFilterObjectGrid(sandbox, 
    	finder.getRowProviders(), 
    	finder.getColumnProviders(), 
    	rowObjects, 
    	4, 
    	-5);

    // build the toolbar, grid and button panel
    getFieldData();

    insertButton.addActionListener(this);
    deleteButton.addActionListener(this);
    moveUpButton.addActionListener(this);
    moveDownButton.addActionListener(this);
    searchButton.addActionListener(this);
    closeButton.addActionListener(this);
    helpButton.addActionListener(this);

    // Sizing happens only after every component has been added; showCentered then positions the
    // dialog within the parent frame's bounds.
    pack();
    showCentered(getParent().getBounds());
  }


  /**
   * Installs icon actions on the four row buttons, then lays out mainPanel as one column: the
   * toolbar in row 0 anchored west, the grid in row 1 taking all extra width and height, and the
   * Search/Close/Help panel in row 2 anchored south-east.
   */
  public void getFieldData() {
    ExtAction action = new ExtAction(resourceBundle, "", "InsertBefore_Tip", ImageUtil.loadMenuIcon("insertbefore.png"));
    action.setPrimaryText("tbactionInsertRowBeforeDialog");
    insertButton.installAction(action);

    action = new ExtAction(resourceBundle, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
    action.setPrimaryText("tbactionDeleteRowDialog");
    deleteButton.installAction(action);

    action = new ExtAction(resourceBundle, "", "ArrowUp_Tip", ImageUtil.loadMenuIcon("arrowup.png"));
    action.setPrimaryText("tbactionMoveRowUpDialog");
    moveUpButton.installAction(action);

    action = new ExtAction(resourceBundle, "", "ArrowDown_Tip", ImageUtil.loadMenuIcon("arrowdown.png"));
    action.setPrimaryText("tbactionMoveRowDownDialog");
    moveDownButton.installAction(action);

    mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    mainPanel.setLayout(gridBagLayout);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    toolBar.setRequestFocusEnabled(false);
    toolBar.setBorderPainted(false);
    toolBar.setFloatable(false);
    toolBar.add(insertButton);
    toolBar.add(deleteButton);
    toolBar.add(moveUpButton);
    toolBar.add(moveDownButton);

    searchButton.setBundleText(resourceBundle, "SearchBtn");
    closeButton.setBundleText(resourceBundle, "CloseBtn");
    helpButton.setBundleText(resourceBundle, "HelpBtn");

    // Pressing Enter in the dialog triggers Search.
    getRootPane().setDefaultButton(searchButton);

    // One row of three equal cells with 12-pixel gaps.
    buttonPanel.setLayout(new GridLayout(1, 3, 12, 12));
    buttonPanel.add(searchButton);
    buttonPanel.add(closeButton);
    buttonPanel.add(helpButton);

    mainPanel.add(
      toolBar,
      new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                             GridBagConstraints.WEST, GridBagConstraints.NONE,
                             new Insets(0, 6, 0, 6), 0, 0)
    );
    mainPanel.add(
    	rowGrid,
      new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                             GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                             new Insets(0, 6, 0, 6), 0, 0)
    );
    mainPanel.add(
      buttonPanel,
      new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                             GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
                             new Insets(6, 6, 6, 6), 0, 0)
    );
  }

  /**
   * Rebuilds the Options filter list from the grid rows in their current order, dropping rows
   * whose filter field is null. Example: rows with fields F1, null, F2 leave two filters, those of
   * F1 and F2.
   */
  private void saveOptions()
  {
  	options.getFilters().clear();
    for (RowFilterObjectGrid.RowObject object : (LinkedNodeList<RowFilterObjectGrid.RowObject>)rowObjects)
    {
    	if (object.getObject() != null)
    	{
    		options.addFilter(object.getFilter());
    	}
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    // The row buttons act only on the grid selection. Search and Close both save first, so the
    // Finder and the preferences see the edited rows; Close then disposes the dialog without
    // searching.
    if (e.getSource() == insertButton) {
    	rowGrid.replaceSelectedRow();
    } else if (e.getSource() == deleteButton) {
      rowGrid.removeSelectedRows();
    } else if (e.getSource() == moveUpButton) {
    	rowGrid.moveSelectedRowUp();
    } else if (e.getSource() == moveDownButton) {
    	rowGrid.moveSelectedRowDown();
    } else if (e.getSource() == searchButton) {
    	saveOptions();
    	finder.search(options);
    } else if (e.getSource() == closeButton) {
    	saveOptions();
      dispose();
    } else if (e.getSource() == helpButton) {
      openHelp("dlgOverAllocationSearch");
    }
  }
  
	/**
	 * Finder for a grid whose data model is an IndexerFieldGridDistrDataModel. Subclasses decide
	 * what a match does through applyMatch and may supply the iterator given to a filter by
	 * overriding getFilteredIterator.
	 */
	public static abstract class IndexerDistrGridFinder
		implements OverAllocationSearchDialog.Finder
	{
  	public Sandbox sandbox;
  	public Grid grid;
  	public long gridId;
  	
  	public IndexerDistrGridFinder(Sandbox sandbox, Grid grid, long gridId)
  	{
  		this.sandbox = sandbox;
  		this.grid = grid;
  		this.gridId = gridId;
  	}
  	
  	/**
  	 * Casts the grid model on every call, so the grid must use IndexerFieldGridDistrDataModel.
  	 */
  	public ExtIterator getRowIterator()
  	{
  		return ((IndexerFieldGridDistrDataModel)grid.getDataModel()).getRowIterator();
  	}
  	/**
  	 * Returns the model's indexer advanced to the given index; search uses it to find the selected
  	 * row's item.
  	 */
  	public ExtIterator getColumnIterator(int index)
  	{
  		return ((IndexerFieldGridDistrDataModel)grid.getDataModel()).getIndexer().advanceTo(index);
  	}
  	/**
  	 * Unwraps the iterator's current item, which may be a provider itself or one held by a
  	 * FieldDataProviderProvider or FDPHolder; any other item gives null.
  	 */
  	public FieldDataProvider getProvider(ExtIterator iter)
  	{
  		Object obj = iter.current();
  		
  		if (obj instanceof FieldDataProvider)
  		{
  			return (FieldDataProvider)obj;
  		}
  		else if (obj instanceof FieldDataProviderProvider)
  		{
  			FieldDataProviderProvider fdpp = (FieldDataProviderProvider)obj;
  			return fdpp.getFieldDataProvider();
  		}
  		else if (obj instanceof FDPHolder)
  		{
  			FDPHolder fdph = (FDPHolder)obj;
  			return fdph.getFieldDataProvider();
  		}
  		else
  		{
  			return null;
  		}
  	}
  	/**
  	 * The default passes null as the iterator given to the filter's evaluate call.
  	 */
  	public ExtIterator getFilteredIterator(ExtIterator rowIter, Field field, FieldDataProvider provider)
  	{
  		return null;
  	}
  	/**
  	 * Called once, with the iterator positioned on the matching row and the matched column index;
  	 * search returns right after.
  	 */
  	public abstract void applyMatch(ExtIterator rowIter, int columnIndex);
  	/**
  	 * Scans forward from the selected cell. The first column starts just past the selected row's
  	 * provider block, and each later column rescans all rows from the top. Only the first row of
  	 * each run of equal providers is tested, against the slot at the selected row index and the
  	 * current column.
  	 */
  	@Override
  	public void search(Options options)
  	{
  		boolean foundCompatible = false;
  		FieldGridDataModel model = (FieldGridDataModel)grid.getDataModel();
  		int rowIndex = grid.getSelectedRowIndex();
  		// The start column never falls inside the frozen columns: selected column 1 with first
  		// scrollable column 3 starts at 3.
  		int startColumnIndex = Math.max(grid.getSelectedColumnIndex(), grid.getFirstScrollableColumn());
  		// Indexer positioned at the selected row; its current item is the anchor searched for
  		// below.
  		ExtIterator rowIter1 = getColumnIterator(rowIndex);
  		FieldDataProvider provider1 = getProvider(rowIter1);
  		ExtIterator rowIter2 = getRowIterator();
  		
  		// move past the rows of the currently selected provider
  		rowIter2.reset();
  		// Finds the selected item in the row iterator, then steps until the provider changes,
  		// leaving rowIter2 on the first row of the next provider. Example: for rows A1, A2, B1
  		// with A1 selected, rowIter2 ends on B1.
  		while (rowIter2.hasNext())
  		{
  			if (!rowIter2.current().equals(rowIter1.current()))
  			{
  				rowIter2.next();
  				continue;
  			}
  			while (true)
  			{
	  			rowIter2.next();
					FieldDataProvider provider2 = getProvider(rowIter2);
					if (provider2 != provider1)
					{
						break;
					}
  			}
  			// Leaves after the first match. If the item is never found, rowIter2 ends exhausted
  			// and the first column tests nothing.
  			break;
  		}
  		int colCount = model.getNumColumns();
  		for (int colIndex = startColumnIndex; colIndex < colCount; colIndex++)
  		{
  			while (rowIter2.hasNext())
  			{
	  			FieldDataProvider provider2 = getProvider(rowIter2);
	  			// Because testing happens only when the provider changes, each provider block is
	  			// checked once per column.
	  			if (provider2 != provider1)
	  			{
	  				provider1 = provider2;
						// Every enabled filter whose provider id equals this row's provider is
						// tried in list order, and the first one that evaluates true ends the
						// search.
						for (RowFlpFilter rowFlpFilter : (ArrayList<RowFlpFilter>)options.getFilters())
	  				{
	  					if (rowFlpFilter.isEnabled() && (rowFlpFilter.getProviderId() == provider2.getFieldDataProviderId()))
	  					{
	  						// Set as soon as any filter applies to a scanned provider, even if the
	  						// slot is null or the filter evaluates false.
	  						foundCompatible = true;
	  						Slot slot = model.getSlot(rowIndex, colIndex);
	  						if (slot != null)
	  						{
	  	  					FilterField filterField = rowFlpFilter.getFilterField();
	  	  					ExtIterator modifiedIter = getFilteredIterator(rowIter2, filterField, provider2);
	  	  					if (filterField.evaluate(sandbox, provider2, slot, modifiedIter))
	  	  					{
												applyMatch(rowIter2, colIndex);
												return;
	  	  					}
	  						}
	  					}
	  				}
	  			}
	  			rowIter2.next();
				}
  			// Clearing provider1 makes the first row of the next column count as a provider
  			// change, so that row is tested too.
  			rowIter2.reset();
  			provider1 = null;
  		}
  		// The notice appears only when no scanned provider had an enabled filter; if filters
  		// applied but none matched, search ends without a message.
  		if (foundCompatible == false)
  		{
  			MessageDialog.showNotice(resourceBundle, "No_compatible_rows_found");
  		}
		}

		
		/**
		 * Both overrides return null, and the dialog passes them to its grid unchanged.
		 */
		@Override
		public FieldListProvider[] getColumnProviders() {
			return null;
		}


		@Override
		public FieldListProvider[] getRowProviders() {
			return null;
		}
  }
	
	/**
	 * Grid listing the row filters, with a "Use" check box column in front
	 * and a "Filter" expression column at the end.
	 */
	static class RowFilterObjectGrid
		extends RowFieldObjectGrid
	{
		/**
		 * Help texts are set on the inherited row-object and category columns before Use is
		 * inserted at index 0 and Filter is appended, so the loop touches only inherited columns.
		 * The column count is then reset to the enlarged list.
		 */
		public RowFilterObjectGrid(Sandbox sandbox, FieldListProvider[] providers, FieldListProvider[] categoryProviders, LinkedNodeList objects, int minIndex, int maxIndex)
		{
			super(sandbox, providers, categoryProviders, objects, minIndex, maxIndex);
			
			setGridId("gridRowFilterObject");

			for (int i = 0; i < columns.size(); ++i)
			{
				ColumnObject colObj = (ColumnObject)columns.get(i);
				if (colObj instanceof RowFieldObjectGrid.RowObjectColumn)
				{
					colObj.setHelpText("fldOther.dlgOverAllocationSearch.RowObject");
				}
				else if (colObj instanceof RowFieldObjectGrid.CategoryColumn)
				{
					colObj.setHelpText("fldOther.dlgOverAllocationSearch.Category");
				}
			}
			
			ColumnObject colObj = new UseColumn();
			colObj.setHelpText("fldOther.dlgOverAllocationSearch.Use");
			columns.add(0, colObj);
			
			colObj = new FilterColumn(sandbox);
			colObj.setHelpText("fldOther.dlgOverAllocationSearch.Filter");
			columns.add(colObj);
			
			setColumnCount(columns.size());
			setVisibleRowCount(4);

			GridColumnModel columnModel = getGridColumnModel();
			
			// moveColumn receives 60 for Use, 120 for each inherited column and 240 for Filter;
			// after the insertions, the last index is Filter.
			columnModel.moveColumn(0, 60);
			
			for (int i = 1; i < columns.size() - 1; ++i)
			{
				columnModel.moveColumn(i, 120);
			}
			columnModel.moveColumn(columns.size() - 1, 240);
		}
		
		/**
		 * Builds a filter over the provider whose only node is the boolean constant true.
		 */
		private static FilterField createDefaultFilter(Sandbox sandbox, FieldListProvider provider)
		{
			FilterFieldBuilder builder = new FilterFieldBuilder(sandbox, provider);
			LinkedNodeList filterNodes = new LinkedNodeList();
			filterNodes.add(new ConstantField(new FieldBooleanData(sandbox, true)));
			FilterField defaultFilter = builder.buildFilter(null, "", -1, 4, filterNodes, FieldDataOperator.getParentOperator());
			return defaultFilter;
		}
		
		@Override
		public Object createRowObject()
		{
			// A new row starts enabled and tied to the first row provider's id, with a default
			// filter built from the first category provider, so both arrays need at least one
			// element.
			RowFlpFilter filter = new RowFlpFilter(true, rowProviders[0].getFieldDataProviderId(), createDefaultFilter(sandbox, categoryProviders[0]));
			return new RowObject(sandbox, filter, providerMode, providerFlags);
		}
		
		public static FilterField buildFilter(Sandbox sandbox, FieldListProvider provider)
		{
			return createDefaultFilter(sandbox, provider);
		}
		
		/**
		 * A grid row backed by a RowFlpFilter.
		 */
		static class RowObject
			implements RowFieldObject
		{
			private Sandbox sandbox;
			private RowFlpFilter filter;
			/**
			 * Index pair passed to getFieldIterator when setProvider picks a replacement field.
			 */
			private int minIndex;
			private int maxIndex;
			
			public RowObject(Sandbox sandbox, RowFlpFilter filter, int minIndex, int maxIndex)
			{
				this.sandbox = sandbox;
				this.filter = filter;
				this.minIndex = minIndex;
				this.maxIndex = maxIndex;
			}
			
			/**
			 * Offers a fresh default filter for the given provider rather than anything stored on
			 * the row.
			 */
			@Override
			public Object findValueFor(FieldListProvider provider)
			{
				return RowFilterObjectGrid.buildFilter(sandbox, provider);
			}
			
			@Override
			public Object getObject()
			{
				return filter.getFilterField();
			}

			/**
			 * Looked up from the sandbox by the stored id on each call.
			 */
			@Override
			public FieldListProvider getProvider()
			{
				return sandbox.getFieldListProvider(filter.getProviderId());
			}
			
			@Override
			public void setObject(Object object)
			{
				filter.setFilterField((FilterField)object);
			}
			
			@Override
			public Field getField()
			{
				return (Field)getObject();
			}
			
			/**
			 * Stores the new provider id first. The current field is kept when it already uses
			 * that provider or when the conversion matrix entry for the pair is -1; otherwise it
			 * is replaced by the first field the provider yields for minIndex and maxIndex, or by
			 * null if there is none. Example: field on provider 2, new provider 3, matrix[3][2] is
			 * 0, so the field is replaced.
			 */
			@Override
			public void setProvider(FieldListProvider provider)
			{
				filter.setProviderId(provider.getFieldDataProviderId());
				Field field = getField();
				if (field != null)
				{
					if (field.getProviderId() == provider.getFieldDataProviderId())
					{
						return;
					}
					if (FieldListProvider.conversionMatrix[provider.getFieldDataProviderId()][field.getProviderId()] == -1)
					{
						return;
					}
				}
				ExtIterator itr = provider.getFieldIterator(minIndex, maxIndex);
				// Reset before reading so the first element is taken regardless of the iterator's
				// earlier position.
				itr.reset();
				if (itr.hasNext())
				{
					setObject(itr.next());
				}
				else
				{
					setObject((Object)null);
				}
			}
			
			public RowFlpFilter getFilter()
			{
				return filter;
			}
		}
		
		/**
		 * Check box column that enables or disables a row's filter.
		 */
		public static class UseColumn
			extends ColumnObject
		{
			public UseColumn()
			{
				super(OverAllocationSearchDialog.resourceBundle, "Use", null);
			}
			
			/**
			 * Only Boolean values are accepted; anything else leaves the filter unchanged and
			 * reports false.
			 */
			@Override
			public boolean setValue(Object object, Object value)
			{
				RowObject rowObject = (RowObject)object;
				if (value instanceof Boolean)
				{
					rowObject.getFilter().setEnabled(((Boolean)value).booleanValue());
					return true;
				}
				else
				{
					return false;
				}
			}
			
			@Override
			public Object getValue(Object object)
			{
				// An empty row reads as unchecked.
				RowObject rowObject = (RowObject)object;
				return new Boolean(rowObject != null ? rowObject.getFilter().isEnabled() : false);
			}
		}
		
		/**
		 * Column showing a row's filter expression, edited through a
		 * FilterGridCellEditor.
		 */
		class FilterColumn
			extends ColumnObject
		{
			public Sandbox sandbox;
			private GridCellWithButtonRenderer renderer;
			
			public FilterColumn(Sandbox sandbox)
			{
				super(OverAllocationSearchDialog.resourceBundle, "Filter", null);
				this.sandbox = sandbox;
			}
			
			/**
			 * Direct cell writes are refused; the expression changes only through the editor's
			 * FilterProvider.
			 */
			@Override
			public boolean setValue(Object rowObject, Object value)
			{
				return false;
			}
			
			@Override
			public Object getValue(Object rowObject)
			{
				// Empty rows display an empty string.
				return rowObject != null ? ((RowObject)rowObject).getField() : "";
			}
			
			@Override
			public GridCellRenderer createCellRenderer(RowObjectGrid grid, int rowIndex, int columnIndex, Object rowObject)
			{
				// One renderer is created lazily and reused for every cell in this column.
				if (renderer == null)
				{
					renderer = new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());
				}
				return renderer;
			}
			
			/**
			 * Bridges the cell editor to a row's filter field. setExpression reports success even
			 * when there is no row, in which case nothing is stored.
			 */
			protected class FilterProvider implements MutableExpressionProvider
			{
				public Object rowObject;
				
				public FilterProvider(Object rowObject)
				{
					this.rowObject = rowObject;
				}
				
				@Override
				public ExpressionField getExpression()
				{
					// The row's field must be an ExpressionField or null for this cast.
					return rowObject != null ? (ExpressionField)((RowObject)rowObject).getField() : null;
				}
				
				@Override
				public boolean setExpression(ExpressionField field)
				{
					if (rowObject != null)
					{
						((RowObject)rowObject).setObject(field);
					}
					return true;
				}
			}
			
			/**
			 * Editing an empty row creates a row object up front so the editor has a filter to
			 * work on, but that object goes into the grid only when the expression changes, so
			 * opening the editor alone adds no row. The editor's provider is looked up from the
			 * row field's provider id, so that field must not be null.
			 */
			@Override
			public GridCellEditor createCellEditor(final RowObjectGrid grid, final int row, final int column, final Object rowObject_1)
			{
				final Object rowObject = rowObject_1 != null ? rowObject_1 : grid.createRowObject();
				final boolean newRow = rowObject_1 == null;
				return new FilterGridCellEditor(sandbox, sandbox.getFieldListProvider(((RowObject)rowObject).getField().getProviderId()), new FilterProvider(rowObject), false)
				{
					@Override
					public void onExpressionChanged(ExpressionField expression)
					{
						if (newRow)
						{
							grid.setRowObject(row, rowObject);
							grid.repaint();
						}
					}
				};
			}
		}
	}
  /**
   * Persistent per-provider filter made of an enabled flag, the id of the provider whose rows it
   * applies to, and the filter field to evaluate.
   */
  static public class RowFlpFilter
  	implements Externalizable, ItemReferencer
  {
  	public static final long serialVersionUID = 1;
  	private boolean enabled;
  	private int providerId;
  	private Field field;
  	
  	/**
  	 * Public no-argument constructor required by Externalizable; it gives a disabled filter with
  	 * provider id -1 and no field.
  	 */
  	public RowFlpFilter()
  	{
  		this(false, -1, null);
  	}
  	
  	public RowFlpFilter(boolean enabled, int providerId, FilterField field)
  	{
  		this.enabled = enabled;
  		this.providerId = providerId;
  		this.field = field;
  	}
  	/**
  	 * Fields with a negative id are cloned and others are shared by reference; the source must
  	 * have a non-null field.
  	 */
  	public RowFlpFilter(RowFlpFilter filter)
  	{
  		enabled = filter.enabled;
  		providerId = filter.providerId;
  		field = filter.field.getFieldId() < 0 ? (Field)filter.field.clone() : filter.field;
  	}

    @Override
    public Object clone()
    {
    	return new RowFlpFilter(this);
    }
    
    /**
     * Writes a leading int 0, then the enabled flag, the provider id, and the field's reference
     * object rather than the field itself; readExternal reads them back in the same order.
     */
    @Override
    public void writeExternal(ObjectOutput out)
    	throws IOException
    {
    	out.writeInt(0);
    	out.writeBoolean(enabled);
    	out.writeInt(providerId);
    	out.writeObject(field != null ? field.getReference() : null);
    }
    
    @Override
    public void readExternal(ObjectInput in)
    	throws IOException, ClassNotFoundException
    {
    	// The leading int is read and discarded.
    	in.readInt();
    	enabled = in.readBoolean();
    	providerId = in.readInt();
    	// Holds the object written by writeExternal until resolveField replaces it with the
    	// sandbox's matching field.
    	field = (Field)in.readObject();
    }
    
  	/**
  	 * Returns false when no match is found, which leaves field null.
  	 */
  	public boolean resolveField(Sandbox sandbox)
  	{
      field = FieldSandboxUtilities.resolveMatchingField(sandbox, field);
  		return field != null ? true : false;
  	}
    
    @Override
    public boolean referencesItem(Object item)
    {
    	return Field.refersTo(field, item);
    }
  	
  	public boolean isEnabled()
  	{
  		return enabled;
  	}
  	
  	public void setEnabled(boolean enabled)
  	{
  		this.enabled = enabled;
  	}
  	
  	public int getProviderId()
  	{
  		return providerId;
  	}
  	
  	public void setProviderId(int providerId)
  	{
  		this.providerId = providerId;
  	}
  	
  	public FilterField getFilterField()
  	{
  		return (FilterField)field;
  	}
  	
  	public void setFilterField(FilterField field)
  	{
  		this.field = field;
  	}
  }

  /**
   * Numbered set of row filters, kept in list order, that the dialog edits and passes to the
   * Finder.
   */
  static public class Options
  	implements Externalizable, ItemReferencer
  {
  	public static final long serialVersionUID = 1;
  	private int id;
  	/**
  	 * Raw list of RowFlpFilter; getFilters exposes this same list, so callers change it directly.
  	 */
  	private ArrayList filters;
  	
  	public Options()
  	{
  		this(-1);
  	}
  	public Options(int id)
  	{
  		this.id = id;
  		filters = new ArrayList();
  	}
  	/**
  	 * Deep copy: each filter is cloned through RowFlpFilter's copy constructor.
  	 */
  	public Options(Options options)
  	{
  		id = options.id;
  		filters = new ArrayList();
  		for (RowFlpFilter rowFlpFilter : (ArrayList<RowFlpFilter>)options.filters)
  		{
  			filters.add(rowFlpFilter.clone());
  		}
  	}
    
    @Override
    public Object clone()
    {
    	return new Options(this);
    }
    
    @Override
    public void writeExternal(ObjectOutput out)
    	throws IOException
    {
    	// Writes a leading int 0, the id, the count, then each filter object; readExternal mirrors
    	// this order.
    	out.writeInt(0);
    	out.writeInt(id);
    	out.writeInt(filters.size());
    	for (Object filter : filters)
    	{
    		out.writeObject(filter);
    	}
    }

    @Override
    public void readExternal(ObjectInput in)
    	throws IOException, ClassNotFoundException
    {
    	in.readInt();
    	id = in.readInt();
    	// Cleared first so that reading into a used instance does not append to old filters.
    	filters.clear();
    	int count = in.readInt();
    	for (int n = 0; n < count; ++n)
    	{
    		filters.add(in.readObject());
    	}
    }
    
    public void addFilter(RowFlpFilter filter)
    {
    	filters.add(filter);
    }
    
  	/**
  	 * Drops every filter whose field cannot be resolved in the sandbox; always returns true.
  	 */
  	public boolean pruneFilters(Sandbox sandbox)
  	{
  		for (Iterator iter = filters.iterator(); iter.hasNext();)
  		{
  			RowFlpFilter filter = (RowFlpFilter)iter.next();
  			if (!filter.resolveField(sandbox))
  			{
  				iter.remove();
  			}
  		}
  		return true;
  	}
    
    @Override
    public boolean referencesItem(Object item)
    {
    	for (RowFlpFilter filter : (ArrayList<RowFlpFilter>)filters)
    	{
    		if (filter.referencesItem(item))
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
    public ArrayList getFilters()
    {
    	return filters;
    }
    
  	/**
  	 * Static accessor that OptionsList uses to match ids.
  	 */
  	public static int getId(Options options)
  	{
  		return options.id;
  	}
  }

  /**
   * Collection of Options, each looked up by id through a linear search.
   */
  static public class OptionsList
  	implements Externalizable, ItemReferencer
  {
  	public static final long serialVersionUID = 1;
  	private ArrayList options;
  	
  	public OptionsList()
  	{
  		options = new ArrayList();
  	}
  	
  	/**
  	 * Replaces the contents with clones of the other list's options, so the two lists share no
  	 * Options or RowFlpFilter objects.
  	 */
  	public void copyFrom(OptionsList optionsList)
  	{
  		options.clear();
  		for (Options option : (ArrayList<Options>)optionsList.options)
  		{
  			options.add(option.clone());
  		}
  	}

    @Override
    public void writeExternal(ObjectOutput out)
    	throws IOException
    {
    	out.writeInt(0);
    	out.writeInt(options.size());
    	for (Options option : (ArrayList<Options>)options)
    	{
    		out.writeObject(option);
    	}
    }
    
    @Override
    public void readExternal(ObjectInput in)
    	throws IOException, ClassNotFoundException
    {
    	// Unlike Options.readExternal, this does not clear the list, so the entries read are
    	// appended to any already present.
    	in.readInt();
    	int count = in.readInt();
    	for (int n = 0; n < count; ++n)
    	{
    		options.add(in.readObject());
    	}
    }
    
    /**
     * Never returns null: an unknown id gets a new empty Options that is stored, so later calls
     * with the same id return that same object.
     */
    public Options getOptions(int id)
    {
    	for (Options option : (ArrayList<Options>)options)
    	{
    		if (Options.getId(option) == id)
    		{
    			return option;
    		}
    	}
    	Options option = new Options(id);
    	options.add(option);
    	return option;
    }
    
  	/**
  	 * Removes unresolved filters from every Options in the list.
  	 */
  	public void applySandbox(Sandbox sandbox)
  	{
  		for (Options option : (ArrayList<Options>)options)
  		{
  			option.pruneFilters(sandbox);
  		}
  	}
    
    @Override
    public boolean referencesItem(Object item)
    {
    	for (Options filters : (ArrayList<Options>)options)
    	{
    		if (filters.referencesItem(item))
    		{
    			return true;
    		}
    	}
    	return false;
    }
  }
}
