package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.CollectionExtIterator;

import java.util.Stack;
import java.util.ArrayList;

/**
 * DataModel that contains nested BasicHierarchicalCategories
 */
@SuppressWarnings("unchecked")
public class CategoryGridDataModel extends FieldGridDataModel implements GridDataListener, GridSelectionListener, FieldContext {

	private FieldGridColumnModel columnModel;
	private BasicHierarchicalCategory rootCategory;

	/**
	 * Categories removed from the tree
	 */
	private LinkedNodeList categories;
	private boolean readOnly;

	// internal ID used for the slot of the cells
	private long anchorId = -1L;

	/**
	 * Constructor
	 *
	 * @param root         the root category within this collection
	 * @param categories   the list of removed categories
	 * @param sandbox      the specific Sandbox for editing multiple sandboxes
	 * @param columnModel  the column model
	 */
	public CategoryGridDataModel(BasicHierarchicalCategory root, LinkedNodeList categories, Sandbox sandbox, FieldGridColumnModel columnModel) {
		super(sandbox);
		setColumnModel(columnModel);
		setRootCategory(root);
		setCategories(categories);
		setReadOnly(false);
	}

	/**
	 * Return the root category
	 */
	public BasicHierarchicalCategory getRootCategory(){
		return rootCategory;
	}

	public void setRootCategory(BasicHierarchicalCategory rootCat){
		rootCategory = rootCat;
	}

	/**
	 * Return the list of removed categories
	 */
	public LinkedNodeList getCategories() {
		return categories;
	}

	/**
	 * Set the list of removed categories
	 */
	private void setCategories(LinkedNodeList categoryList) {
		categories = categoryList;
	}

	/**
	 * Get the field context passed from the parent field table or form
	 */
	@Override
	public FieldContext getContext() {
		return this;
	}


