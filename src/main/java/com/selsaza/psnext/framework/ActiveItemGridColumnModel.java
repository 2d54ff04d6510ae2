/*
 * Wraps a grid column model taken from a preference item and forwards column queries to it. The
 * item is either the one from an optional item provider or the manager's active item. refresh
 * re-resolves the model through updateModel, which subclasses override. moveColumn is the one path
 * that changes anything: it may first swap in a personal copy of the item, then notifies the
 * manager and the registered listeners.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridColumnModelProvider;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.MessageNotifier;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Verify;

public class ActiveItemGridColumnModel implements GridColumnModel {
	
	public ActivePreferenceItemProvider itemProvider;
	public ActivePreferenceManager manager;
	/**
	 * Replaced by updateModel; the constructor that takes a model stores it without a refresh.
	 */
	public GridColumnModel model;

	/** Told (message 109) when a column of this model was changed, e.g. moved. */
	private final MessageNotifier listeners = new MessageNotifier();

	public void addListener(MessageListener listener) {
		listeners.addListener(listener);
	}

	public void removeListener(MessageListener listener) {
		listeners.removeListener(listener);
	}
	
	public ActiveItemGridColumnModel(ActivePreferenceManager manager, GridColumnModel model) {
		this.manager = manager;
		this.model = model;
	}

	public ActiveItemGridColumnModel(ActivePreferenceManager manager, ActivePreferenceItemProvider itemProvider) {
		this.manager = manager;
		this.itemProvider = itemProvider;
		
		// updateModel is overridable, so a subclass's version runs here, before that subclass's
		// constructor body.
		refresh();
	}

	public void setItemProvider(ActivePreferenceItemProvider itemProvider) {
		this.itemProvider = itemProvider;
	}
	
	public PreferenceItem getPreferenceItem() {
		return itemProvider != null ? itemProvider.getPreferenceItem() : manager.getActiveItem();
	}
	
	public void updateModel(PreferenceItem item) {
		if(item == null) {
			item = getPreferenceItem();
		}
		
		// A non-provider item fails the Verify check, and the current model is kept unchanged.
		if(item instanceof GridColumnModelProvider == false) {
			Verify.check(false);
			return;
		}
		
		model = ((GridColumnModelProvider) item).getColumnModel();
	}
	
	public void refresh() {
		updateModel(null);
	}

	// GridColumnModel
	
	@Override
	public boolean isColumnVisible(int columnIndex) {
		return model.isColumnVisible(columnIndex);
	}

	/**
	 * @param columnIndex
	 *            Column number to be tested for width
	 * @return
	 *         The width of the column
	 */
	@Override
	public int getColumnWidth(int columnIndex) {
		return model.getColumnWidth(columnIndex);
	}

	@Override
	public void moveColumn(int index, int newPosition) {
		// outside administrator mode, a shared item is replaced by a user copy before it is changed
		
		boolean markedSilent = false;
		
		PreferenceItem item = getPreferenceItem();
		
		if(Client.isSysAdmin() == false && item.isPersonal() == false) {
			// Copying first and re-resolving the model from the copy makes the move land on the
			// copy's columns, leaving the shared item's model untouched.
			updateModel(manager.copyItem(item, true));
			markedSilent = true;
		}
		
		model.moveColumn(index, newPosition);
		
		// A move on a fresh copy is reported as a copy and any other move as a change; listeners
		// are told in both cases.
		if(markedSilent) {
			manager.fireItemCopied();
		}
		else {
			manager.fireItemChanged();
		}
		listeners.fire(this, 109);
	}

	@Override
	public boolean isResizable() {
		return model.isResizable();
	}
}
