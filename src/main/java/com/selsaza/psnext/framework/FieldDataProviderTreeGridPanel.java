/*
 * Hosts a FieldDataProviderTreeGrid above a filter control in a grid-bag layout and keeps the two
 * in step. A change of the control's "filtercombo.filter" property passes its selected filter to
 * the grid's filtered row model. Before that, the outline's selected objects and expansion states
 * are saved, and they are restored afterwards. Grid selection events of type 4 go to the sandbox
 * view controller with this panel's view id. Options carries the column model, filter fields and
 * sort fields, writes them in a versioned external form, and after reading needs resolveFields to
 * turn the stored entries back into sandbox fields. setGrid must run before applyOptions or any
 * filter change, since both use the grid and its cached outline model.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridOutlineModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ItemReferencer;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JPanel;

/**
 * Panel showing a {@link FieldDataProviderTreeGrid} with a filter control
 * below it. Changing the filter refilters the grid's rows while keeping
 * the selection and expansion states.
 */
public class FieldDataProviderTreeGridPanel extends JPanel implements GridSelectionListener, PropertyChangeListener {
	
	public static class Options implements FieldDataProviderTreeGrid.Options, Externalizable, ItemReferencer {
		public static final long serialVersionUID = 1L;	
		//--------------------------------------------- 
		// DATA
		//--------------------------------------------- 
		
		private DefaultFieldGridColumnModel columnModel;		
		/**
		 * Filter fields offered by the filter control; after resolveFields every entry is a
		 * FilterField.
		 */
		private ArrayList filterFields;
		public ArrayList sortFields;

		//--------------------------------------------- 
		// CONSTRUCTION
		//--------------------------------------------- 
		
		public Options() {
			
		}

		public Options(Sandbox sandbox, DefaultFieldListProvider fieldListProvider, int[] defaultFieldIds) {
			columnModel = new DefaultFieldGridColumnModel(fieldListProvider, defaultFieldIds);
			columnModel.moveColumn(-1, 1);
			columnModel.moveColumn(0, 256);
			// Both lists start empty rather than null, so the copy constructor, writeExternal and
			// referencesItem can take their sizes.
			filterFields = new ArrayList();
			sortFields = new ArrayList();
		}
		
		/**
		 * The column model is cloned; fields with a negative field id are cloned, while all other
		 * fields are the same objects in both copies.
		 */
		public Options(Options that) {
			columnModel = (DefaultFieldGridColumnModel) that.columnModel.clone();
			sortFields = new ArrayList(that.sortFields.size());
			for (int i=0; i<that.sortFields.size(); i++) {
				Field field = (Field) that.sortFields.get(i);
				sortFields.add(field.getFieldId() < 0 ? field.clone() : field);
			}
			filterFields = new ArrayList(that.filterFields.size());
			for (int i=0; i<that.filterFields.size(); i++) {
				Field field = (Field) that.filterFields.get(i);
				filterFields.add(field.getFieldId() < 0 ? field.clone() : field);
			}
		}

		//--------------------------------------------- 
		// ACCESS TO DATA MEMBERS
		//--------------------------------------------- 
		
		@Override
		public Object clone() {
			return new Options(this);
		}
		
		//--------------------------------------------- 
		// SERIALIZATION SUPPORT
		//--------------------------------------------- 
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// The format version comes first and readExternal reads and ignores it; then the
			// column model, then each list as a count followed by one reference per field, or null
			// for a null entry.
			out.writeInt(0);
			out.writeObject(columnModel);
			out.writeInt(filterFields.size());
			for (int i=0; i<filterFields.size(); i++) {
				Field field = (Field) filterFields.get(i);
				out.writeObject(field 	!= null 
									  ? field.getReference() 
									  : null);
			}
			out.writeInt(sortFields.size());
			for (int i=0; i<sortFields.size(); i++) {
				Field field = (Field) sortFields.get(i);
				out.writeObject(field 	!= null 
									  ? field.getReference() 
									  : null);
			}
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// The version value is discarded, so every stream is read with this one layout.
			in.readInt(); // format version
			columnModel = (DefaultFieldGridColumnModel) in.readObject();
			int numFilterFields = in.readInt();
			filterFields = new ArrayList(numFilterFields);
			for (int i=0; i<numFilterFields; i++) {
				// Entries stay as they were written, references or null, until resolveFields
				// validates them.
				filterFields.add(in.readObject());
			}
			int numSortFields = in.readInt();
			sortFields = new ArrayList(numSortFields);
			for (int i=0; i<numSortFields; i++) {
				sortFields.add(in.readObject());
			}
		}