	/**
	 * Set the internal ID of the anchor
	 */
	public void setAnchorId(long anchorId) {
		this.anchorId = anchorId;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Set the read only flag
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Return the column model
	 */
	private FieldGridColumnModel getColumnModel() {
		return columnModel;
	}

	/**
	 * Return a slot from the anchor to the anchor plus 1, if the anchor is not a null entry
	 */
	@Override
	public Slot getSlot(int rowNum, int colNum) {
		if (anchorId < 0) {
			return null;
		}
		return new Slot(anchorId, anchorId + 1);
	}

	/**
	 * Set the column model
	 */
	private void setColumnModel(FieldGridColumnModel columnModel) {
		this.columnModel = columnModel;
	}

	/**
	 * Return the number of columns in the outline grid
	 *
	 * @return the number of columns
	 * @see GridDataModel
	 */
	@Override
	public int getNumColumns() {
		return getColumnModel().getFieldCount();
	}

	/**
	 * Return the number of rows in the outline grid
	 *
	 * @return the number of rows in the table grid
	 * @see GridDataModel
	 */
	@Override
	public int getNumRows() {

		// one row for the root node and one for appending
		int numRows = 2;

		// add the sub-tree row count
		if (!getRootCategory().isExpanded()) {
			numRows += countRows(getRootCategory());
		}
		return numRows;
	}

	/**
	 * Test if a category is not the root
	 *
	 * @param	node	category to check
	 * @return true if node is not the root
	 */
	public boolean isNotRoot(BasicHierarchicalCategory node) {
		return node != getRootCategory();
	}

	/**
	 * Add a category to the delete list and, if recursive, all of its children.
	 *
	 * This will not reparent any children and should be used before removing
	 * the item from a parent.
	 */
	public void removeCategory(BasicHierarchicalCategory cat, boolean recursive) {

		// if the category has been saved to the DB, then copy it to the delete list
		if (cat.getDBstate() != 2) {
			getCategories().addLast2(cat);
		}

		// recursively dereference all children
		if (recursive && cat.hasChildren()) {
			ExtIterator it = cat.getChildren();
			for (it.toFirst() ; it.hasNext() ; ) {
				removeCategory((BasicHierarchicalCategory) it.next(), true);
			}
		}
	}

	/**
	 * Return the number of rows contained within a subtree
	 *
	 * @param	cat		root category
	 * @return the number of rows
	 */
	private int countRows(BasicHierarchicalCategory cat) {
		int rowCount = 0;
		if (cat.hasChildren()) {
			ExtIterator it = cat.getChildren();
			for (it.toFirst() ; it.hasNext() ; ) {
				BasicHierarchicalCategory item = (BasicHierarchicalCategory) it.next();

				// check the item for a folder, and that it is expanded
				if (item.hasChildren() && !item.isExpanded()) {
					rowCount += (1 + countRows(item));
				}
				else {
					// treat as a leaf node
					rowCount += 1;
				}
			}
		}
		return rowCount;
	}

	/**
	 * Return a particular field within a collection item
	 *
	 * @param row		row index
	 * @param col		column index
	 * @param data		field data provider
	 */
	@Override
	public Field getField(int row, int col, FieldDataProvider data) {
		return getColumnModel().getField(col);
	}

	/**
	 * Delete a category and remove it's children from it's hierarchy
	 *
	 * @param row			the current row
	 * @param col			the current column
	 * @param obj			the object that is the source of the property
	 */
	@Override
	public void setProvider(int row, int col, FieldDataProvider obj) {
		if (obj instanceof BasicHierarchicalCategory) {

			// recursively detach and delete all children
			if (((BasicHierarchicalCategory) obj).hasChildren()) {
				ExtIterator it = ((BasicHierarchicalCategory) obj).getChildren();
				it.toFirst();
				while (it.hasNext()) {
					setProvider(row, col, (BasicHierarchicalCategory) it.next());
				}
			}

			// test if the source has a parent, and if the item is to be deleted
			if (((BasicHierarchicalCategory) obj).getParentCategory() != null) {

				// remove the current category from the parent
				((BasicHierarchicalCategory) obj).getParentCategory().getChildList().removeWithIndex((BasicHierarchicalCategory) obj);
				((BasicHierarchicalCategory) obj).getParentCategory().markDirty(false);

				// if the category has been saved to the DB, then copy it to the delete list
				if (((BasicHierarchicalCategory) obj).getDBstate() != 2) {
					getCategories().addLast2(obj);
				}
			}
		}
	}

	/**
	 * Test if this particular cell is editable.
	 *
	 * @param row		the row
	 * @param col		the column
	 * @return true if the cell is editable
	 */
	@Override
	public boolean isCellEditable(int row, int col) {

		// get the corresponding field
		Field field = getField(row, col, null);
		if (!isReadOnly() && field != null && field instanceof BasicHierarchicalCategory.BasicNameField && row < getNumRows() - 1) {
			return true;
		}

		// if model is read-only, then return false
		if (isReadOnly()) {
			return false;
		}

		// for re-orgs, the field of provider 7 decides if the cell is writable
		if (getProvider(row, col, false) instanceof ReOrganization && field.getProviderId() == 7) {
			return field.isWritable(getSandbox(), getProvider(row, col, false), getSlot(row, col), null);
		}

		return super.isCellEditable(row, col);
	}

	/**
	 * The categories at the given rows, in row order (rows without one are skipped).
	 *
	 * @param rows		the rows
	 * @param create	true to create a new category past the last row
	 */
	public ExtIterator getRowProviders(int[] rows, boolean create) {
		ArrayList providers = new ArrayList();
		for (int i = 0; i < rows.length; i++) {
			FieldDataProvider provider = getProvider(rows[i], 0, create);
			if (provider != null)
				providers.add(provider);
		}
		return new CollectionExtIterator(providers);
	}

	/**
	 * Return the category at a row, creating and appending a new one past
	 * the last row if requested
	 *
	 * @param row		the row
	 * @param column	the column
	 * @param create	true to create a new category past the last row
	 */
	@Override
	public FieldDataProvider getProvider(int row, int column, boolean create) {

		// test the row against the number of rows in the root
		if (row < 0) {
			// invalid row
			return null;
		}
		else if (row == 0) {
			// return the root
			return getRootCategory();
		}

		// if the table is not expanded, then find the category linked to the input row
		Stack s = new Stack();
		int currentRowIndex = 0;
		if (getRootCategory().hasChildren() && !getRootCategory().isExpanded()) {

			// set an iterator to the root
			BasicHierarchicalCategory rec = getRootCategory();
			ExtIterator listIter = rec.getChildren();
			listIter.toFirst();
			if (listIter.hasNext()) {
				rec = (BasicHierarchicalCategory) listIter.next();
				currentRowIndex++;
			}

			while (currentRowIndex < row && rec != null) {
				if (rec.hasChildren() && !rec.isExpanded()) {
					// cache the current iterator
					s.push(listIter);

					// get an iterator to the next subtree
					listIter = rec.getChildren();
				}
				// check for another record within the current row
				if (listIter.hasNext()) {
					rec = (BasicHierarchicalCategory) listIter.next();
					currentRowIndex++;
				}
				else {

					// pop the cached iterator off the cache, and increment it
					while (!listIter.hasNext()) {
						if (s.isEmpty()) {

							// check the append flag
							if (create) {

								// create and append a new item to the parent of the current node,
								// otherwise as a child of the current category
								if (rec.getParentCategory() != null) {
									return rec.getParentCategory().createAndAddChild(getSandbox(), Client.getLock(1));
								}
								else {
									return rec.createAndAddChild(getSandbox(), Client.getLock(1));
								}
							}
							return null;
						}
						listIter = (ExtIterator) s.pop();
					}
					rec = (BasicHierarchicalCategory) listIter.next();
					currentRowIndex++;
				}
			}

			// return the currently selected item
			return rec;
		}
		else if (row == 1 && create) {

			// create and append a new item to the current category
			return getRootCategory().createAndAddChild(getSandbox(), Client.getLock(1));
		}

		return null;
	}

	/**
	 * Register the selected events
	 *
	 * @param event		the grid event
	 */
	@Override
	public void onDataChanged(GridDataEvent event) {
		refresh();

		// test if the event is from a grid,
		if (event.getSource() instanceof Grid) {

			// signal a GridSelectionEvent to be sent to the selection listeners
			((Grid) event.getSource()).fireSelectionEvent(new GridSelectionEvent(event.getSource(), 1, event.row, event.column));

			// refresh the grid
			((Grid) event.getSource()).refreshRegion(-1, -1, -1, -1);

			// get the category and mark it dirty
			BasicHierarchicalCategory cat = (BasicHierarchicalCategory) getProvider(event.row, event.column, false);
			if (cat != null) {
				cat.markDirty(false);
				cat.markModified();
			}
		}
	}

	/**
	 * Register the selected events <b>REQUIRED BY INTERFACE ONLY - DO NOT MODIFY<b>
	 *
	 * @param event		the grid event
	 * @see FieldGrid
	 */
	@Override
	public void onSelectionChanged(GridSelectionEvent event) {
	}
}
