/*
 * Supplies rows and cells to a spreadsheet grid from a list of field data providers, one per item,
 * where each item spans rowsPerItem grid rows and only the first row of each item shows values or
 * accepts edits. refresh builds that list from the iterator provider for the block's view,
 * applying the filter and an optional group/sort, and on later calls reconciles the existing list
 * by object identity, so current order is kept and new items are appended. Cell lookups map a row
 * to its item's provider and, when a column's field belongs to a related provider, resolve or
 * create the linked one. Iteration and creation run between pushProvider and popProvider, which
 * temporarily install this model's iterator provider and a context on the sandbox and must be
 * called as a pair. Edits lock the provider first, and data changes notify the enclosing report
 * panel and repaint.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.ViewField;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.ViewHash;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridComparator;
import com.selsaza.psnext.spreadsheet.FieldColumn;
import com.selsaza.psnext.spreadsheet.FieldGridComparator;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.awt.Container;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Stack;
import java.util.Vector;

import javax.swing.event.ChangeEvent;

/**
 * A simple data model for the SimpleFieldInputGrid spreadsheet.
 */ 
public class SimpleFieldInputGridDataModel extends FieldGridDataModel
	implements GridDataListener, ScrollListener {

	public SimpleFieldInputGrid.SimpleFieldInputGridColumnModel columnModel;
	private FieldIteratorProvider iteratorProvider;
	/**
	 * One element per item, in display order; null until the first refresh, then reconciled by
	 * refresh and reordered in place by sortBy.
	 */
	public Vector providers;
	public GridBlock block;
	public boolean readOnly = false;
	public EditableFieldModel fieldModel;
	public Grid grid;
	/**
	 * Grid rows per item; grid row r belongs to item r / rowsPerItem.
	 */
	public int rowsPerItem = 1;
	/**
	 * Found lazily by fireProviderChanged from the grid's parent chain and cached from then on.
	 */
	public MasterReport.ReportPanel reportPanel;
	
	public SimpleFieldInputGridDataModel(FieldIteratorProvider iteratorProvider,
										SimpleFieldInputGrid.SimpleFieldInputGridColumnModel columnModel,
										GridBlock block) {
		super(iteratorProvider.getSandbox());
		this.iteratorProvider = iteratorProvider;
		this.columnModel = columnModel;
		this.block = block;
		
		// Builds the initial provider list so row counts are available as soon as the model
		// exists.
		refresh();
	}
	
	/**
	 * @param rowsPerItem The rowsPerItem to set.
	 */
	public void setRowsPerItem(int rowsPerItem) {
		// Clamped to at least 1 because rows are divided and taken modulo by this value; 0 would
		// make isPrimaryRow and getProviderAt throw ArithmeticException.
		this.rowsPerItem = Math.max(1, rowsPerItem);
	}

	@Override
	public void scrolled(ScrollEvent evt) {
		// Only events with xOffset 2 are followed, and only after setGrid has attached a grid.
		if (evt.xOffset == 2 && grid != null) {
			grid.scrollTo(evt.yOffset);
		}
	}

	@Override
	public FieldGridComparator getComparator() {
		// Rebuilds a comparator from the sort field and direction remembered in the column model;
		// null means no sort has been chosen, so reSort leaves the order alone.
		if (columnModel.getField() != null) {
			return new DefaultFieldGridComparator(getSandbox(),
												columnModel.getField(),
												columnModel.isEnabled());
		}
		else {
			return null;
		}
	}
	
	/**
	 * Puts oldProvider back as the iterator provider's context for its own id, then installs the
	 * new field model (which refreshes), reapplies the remembered sort and repaints the whole
	 * grid.
	 */
	public void replaceProvider(FieldDataProvider oldProvider, EditableFieldModel fieldModel) {
		if (oldProvider != null) {
			iteratorProvider.putContext(oldProvider.getFieldDataProviderId(), (Object)oldProvider);
		}
		setFieldModel(fieldModel);
		reSort();
		if (grid != null) {
			grid.repaintCells(-1, -1, -1, -1);
		}
	}
	
	/**
	 * Sorts providers in place and records the comparator's field and direction in the column
	 * model, so a later getComparator or reSort reproduces the same order; a null comparator
	 * changes nothing.
	 */
	private void sortBy(FieldGridComparator cmp) {
		if (cmp != null) {
			Collections.sort(providers, cmp);
			columnModel.setField(cmp.getField());
			columnModel.setEnabled(cmp.isAscending());
		}
	}
	
	@Override
	public void sortByColumn(int column) {
		Field f = columnModel.getField(column);
		if (f != null) {
			// The third argument is true unless isSortField reports f, and sortBy stores it as the
			// ascending flag.
			sortBy(new DefaultFieldGridComparator(getSandbox(), f, !isSortField(f)));
		}
	}
	
	@Override
	public void reSort() {
		sortBy(getComparator());
	}
	
	public boolean isPrimaryRow(int row) {
		// With rowsPerItem 3, rows 0, 3 and 6 are primary, while rows 1, 2, 4 and 5 are
		// continuation rows of the items above.
		return row % rowsPerItem == 0;
	}

	@Override
	public Object getCellValue(int row, int col) {
		if (isPrimaryRow(row)) {
			return super.getCellValue(row, col);
		}
		// Continuation rows of an item display as empty text.
		return "";
	}
	
	@Override
	public boolean setCellValue(Object obj, int row, int col) {
		// create is false, so a row without an item gives null and skips locking.
		FieldDataProvider prov = getProvider(row, col, false);
		if (prov instanceof Locker) {
			// A provider that cannot be locked rejects the edit before any value is written.
			if (!Locker.Helper.tryLock((Locker)prov)) {
				return false;
			}
			if (prov instanceof OrganizedPO) {
				((OrganizedPO)prov).setDBstate(3);
			}
		}
		return super.setCellValue(obj, row, col);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Any failing check makes the cell read-only; the provider is fetched only after the cheap
		// mode, flag and row checks pass.
		if (getSandbox().mode == 256L) {
			return false;
		}
		if (readOnly) {
			return false;
		}
		if (row < 0 || col < 0 || !isPrimaryRow(row)) {
			return false;
		}
		FieldDataProvider prov = getProvider(row, col, false);
		Field f = getField(row, col, prov);
		if (f == null) {
			return false;
		}
		if (!SimpleFieldInputGrid.isAcceptedType(f.getProviderId(), getSandbox().mode)) {
			return false;
		}
		// A provider whose id differs from the field's provider id is dropped, so the editability
		// checks below receive null instead of a mismatched provider.
		if (prov != null && f.getProviderId() != prov.getFieldDataProviderId()) {
			prov = null;
		}
		if (fieldModel != null) {
			return fieldModel.isEditable(getSandbox(), prov, f, getSlot(row, col));
		}
		else {
			// Without a field model, a missing provider is only accepted when the field belongs to
			// the block's own provider.
			if (prov == null && f.getProviderId() != block.getProviderId()) {
				return false;
			}
			return f.isWritable(getSandbox(), prov, getSlot(row, col), null);
		}
	}

	@Override
	public int getFrozenColumnCount() {
		// block must be a PrimitiveBlock here and wherever viewDefinitionId is read, or the cast
		// throws ClassCastException.
		return MasterReport.ReportPanel.frozenColumnsFor(((PrimitiveBlock)block).viewDefinitionId);
	}

	public void setFieldModel(EditableFieldModel fieldModel) {
		this.fieldModel = fieldModel;
		refresh();
	}

	/**
	 * Map key wrapper that matches by reference identity while hashing with the object's own
	 * hashCode; equals also accepts an unwrapped object, and a null key throws in hashCode.
	 */
	class EqualsKey {
		public Object key;
		public EqualsKey(Object key) {
			this.key = key;
		}
		@Override
		public int hashCode() {
			return key.hashCode();
		}
		@Override
		public boolean equals(Object anotherKey) {
			if (anotherKey instanceof EqualsKey) {
				anotherKey = ((EqualsKey)anotherKey).key;
			}
			return anotherKey == key;
		}
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// The view's context is pushed around iteratorFor so the iterator is built with the
		// getPreviousOr value for that view; the finally block restores the sandbox's iterator
		// provider and context even if iteratorFor throws.
		Stack stack = pushProvider(
				((PrimitiveBlock)block).viewDefinitionId, 
				iteratorProvider.getPreviousOr(((PrimitiveBlock)block).viewDefinitionId));
		ExtIterator iter = null;
		try {
			iter = iteratorProvider.iteratorFor(block.getSource(), block);
		}
		finally {
			popProvider(((PrimitiveBlock)block).viewDefinitionId, stack);
		}
		// Filtering, then grouping or sorting, wrap the base iterator after the context has
		// already been restored.
		iter = iteratorProvider.filterIterator(iter, block);

		if (block.getGroupBy() != null
			|| block.getSortBy() != null) 
		{
			iter = GroupBySortIterator.groupBySort(iteratorProvider, iter, block);
		}
		
		// Reconciles by identity: old [A, B, C] and fresh [C, D, A] give [A, C, D], dropping B,
		// keeping A and C in their old places and appending D.
		if (providers != null) {
			iter.reset();
			HashMap lst = new LinkedHashMap();
			while (iter.hasNext()) {
				Object o = iter.next();
				lst.put(new EqualsKey(o), o);
			}
			ListIterator lit = providers.listIterator();
			while (lit.hasNext()) {
				Object p = lit.next();
				p = lst.remove(new EqualsKey(p));
				if (p == null) {
					lit.remove();
				}
				else {
					lit.set(p);
				}
			}
			for (Iterator it = lst.values().iterator(); it.hasNext(); ) {
				providers.add(it.next());
			}
		}
		else {
			iter.reset();
			providers = new Vector();
			if (iter.hasNext()) {
				while (iter.hasNext()) {
					providers.add(iter.next());
				}
			}
		}
	}

	public void removeRow(int row) {
		// Discards the row's data: a view-backed provider is evicted from the cache and the view's
		// current provider cleared; otherwise pending delayed saves for the view are discarded or,
		// when there are none, the view's hash is cleared. The list is then refreshed and
		// re-sorted.
		FieldDataProvider prov = getProvider(row, -1, false);
		if (prov instanceof ViewFieldDataProvider) {
			((ViewFieldDataProvider)prov).evictFromCache(getSandbox());
			getSandbox().setCurrent(((PrimitiveBlock)block).viewDefinitionId, (FieldDataProvider)null);
		}
		else {
			DelayedSaveProvider.DelayedSave save = null;
			ViewFieldListProvider flp = getSandbox().getViewFieldListProvider(((PrimitiveBlock)block).viewDefinitionId);
			if (flp != null) {
				FieldDataProvider fdpc = iteratorProvider.getCurrent(flp.getViewType());
				if (fdpc instanceof DelayedSaveProvider) {
					save = ((ViewFieldDataProvider)fdpc).getDelayedSave2();
				}
			}
			if (save != null) {
				save.discardPending(((PrimitiveBlock)block).viewDefinitionId);
			}
			else {
				ViewHash h = getSandbox().getViewHash(((PrimitiveBlock)block).viewDefinitionId);
				if (h != null) {
					h.clear();
				}
			}
		}
		refresh();
		reSort();
	}
	
	@Override
	public Field getField(int row, int col, FieldDataProvider prov) {
		return columnModel.getField(col);
	}

	@Override
	public int getNumRows() {
		// Every item takes rowsPerItem rows, the new-item row included: 4 from countRows with
		// rowsPerItem 2 gives 8 grid rows.
		return countRows() * rowsPerItem;
	}

	/**
	 * Counts the item rows, plus one extra row for a new item when
	 * the view allows adding rows.
	 */
	public int countRows() {
		if (providers != null) {
			boolean hasReal = false;
			// n+1 is the item count and n+2 adds the new-item row; with 5 providers the result is
			// 5 or 6.
			int n = providers.size()-1;
			if (getSandbox().mode != 256L
				&& block != null
				&& getSandbox().isAddAllowed(((PrimitiveBlock)block).viewDefinitionId) ) 
			{
				// Only negative view ids check the primary key: every key field that is not an ID
				// column must be a shown column or have non-aggregatable current data, otherwise
				// no new-item row is offered.
				if (((PrimitiveBlock)block).viewDefinitionId < 0) {
					ViewDefinition def = getSandbox().getViewDefinition((long)((PrimitiveBlock)block).viewDefinitionId);
					for (Iterator fi = def.getPrimaryKeyFields().iterator(); fi.hasNext(); ) {
						ViewField vf = (ViewField)fi.next();
						if (vf.getColDef().isExternalID()
							|| vf.getColDef().isInternalID())
						{
							continue;
						}
						else if (vf.getFieldId() == 99) {
							// A key field with field id 99 counts as real without fetching data.
							hasReal = true;
						}
						else {
							FieldData dta = vf.fetchData(getSandbox(), getSandbox().getCurrent(def.getType()), (Slot)null);
							boolean colExists = columnModel.findColumn(vf) == null ? false : true; 
							if ((dta != null && !dta.isAggregatable()) || colExists)
							{
								// A shown key column counts as real unless isOptionOne is set.
								if (colExists && !vf.isOptionOne()) {
									hasReal = true;
								}
								continue;
							}
							else {
								return n+1;
							}
						}
					}
					// With no real key field and exactly one existing item, no extra row is added.
					if (!hasReal && providers.size() == 1) {
						return n+1;
					}
				}
				// Positive view ids, and negative ones that pass the key checks, get the extra
				// row.
				hasReal = true;
			}
			if (hasReal) {
				return n+2;
			}
			else {
				return n+1;
			}
		}
		else {
			return 0;
		}
	}
	
	@Override
	public int getNumColumns() {
		return columnModel.getFieldCount();
	}
	
	public FieldDataProvider getProviderAt(int r) {
		// With rowsPerItem 2, row 5 maps to item 2; rows past the last item, such as the new-item
		// row, give null.
		int row = r / rowsPerItem;
		if (providers == null || row < 0) {
			return null;
		}
		if (row >= providers.size()) {
			return null;
		}
		return (FieldDataProvider)providers.get(row);
	}
	
	/** Puts the provider of the row's item in place (the rows of one item share it). */
	@Override
	public void setProvider(int r, int col, FieldDataProvider provider) {
		// Rows outside the list, such as the new-item row, are ignored.
		int row = r / rowsPerItem;
		if (providers != null && row >= 0 && row < providers.size()) {
			providers.set(row, provider);
		}
	}

	/**
	 * Returns the FieldDataProvider at the specified row
	 */
	@Override
	public FieldDataProvider getProvider(int r, int col, boolean create) {
		FieldDataProvider prov = getProviderAt(r);
		// Creating for an empty row asks the sandbox for a new provider and refreshes so the list
		// picks it up.
		if (prov == null && create) {
			prov = getSandbox().newProvider(((PrimitiveBlock)block).viewDefinitionId);
			refresh();
		}
		Field f = getField(r, col, null);
		// When the column's field belongs to another provider id that has relation 1 to the row's,
		// the linked provider is returned instead, created under the row's context if create is
		// set and none exists; for any other relation the row's own provider is returned.
		if (f != null && prov != null && f.getProviderId() != prov.getFieldDataProviderId()) {
			if (getSandbox().getProviderDefinition(prov.getFieldDataProviderId()).getRelation(getSandbox(), f.getProviderId()) == 1) {
				FieldDataProvider fprov =
					FieldIteratorProvider.resolveFieldDataProvider(getSandbox(),
																prov,
																f.getProviderId());
				if (fprov == null && create) {
					Stack stack = pushProvider(prov.getFieldDataProviderId(), prov);
					try {
						fprov = getSandbox().createLinkedProvider(f.getProviderId(), iteratorProvider);
					}
					finally {
						popProvider(prov.getFieldDataProviderId(), stack);
					}
					refresh();
				}
				// Null when create is false and no linked provider exists.
				return fprov;
			}
		}
		return prov;
	}

	@Override
	public void onCellPut(int row, int col, FieldDataProvider prov, Field field, boolean created) {
	}
	
	@Override
	public void onDataChanged(GridDataEvent data) {
		// -1 means no id found yet; the delayed save's provider id takes precedence over the
		// column field's provider id.
		int fdpid = -1;
		FieldDataProvider prov = getProvider(data.row, data.column, false);
		if (prov instanceof ViewFieldDataProvider) {
			DelayedSaveProvider.DelayedSave save = 
				((ViewFieldDataProvider)prov).getDelayedSave2();
			if (save != null) {
				fdpid = save.getFieldDataProviderId2();
			}
		}
		if (fdpid < 0) {
			fdpid = getField(data.row, data.column, null).getProviderId();
		}
		fireProviderChanged(fdpid);
	}

	/**
	 * Nothing happens before setGrid; a negative id falls back to the block's provider id, and the
	 * grid is repainted whether or not a report panel was found.
	 */
	public void fireProviderChanged(int fdpid) {
		if (grid != null) {
			if (reportPanel == null) {
				Container cont = grid.getParent();
				while (cont != null) {
					if (cont instanceof MasterReport.ReportPanel) {
						reportPanel = (MasterReport.ReportPanel)cont;
						break;
					}
					cont = cont.getParent();
				}
			}
			if (reportPanel != null) {
				if (fdpid > -1) {
					reportPanel.notifyChanged(fdpid, new ChangeEvent(reportPanel));
				}
				else {
					reportPanel.notifyChanged(block.getProviderId(), new ChangeEvent(reportPanel));
				}
			}
			grid.repaintCells(-1, -1, -1, -1);
		}
	}
	
	public void setGrid(Grid grid) {
		this.grid = grid;
	}
	
	@Override
	public boolean isSortable() {
		return false;
	}

	@Override
	public ExtIterator getIterator(int row, int col, Field f, FieldDataProvider prov) {
		if (f instanceof ConstantField) {
			return null;
		}
		else if (f == null || f.getProviderId() == 0) {
			return null;
		}
		else {
			if (prov == null) {
				return null;
			}
			else {
				int id = prov.getFieldDataProviderId();
				Stack stack = pushProvider(id, prov);
				try {
					return iteratorProvider.buildSummaryIterator(prov, f.getProviderId(), null);
				}
				finally {
					popProvider(id, stack);
				}
			}
		}
	}
	
	/**
	 * Saves the sandbox's iterator provider and this id's current context on a new stack, then
	 * installs newProvider and this model's iterator provider; the stack must go to popProvider
	 * with the same id.
	 */
	public Stack pushProvider(int id, FieldDataProvider newProvider) {
		Stack stack = new Stack();
		stack.push(getSandbox().currentIteratorProvider);
		stack.push(iteratorProvider.getCurrent(id));
		iteratorProvider.setContext(id, (Object)newProvider);
		getSandbox().currentIteratorProvider = iteratorProvider;
		return stack;
	}
	
	public void popProvider(int id, Stack stack) {
		// Pops in the reverse of push order: the id's context first, then the sandbox's iterator
		// provider.
		iteratorProvider.putContext(id, stack.pop());
		getSandbox().currentIteratorProvider = (FieldIteratorProvider)stack.pop();
	}

	@Override
	public FieldDataOperator getOperator(int row, int col, Field f,
			FieldDataProvider prov) {
		// The column picks an operator by whether the field belongs directly to the row's
		// provider, false when there is no provider; other column types give null.
		FieldColumn column = columnModel.getColumn(col);
		if (column instanceof SimpleFieldInputGrid.SimpleFieldInputGridColumn) {
			return ((SimpleFieldInputGrid.SimpleFieldInputGridColumn)column)
				.resolveOperator(prov == null ? false :
					f != null && f.getProviderId() == prov.getFieldDataProviderId());
		}
		return null;
	}

	@Override
	public FieldFormat getFormat(int row, int col, Field f, FieldDataProvider prov) {
		FieldColumn column = columnModel.getColumn(col);
		if (column instanceof SimpleFieldInputGrid.SimpleFieldInputGridColumn) {
			return ((SimpleFieldInputGrid.SimpleFieldInputGridColumn)column)
				.getFormat();
		}
		// Other column types fall back to the field's default format, so f must be non-null here.
		return f.getDefaultFormat();
	}
	
}
