package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSecurityException;
import com.selsaza.psnext.fieldengine.StatusIconMap;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.CalendarGridCellEditor;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.GridFieldCellEditorContainer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.NamedDataFlavor;
import com.selsaza.psnext.util.Slot;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Grid that shows field data per cell, picks custom renderers and editors from each cell's field,
 * and copies or pastes dated slot arrays.
 */
public class FieldGrid extends PasteTrackerPopupMenuGrid implements ActionListener {

	public static ResourceBundle resources = ExtResourceBundle
			.forBaseName("spreadsheet.FieldGrid");
	/**
	 * Flavor for a single array cell's data: an ArrayList holding each Slot followed by its
	 * FieldData.
	 */
	private static final DataFlavor datedDataFlavor = new NamedDataFlavor(
			"Dated Data Array", ArrayList.class, resources
					.getString("Dated_Data"));

	private GridCellHeaderRenderer headerRenderer;
	private FieldGridRenderer fieldRenderer;
	private FieldGridTextEditor textEditor;
	private GridCellWithButtonEditor buttonEditor;
	/** The grid's button cell editor (the calendar button around the text editor), for subclasses. */
	protected GridCellWithButtonEditor editor;
	private Sandbox sandbox;

	private EditDialogProvider editDialogProvider;

	private FieldCellContainer rendererContainer, editorContainer;

	private FieldDataProvider dataProvider = null;

	/**
	 * Order matters: the text editor must exist before the button editor wraps it and before the
	 * button gets this grid as listener.
	 */
	public FieldGrid(Sandbox sandbox, FieldGridDataModel model,
			GridRowModel rowModel, GridColumnModel columnModel,
			boolean supportPopupMenu, boolean allowsMultiSelect) {

		super(model, rowModel, columnModel, supportPopupMenu, allowsMultiSelect);
		this.sandbox = sandbox;
		editDialogProvider = null;

		// handle rendering and editing
		rendererContainer = new FieldCellContainer(this);
		editorContainer = new FieldCellContainer(this);
		headerRenderer = new GridCellHeaderRenderer();
		fieldRenderer = new FieldGridRenderer(sandbox);
		textEditor = new FieldGridTextEditor(sandbox);

		// calendar button
		buttonEditor = new GridCellWithButtonEditor(textEditor);
		editor = buttonEditor;
		// Button clicks reach actionPerformed, which opens the calendar dialog.
		buttonEditor.getButton().addActionListener(this);

		// install the default cell editors
		setDefaultEditor(new FieldData(sandbox).getClass(), new FieldGridTextEditor(
				sandbox));
		setDefaultEditor(new FieldBooleanData(sandbox).getClass(),
						new FieldGridCheckBoxEditor(sandbox));
		setDefaultEditor(new FieldDateData(sandbox)
				.getClass(), buttonEditor);

		// handle transfer of data
		setDragEnabled(true);
		// Installed on the body component, so drag and drop on cells goes through the sandbox
		// transaction in importDataWithSandbox.
		getBodyComponent().setTransferHandler(new FieldGridTransferHandler(this));
	}

	public Sandbox getSandbox() {
		return sandbox;
	}

	/**
	 * The sandbox's global user data block, to be put back with restoreUserDataBlock after the
	 * cells of other objects were loaded.
	 */
	public Object captureUserDataBlock() {
		return sandbox.getGlobal().getUserDataBlock();
	}

	/** Puts back a user data block taken with captureUserDataBlock. */
	public void restoreUserDataBlock(Object state) {
		sandbox.getGlobal().mergeUserData(state);
	}

	public FieldCellRendererContainer getCellRendererContainer() {
		return rendererContainer;
	}

	public FieldCellEditorContainer getFieldCellEditorContainer() {
		return editorContainer;
	}

	/**
	 * Keeps a model of another grid in step with this grid's rows: when this grid scrolls
	 * vertically the slave hears a row scroll (xOffset 2, the top row in yOffset), as from a
	 * row scroll notifier.
	 */
	public void addSlaveModel(final ScrollListener slave) {
		addVerticalScrollListener(new ScrollListener() {
			@Override
			public void scrolled(ScrollEvent event) {
				slave.scrolled(new ScrollEvent(FieldGrid.this, 2, event.yOffset));
			}
		});
	}

