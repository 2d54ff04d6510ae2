package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.BlobInputStream;
import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditDialog;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.GridTransferData;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableOutlineNode;
import com.selsaza.psnext.util.OutlineNode;

import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * A hierarchical field grid
 *
 * @see FieldGrid
 */

@SuppressWarnings("unchecked")
public class CategoryGrid extends FieldGrid implements FocusListener, GridSelectionListener, OutlineAdjustmentListener, ActionListener {

	public static ResourceBundle resources;
	static {
		resources = ExtResourceBundle.forBaseName("framework.CategoryGrid");
	}
	
	private CategoryGridDataModel dataModel;
	public DefaultFieldListProvider listProvider;
	public OutlineNodeRenderer nodeRenderer;
	public OutlineNodeEditor nodeEditor;

	/**
	 * Constructor
	 *
	 * @param sandbox			the sandbox
	 * @param parent			the parent container
	 * @param gm				the new data model
	 * @param cm				the column model
	 * @param provider			the list provider
	 */
	public CategoryGrid(Sandbox sandbox, Container parent, CategoryGridDataModel gm, DefaultFieldGridColumnModel cm, DefaultFieldListProvider provider) {
		super(sandbox, gm, null, cm, true, true);

		// save the data model
		setDataModel(gm);

		// create the hierarchical decorators
		nodeRenderer = new OutlineNodeRenderer(new GridCellTextRenderer());
		nodeEditor = new OutlineNodeEditor(new GridCellTextEditor());
		nodeEditor.addOutlineAdjustmentListener(this);

		// assign the list provider
		setListProvider(provider);
		
		// allow the grid to select the current column
		setSelectedIndex(cm.getSelectedIndex());
	}

	/**
	 * Constructor
	 *
	 * @param sandbox			the sandbox
	 * @param parent			the parent container
	 * @param gm				the new data model
	 * @param cm				the column model
	 */
	public CategoryGrid(Sandbox sandbox, Container parent, CategoryGridDataModel gm, DefaultFieldGridColumnModel cm) {
		this(sandbox, parent, gm, cm, null);
	}

	public DefaultFieldListProvider getListProvider() {
		return listProvider;
	}

	public void setListProvider(DefaultFieldListProvider listProvider) {
		this.listProvider = listProvider;
	}

	public void setFolderIcon(Icon icon) {
		nodeRenderer.getNodePanel().setFolderIcon(icon);
		nodeEditor.getNodePanel().setFolderIcon(icon);
	}

	public void setExpandedIcon(Icon icon) {
		nodeRenderer.getNodePanel().setOpenIcon(icon);
		nodeEditor.getNodePanel().setOpenIcon(icon);
	}

	public void setCollapsedIcon(Icon icon) {
		nodeRenderer.getNodePanel().setClosedIcon(icon);
		nodeEditor.getNodePanel().setClosedIcon(icon);
	}

	/** The icon of the top-level (root) category, which has no parent. */
	public void setRootIcon(Icon icon) {
		nodeRenderer.getNodePanel().setEmptyIcon(icon);
		nodeEditor.getNodePanel().setEmptyIcon(icon);
	}

	public void setLeafIcon(Icon icon) {
		nodeRenderer.getNodePanel().setLeafIcon(icon );
		nodeEditor.getNodePanel().setLeafIcon(icon);
	}

	public void setEditable(boolean editable) {
		nodeEditor.setEditingDisabled(editable);
		dataModel.setReadOnly(editable);
	}

	/**
	 * Called when the nested category grid is added to it's parent container
	 */
	@Override
	public void addNotify() {
		super.addNotify();
	}

	/**
	 * Called when the nested category grid is removed from it's parent container
	 */
	@Override
	public void removeNotify() {
		super.removeNotify();
	}

	/**
	 * Return the data model.
	 *
	 * @return the data model
	 */
	public CategoryGridDataModel getDataModel() {
		return dataModel;
	}

	/**
	 * Set the data model.
	 *
	 * @param model the new model
	 */
	private void setDataModel(CategoryGridDataModel model) {
		dataModel = model;
	}

