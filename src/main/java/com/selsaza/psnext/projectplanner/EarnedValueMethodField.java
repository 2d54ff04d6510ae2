/*
 * Stores one of two labelled choices for a field, with the map keys 1 and 2 labelled PctCompl and
 * PhysPctCompl. The value is kept as a position in a list, and subclasses save and read that
 * position through setIndex and getIndex. getValueMap builds the map the first time it is called,
 * and getValueList copies the map's values once, in insertion order, so position 0 is the PctCompl
 * label and position 1 is PhysPctCompl. storeData turns incoming text into a position, while
 * fetchData and getEditor turn a position back into its label. A suppressed-values set is held and
 * copied between fields in applyFrom.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.GenericFieldWithSuppressValues;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SuppressableValues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Field whose value is chosen from a list of values but stored as an index.
 */
public abstract class EarnedValueMethodField extends DefaultField implements FieldGridCellEditorProvider,
        FieldGridCellRendererProvider, ValueMapProvider, SuppressableValues {
    /**
     * Gives the two choice labels, the field name under the key EVMethodFld, and the EVValueMsg
     * text used when stored data matches no choice.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("projectplanner.EarnedValueMethodField");

    @Override
    public Field asGeneric() {
        // The generic wrapper gets this field itself, so the suppressed set and the value map stay
        // available through it.
        return new GenericFieldWithSuppressValues(this, true);
    }

    @Override
    public void applyFrom(final Field otherField) {
        super.applyFrom(otherField);
        // Only a SuppressableValues source replaces the set. The set it returns is stored as
        // given, so both fields then hold the same set object. For any other source, the current
        // set stays.
        if (otherField instanceof SuppressableValues)
            setSuppressed(((SuppressableValues) otherField).getSuppressed());
    }

    /**
     * Starts as null, so getSuppressed returns null until a set has been assigned.
     */
    private HashSet suppressedValues = null;

    public HashSet getSuppressed() {
        return suppressedValues;
    }

    public void setSuppressed(HashSet suppressedValues) {
        this.suppressedValues = suppressedValues;
    }

    public static final long serialVersionUID = -6039335731888877210L;

    /**
     * Built once from getValueMap and then kept. If valueMap is replaced or changed after the
     * first call, this list does not follow, and stored positions still refer to the first list.
     */
    private List valueList = null;

    /**
     * Public and filled on first use by getValueMap. A map assigned here before that call is used
     * as the source of the choices.
     */
    public Map valueMap = null;

    public EarnedValueMethodField() {
        super();
    }

    public EarnedValueMethodField(Sandbox sb, int iteration, int id, XMLFieldItem fi) {
        // The data prototype is plain string data, so values travel as label text while storage
        // holds a position.
        super(iteration, id, 1, resourceBundle, "EVMethodFld", fi, new FieldStringData(sb), FieldDataOperator.getParentOperator());
    }

    /**
     * Implementations store the position in getValueList for the given provider, and storeData
     * calls this only after it has found a matching entry.
     */
    public abstract void setIndex(FieldDataProvider dp, int index) ;

    /**
     * Must return a position from 0 to getValueList().size() minus 1, because lookupValue passes
     * it straight to List.get.
     */
    public abstract int getIndex(FieldDataProvider dp) ;

    /**
     * Even when the inherited checks allow writing, the field is read-only when there is no
     * provider to hold the position.
     */
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider dp, Slot s, FieldContext fctx) {
        if (!super.isWritable(sandbox,dp,s,fctx))
            return false;
        if (dp == null)
            return false;
        else
            return true;
    }

    /**
     * For example, data whose entry has the value PhysPctCompl is found at position 1, so
     * setIndex(dp, 1) runs and a ModifyTracker provider is marked modified. When no entry matches,
     * the exception is thrown and the provider is not changed.
     */
    public void storeData(FieldSandbox sandbox, FieldDataProvider dp, FieldData data, Slot slot, FieldContext fctx) throws FieldPutDataException{
        // look up the map entry matching the given data
        Map.Entry entry = findEntryFor(data);
        if (entry != null){
            // find the index in the value list
            setIndex(dp,getValueList().indexOf(entry.getValue()));
            if (dp instanceof ModifyTracker)
                ((ModifyTracker)dp).markModified();
        } else {
            throw new FieldPutDataException(resourceBundle.getString("EVValueMsg"));
        }
    }

    /**
     * Finds the value in the value list for the index stored by the provider.
     */
    private Object lookupValue(FieldDataProvider dp){
        // A null provider gives a null value, which fetchData turns into string data with no text.
        // A position outside the list makes List.get throw IndexOutOfBoundsException.
        if (dp == null){
            return null;
        } else {
            return getValueList().get(getIndex(dp));
        }
    }

    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dp, Slot s) {
        return new FieldStringData(sandbox,(String)lookupValue(dp));
    }

    public GridCellRenderer getRenderer(FieldCellRendererContainer container){
        // A new renderer is made on every call, and nothing is shared between cells.
        return new GridCellComboBoxRenderer();
    }

	public GridCellEditor getEditor(FieldCellEditorContainer container){
        // before constructing the editor, get the value in the container
        // and initialize the combobox model. The raw data object is a String.
        GridCellComboBoxEditor editor = new GridCellComboBoxEditor(
           new IteratorListModel(iterateValues(lookupValue(container.getDataProvider()))));
        return editor;
    }

    /**
     * A null list means it has not been built yet, so the first call copies the map values and
     * later calls return the same list.
     */
    public List getValueList() {
        if( valueList==null )
            valueList = new ArrayList(getValueMap().values());
        return valueList;
    }

    public Map getValueMap() {
        if( valueMap==null ) {
            // LinkedHashMap keeps insertion order, which gives the two labels list positions 0 and
            // 1 in getValueList.
            valueMap = new LinkedHashMap(2);
            valueMap.put(new Integer(1), resourceBundle.getString("PctCompl"));
            valueMap.put(new Integer(2), resourceBundle.getString("PhysPctCompl"));
        }
        return valueMap;
    }

}