	public void setEditDialogProvider(EditDialogProvider editDialogProvider) {
		this.editDialogProvider = editDialogProvider;
	}

	// accept custom flavors of the transfer handler and the dated data flavor
	@Override
	public boolean acceptsTransferable(Transferable transferable) {
		TransferHandler transferHandler = getTransferHandler();
		// A nonzero transfer type from the custom flavor table means the drop is accepted before
		// the dated flavor or the parent rules are checked.
		if (transferHandler instanceof FieldGridTransferHandler
				&& ((FieldGridTransferHandler) transferHandler).hasStringFlavor(
						this, transferable.getTransferDataFlavors()) != 0)
			return true;
		// The null check only guards this test; the handler test above already calls the
		// transferable.
		if (transferable != null
				&& transferable.isDataFlavorSupported(datedDataFlavor))
			return true;
		return super.acceptsTransferable(transferable);
	}

	// transfer handler that can map custom flavors to transfer types
	public static class FieldGridTransferHandler extends GridTransferHandler {
		private FlavorTransferType[] flavorTransferTypes;
		private boolean useSandbox;

		public FieldGridTransferHandler(Grid grid) {
			// No custom flavors, and each import runs inside a sandbox transaction.
			this(grid, null, true);
		}

		public FieldGridTransferHandler(Grid grid,
				FlavorTransferType[] flavorTransferTypes, boolean useSandbox) {
			super(grid);
			this.flavorTransferTypes = flavorTransferTypes;
			this.useSandbox = useSandbox;
		}

		@Override
		public int hasStringFlavor(JComponent c, DataFlavor[] flavors) {
			if (flavorTransferTypes != null) { // handle customs first
				for (int i = 0; i < flavors.length; i++)
					for (int j = 0; j < flavorTransferTypes.length; j++)
						if (flavorTransferTypes[j].flavor.equals(flavors[i]))
							return flavorTransferTypes[j].transferType;
			}

			return super.hasStringFlavor(c, flavors);
		}

		@Override
		public boolean importData(JComponent c, Transferable t) {
			return importDataWithSandbox(c, t, useSandbox);
		}

		/**
		 * When useSandbox is set, the whole import is one transaction, aborted if the import
		 * reports failure; end() runs in both cases. The grid must then be a FieldGrid.
		 */
		public boolean importDataWithSandbox(JComponent c, Transferable t,
				boolean useSandbox) {
			Sandbox sandbox = null;
			if (useSandbox) {
				sandbox = ((FieldGrid) getGrid()).getSandbox();
				// A runtime exception in importData skips end(), leaving the transaction open.
				sandbox.getTransactionManager().begin("DragAndDrop", 101);
			}
			boolean result = super.importData(c, t);
			if (useSandbox) {
				if (!result)
					sandbox.getTransactionManager().abort();
				sandbox.getTransactionManager().end();
			}
			return result;
		}
	}

	// drop target that only accepts drops into cells of rows whose provider id
	// is one of the allowed ones
	public static class GridDropOntoTarget extends GridDropTarget {
		public int[] allowedProviderIds;

		public GridDropOntoTarget(Grid grid, int[] allowedProviderIds) {
			super(grid);
			this.allowedProviderIds = allowedProviderIds;
		}

		@Override
		public int computeDropAction(int proposedAction, Point location) {
			int action = super.computeDropAction(proposedAction, location);
			if (action != 0) {
				if (getDragMode() == 3) {
					int row = getGrid().rowAtPoint(location);
					// The provider is used without a null check, so every row under the drop point
					// must have one.
					FieldDataProvider provider = ((FieldGridDataModel) getGrid()
							.getDataModel()).getProvider(row, -1, false);
					boolean validEnd = false;
					if (allowedProviderIds != null) {
						for (int i = 0; i < allowedProviderIds.length; i++) {
							if (provider.getFieldDataProviderId() == allowedProviderIds[i]) {
								validEnd = true;
								break;
							}
						}
					}
					if (!validEnd)
						return 0;
				}
			}
			return action;
		}
	}