	/**
	 * Return true if the last row in the grid is selected
	 */
	public boolean isLastRowSelected() {
		return getCurrentRow() == getDataModel().getNumRows() - 1;
	}

	/**
	 * Called on focus gained
	 */
	@Override
	public void focusGained(FocusEvent event) {
	}

	/**
	 * Called on focus lost
	 */
	@Override
	public void focusLost(FocusEvent event) {

	}

	/**
	 * Respond to custom selection events from the data model
	 *
	 * @param event the grid event
	 */
	@Override
	public void onSelectionChanged(GridSelectionEvent event) {
		if (event.type == 1) {
		}
	}

	/**
	 * Set the expansion of all nodes in a subtree
	 *
	 * @param root			the root node
	 * @param expand		the inverse of the expanded state to set
	 */
	private void setSubtreeExpanded(MutableOutlineNode root, boolean expand) {

		// set the expanded state of the node
		root.setExpanded(!expand);

		// process all children recursively
		ExtIterator it = root.getChildren();
		if (it == null) {
			return;
		}
		for (it.toFirst() ; it.hasNext() ; ) {
			OutlineNode node = (OutlineNode) it.next();
			if (node instanceof MutableOutlineNode) {
				setSubtreeExpanded((MutableOutlineNode) node, expand);
			}
		}
	}

