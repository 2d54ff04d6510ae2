/*
 * Adapts the base active-item column model to field grids. The wrapped model comes from a
 * preference item that provides a field grid column model, and field lookups, alignment, wrapping
 * and grid-line queries are forwarded to it with a cast. The base constructor's refresh dispatches
 * to this class's updateModel, so the model is resolved before the Verify check in the
 * item-provider constructor. Grid-line setters forward only when the current model is mutable and
 * otherwise leave it unchanged.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.MutableShowGridLinesProvider;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Verify;

public class ActiveItemFieldGridColumnModel extends ActiveItemGridColumnModel implements FieldGridColumnModel, MutableShowGridLinesProvider {
	
	public ActiveItemFieldGridColumnModel(ActivePreferenceManager manager, FieldGridColumnModel model) {
		super(manager, model);
	}

	public ActiveItemFieldGridColumnModel(ActivePreferenceManager manager, ActivePreferenceItemProvider itemProvider) {
		super(manager, itemProvider);
		Verify.check(model instanceof FieldGridColumnModel);
	}

	public ActiveItemFieldGridColumnModel(ActivePreferenceManager manager) {
		// Casting null selects the item-provider overload, so no provider is set.
		this(manager, (ActivePreferenceItemProvider) null); 
	}

	public FieldGridColumnModel resolveModel(PreferenceItem item) {
		// Any item that is not a field grid column model provider, null included, fails the Verify
		// check and resolves to null, which updateModel stores as the model.
		if(item instanceof FieldGridColumnModelProvider == false) {
			Verify.check(false);
			return null;
		}
		
		return ((FieldGridColumnModelProvider) item).getFieldGridColumnModel();
	}

	@Override
	public void updateModel(PreferenceItem item) {
		if(item == null) {
			// Unlike the base class, a null item falls back to the manager's active item directly,
			// so an item provider set through setItemProvider is not consulted here.
			item = manager.getActiveItem();
		}
		
		model = resolveModel(item);
	}

	@Override
	public Field getField(int columnIndex) {
		return ((FieldGridColumnModel) model).getField(columnIndex);
	}

	@Override
	public Field getFieldForProvider(int providerId, FieldDataProvider provider) {
		return ((FieldGridColumnModel) model).getFieldForProvider(providerId, provider);  
	}

	@Override
	public int getFieldCount() {
		return ((FieldGridColumnModel) model).getFieldCount();
	}
	
	@Override
	public boolean isWrapRow(int row) {
		return ((FieldGridColumnModel) model).isWrapRow(row);
	}
	
	@Override
	public boolean isWrapColumn(int columnIndex) {
		return ((FieldGridColumnModel) model).isWrapColumn(columnIndex);
	}
	
	@Override
	public int getAlignment(int columnIndex) {
		return ((FieldGridColumnModel) model).getAlignment(columnIndex);
	}
	
	@Override
	public boolean isShowHorizontalGridLines() {
		return ((FieldGridColumnModel) model).isShowHorizontalGridLines();
	}

	@Override
	public boolean isShowVerticalGridLines() {
		return ((FieldGridColumnModel) model).isShowVerticalGridLines();
	}

	@Override
	public void setShowGridLines(boolean showGridLines) {
		if(model instanceof MutableShowGridLinesProvider) {
			((MutableShowGridLinesProvider) model).setShowGridLines(showGridLines);
		}
		else {
			// nothing to change
		}
	}
	
	@Override
	public void setGridLinesVisible(boolean showGridLines) {
		if(model instanceof MutableShowGridLinesProvider) {
			((MutableShowGridLinesProvider) model).setGridLinesVisible(showGridLines);
		}
		else {
			// nothing to change
		}
	}
}