	// add field data to the transfer structure
	@Override
	public boolean addFieldDataToTransfer(GridTransferData data) {

		// get single indexed entries
		ExtIterator selection = getSelectionRanges(false);
		int numRanges = 0;
		Rectangle firstRange = null;
		selection.reset();
		while (numRanges < 2 && selection.hasNext()) {
			numRanges++;
			firstRange = (Rectangle) selection.next();
		}
		// only support a single array selected cell
		if (numRanges == 1 && firstRange.height == 1
				&& firstRange.width == 1) {
			// check of data model is a field grid data model
			GridDataModel model = getDataModel();
			if (model instanceof FieldGridDataModel) {
				FieldGridDataModel fModel = (FieldGridDataModel) model;
				// get the data provider for the row
				FieldDataProvider provider = fModel.getProvider(
						firstRange.y, firstRange.x, false);
				if (provider != null) { // get the field for the provider
					Field field = fModel.getField(firstRange.y,
							firstRange.x, provider);
					if (field != null && field.getStorageType() == 2) {
						ExtIterator array = field.getIterator(
								getSandbox(), provider);
						if (array != null) {
							try {
								// Pairs are interleaved, slot then data, and importFieldData reads
								// them back in the same order.
								ArrayList arrayData = new ArrayList();
								// add each slot followed by its data
								array.reset();
								while (array.hasNext()) {
									Slot slot = (Slot) array.next();
									arrayData.add(slot);
									arrayData.add(field.getData(
											getSandbox(), provider, slot));
								}
								data.addItem(datedDataFlavor,
										arrayData);
							}
							// cannot access
							catch (FieldGetDataException e) {
							}
						}
					}
				}
			}
		}
		// Runs in every case, so the dated array is extra data next to the normal transfer.
		return super.addFieldDataToTransfer(data);
	}

	// import field data from the transfer
	@Override
	public boolean importFieldData(Transferable t, Point location,
			boolean clear, DataFlavor modelFlavor) {
		// check for and honor our dated data flavor
		if (datedDataFlavor.equals(modelFlavor)) {
			try {
				ArrayList arrayData = (ArrayList) t
						.getTransferData(datedDataFlavor);
				// Pastes the whole array into each row of a one-column selection; the row count
				// may be anything.
				if (arrayData != null) {
					// get single indexed entries
					ExtIterator selection = getSelectionRanges(false);
					int numRanges = 0;
					Rectangle firstRange = null;
					selection.reset();
					while (numRanges < 2 && selection.hasNext()) {
						numRanges++;
						firstRange = (Rectangle) selection.next();
					}
					// only support a single column
					if (numRanges == 1 && firstRange.width == 1) {
						// is the data model a field grid data model?
						GridDataModel model = getDataModel();
						if (model instanceof FieldGridDataModel) {
							FieldGridDataModel fModel = (FieldGridDataModel) model;
							boolean success = false;
							// success turns true as soon as any slot is stored; slots whose
							// store fails do not count.
							for (int i = 0; i < firstRange.height; i++) {
								// get the data provider for the row
								FieldDataProvider provider = fModel
										.getProvider(firstRange.y + i,
												firstRange.x, false);
								if (provider != null) {
									// get the field for the provider
									Field field = fModel.getField(
											firstRange.y + i, firstRange.x,
											provider);
									if (field != null
											&& field.getStorageType() == 2) {
										Iterator iter = arrayData.iterator();
										while (iter.hasNext()) {
											Slot slot = (Slot) iter.next();
											FieldData fData = (FieldData) iter
													.next();
											// Slots whose data type differs from the field's type,
											// or that cannot be written, are skipped one by one.
											if (fData.getTypeCode() == field.getDataType()
													&& field.isWritable(
															getSandbox(),
															provider, slot,
															null)) {
												try {
													field
															.storeData(
																	getSandbox(),
																	provider,
																	fData,
																	slot, null);
													success = true;
												} catch (FieldPutDataException e) {
												}
											}
										}
									}
								}
							}

							if (success)
								return true;
						}
					}
				}
			} catch (UnsupportedFlavorException e) {
			} catch (IOException e) {
			}
		}
		// not handled -- use default behaviour
		return super.importFieldData(t, location, clear, modelFlavor);
	}

	/**
	 * Called by the sort actions (FieldGridPopupMenu) after the data model's sort or grouping
	 * changed: the header sort icons and the rows are drawn anew. Subclasses that keep state tied
	 * to the row order extend it.
	 */
	public void sortChanged() {
		repaint();
	}

	/** The column last sorted by through setSortColumn; -1: none. */
	private int sortColumn = -1;

