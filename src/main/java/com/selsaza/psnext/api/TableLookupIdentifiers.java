package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.framework.MatrixLookup;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

/**
 * <code>TableLookupIdentifiers</code> is a class for holding both row and
 * column identifiers. Users of the API use this class to set, change, read the
 * row / column identifiers.
 *
 * <p>
 * Identifier objects are stored in the list as objects. For retrieving them
 * <code>get</code> method can be used.
 *
 * @see TableLookups
 * @see TableLookupDefinition
 * @see TableLookups#getRowIdentifiers
 * @see TableLookups#setRowIdentifiers
 * @see TableLookups#getColIdentifiers
 * @see TableLookups#setColIdentifiers
 * @see TableLookupDefinition#getRowIdentifiers
 * @see TableLookupDefinition#setRowIdentifiers
 * @see TableLookupDefinition#getColIdentifiers
 * @see TableLookupDefinition#setColIdentifiers
 */
public class TableLookupIdentifiers extends ArrayList implements PSObject {
    /**
     * Resource bundle for translation
     */
     
    public static ResourceBundle res = ExtResourceBundle
            .forBaseName("api.TableLookupIdentifiers");

    /**
     * The services (fieldengine) object for this object. All the row/column
     * identifiers are kept in this object in an indexed manner.
     */
    public MatrixLookup.SlotValueMapper headerIds;

    /**
     *
     * Constructs an identifiers objects that is initializes with a
     * field double data object that the identifiers are ordered in.
     */
    public TableLookupIdentifiers() {
        // Identifiers default to a double-data template until setDataType changes it.
        headerIds = new MatrixLookup.SlotValueMapper(new FieldDoubleData());
    }

    /**
     *
     * Constructs an identifiers objects that is initializes with a
     * field double data object that the identifiers are ordered in.
     */
    public TableLookupIdentifiers(int initialCapacity) {
        super(initialCapacity);
        headerIds = new MatrixLookup.SlotValueMapper(new FieldDoubleData());
    }

    /**
     * Only this list is filled; headerIds starts with no slots. setRowIdentifiers and
     * setColIdentifiers read the list contents, not headerIds.
     */
    public TableLookupIdentifiers(Collection c) {
        super(c);
        headerIds = new MatrixLookup.SlotValueMapper(new FieldDoubleData());
    }

    /**
     * Constructs an identifiers objects with the utility of given
     * services objects. Used internally to copy the row/col identifiers of a
     * services object.
     *
     * @param mapper
     *            the services fieldengine object to get the identifiers from.
     * @throws PSException if something goes wrong converting the value
     */
    public TableLookupIdentifiers(com.selsaza.psnext.framework.MatrixLookup.ValueMapper mapper) throws PSException {
        // Capacity equals the slot count, which is max index plus one.
        super(mapper.getMaxIndex() + 1);
        // A slot mapper is used as is, not copied, so changes through headerIds reach the
        // definition's mapper. Any other mapper must be a RealValueMapper, or the cast throws
        // ClassCastException.
        if (mapper instanceof MatrixLookup.SlotValueMapper)
            headerIds = (MatrixLookup.SlotValueMapper) mapper;
        else
            headerIds = new MatrixLookup.SlotValueMapper(
                    (MatrixLookup.RealValueMapper) mapper);
        int i = 0;
        // Element i of this list holds the Java value of slot i.
        while (i < (headerIds.getMaxIndex() + 1)) {
            FieldData o = (FieldData) headerIds.getValue(i);
            try {
                add(i, FieldAccessor.getValue(o));
            } catch (Throwable e) {
                throw PSException.wrap(this, e);
            }
            i++;
        }

    }

    /**
     * Returns the generic name of this category
     *
     * @return override category name
     */
    public String getCategoryName() {
        return res.getString("TableLookupIdentifiers");
    }

    /**
     * Returns the <code>int</code> as a number representing a type of data
     * that this identifier list object holds.
     *
     * @return the type of identifiers
     */
    public int getDataType() {
        return headerIds.getTemplate().getTypeCode();
    }

    /**
     * Sets a new type of data for identifiers. <b>Clears all the identifiers!</b>
     * @throws DataFormatException if input value is invalid
     *
     * @param dataType
     *            the new data type to set to.
     */
    public void setDataType(int dataType) throws DataFormatException {
        // get the FieldData that the integer maps to
        FieldData.Wrapper value = TableLookupDefinition
                .getFieldDataWrapper(dataType);
        if (value == null)
            throw new DataFormatException(res
                    .getString("The_dataType_parameter_is"));

        // delete everything and set the new type.
        clear();
        // The list and the mapper slots are both cleared, so they stay in step under the new
        // template.
        headerIds.clearSlots();
        headerIds.setTemplate(value.getOwner());
    }

    /**
     * Returns true if the lookup identifiers must match exactly for a given
     * data set.
     *
     * @return true if the lookup identifiers must match exactly for a given
     *         data set.
     */
    public boolean getLookupIdentifiersMustMatchExactly() {
        // Exact matching is stored as the inverse of the mapper's sortable flag.
        return !headerIds.isSortable();
    }

    /**
     * Sets whether lookup identifiers must match exactly for a given data set.
     *
     * @param mustMatchExactly
     *            the new value of this property.
     */
    public void setLookupIdentifiersMustMatchExactly(boolean mustMatchExactly) {
        headerIds.setSortable(!mustMatchExactly);
    }

}
