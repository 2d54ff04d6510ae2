/*
 * Turns a list of rows, each bound to a Field, into an editable grid whose columns choose where
 * each row's field comes from. The constructor builds the column list once. It adds a row-provider
 * column only when there is more than one row provider, and a category column only when there is
 * more than one category provider, so a grid may have zero, one or two columns. Choosing a
 * category provider replaces the row's object with that provider's first field that matches
 * providerMode and providerFlags. Choosing a row provider just stores it on the row. Subclasses
 * create the row objects.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.spreadsheet.RowObjectListGrid;
import com.selsaza.psnext.util.ArrayExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;

/**
 * Describes a List of rows. Each row stores a Field and its value(s) and can be edited in a grid (JTable).
 * 
 * @see RowObjectListGrid
 */
public abstract class RowFieldObjectGrid extends RowObjectListGrid {

    /**
     * Shared by every instance; getBundle hands it to both column classes as the source of their
     * header texts.
     */
    private static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.RowFieldObjectGrid"); //$NON-NLS-1$

    /**
     * The sandbox
     */
    public Sandbox sandbox;

    /**
     * List of providers for the rows
     */
    public FieldListProvider[] rowProviders;
    /**
     * List of providers for the category column
     */
    public FieldListProvider[] categoryProviders;

    /**
     * The allowed field types
     */
    public int providerMode;

    /**
     * The allowed field distribution types
     */
    public int providerFlags;

    /**
     * List of columns
     */
    public ArrayList columns;

    /**
     * Constructor
     * 
     * @param newSandbox
     *            the Sandbox
     * @param rowProvs
     *            the providers of fields for the rows
     * @param categoryProvs
     *            the providers of category fields
     * @param rows
     *            a list of rows
     * @param mode
     *            the list of allowed field types
     * @param flags
     *            the list of allowed field distribution types
     */
    public RowFieldObjectGrid(Sandbox newSandbox, FieldListProvider[] rowProvs, FieldListProvider[] categoryProvs, LinkedNodeList rows, int mode, int flags) {
        super(rows, false, true);
        sandbox = newSandbox;
        rowProviders = rowProvs;
        categoryProviders = categoryProvs;
        providerMode = mode;
        providerFlags = flags;
        setDisplayMode(2);
        columns = new ArrayList();
        // With a single provider there is nothing to choose, so the column is left out. When both
        // columns are added, the row-provider column is index 0 and the category column is index
        // 1; when only one is added, it is index 0. Both arrays must be non-null here.
        if (rowProvs.length > 1)
            columns.add(new RowObjectColumn());
        if (categoryProvs.length > 1)
            columns.add(new CategoryColumn());
    }

    /**
     * Create a new row
     * 
     * @return the row (RowFieldObject)
     */
    abstract public Object createRowObject();

    /** {@inheritDoc} */
    public ColumnObject getColumnObject(int col) {
        // Indexes past the end return null instead of throwing, so a grid with no columns answers
        // null for every index; a negative index still throws from ArrayList.get.
        if (col < columns.size()) {
            return (ColumnObject) columns.get(col);
        }
        return null;
    }

    /** {@inheritDoc} */
    public int getNumColumns() {
        return columns.size();
    }

    /**
     * Get a row field's provider
     * 
     * @param value
     *            the row (RowFieldObject)
     * @return the provider (FieldListProvider)
     */
    public FieldListProvider getProviderFor(Object value) {
        // The provider is found by looking up the field's provider id in the sandbox, not by
        // asking the row. A null row, a row without a field, or an id the sandbox doesn't know all
        // fall through to the first category provider, so categoryProviders must hold at least one
        // entry.
        if (value != null) {
            Field fld = ((RowFieldObject) value).getField();
            if (fld != null) {
                FieldListProvider prov = sandbox.getProvider(fld.getProviderId());
                if (prov != null)
                    return prov;
            }
        }
        // return first category provider
        return categoryProviders[0];
    }

    /**
     * Get the resource bundle
     * 
     * @return the bundle
     */
    public static ResourceBundle getBundle() {
        return bundle;
    }

    /**
     * Cell that shows and edits the category provider behind a row's field; its value is worked
     * out from the field each time, not stored on the row.
     */
    public class CategoryColumn extends ColumnObject {
        /**
         * Created on the first render request and then reused for every cell in this column; the
         * editor below follows the same rule.
         */
        public GridCellRenderer renderer;

        public GridCellEditor editor;

        public CategoryColumn() {
            super(RowFieldObjectGrid.getBundle(), "CategoryCol", //$NON-NLS-1$
                    "fldOther.dlgOptions.tabDistribution.Category"); //$NON-NLS-1$ 
        }

        /** {@inheritDoc} */
        public boolean isEditable(Object rowObject) {
            return true;
        }