	/**
	 * Sorts the rows by the column's field alone, as the popup menu's sort does (a saved view's
	 * sort column); a negative column leaves the order as it is.
	 */
	public void setSortColumn(int column) {
		sortColumn = column;
		if (column >= 0) {
			((FieldGridDataModel) getDataModel()).sortByColumn(column);
			sortChanged();
		}
	}

	public int getSortColumn() {
		return sortColumn;
	}

	/**
	 * Sets the direction of the sort on the sort column: order >= 0 ascending, < 0 descending.
	 */
	public void setSortOrder(int order) {
		FieldGridDataModel model = (FieldGridDataModel) getDataModel();
		GridSortModel<Field> sortModel = model.getSortModel();
		Field field = sortColumn >= 0 ? model.getColumnField(sortColumn) : null;
		if (sortModel != null && field != null && sortModel.isSortColumn(field)
				&& sortModel.isAscending(field) != (order >= 0)) {
			model.changeSortDirection(sortColumn);
			sortChanged();
		}
	}

	// sort icon for a column header
	private Icon getSortIcon(int column) {
		// Negative columns, such as row headers, have no sort icon.
		if (column < 0)
			return null;
		FieldGridComparator sorter = ((FieldGridDataModel) getDataModel()).getComparator();
		if (sorter == null)
			return null;
		Field field = ((FieldGridColumnModel) getColumnModel())
				.getField(column);

		// Comparator kinds are checked in order; for the multi-field comparator, group fields get
		// the up icon and other accepted fields the down icon, whatever the direction.
		if (sorter instanceof FieldSortObjectList)
			return ((FieldSortObjectList) sorter).getIcon(field);
		if (sorter instanceof MultiFieldGridComparator) {
			MultiFieldGridComparator multiSorter = (MultiFieldGridComparator) sorter;
			if (multiSorter.acceptsField(field)) {
				if (multiSorter.isGroupField(field))
					return ImageUtil.loadIcon("sortup.png");
				else
					return ImageUtil.loadIcon("sortdown.png");
			} else
				return null;
		} else if (sorter.getField() == field) {
			if (sorter.isAscending())
				return ImageUtil.loadIcon("sortup.png");
			else
				return ImageUtil.loadIcon("sortdown.png");
		}
		return null;
	}

	/**
	 * Final so that subclasses change rendering only through configureRendererWithValue; here no
	 * value is passed, so no status icon is set.
	 */
	@Override
	public final void configureRenderer(int row, int column, GridCellRendererInfo rendererInfo) {
		configureRendererWithValue(row, column, rendererInfo, null);
	}

	@Override
	public void configureRendererWithValue(int row, int column,
			GridCellRendererInfo rendererInfo, Object gridValue) {
		super.configureRenderer(row, column, rendererInfo);
		applyBaseStyle(row, column, rendererInfo, gridValue);
		// see if the grid columnn model implements some additional interface
		GridColumnModel columnModel = getColumnModel();
		if (columnModel instanceof WrapCellProvider) {
			WrapCellProvider wrapModel = (WrapCellProvider) columnModel;
			// Row -1 is the header row, which uses the wrap-row flag, while body rows use the
			// wrap-column flag.
			if (row == -1) {
				if (wrapModel.isWrapRow(column)) {
					rendererInfo.setEnabled(true);
				}
			} else {
				if (wrapModel.isWrapColumn(column)) {
					rendererInfo.setEnabled(true);
				}
			}
		}
		if (row >= 0 && columnModel instanceof AlignmentProvider) {
			rendererInfo
					.setAlignment(((AlignmentProvider) columnModel).getAlignment(column));
		}

		// check for status icon from format
		if (gridValue instanceof FieldData) {
			FieldFormat format = ((FieldData) gridValue)
					.getFormat();
			StatusIconMap map = format != null ? format.getStatusIconMap() : null;
			if (map != null) {
				rendererInfo.setIcon(map
						.getIcon((FieldData) gridValue));
				// The map's count sets the text position.
				rendererInfo.setTextPosition(map
						.getCount());
			}
		}
	}

	@Override
	public void configureEditor(int row, int column, EventObject event,
			GridCellEditorInfo editorInfo, Object gridValue) {
		super.configureEditor(row, column, event, editorInfo, gridValue);
		if (gridValue instanceof FieldData) {
			FieldFormat format = ((FieldData) gridValue)
					.getFormat();
			StatusIconMap map = format != null ? format.getStatusIconMap() : null;
			if (map != null) {
				editorInfo.setIcon(map.getIcon((FieldData) gridValue));
				editorInfo.setTextPosition(map.getCount());
			}
		}
	}

