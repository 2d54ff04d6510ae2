/*
 * Shows a filtered, sorted list of POs as grid rows, with one extra empty row at the end for
 * adding a PO, and tracks the one PO under edit. The data path is getPOList, then filterPOs
 * (keeping only the POs that matchesFilter accepts) into allPOs, then sortPOs (ordering them by
 * the view preferences' sort objects), then rebuildVisiblePOs into visiblePOs. Row i of the grid
 * is element i of visiblePOs. currentPO is the PO under edit: it is saved and the sandbox
 * committed when selection moves to another PO, on endEdit, in onPOChanged, or when an exit is
 * confirmed. Subclasses supply fetching, saving, filtering, discarding new POs and refreshing the
 * view and grid.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.ComparingFieldComparator;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridLockEvent;
import com.selsaza.psnext.spreadsheet.GridLockListener;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.Icon;

public abstract class OrganizedPOGridDataModel extends FieldGridDataModel implements MessageListener,
		GridDataListener, GridSelectionListener, GridLockListener {

	/**
	 * Holds the dialog text, such as the Unsaved_Changes message that confirmExit shows.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.OrganizedPOGridDataModel");

	/**
	 * Both PO lists start empty and the grid stays null until setGrid. getViewPreferences reads
	 * through definitionView on every call, so the definition view must be set before any filter
	 * or sort runs.
	 */
	public OrganizedPOGridDataModel(OrganizedPODefinitionView definitionView) {
		super(Util.getSession());
		setAllPOs(new LinkedNodeList());
		setVisiblePOs(new LinkedNodeList());		             
		this.definitionView = definitionView;
	}

	/**
	 * Null until setGrid is called. getColumnModel, rebuildDisplay and fireDataChanged check for
	 * null, but clear, setCellValue, endEdit, updateDefaultPO and onSortChanged use the grid
	 * directly, so it must be set before they run.
	 */
	private OrganizedPOGrid grid;

	public abstract String getCreateTitle();
	public abstract String getCreateMessage();
	public abstract String getEditTitle();
	public abstract String getEditMessage();

	public abstract void discardNew(OrganizedPO currentPO);

	public abstract void refreshView();

	public abstract void refreshGrid();

	public abstract boolean matchesFilter(OrganizedPO organizedPO);

	/**
	 * The PO under edit, or null when there is none. beginEdit and onPOChanged set it, and each
	 * save-and-commit path sets it back to null.
	 */
	private OrganizedPO currentPO;

	/**
	 * The rows the grid shows, in order. getPOAt, indexOfPO and getNumRows all read this list.
	 */
	private LinkedNodeList visiblePOs;

	public abstract OrganizedPO fetchCurrentPO() throws Throwable;

	public abstract void save(OrganizedPO currentPO) throws Throwable;

	public abstract OrganizedPOList getPOList();

	public OrganizedPO getCurrentPO() {
		return currentPO;
	}

	public boolean hasCurrentPO() {
		return getCurrentPO() != null;
	}

	public void setCurrentPO(OrganizedPO currentPO) {
		this.currentPO = currentPO;
	}

	public LinkedNodeList getVisiblePOs() {
		return visiblePOs;
	}

	private void setVisiblePOs(LinkedNodeList visiblePOs) {
		this.visiblePOs = visiblePOs;
	}

	public void clearVisiblePOs() {
		getVisiblePOs().clear();
	}

	public boolean isShowingHistory() {
		return getViewPreferences().isHistoryShown();
	}

	public boolean isShowingOtherMe() {
		return getViewPreferences().isOtherMeShown();
	}

	/**
	 * Copies allPOs in order and puts each PO's otherMe right after it, but only when history and
	 * other-me are both shown. Example: allPOs [A, B] where A has otherMe A2 gives [A, A2, B] with
	 * both flags on, and [A, B] if either flag is off.
	 */
	public void rebuildVisiblePOs() {
		clearVisiblePOs();
		
		ExtIterator iter = getAllPOs().extIterator();
		for (iter.reset(); iter.hasNext();) {
			OrganizedPO organizedPO = (OrganizedPO) iter.next();
			getVisiblePOs().add(organizedPO);
			if (isShowingHistory() && isShowingOtherMe()) {
				if (organizedPO.getOtherMe() != null) {
					getVisiblePOs().add(organizedPO.getOtherMe());
				}
			}
		}
	}

	// LINKED NODE LIST MANAGEMENT
	
	public void beginEdit(OrganizedPO organizedPO) {
		// A null PO (no row selected, or the empty row) leaves the current PO unchanged.
		if (organizedPO == null) {
			return;
		}
		setCurrentPO(organizedPO);
		// A PO in state 2 or 4 keeps its state. Any other state becomes 3, the same state that the
		// undo edits and onDataChanged give a changed PO.
		if (organizedPO.getDBstate() != 2
				&& organizedPO.getDBstate() != 4) {
			organizedPO.setDBstate(3);
		}
	}

	public void cancelCurrentEdit(Component parent) {
		if (getCurrentPO() == null) {
			return;
		}

		// A PO in state 2 gets the create-cancel dialog and is discarded. Any other PO gets the
		// edit-cancel dialog and is reloaded through reloadCurrentPO.
		if (getCurrentPO().getDBstate() == 2) {
			int response = MessageDialog.showConfirm(parent, getCreateTitle(),
						getCreateMessage(), "dlgCancelObjectCreate"); //$NON-NLS-1$
			// Only answer 0 acts on the PO. Any other answer leaves both the PO and currentPO as
			// they were.
			if (response == 0) {
				final OrganizedPO organizedPO = getCurrentPO();
				// currentPO is cleared before finishSave and discardNew run, so the PO is no
				// longer under edit during those calls.
				setCurrentPO(null);
				OrganizedPO.Helper.finishSave(organizedPO);
				discardNew(organizedPO);
				refreshView();
			}
		} else {
			int response = MessageDialog.showConfirm(parent, getEditTitle(),
					getEditMessage(), "dlgCancelObjectEdit"); //$NON-NLS-1$
			if (response == 0) {
				try {
					reloadCurrentPO();

					refreshView();
				} catch (Throwable t) {
					ErrorProcessing.reportWithContext(t,
							"Error when loading resource in Organizer.cancelCurrentOrganizedPOEdit():"); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Requires a non-null current PO, because its internal ID is read to find its place in the
	 * list. The method saves and commits the fetched copy, puts it into allPOs where the old one
	 * stood, and ends with no PO under edit. visiblePOs is not rebuilt here.
	 */
	public void reloadCurrentPO() throws Throwable {
		// the following reloads the current resource

		final OrganizedPO originalPO = getCurrentPO();
		setCurrentPO(fetchCurrentPO());

		if (getCurrentPO() != null)
			getCurrentPO().setDBstate(3);

		save(getCurrentPO());

		getSandbox().commit();

		// replace the original PO instance with the new one in the list
		int index = 0;
		ExtIterator iter = getAllPOs().extIterator();		
		for (iter.reset(); iter.hasNext();) {
			OrganizedPO organizedPO = (OrganizedPO) iter.next();
			// A match is by internal ID, not by identity. Example: in allPOs [A, B, C], reloading
			// B as B2 removes B and inserts B2 at index 1, giving [A, B2, C]. The break ends the
			// loop at once because the list has just been changed under the iterator.
			if (organizedPO.getInternalID() == originalPO.getInternalID()) {
				getAllPOs().remove(originalPO);
				getAllPOs().add(index, getCurrentPO());
				break;
			}
			index++;
		}

		setCurrentPO(null);
	}

	/**
	 * When a different PO is under edit, that PO is saved and committed before the switch. A save
	 * error is reported but the switch still happens. The definition view is reloaded in every
	 * case.
	 */
	public void onPOChanged(OrganizedPO organizedPO) {
		if (getCurrentPO() == null) {
			setCurrentPO(organizedPO);
		} else if (organizedPO.getInternalID() != getCurrentPO()
				.getInternalID()) {
			try {
				save(getCurrentPO());
				getSandbox().commit();
			} catch (Throwable t) {
				ErrorProcessing
						.reportWithContext(t,
								"Error saving resource in Organizer.onOrganizedPODataChanged():"); //$NON-NLS-1$
			}
			setCurrentPO(organizedPO);

		}
		getDefinitionView().reloadData();
	}

	/**
	 * The edit of a saved row belongs to the step that made it: its undo and redo mark the row's PO
	 * changed and make it the one under edit again, so Save saves it as it saves a typed row.
	 */
	@Override
	public void onCellPut(int row, int column, FieldDataProvider provider, Field field, boolean created) {
		// Only edits of existing rows get an undo entry, and only while an undo sequence is open.
		// The entry joins that sequence.
		if (!created && provider instanceof OrganizedPO && ExtUndoManager.getInstance() != null && ExtUndoManager.getInstance().isSequenceActive()) {
			final OrganizedPO po = (OrganizedPO) provider;
			ExtUndoManager.getInstance().addEdit(new ExtUndo("Row edit") {
				@Override
				public void undo() {
					// After the values are restored, the PO is marked state 3 and passed to
					// onPOChanged. That makes it the PO under edit again, first saving any other
					// PO under edit.
					super.undo();
					po.setDBstate(3);
					onPOChanged(po);
				}

				@Override
				public void redo() {
					super.redo();
					po.setDBstate(3);
					onPOChanged(po);
				}
			});
		}
	}

	/**
	 * If save throws, the error is reported and currentPO stays set, so the edited PO is still
	 * under edit.
	 */
	public void endEdit() {
		try {
			save(getCurrentPO());
			setCurrentPO(null);
			getSandbox().commit();
			// Updates all rows in UI, since any column may have changed.
			fireDataChanged();
			// deselect grid cell after committed
			getGrid().setSelection(-1, -1, -1, -1);
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}

	public abstract void onColumnsChanged();
	public abstract void onViewChanged();
	@Override
	public abstract int getPOCount();
	public abstract void prepareSelection(OrganizedPO organizedPO);

	
	/**
	 * prepareSelection runs on every call, even when no PO is under edit. The current PO is saved
	 * and cleared unless the new selection has the same internal ID and the same version.
	 * Selecting the empty row (null) therefore saves it.
	 */
	public void onPOSelectionChanged(OrganizedPO organizedPO) {
		prepareSelection(organizedPO);
		
		if (getCurrentPO() == null) {
			return;
		}
		if (organizedPO != null) {
			if (organizedPO.getInternalID() == getCurrentPO().getInternalID()) {
				if (organizedPO.getVersion() == getCurrentPO().getVersion()) {
					return;
				}
			}
		}
		// save current organizedPO
		try {
			save(getCurrentPO());
			setCurrentPO(null);
			getSandbox().commit();
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}

	/**
	 * Puts the current PO into the PO list before refreshAll refilters it, so the filter and sort
	 * see its edited state.
	 */
	public void postSandboxUpdate() {
		try {
			if (getCurrentPO() != null) {
				getPOList().addOrReplace(getCurrentPO());
			}
			refreshAll();
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t,
					"Organizer.postSandboxUpdateStuff():"); //$NON-NLS-1$
		}
	}

	
	/**
	 * The POs that pass the filter, sorted. rebuildVisiblePOs builds the rows from this list.
	 */
	private LinkedNodeList allPOs;

	private void setAllPOs(LinkedNodeList allPOs) {
		this.allPOs = allPOs;
	}

	public LinkedNodeList getAllPOs() {
		return allPOs;
	}

	/**
	 * Filtering always comes before sorting, because filterPOs refills allPOs in the PO list's
	 * order. The flag only decides whether the grid is refreshed.
	 */
	public void refresh(boolean refresh) {
			filterPOs();
			sortPOs();
		
		if (refresh) {
			refreshGrid();
		}
	}

	public void refreshAll() {
		refresh(true);
	}

	/**
	 * Clears allPOs and refills it in PO-list order, so any earlier sort is lost until sortPOs
	 * runs again.
	 */
	public void filterPOs() {
		getAllPOs().clear();

		ExtIterator iter = getPOList().iterator();
		for (iter.reset(); iter.hasNext();) {
			OrganizedPO organizedPO = (OrganizedPO) iter.next();
			if (matchesFilter(organizedPO)) {
				getAllPOs().addLast2(organizedPO);
			}
		}
	}

	/**
	 * Refreshes when the filter manager reports that it uses the field with the new value, or when
	 * the view preferences use that filter. Otherwise nothing is done.
	 */
	public void onFilterChanged(ActiveFilterManager fm, Field filter, long newValue) {
		boolean refresh = fm.usesField(filter, newValue);

		if (!refresh) {
			if (getViewPreferences().isFilterUsed(filter)) {
				refresh = true;
			}
		}

		if (refresh) {
			refresh(true);
		}
	}

	
	private OrganizedPODefinitionView definitionView;

	public OrganizedPODefinitionView getDefinitionView() {
		return definitionView;
	}

	public OrganizedPOViewPreferenceItem getViewPreferences() {
		return definitionView.getPreferenceItem();
	}

	public void sortPOs() {

		ComparingFieldComparator comparator = new ComparingFieldComparator(getViewPreferences().getSortObjects());

		// Use a stable sorting method so that ties keep the current position
		Collections.sort(getAllPOs(), comparator);

	}

	public void sortAndRefresh() {
		sortPOs();
		refreshGrid();
	}


	public abstract String getDataName();

		
	/**
	 * Returns whether the exit may go ahead. With no modified current PO it returns true without a
	 * dialog. Answer 0 saves and commits, returning false only if the save fails. Answer 1 throws
	 * away the changes and returns true even if that step fails. Any other answer returns false.
	 */
	public boolean confirmExit() {
		if (getCurrentPO() != null && getCurrentPO().isModified()) {
			final int option = MessageDialog.showAlertConfirm(getDataName(),
					resourceBundle.getString("Unsaved_Changes"), "dlgOrganizerUnsavedChanges"); //$NON-NLS-1$
			if (option == 0) {
				try {
					// save the current organizedPO
					save(getCurrentPO());
					setCurrentPO(null);
					getSandbox().commit();
				} catch (Throwable t) {
					ErrorProcessing
							.reportWithContext(t,
									"Error when saving in Organizer.onMgrExit():"); //$NON-NLS-1$
					return false;
				}

				// a grid without a field context (FieldGridDataModel.getContext) keeps no caches
				if (getContext() != null) {
					getContext().getItemCache().release();
					getContext().getDataCache().release();
				}

				return true;
			}
			if (option == 1) {
				try {
					if (getCurrentPO() != null) {
						// A PO in neither state 2 nor state 4 is reloaded. A PO in state 2 is
						// discarded after a commit. A PO in state 4 is left as it is.
						if (getCurrentPO().getDBstate() != 2
								&& getCurrentPO().getDBstate() != 4) {
							// reload current organizedPO and cancel
							reloadCurrentPO();
						} else if (getCurrentPO().getDBstate() == 2) {
							final OrganizedPO organizedPOToSave = getCurrentPO();
							setCurrentPO(null);
							getSandbox().commit();
							discardNew(organizedPOToSave);
						}
					}
				} catch (Throwable t) {
					ErrorProcessing
							.reportWithContext(t,
									"Error when loading/saving in Organizer.onMgrExit():"); //$NON-NLS-1$
				}

				if (getContext() != null) {
					getContext().getItemCache().release();
					getContext().getDataCache().release();
				}

				return true;
			}
			return false;
		}
		return true;
	}

	// SELECTIONS AND CELL HANGING

	private OrganizedPO defaultPO = null;

	// saves reference of which row should be included in a potential selection
	public void updateDefaultPO() {
		// getPOAt gives null for the empty row and for no selection (-1), and a null defaultPO
		// makes restoreSelection do nothing.
		defaultPO = getPOAt(getGrid().getSelectedRow());
	}

	// selects the row of the saved default PO, keeping the current PO
	public void restoreSelection() {
		// The current PO is captured before selectRow and set back after it, so selecting the
		// default row leaves the PO under edit as it was.
		OrganizedPO orgnizedPO = getCurrentPO();
		if (null != defaultPO) {
			final int modelRow = indexOfPO(defaultPO);
			grid.selectRow(modelRow);
			setCurrentPO(orgnizedPO);
		}
	}

	/**
	 * A PO matches only with the same internal ID and the same version. A non-PO or a PO that is
	 * not found returns 0, the same as the first row.
	 */
	public int indexOfPO(Object provider) {
		if (!(provider instanceof OrganizedPO)) {
			return 0;
		}
		final OrganizedPO resource = (OrganizedPO) provider;

		int i = 0;
		
		LinkedNodeList visiblePOs = getVisiblePOs();
		ExtIterator iter = visiblePOs.extIterator();
		for (iter.reset(); iter.hasNext();) {
			OrganizedPO candidate = (OrganizedPO) iter.next();
			if (candidate.getInternalID() == resource.getInternalID()) {
				if (candidate.getVersion() == resource.getVersion()) {
					return i;
				}
			}
			i++;
		}
		return 0;
	}

	// GRID DATA MODEL METHODS

	public FieldGridColumnModel getColumnModel() {
		// With no grid there is no column model, and getNumColumns then reports 0 columns.
		if (getGrid() == null) {
			return null;
		}
		return (FieldGridColumnModel) getGrid().getColumnModel();
	}

	public OrganizedPOGrid getGrid() {
		return grid;
	}

	/**
	 * Rebuilds what the grid shows from the visible POs. The base model shows them as they are, so
	 * the grid is laid out again; a subclass with its own display list rebuilds that too (its
	 * fireDataChanged may post a message that rebuilds the display, so it is not called here).
	 */
	public void rebuildDisplay() {
		if (getGrid() != null) {
			getGrid().refresh();
		}
	}

	/** Tells the grid that the data of every row may have changed: the grid is refreshed. */
	public void fireDataChanged() {
		if (getGrid() != null) {
			getGrid().refresh();
		}
	}

	public void setGrid(OrganizedPOGrid grid) {
		this.grid = grid;
	}

	@Override
	public int getNumColumns() {
		if (getColumnModel() == null) {
			return 0;
		}
		return getColumnModel().getFieldCount();
	}

	@Override
	public Field getField(int row, int column, FieldDataProvider provider) {
		return getColumnModel().getFieldForProvider(column, provider);
	}

	/**
	 * @see com.selsaza.psnext.spreadsheet.FieldGridDataModel#isCellEditable(int,
	 *      int)
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {

		// Negative indexes skip the published check and go straight to the base rule.
		if (rowIndex < 0 || columnIndex < 0) {
			return super.isCellEditable(rowIndex, columnIndex);
		}	
		// Without creation, the empty row gives null and falls through to the base rule. A
		// published PO is never editable.
		OrganizedPO pr = (OrganizedPO) getProvider(rowIndex, columnIndex, false);
		if (pr != null) {
			if (pr.isPublished()) {
				return false;
			}
		}
		return super.isCellEditable(rowIndex, columnIndex);
	}

	/**
	 * @see com.selsaza.psnext.spreadsheet.FieldGridDataModel#clear(int, int)
	 */
	@Override
	public boolean clear(int rowIndex, int columnIndex) {
		// Fires a type 1 selection event for the cell first, which is the type onSelectionChanged
		// handles. A PO that is a Locker and cannot be locked leaves the cell unchanged and
		// returns false.
		getGrid().fireSelectionEvent(new GridSelectionEvent(getGrid(), 1,
				rowIndex, columnIndex));

		FieldDataProvider provider = getProvider(rowIndex, columnIndex, false);
		if (provider instanceof Locker) {
			if (!Locker.Helper.tryLock((Locker) provider, true)) {
				return false;
			}
		}
		return super.clear(rowIndex, columnIndex);
	}

	/**
	 * @see com.selsaza.psnext.spreadsheet.FieldGridDataModel#setCellValue(java.lang.Object,
	 *      int, int)
	 */
	@Override
	public boolean setCellValue(Object value, int rowIndex, int columnIndex) {
		// Uses the same selection event and lock check as clear. The value is passed on only when
		// the lock is held or the PO is not a Locker.
		getGrid().fireSelectionEvent(new GridSelectionEvent(getGrid(), 1,
				rowIndex, columnIndex));

		FieldDataProvider provider = getProvider(rowIndex, columnIndex, false);
		if (provider instanceof Locker) {
			if (!Locker.Helper.tryLock((Locker) provider, true)) {
				return false;
			}
		}

		return super.setCellValue(value, rowIndex, columnIndex);
	}

	/**
	 * Example: with 3 visible POs there are 4 rows, and getPOAt(3) returns null for the empty last
	 * row.
	 */
	@Override
	public int getNumRows() {
		// add an empty row
		return getVisiblePOs().size() + 1;
	}

	public OrganizedPO getPOAt(int row) {
		// Covers -1 (no selection) and the empty last row.
		if (row < 0 || row >= getVisiblePOs().size()) {
			return null;
		}
		return (OrganizedPO) getVisiblePOs().get(row);
	}

	/**
	 * The POs of the given rows, in row order; rows without a PO are skipped unless canCreate
	 * lets getProvider make a new one for them.
	 */
	public ExtIterator getSelectedItems(int[] rows, boolean canCreate) {
		LinkedNodeList items = new LinkedNodeList();
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				FieldDataProvider provider = getProvider(rows[i], 0, canCreate);
				if (provider != null) {
					items.add(provider);
				}
			}
		}
		return items.extIterator();
	}

	/**
	 * @see com.selsaza.psnext.spreadsheet.FieldGridDataModel#discardProvider(int,
	 *      int, FieldDataProvider)
	 */
	@Override
	public void setProvider(int row, int column, FieldDataProvider provider) {
		this.discardNew((OrganizedPO) provider);
	}

	public abstract FieldDataProvider createNewPO();

	/**
	 * @see com.selsaza.psnext.spreadsheet.FieldGridDataModel#getProvider(int,
	 *      int, boolean)
	 */
	@Override
	public FieldDataProvider getProvider(int row, int column, boolean canCreate) {
		// The column is ignored. A new PO is made only for a row without one, when canCreate is
		// true and canAddRow allows it. The new PO is not added to the lists here.
		FieldDataProvider provider = (FieldDataProvider) getPOAt(row);
		if (provider == null && canCreate && canAddRow()) {
			provider = createNewPO();
		}
		return provider;
	}

	public abstract boolean canAddRow();

	// POP-UP MENU METHODS

	/**
	 * @see com.selsaza.psnext.spreadsheet.FieldGridDataModel#onAddColumn(int)
	 */
	@Override
	public void onAddColumn(int colIndex) {
		// Only ComparingField columns change the definition view and trigger onColumnsChanged.
		// Other fields are ignored, and the sort, group and filter handlers below follow the same
		// rule.
		Field field = getColumnModel().getField(colIndex);
		if (field instanceof ComparingField) {
			getDefinitionView().addColumn((ComparingField) field);
			onColumnsChanged();
		}
	}

	/**
	 * @see com.selsaza.psnext.spreadsheet.FieldGridDataModel#removeSortColumn(int)
	 */
	@Override
	public void removeSortColumn(int colIndex) {
		Field field = getColumnModel().getField(colIndex);
		if (field instanceof ComparingField) {
			getDefinitionView().removeSort((ComparingField) field);
			onColumnsChanged();
		}
	}

	/**
	 * @see com.selsaza.psnext.spreadsheet.FieldGridDataModel#onRemoveColumn(int)
	 */
	@Override
	public void onRemoveColumn(int colIndex) {
		Field field = getColumnModel().getField(colIndex);
		if (field instanceof ComparingField) {
			getDefinitionView().removeColumn((ComparingField) field);
			onColumnsChanged();
		}
	}

	/**
	 * @see com.selsaza.psnext.spreadsheet.FieldGridDataModel#reSort()
	 */
	@Override
	public void reSort() {
		// The grid is sorted and refreshed before onColumnsChanged runs.
		sortAndRefresh();
		onColumnsChanged();
	}

	/**
	 * @see com.selsaza.psnext.spreadsheet.FieldGridDataModel#addSortColumn(int)
	 */
	@Override
	public void addSortColumn(int colIndex) {
		Field field = getColumnModel().getField(colIndex);
		if (field instanceof ComparingField) {
			getDefinitionView().addSort((ComparingField) field);
			onColumnsChanged();
		}
	}

	@Override
	public void removeGroupColumn(int colIndex) {
		Field field = getColumnModel().getField(colIndex);
		if (field instanceof ComparingField) {
			getDefinitionView().removeGroup((ComparingField) field);
			onColumnsChanged();
		}
	}

	@Override
	public void onAddFilter(int colIndex) {
		Field field = getColumnModel().getField(colIndex);
		if (field instanceof ComparingField) {
			getDefinitionView().addFilter((ComparingField) field);
			onColumnsChanged();
		}
	}

	@Override
	public void addGroupColumn(int colIndex) {
		Field field = getColumnModel().getField(colIndex);
		if (field instanceof ComparingField) {
			getDefinitionView().addGroup((ComparingField) field);
			onColumnsChanged();
		}
	}

	// Message events
	public void refreshFromServer() {
		// The client refresh comes first, so that the refilter in postSandboxUpdate works on the
		// refreshed PO list.
		Client.refreshAll();
		postSandboxUpdate();
	}

	@Override
	public abstract void onMessage(Object source, int message);

	// GridDataListener methods

	@Override
	public void onDataChanged(GridDataEvent event) {
		// Only events from a Grid go on past the refresh. They clear the selection, then mark the
		// row's PO as state 3 and hand it to onPOChanged. The empty row gives null and is skipped.
		fireDataChanged();
		if (event.getSource() instanceof Grid) {
			((Grid) event.getSource()).fireSelectionEvent(
					new GridSelectionEvent(event.getSource(),
							1, event.row, event.column));
			((Grid) event.getSource()).setSelection(-1, -1, -1, -1);
			final OrganizedPO organizedPO;
			organizedPO = getPOAt(event.row);

			if (organizedPO != null) {
				organizedPO.setDBstate(3);
				onPOChanged(organizedPO);
			}
		}
	}

	// GridLockListener methods
	@Override
	public void onLockChanged(GridLockEvent event) {
		// Works like onDataChanged, except that event.x is the row and event.y the column.
		fireDataChanged();
		if (event.getSource() instanceof Grid) {
			((Grid) event.getSource()).fireSelectionEvent(
					new GridSelectionEvent(event.getSource(),
							1, event.x, event.y));
			((Grid) event.getSource()).setSelection(-1, -1, -1, -1);
			final OrganizedPO organizedPO = getPOAt(event.x);

			if (organizedPO != null) {
				organizedPO.setDBstate(3);
				onPOChanged(organizedPO);
			}
		}
	}

	// GridSelectionListener methods

	@Override
	public void onSelectionChanged(GridSelectionEvent event) {
		// Only type 1 is handled. The provider is looked up without creation, so the empty row
		// passes null, which saves the current PO.
		if (event.type == 1) {
			onPOSelectionChanged((OrganizedPO) getProvider(event.row, event.column, false));
		}
	}

	public void onSortChanged() {
		// Makes the PO in the selected row current. An empty row or no selection does nothing.
		beginEdit(getPOAt(getGrid().getSelectedRow()));
	}
	
	/**
	 * The first sort object whose field has the same runtime class as the given field decides the
	 * icon: direction 0 gives the up icon and any other direction gives the down icon. A null
	 * field, or no match, gives no icon.
	 */
	public Icon getSortIcon(Field field) {
		String iconName;
		if (field == null) {
			return null;
		}
		Iterator iter = getViewPreferences().getSortObjects().iterator();	
		while (iter.hasNext()) {		
			FieldSortObject fieldSortObject = (FieldSortObject)iter.next();
			if (fieldSortObject != null && fieldSortObject.field != null) {
				if (fieldSortObject.field.getClass() == field.getClass()) {
					if (fieldSortObject.getDirection() == 0) {
						iconName = "sortup.png";
						return ImageUtil.loadIcon(iconName); //$NON-NLS-1$
					}
					iconName = "sortdown.png";
					return ImageUtil.loadIcon(iconName); //$NON-NLS-1$
				}
			}
		}
		return null;
	}
}