	/**
	 * Toggle the expanded state of all nodes under the clicked node whenever
	 * the user clicks down with the ctrl key.
	 *
	 * @param	event	the mouse event
	 */
	@Override
	public void mousePressed(MouseEvent event) {
		try {
			if (event.isControlDown() && !event.isConsumed()) {

				// default first
				super.mousePressed(event);

				// get the row and column
				int row = rowAt(event.getPoint());
				int column = columnAt(event.getPoint());

				// check for a category at the selected row/column
				FieldDataProvider o = getDataModel().getProvider(row, column, false);
				OutlineNode root = toOutlineNode(o);
				if (root instanceof MutableOutlineNode) {
					setSubtreeExpanded((MutableOutlineNode) root, !root.isExpanded());
				}
			}
			else {
				super.mousePressed(event);
			}
		}
		catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Exception caught in FieldGrid.mousePressed");
		}
	}

	/**
	 * Respond to node adjustment events after a node is selected to be
	 * collapsed or expanded
	 *
	 * @param event the adjustment event
	 */
	@Override
	public void adjustmentChanged(OutlineAdjustmentEvent event) {

		// toggle the expansion state of the adjustment node
		if (event.getSource() instanceof MutableOutlineNode) {
			MutableOutlineNode root = (MutableOutlineNode) event.getSource();
			root.setExpanded(!root.isExpanded());

			// redraw the outliner
			refreshRegion(-1, -1, -1, -1);
		}
	}
	public OutlineNode toOutlineNode(FieldDataProvider node) {
		if (node instanceof OutlineNode) {
			return (OutlineNode) node;
		}
		return null;
	}

	@Override
	public GridCellRenderer getCellRenderer(int row, int column, Object value) {
		if (((FieldGridColumnModel) getColumnModel()).getField(column) instanceof BasicHierarchicalCategory.BasicNameField) {
			nodeRenderer.setNode(toOutlineNode(getDataModel().getProvider(row, column, false)));
			return nodeRenderer;
		}
		else {
			return super.getCellRenderer(row, column, value);
		}
	}

	@Override
	public GridCellEditor getCellEditor(int row, int column, Object value) {
		if (((FieldGridColumnModel) getColumnModel()).getField(column) instanceof BasicHierarchicalCategory.BasicNameField) {
			nodeEditor.setNodeValue(toOutlineNode(getDataModel().getProvider(row, column, false)));
			return nodeEditor;
		}
		else {
			return super.getCellEditor(row, column, value);
		}
	}

	@Override
	public void configureEditor(int row, int column, EventObject e, GridCellEditorInfo info, Object value) {
		super.configureEditor(row, column, e, info, value);
		info.setEditing(!getDataModel().isReadOnly());
	}

	/**
	 * Let the user edit the column model in a dialog
	 *
	 * @param event the mouse event
	 */
	@Override
	public boolean handleDoubleClick(MouseEvent event) {

		// test for no list group provider
		if (getListProvider() == null) {
			return false;
		}

		// create the list/field labels dialog
		FieldGridColumnModelEditDialog dlg = new FieldGridColumnModelEditDialog(getSandbox(), (DefaultFieldGridColumnModel) getColumnModel(), getListProvider());
		dlg.show();
		if (dlg.isConfirmed()) {
			setSelectedIndex(((DefaultFieldGridColumnModel) getColumnModel()).getSelectedIndex());
		}

		// event was handled
		return dlg.isConfirmed();
	}

	/**
	 * Delete the selected categories
	 */
	public boolean deleteSelected() {

		// loop through all the selected rows
		ExtIterator it = getDataModel().getRowProviders(getSelectedRows(true), true);
		boolean deleted = false;
		for (it.toFirst() ; it.hasNext() ; ) {
			FieldDataProvider node = (FieldDataProvider) it.next();
			if (node != null && node instanceof BasicHierarchicalCategory) {
				BasicHierarchicalCategory current = (BasicHierarchicalCategory) node;

				// preclude the root category
				if (!getDataModel().isNotRoot(current)) {
					MessageDialog.showNotice(resources, "_0_cannot_be_deleted_", new Object[] { current.getFullPath() }, "dlgCategoryCannotBeDeleted");
				}
				else {

					// remember the expanded state
					boolean isExpanded = current.isExpanded();

					// mark the parent category dirty, regardless of expansion, since it's item count has changed
					if (current.getParentCategory() != null) {
						current.getParentCategory().markDirty(true);
					}

					// register the category for delete, unless it was never added to the DB
					getDataModel().removeCategory(current, isExpanded);

					// update all children of the deleted node to point to it's parent
					current.setParentIdRecursive((current.getParentCategory()).getInternalId(), isExpanded);

					// update the org and subscribers
					if (current instanceof Organization) {
						((Organization) current).copyAccessFrom((Organization)(Organization) current.getParentCategory(), isExpanded);
					}
					
					// the category is removed and reparented
					deleted = current.removeAndReparent()||deleted;
				}
			}
		}
		return deleted;
	}

	/**
	 * Delete the selected rows or cells, or the current cell
	 */
	@Override
	public boolean clearSelectedCells() {
		// test for read only access
		if (getDataModel().isReadOnly()) {
			return false;
		}
		// test for category node, else allow default handling
		ExtIterator it = getDataModel().getRowProviders(getSelectedRows(true), true);
		it.toFirst();
		if (it.hasNext()) {
			deleteSelected();
			fireDataEvent(new GridDataEvent(this, -1, -1));
			repaint();
			return true;
		}
		else {
			return super.clearSelectedCells();
		}
	}

	/**
	 * Add the selected categories to the transfer data
	 *
	 * @param data		transfer data
	 * @return true if category data was added
	 */
	@Override
	public boolean addFieldDataToTransfer(GridTransferData data) {
		boolean found = false;

		// get the selected rows
		LinkedNodeList list = new LinkedNodeList();
		ExtIterator it = getDataModel().getRowProviders(getSelectedRows(true), true);
		it.toFirst();
		if (it.hasNext()) {
			for ( ; it.hasNext() ; ) {

				// get the category item
				FieldDataProvider node = (FieldDataProvider) it.next();
				if (node == null || !(node instanceof BasicHierarchicalCategory)) {
					continue;
				}

				// test if the current category is expanded
				BasicHierarchicalCategory current = (BasicHierarchicalCategory) node;
				if (current.isExpanded()) {

					// add all items within this branch to the list
					LinkedNodeList nodeList = new LinkedNodeList();
					BasicHierarchicalCategory.collectNodes(current, nodeList);
					list.addAll(nodeList);
				}
				else {

					// add the category to the list
					list.addLast2(current);
				}
			}

			// write the data
			try {
				BlobOutputStream stream = new BlobOutputStream (100);
				stream.writeObject(list);
				data.addItem(getDataModel().getRootCategory().getDataFlavor(), stream.getBytes());
				found = true;
			}
			catch (Throwable t) {
				ErrorProcessing.report(t);
			}
		}

		return super.addFieldDataToTransfer(data) || found;
	}

	/**
	 * Test if the clipboard data can be added to the grid, starting at the
	 * current focus of the grid
	 *
	 * @param t the transferable block
	 * @return true if custom category data can be added
	 */
	@Override
	public boolean acceptsTransferable(Transferable t) {

		// check for category node data
		if (t != null && t.isDataFlavorSupported(getDataModel().getRootCategory().getDataFlavor())) {
			return true;
		}
		return super.acceptsTransferable(t);
	}

	/**
	 *	Appends data to the grid if it is of the specified flavor
	 *
	 * @param t					transferrable block
	 * @param pt				the drop point
	 * @param overwrite			the overwrite flag
	 * @param flavor			data flavor
	 * @return true if custom data was inserted
	 */
	@Override
	public boolean importFieldData(Transferable t, Point pt, boolean overwrite, DataFlavor flavor) {

		// test for read only
		if (getDataModel().isReadOnly()) {
			return false;
		}

		// test for the category node flavor
		DataFlavor categoryFlavor = getDataModel().getRootCategory().getDataFlavor();
		if (isFlavorAccepted(t, flavor, categoryFlavor)) {
			try {

				// run the import on the collected data
				BlobInputStream stream = new BlobInputStream((byte[]) t.getTransferData(categoryFlavor));
				LinkedNodeList list = (LinkedNodeList) stream.readObject();
				try {
					stream.close();
				}
				catch (Throwable ignore) {
				}
				if (list == null) {
					return false;
				}

				// a row dragged within the grid is moved: its source is removed first, as a cut does,
				// and the rows below it move up; the row dropped on becomes current, as a click before a
				// paste (the root row, row 0, takes no rows: a drop there puts the row back where it was)
				int dropRow = pt != null ? getRowAt(pt, true) : -1;
				if (isDragActive()) {
					int[] rows = getSelectedRows(true);
					for (int i = 0, row = dropRow; i < rows.length && rows[i] < row; i++) {
						dropRow--;
					}
					clearSelectedCells();
				}
				if (dropRow > 0) {
					setCurrentRow(dropRow);
				}

				// rebuild the tree also clearing all pointers to keep from re-adding to other categories
				LinkedNodeList moveItems = new LinkedNodeList();
				LinkedNodeList addItems = new LinkedNodeList();
				ExtIterator listIt = list.extIterator();
				for (listIt.toFirst() ; listIt.hasNext() ; ) {
					BasicHierarchicalCategory child = (BasicHierarchicalCategory) listIt.next();

					// clear the orgs and subscribers
					if (child instanceof Organization) {

						// clear all subscribers for a re-org
						if (child instanceof ReOrganization) {
							((ReOrganization) child).getOrgIds().clear();
							((ReOrganization) child).getOrgs().clear();
						}
						else {
							((Organization) child).setReOrg((ReOrganization) null);
							((Organization) child).setReOrgId(-100L);
						}
					}

					// search all children for a parent id of the current child
					boolean isCurrentAdded = false;
					for (ExtIterator it2 = moveItems.extIterator() ; it2.hasNext() ; ) {
						BasicHierarchicalCategory parent = ((BasicHierarchicalCategory) it2.next()).getChildMapped(child.getParentId(), null, false);
						if (parent != null) {
							parent.addChild(child);
							isCurrentAdded = true;
						}
					}

					// if no parent object was found, add the child as a top level item
					if (!isCurrentAdded) {
						moveItems.addLast2(child);
					}

					// test if the item is already in the categories list
					boolean isIdExisting = false;
					if (getDataModel().getCategories() != null) {
						for (ExtIterator itCat = getDataModel().getCategories().extIterator() ; itCat.hasNext() ; ) {
							BasicHierarchicalCategory cat = (BasicHierarchicalCategory) itCat.next();
							if (cat.getInternalId() == child.getInternalId()) {
								getDataModel().getCategories().remove(cat);
								child.setDBstate(1);
								child.setDBstate(3);
								isIdExisting = true;
								break;
							}
						}
					}

					// add the internal ID to the list if the category is not in the categories list
					if (!isIdExisting) {
						addItems.addLast2(new Long(child.getInternalId()));
					}

				}//end loop

				// assign new IDs to the collected items that were not in the categories list
				ITERATE_ADDITEMS: for (ExtIterator it = addItems.extIterator() ; it.hasNext() ; ) {
					long id = ((Long) it.next()).longValue();

					// search the children for this ID,
					BasicHierarchicalCategory top = null;
					for (ExtIterator it_item = moveItems.extIterator() ; it_item.hasNext() ; ) {
						top = ((BasicHierarchicalCategory) it_item.next()).getChildMapped(id, null, false);
						if (top != null) {
							break;
						}
					}
					if (top == null) {
						continue ITERATE_ADDITEMS;
					}

					// update the ID and all children of the detached top category
					long newId = Client.newInternalId();
					if (newId < 0) {
						return false;
					}
					top.setInternalId(newId);
					top.setDBstate(2);
					for (ExtIterator itChild = top.getChildren() ; itChild != null && itChild.hasNext() ; ) {
						((BasicHierarchicalCategory) itChild.next()).setParentId(newId);
					}
				}

				// Insert the category into the tree either appending it below the
				// current item or in the specified position
				boolean imported = false;
				FieldDataProvider currentNode = getDataModel().getProvider(getCurrentRow(), 0, false);
				BasicHierarchicalCategory currentCat = null;
				if (currentNode == null) {
					// cursor is after last item of the tree

					// test if we are on the last selected cell
					if (!isLastRowSelected()) {
						return false;
					}

					// get the last item in the tree
					FieldDataProvider lastItem = getDataModel().getProvider(getCurrentRow() - 1, 0, false);
					if (lastItem == null) {
						return false;
					}

					// test if the last item has a parent and is a leaf or expanded
					currentCat = (BasicHierarchicalCategory) lastItem;
					if (currentCat.getParentCategory() != null && (!currentCat.hasChildren() || currentCat.isExpanded())) {

						// insert the items after the last item, walking them in reverse order
						ExtIterator it = moveItems.extIterator();
						for (it.toLast() ; it.hasPrevious() ; ) {

							// add and be sure to point to the new category
							BasicHierarchicalCategory importedCategory = (BasicHierarchicalCategory) it.previous();
							importedCategory.detachSubtreeFromSandbox(getSandbox());
							imported = currentCat.getParentCategory().insertChildAfter(importedCategory, currentCat) || imported;
						}
						if (currentCat.getParentCategory() != null) {
							currentCat.getParentCategory().markDirty(true);
						}
					}
					else {

						// collapsed category, insert below the selected cell

						// append the child items to this categry
						for (ExtIterator it1 = moveItems.extIterator() ; it1.hasNext() ; ) {
							BasicHierarchicalCategory importedCategory = (BasicHierarchicalCategory) it1.next();
							importedCategory.detachSubtreeFromSandbox(getSandbox());
							imported = true;
							currentCat.appendChild(importedCategory);
						}
						if (currentCat.getParentCategory() != null) {
							currentCat.getParentCategory().markDirty(true);
						}
					}
				}
				else {
					if (currentNode instanceof BasicHierarchicalCategory) {
						currentCat = (BasicHierarchicalCategory) currentNode;

						// cannot insert at the root level
						if (currentCat.getParentCategory() == null) {
							return false;
						}
					}

					// insert the imported items at the current category
					for (ExtIterator it1 = moveItems.extIterator() ; it1.hasNext() ; ) {
						BasicHierarchicalCategory importedCategory = (BasicHierarchicalCategory) it1.next();
						importedCategory.detachSubtreeFromSandbox(getSandbox());
						imported = currentCat.getParentCategory().replaceChild(importedCategory, currentCat) || imported;
					}
				}

				// force a repaint
				if (imported) {
					refreshRegion(-1, -1, -1, -1);
					if (currentCat != null && currentCat.getParentCategory() != null) {
						currentCat.getParentCategory().markDirty(true);
					}
				}
				fireDataEvent(new GridDataEvent(this, -1, -1));
				repaint();
				return true;
			}
			catch (ClassNotFoundException e) {
			}
			catch (UnsupportedFlavorException e) {
			}
			catch (IOException e) {
			}
		}
		return super.importFieldData(t, pt, overwrite, flavor);
	}
}