	@Override
	public GridCellRenderer getHeaderRenderer(int column, Object gridValue) {
		Icon icon = getSortIcon(column);
		headerRenderer.setHeaderIcon(icon);
		return headerRenderer;
	}

	@Override
	public GridCellRenderer getCellRenderer(int row, int column,
			Object gridValue) {
		GridDataModel model = getDataModel();
		if (model instanceof FieldGridDataModel) {
			FieldGridDataModel fm = (FieldGridDataModel) model;
			// check for custom renderer
			FieldDataProvider provider = fm.getProvider(row,
					column, false);
			Field field = fm.getField(row, column, provider);
			if (field != null) {
				try {
					field.checkPermission(
							(FieldSandbox) sandbox, (Object) provider);
					// A custom renderer applies when the cell has no provider, the field has no
					// provider id (-1), or the ids match.
					if (field.hasCellRenderer()
							&& (provider == null
									|| field.getProviderId() == -1 || field.getProviderId() == provider
									.getFieldDataProviderId())) {
						rendererContainer.setCell(row, column, provider,
								field, fm.getSlot(row, column), gridValue);
						GridCellRenderer r = field
								.getRenderer((FieldCellRendererContainer) rendererContainer);
						if (r != null)
							return r;
					}
				} catch (FieldSecurityException e) {
				} // ignore
			}
		}
		return fieldRenderer;
	}

	@Override
	public GridCellEditor getCellEditor(int row, int column, Object gridValue) {
		GridDataModel model = getDataModel();
		if (model instanceof FieldGridDataModel) {
			FieldGridDataModel fm = (FieldGridDataModel) model;
			// check for custom editor
			FieldDataProvider provider = fm.getProvider(row,
					column, false);
			Field field = fm.getField(row, column, provider);
			if (field != null) {
				try {
					field.checkPermission(
							(FieldSandbox) sandbox, (Object) provider);
					if (field.hasCellEditor()) {
						editorContainer.setCell(row, column, provider,
								field, fm.getSlot(row, column), gridValue);
						GridCellEditor r = field.getEditor(editorContainer);
						if (r != null)
							return r;
					}

					// check for calendar editor
					if (gridValue instanceof FieldDateData
							|| ((gridValue instanceof String && ((String) gridValue)
									.length() == 0) && field.getDataType() == 4)) {
						editorContainer.setCell(row, column, provider,
								field, fm.getSlot(row, column), gridValue);
						return new CalendarGridCellEditor(editorContainer, fm
								.getCellFormat(row, column, field, provider));
					}
				} catch (FieldSecurityException e) {
				} // ignore
			}
		}
		return super.getCellEditor(row, column, gridValue);
	}

