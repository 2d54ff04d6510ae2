/*
 * Callback interface through which grid columns read and change, for each row object, which
 * provider a row's field comes from and which field it is, under per-row criteria and permissions.
 * CategoryColumn edits the provider: choosing a different one picks that provider's first field
 * that meets the criteria, or creates a new field if that is allowed. FieldColumn edits the field
 * itself, either through a combo box of filtered fields or, when new fields are allowed, through
 * an expression editor whose ExpressionProvider writes back into the model. Both columns fall back
 * to the first provider from getProviders.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.util.ArrayExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IteratorListModel;

import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;

public interface CategoryFieldColumnObjectModel {
	public static class ModelColumnObject extends RowObjectGrid.ColumnObject {
		public ModelColumnObject(ResourceBundle bundle, String identifier, String description) {
			super(bundle, identifier, description);
		}
		/**
		 * Picks the provider whose data id equals the row field's provider id; with a null row, no
		 * field or no match, it returns providers[0], so getProviders must return at least one
		 * element.
		 */
		public FieldListProvider providerFor(Object object, CategoryFieldColumnObjectModel model) {
			FieldListProvider[] providers = model.getProviders(object);
			if (object != null) {
				Field field = model.getField(object);
				if (field != null) {
	        		for (int i=0; i<providers.length; i++) {
	            		if (field.getProviderId() == providers[i].getFieldDataProviderId()) {
	            			return providers[i];
	            		}
	        		}
				}
			}
			return providers[0];
		}
	}

	public static class CategoryColumn extends ModelColumnObject {
		public CategoryFieldColumnObjectModel model;
		public GridCellRenderer renderer;
		public CategoryColumn(ResourceBundle bundle, String description, String identifier, CategoryFieldColumnObjectModel objectModel) {
			super(bundle, description, identifier);
			model = objectModel;
		}
		@Override
		public Object getValue(Object object) {
			// The provider object itself is the cell value and is shown by the combo box renderer;
			// a null row shows an empty string.
			return object != null
				? providerFor(object, model)
				: "";
		}
		@Override
		public boolean setValue(Object object, Object value) {
	        FieldListProvider provider = null;
			if (value instanceof FieldListProvider) {
				provider = (FieldListProvider) value;
			} else {
	    		provider = FieldSandboxUtilities.findProviderByName(new ArrayExtIterator(model.getProviders(object)), value.toString());
			}
			boolean result = false;
			if (provider != null) {
		        result = true;
	            Field field = model.getField(object);
	            if (field == null || field.getProviderId() != provider.getFieldDataProviderId()) {
	    			ExtIterator iterator = new CriteriaExtIterator(provider.getFields(), model.getCriteria(object));
	            	// The loop body returns on the first element, so only the first field that
	            	// meets the criteria is used.
	            	for (iterator.reset(); iterator.hasNext(); ) {
	            		field = (Field) iterator.next();
	            		model.setField(object, field);
	            		return result;
	            	}
		            if (model.allowsNewField(object)) {
	            		model.setField(object, model.createField(object, provider));
		            } else {
		            	result = false;
		            }
	            }
	        }
	        return result;
		}
		@Override
		public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int column, Object object) {
	        // A single renderer is created lazily and shared by every row of this column.
	        if (renderer == null) {
	    		renderer = new GridCellComboBoxRenderer();
	        }
			return renderer;
		}
		@Override
		public GridCellEditor createCellEditor(final RowObjectGrid grid, final int row, final int column, Object object) {
			// A new editor is built on each call from this row's providers.
			return new GridCellComboBoxEditor(new DefaultComboBoxModel(model.getProviders(object)));
		}
	}

	public static class FieldColumn extends ModelColumnObject {
		public Sandbox sandbox;
		public CategoryFieldColumnObjectModel model;
		public GridCellRenderer renderer;
		public FieldColumn(Sandbox psnextSandbox, ResourceBundle bundle, String description, String identifier, CategoryFieldColumnObjectModel objectModel) {
			super(bundle, description, identifier);
			sandbox = psnextSandbox;
			model = objectModel;
		}
	    /**
	     * Same provider choice as providerFor, then the first field that meets the criteria, else
	     * a new field if allowed, else null; the result is not stored in the model.
	     */
	    public Field findField(Object object) {
	        FieldListProvider[] providers = model.getProviders(object);
	        FieldListProvider provider = providers[0];
	        Field field = model.getField(object);
	        if (field != null) {
	        	for (int i=0; i<providers.length; i++) {
	        		if (providers[i].getFieldDataProviderId() == field.getProviderId()) {
	        			provider = providers[i];
	        			break;
	        		}
	        	}
	        }
			ExtIterator iterator = new CriteriaExtIterator(provider.getFields(), model.getCriteria(object));
	    	for (iterator.reset(); iterator.hasNext(); ) {
	    		return (Field) iterator.next();
	    	}
	    	return model.allowsNewField(object) ? model.createField(object, provider) : null;
	    }
		@Override
		public Object getValue(Object object) {
			if (object != null) {
	    		Field field = model.getField(object);
	    		if (field != null) {
	    			return field.toString();
	    		}
			}
			return "";
		}
		@Override
		public boolean setValue(Object object, Object value) {
            // Blank input clears the field only when empty is allowed; otherwise the input is
            // matched by name among the filtered fields of the row's current provider.
            if (model.allowsEmpty(object) && value.toString().trim().length() == 0) {
        		model.setField(object, (Field) null);
        		return true;
            }
        	FieldListProvider provider = providerFor(object, model);
			Field field = FieldSandboxUtilities.findFieldByName(new CriteriaExtIterator(provider.getFields(), model.getCriteria(object)), value.toString());
			if (field != null) {
        		model.setField(object, field);
        		return true;
			}
			return false;
		}
	    /**
	     * Binds an expression editor to one row object, reading and writing that row's field
	     * through the model.
	     */
	    public class ExpressionProvider implements MutableExpressionProvider {
	        public Object value;
	        public ExpressionProvider(Object instance) {
	            value = instance;
	        }
	        @Override
	        public ExpressionField getExpression() {
	            if (value != null) {
	                Field field = model.getField(value);
	                if (field instanceof ExpressionField) {
	                	// Only expression fields with a negative field id are handed out for
	                	// editing; any other field yields null.
	                	if (field.getFieldId() < 0) {
	                		return (ExpressionField) field;
	                	}
	                }
	            }
	            return null;
	        }
	        @Override
	        public boolean setExpression(ExpressionField expression) {
	            if (value != null) {
	                model.setField(value, expression);
	            }
	            // Reports success even when there is no row object to update.
	            return true;
	        }
	    }
        public ExpressionGridCellEditor createExpressionEditor(Sandbox lsandbox, FieldListProvider provider, final CategoryFieldColumnObjectModel lmodel, final RowObjectGrid grid, final int row, Object object) {
        	// For an empty row, a row object is created now but stored in the grid only once an
        	// expression changes, so opening and leaving the editor adds no row.
        	final Object rowInstance = (object == null
    			? grid.createRowObject()
    			: object
    		);
        	final boolean isNew = object == null;
        	return new ExpressionGridCellEditor(lsandbox, provider, new ExpressionProvider(rowInstance), lmodel.getCriteria(rowInstance), null, false) {
                @Override
                public void onExpressionChanged(ExpressionField expression) {
                	if (isNew) {
                    	grid.setRowObject(row, rowInstance);
                		grid.repaint();
                	}
                }
            };
        }
		@Override
		public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int column, Object object) {
	        // allowsNewField is checked only for the object of the first call, and that choice is
	        // then cached for every row.
	        if (renderer == null) {
	        	GridCellComboBoxRenderer result = new GridCellComboBoxRenderer();
		        if (model.allowsNewField(object)) {
		        	renderer = new GridCellWithButtonRenderer(result);
		        } else {
		        	renderer = result;
		        }
	        }
			return renderer;
		}
		@Override
		public GridCellEditor createCellEditor(final RowObjectGrid grid, final int row, final int column, Object object) {
        	FieldListProvider provider = providerFor(object, model);
        	// When new fields are allowed, editing goes through the expression editor; otherwise a
        	// combo box lists the provider's fields that meet the criteria.
        	if (model.allowsNewField(object)) {
        		return createExpressionEditor(sandbox, provider, model, grid, row, object);
        	} else {
    			CriteriaExtIterator iterator = new CriteriaExtIterator(provider.getFields(), model.getCriteria(object));
    			return new GridCellComboBoxEditor(new IteratorListModel(iterator, model.allowsEmpty(object)));
        	}
		}
	}

	/**
	 * Must return a non-empty array, because both columns index providers[0] as a fallback.
	 */
	public FieldListProvider[] getProviders(Object object);

	public Field getField(Object object);
	public void setField(Object object, Field field);

	/**
	 * Filters which of a provider's fields are offered and picked for this row.
	 */
	public Criteria getCriteria(Object object);

	public boolean allowsNewField(Object object);
	/**
	 * Used by both columns when no existing field meets the criteria and allowsNewField is true.
	 */
	public ExpressionField createField(Object object, FieldListProvider provider);

    public boolean allowsEmpty(Object object);
}