        /** {@inheritDoc} */
        public boolean setValue(Object rowObject, Object newValue) {
            // newValue is either a provider picked from the combo model or text matched by name
            // against categoryProviders; any other value must be non-null, since its toString is
            // called.
            RowFieldObject rowObj = (RowFieldObject) rowObject;
            FieldListProvider prov = null;
            if (newValue instanceof FieldListProvider)
                prov = (FieldListProvider) newValue;
            else
                prov = FieldSandboxUtilities.findProviderByName(new ArrayExtIterator(categoryProviders), newValue.toString());
            Object value = null;
            boolean result = false;
            if (prov != null) {
                result = true;
                // The row's object is replaced only when the row has no field or its field belongs
                // to another provider. Picking the provider the row already uses returns true and
                // leaves the row unchanged, while a name that matches no category provider returns
                // false.
                if (rowObj.getField() == null || rowObj.getField().getProviderId() != prov.getFieldDataProviderId()) {
                    // rewind resets the iterator so that the first field matching providerMode and
                    // providerFlags becomes the row's new object.
                    ExtIterator iter = prov.getFieldsByTypeAndDistr(providerMode, providerFlags);
                    iter.rewind();
                    if (iter.hasNext())
                        rowObj.setObject(iter.next());
                    else {
                        // When the provider offers no field of the allowed types, the row is asked
                        // for its own value for that provider; if it has none, the edit reports
                        // false even though the provider was found.
                        value = rowObj.findValueFor(prov);
                        if (value != null)
                            rowObj.setObject(value);
                        else
                            result = false;
                    }
                }
            }
            return result;
        }

        /** {@inheritDoc} */
        public Object getValue(Object rowObject) {
            return (rowObject != null) ? getProviderFor(rowObject) : ""; //$NON-NLS-1$ 
        }

        /** {@inheritDoc} */
        public GridCellRenderer createCellRenderer(RowObjectGrid obj, int row, int col, Object rowObject) {
            if (renderer == null) {
                renderer = new GridCellComboBoxRenderer();
            }
            return renderer;
        }

        /** {@inheritDoc} */
        public GridCellEditor createCellEditor(RowObjectGrid obj, int row, int col, Object rowObject) {
            if (editor == null) {
                // create the combo editor
                DefaultComboBoxModel model = new DefaultComboBoxModel(categoryProviders);
                editor = new GridCellComboBoxEditor(model);
            }
            return editor;
        }

    }

    /**
     * The row object. Is associated to a Field (extended).
     */
    public interface RowFieldObject {
	    /**
	     * RowObjectColumn stores the chosen row provider through this method, and getProvider
	     * reads it back for display.
	     */
	    void setProvider(FieldListProvider prov);

        FieldListProvider getProvider();

        /**
         * The category column falls back to this when a provider offers no field of the allowed
         * types; returning null makes that edit fail.
         */
        Object findValueFor(FieldListProvider prov);

        void setObject(Object theObject);

        Object getObject();

        /**
         * getProviderFor and the category column compare this field's provider id against
         * providers; null marks a row that has no field yet.
         */
        Field getField();
    }

    /**
     * Cell for choosing a row provider; unlike the category column, the choice is stored on the
     * row through setProvider and read back unchanged.
     */
    public class RowObjectColumn extends ColumnObject {
        public GridCellRenderer renderer;

        public GridCellEditor editor;

        public RowObjectColumn() {
            super(RowFieldObjectGrid.getBundle(), "Row_Object", //$NON-NLS-1$
                    "fldOther.dlgOptions.tabDistribution.RowObject"); //$NON-NLS-1$
        }

        /** {@inheritDoc} */
        public boolean isEditable(Object rowObject) {
            return true;
        }

        /** {@inheritDoc} */
        public boolean setValue(Object rowObject, Object newValue) {
            RowFieldObject rowObj = (RowFieldObject) rowObject;
            FieldListProvider prov = null;
            Object value = null;
            if (newValue instanceof FieldListProvider)
                prov = (FieldListProvider) newValue;
            else
                prov = FieldSandboxUtilities.findProviderByName(new ArrayExtIterator(rowProviders), newValue.toString());
            boolean result = false;
            if (prov != null) {
                result = true;
                // The provider is set even when it equals the current one, and the row's field is
                // not touched here.
                rowObj.setProvider(prov);
            }
            return result;
        }

        /** {@inheritDoc} */
        public Object getValue(Object rowObject) {
            RowFieldObject rowObj = (RowFieldObject) rowObject;
            // A missing row gives null here, whereas the category column gives an empty string.
            return (rowObj != null) ? rowObj.getProvider() : null;
        }

        /** {@inheritDoc} */
        public GridCellRenderer createCellRenderer(RowObjectGrid obj, int row, int col, Object rowObject) {
            if (renderer == null) {
                renderer = new GridCellComboBoxRenderer();
            }
            return renderer;
        }

        /** {@inheritDoc} */
        public GridCellEditor createCellEditor(RowObjectGrid obj, int row, int col, Object rowObject) {
            if (editor == null) {
                // create the combo editor
                DefaultComboBoxModel model = new DefaultComboBoxModel(rowProviders);
                editor = new GridCellComboBoxEditor(model);
            }
            return editor;
        }
    }

}