	/**
	 * With setDirty, the current cell's provider is marked dirty before the change event, so
	 * listeners see the dirty state. The current cell is the focus cell, the one being edited; the
	 * selection may have been cleared (an OrganizedPOGrid's lock clears it when the edit starts).
	 */
	public void refreshCurrentCell(boolean setDirty) {
		int row = getCurrentRow();
		int col = getCurrentColumn();
		// set dirty
		if (setDirty) {
			FieldGridDataModel m = (FieldGridDataModel) getDataModel();
			m
					.updateCell(m.getProvider(
							row, col, false), row, col);
		}
		fireDataChanged(new GridDataEvent(this, row, col));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == buttonEditor.getButton()) {
			CalendarDialog dlg = CalendarDialog.showFromText(this, sandbox,
					sandbox.getDefaultCalendar(), buttonEditor.getEditor().getValue3().toString());
			dlg.show();
			// A null date means the dialog was dismissed, so the edit is cancelled rather than
			// committed.
			if (dlg.getFormattedDate() != null) {
				textEditor.setValue3(dlg.getFormattedDate());
				stopCellEditing();
			} else
				// cancel edit
				cancelCellEditing();
		}
	}

	@Override
	public String getHeaderToolTipText(int row, int column) {
		String tooltip = null;

		// Tooltips apply only to column header cells.
		if (row == -1 && column > -1) {
			GridDataModel model = getDataModel();
			if (model instanceof FieldGridDataModel) {
				FieldGridDataModel fm = (FieldGridDataModel) model;

				FieldDataProvider p = null;
				try {
					// Getting the provider may throw when the column is not accessible; p then
					// stays null and the field is looked up without it.
					p = fm.getProvider(row, column, false);
				} catch (Throwable t) {
					// ignore, no access to column
				}
				HelpInfo info = getDataModel()
						.getColumnHeaderHelpInfo(column);
				if (info != null) {
					String key = info.getHelpKey();
					String tip = info.getToolTip();
					// An explicit tooltip wins; otherwise a help key leads to the field's own
					// description.
					if (tip != null && tip.length() > 0) {
						tooltip = tip;
					} else if (key != null && key.length() > 0) {
						Field f = fm.getField(row, column, p);
						if (f != null)
							tooltip = f.getDescription();
					}
				}
			}
		}

		return tooltip;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Errors are reported rather than thrown, so a failure does not escape the mouse handler.
		try {
			if (e.isPopupTrigger()) {
				super.mousePressed(e);
			}
			// Double clicks are handled only off the body rows (rowAtPoint is -1); a set edit
			// dialog provider replaces handleDoubleClick.
			if (e.getClickCount() > 1 && !e.isConsumed() && rowAtPoint(e.getPoint()) == -1) {
				if (editDialogProvider != null) {
					if (editDialogProvider.handleDoubleClick(e))
						repaint();
				} else if (handleDoubleClick(e))
					repaint();
			}
		} catch (Throwable thr) {
			ErrorProcessing.reportWithContext(thr, "Exception caught in FieldGrid.mousePressed");
		}
	}

	// hook for subclasses to handle a double click; returns true to repaint
	public boolean handleDoubleClick(MouseEvent e) {
		return false;
	}

	public void applyColumnModel(DefaultFieldGridColumnModel model) {
		if (model != null) {
			setShowHorizontalGridLines(model.isShowHorizontalGridLines());
			setShowVerticalGridLines(model.isShowVerticalGridLines());
			setSelectedIndex(model.getSelectedIndex());
		}
	}

	// find the next row, wrapping around to the top row if necessary, that
	// matches the criteria
	public int findNextRow(Criteria criteria) {
		FieldGridDataModel model = (FieldGridDataModel) getDataModel();
		int lastRow = model.getNumRows() - 1;
		if (lastRow < 0)
			return -1;
		int startRow = getSelectedRow();
		int row = startRow;
		while (true) {
			// With no selection (-1), the search starts at row 0 and checks every row.
			row++;
			if (row > lastRow)
				row = 0;
			if (row == startRow)
				break;
			if (criteria.accepts(model.getProvider(row, -1,
					false)))
				return row;
			if (startRow < 0 && row == lastRow)
				break;
		}
		return -1;
	}

	// find the previous row, wrapping around to the last row if necessary, that
	// matches the criteria
	public int findPreviousRow(Criteria criteria) {
		FieldGridDataModel model = (FieldGridDataModel) getDataModel();
		int lastRow = model.getNumRows() - 1;
		if (lastRow < 0)
			return -1;
		int startRow = getSelectedRow();
		int row = startRow;
		while (true) {
			row--;
			if (row < 0)
				row = lastRow;
			if (row == startRow)
				break;
			if (criteria.accepts(model.getProvider(row, -1,
					false)))
				return row;
			if (startRow < 0 && row == 0)
				break;
		}
		return -1;
	}

	/**
	 * Maps a custom flavor to the transfer type that hasStringFlavor returns for it.
	 */
	public static class FlavorTransferType {
		public DataFlavor flavor;
		public int transferType;

		public FlavorTransferType(DataFlavor flavor, int transferType) {
			this.flavor = flavor;
			this.transferType = transferType;
		}
	}

	public static class FieldCellContainer extends GridFieldCellEditorContainer {
		public FieldCellContainer(FieldGrid grid) {
			super(grid.getSandbox(), grid);
		}

		/**
		 * The container's editing state turns into a cell refresh; true also marks the cell dirty.
		 */
		@Override
		public void setEditing(boolean value) {
			((FieldGrid) getGrid()).refreshCurrentCell(value);
		}
	}

	public interface EditDialogProvider {
		public boolean handleDoubleClick(MouseEvent e);
	}
}