		/**
		 * Resolves the stored fields against the sandbox, dropping those that
		 * are no longer filter fields.
		 */
		public boolean resolveFields(Sandbox sandbox) {
			// Meant to run after readExternal; a missing column model is replaced by an empty one.
			if (columnModel != null) {
				columnModel.resolve(sandbox);
			} else {
				columnModel = new DefaultFieldGridColumnModel();
			}
			// The same set is passed to every validateField call in both loops.
			HashSet ownerCache = new HashSet();
			// Walks from the end so remove(i) only shifts entries already visited; with three
			// entries where index 1 fails, index 0 is still checked next.
			int i = filterFields.size() - 1;
			while (i >= 0) {
				Field f = Field.validateField(sandbox, (Field) filterFields.get(i), ownerCache);
				// Any result that is not a FilterField, null included, drops the entry.
				if (f instanceof FilterField) {
					filterFields.set(i, f);
				} else {
					filterFields.remove(i);
				}
				i--;
			}
			if (sortFields == null) {
				sortFields = new ArrayList();
			}
			i = sortFields.size() - 1;
			while (i >= 0) {
				Field f = Field.validateField(sandbox, (Field) sortFields.get(i), ownerCache);
				// Sort fields are kept under the same FilterField test as filter fields.
				if (f instanceof FilterField) {
					sortFields.set(i, f);
				} else {
					sortFields.remove(i);
				}
				i--;
			}
			// Returns true on every path.
			return true;
		}
		
		@Override
		public boolean referencesItem(Object reference) {
			// Needs a non-null columnModel, which the sandbox constructor, the copy constructor or
			// resolveFields supplies.
			if (columnModel.referencesItem(reference)) {
				return true;
			}
			for (int i=filterFields.size()-1; i>=0; i--) {
				if (Field.refersTo((Field) filterFields.get(i), reference))
					return true;
			}
			for (int i=sortFields.size()-1; i>=0; i--) {
				if (Field.refersTo((Field) sortFields.get(i), reference))
					return true;
			}
			return false;
		}
		
		//--------------------------------------------- 
		// GETTERS/SETTERS
		//--------------------------------------------- 

		public DefaultFieldGridColumnModel getColumnModel() {
			return columnModel;
		}
		public ArrayList getFilterFields() {
			return filterFields;
		}
		public ArrayList getSortFields() {
			return sortFields;
		}
	}

	//--------------------------------------------- 
	// DATA
	//--------------------------------------------- 
	
	public Sandbox sandbox;
	public DefaultFieldListProvider listProvider;
	
	private FieldDataProviderTreeGrid grid;
	private Options options;
	private int viewId;

	private FilterControl filterControl;
	private GridOutlineModel outlineModel;
	
	//--------------------------------------------- 
	// CONSTRUCTION
	//--------------------------------------------- 
	
    public FieldDataProviderTreeGridPanel(Sandbox sandbox, DefaultFieldListProvider listProvider, long instanceId, int viewId) {
		this.sandbox = sandbox;
		this.listProvider = listProvider;
		this.viewId = viewId;
		// The control starts with empty lists; applyOptions fills them later.
		this.filterControl = new FilterControl(listProvider, new ArrayList(), new ArrayList());
		layoutFilterControl();
		// Only the control's "filtercombo.filter" property reaches propertyChange.
		filterControl.addPropertyChangeListener("filtercombo.filter", this);
    }
	    
	public void setGrid(FieldDataProviderTreeGrid grid) {
		// Detaches the old grid's listener and component before the swap, so the old grid stops
		// reporting selections to this panel.
		if (this.grid != null) {
			this.grid.removeGridSelectionListener(this);
			remove(this.grid);
		}
		this.grid = grid;
		if (grid != null) {
			grid.addGridSelectionListener((GridSelectionListener) this);
			// The outline model is read once here, so the grid's models must be in place before
			// this call.
			outlineModel = grid.getOutlineModel();
			// The grid takes row 0 with all the extra space; the filter control from
			// layoutFilterControl sits in row 1.
			add(grid, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));			
		}
	}
	
	public void layoutFilterControl() {
	    	// Sets the layout that setGrid's constraints rely on; the constructor calls this
	    	// before any grid is added.
	    	this.setLayout(new ExtGridBagLayout());
	    	add(this.filterControl, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));			
	}
	
	public void applyOptions(Options options) {
		this.options = options;
		// Needs setGrid first; the grid keeps the options' column model object itself, not a copy.
		grid.setColumnModel((GridColumnModel) options.getColumnModel());
		filterControl.setSelectionAndFilters(options.getSortFields(), options.getFilterFields());
	    // The filter the control selects from the given lists is applied to the grid's rows right
	    // away.
	    grid.getFilteredRowModel().setFilterField(filterControl.getSelectedFilter());
	}
	
	//--------------------------------------------- 
	// HANDLE CHANGES
	//--------------------------------------------- 
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("filtercombo.filter")) {
			// keep selection and expansion across the refilter
			HashSet selectedObjects = outlineModel.getSelectedObjects();
			HashMap expansionStates = outlineModel.getExpansionStates();
			grid.getFilteredRowModel().setFilterField(filterControl.getSelectedFilter());
			outlineModel.setExpansionStates(expansionStates);
			outlineModel.setSelectedObjects(selectedObjects);
			grid.repaint();
		}
	}

	//--------------------------------------------- 
    // HANDLE SELECTION FROM BROWSE
	//--------------------------------------------- 

	@Override
	public void onSelectionChanged(GridSelectionEvent evt) {
		// Only events of type 4 are forwarded; all others are ignored.
		if (evt.type == 4) {
			sandbox.getViewController().applySelection(grid, viewId);
		}
	}

	//--------------------------------------------- 
	// GETTERS AND SETTERS
	//--------------------------------------------- 
    
	public void setViewId(int viewId) {
		this.viewId = viewId;
	}

}
