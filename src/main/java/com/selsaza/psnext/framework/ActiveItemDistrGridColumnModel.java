/*
 * Adapts the base active-item column model to distribution grids. The wrapped model is resolved
 * from a preference item that must provide a distribution column model, and every grid query is
 * forwarded to it with a cast. The constructor that takes an item provider relies on the base
 * constructor calling refresh, which dispatches to this class's updateModel, so the model is
 * already resolved when the Verify check runs. Grid-line setters forward only when the current
 * model is mutable.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.DistrGridColumnModel;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.MutableShowGridLinesProvider;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Verify;

public class ActiveItemDistrGridColumnModel extends ActiveItemGridColumnModel implements DistrGridColumnModel, MutableShowGridLinesProvider {
	
	public ActiveItemDistrGridColumnModel(ActivePreferenceManager manager, DistrGridColumnModel model) {
		super(manager, model);
	}

	public ActiveItemDistrGridColumnModel(ActivePreferenceManager manager, ActivePreferenceItemProvider itemProvider) {
		super(manager, itemProvider);
		Verify.check(model instanceof DistrGridColumnModel);
	}

	public ActiveItemDistrGridColumnModel(ActivePreferenceManager manager) {
		// The cast picks the item-provider overload; with a null provider, getPreferenceItem falls
		// back to the manager's active item.
		this(manager, (ActivePreferenceItemProvider) null); 
	}

	public DistrGridColumnModel resolveModel(PreferenceItem item) {
		// Any item that is not a distribution column model provider, null included, fails the
		// Verify check and yields null, which updateModel then stores as the model.
		if(item instanceof DistrGridColumnModelProvider == false) {
			Verify.check(false);
			return null;
		}
		
		return ((DistrGridColumnModelProvider) item).getColumnModel();
	}

	@Override
	public void updateModel(PreferenceItem item) {
		if(item == null) {
			item = getPreferenceItem();
		}
		
		model = resolveModel(item);
	}

	@Override
	public int getColumnCount() {
		return ((DistrGridColumnModel) model).getColumnCount();
	}
	
	@Override
	public boolean isWrapRow(int row) {
		return ((DistrGridColumnModel) model).isWrapRow(row);
	}
	
	@Override
	public boolean isWrapColumn(int columnIndex) {
		return ((DistrGridColumnModel) model).isWrapColumn(columnIndex);
	}
	
	@Override
	public boolean isShowHorizontalGridLines() {
		return ((DistrGridColumnModel) model).isShowHorizontalGridLines();
	}

	@Override
	public boolean isShowVerticalGridLines() {
		return ((DistrGridColumnModel) model).isShowVerticalGridLines();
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
