package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.framework.MatrixLookup;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;

/**
 * <code>TableLookupDefinition</code> is returned from methods that
 * get the table lookup definitions. It encapsulates the <code>
 * com.selsaza.psnext.framework.MatrixLookup</code> object. Users
 * of the API will be calling methods in this class to change the definition of
 * the table lookups.
 *
 *
 * @see TableLookups
 * @see TableLookupIdentifiers
 */
public class TableLookupDefinition implements PSObject {
    /**
     * Resource bundle for translation
     */
    public static ResourceBundle res = ExtResourceBundle
            .forBaseName("api.TableLookupDefinition");

    /**
     * The underlying services object for this object
     */
    private Sandbox sandbox;

    /**
     * The services (fieldengine) object for this object
     */
    private MatrixLookup def;

    
    /**
     * Built on first request by getRowIdentifiers and getColIdentifiers, then reused. The set
     * methods reset them.
     */
    private TableLookupIdentifiers rowIds;
    private TableLookupIdentifiers colIds;
    
    /**
     *
     * Not for public use.
     * Constructs a table lookup definition that is initializes with the
     * given services obejct
     *
     * @param sandbox
     *            the underlying services object for this object
     */
    public TableLookupDefinition(Sandbox sandbox, MatrixLookup def) {
        // The sandbox is passed to every value conversion and to the dependency search.
        this.sandbox = sandbox;
        this.def = def;
    }

    /**
     * Constructs a default table lookup definition.
     *
     */
    public TableLookupDefinition() {
        // The sandbox stays null here. Every FieldAccessor conversion and getDependentFieldList
        // then receive a null sandbox.
        def = MatrixLookup.createDefault();
    }

    /**
     * Returns the generic name of this category
     *
     * @return override category name
     */
    public String getCategoryName() {
        return res.getString("TableLookup_Definition");
    }

    /**
     * Returns the name of the table lookup
     *
     * @return table lookup name
     */
    public String getName() {
        return def.getName();
    }

    /**
     * Changes the name of this table lookup to given name
     * Does not validate against duplicates.
     *
     * @param name
     *            new name of the table lookup
     */
    public void setName(String name) {
        // Writes the label directly. Duplicate names are rejected only when SystemTableLookupList
        // saves.
        def.label.setText(name);
    }

    /**
     * Returns the type of the data in this table
     * lookup.
     *
     * @return the type of data
     */
    public int getDataType() {
        // The cell type comes from the main template. Row and column identifiers have their own
        // templates.
        return def.getTemplate().getTypeCode();
    }

    /**
     * Modifies the type of the data in this table
     * lookup.
     *
     * @param dataType
     *            the new type to be set to.
     * @throws DataFormatException if the given data type is invalid or
     *             unsupported by table lookups
     * @throws PSException if the operation fails
     */
    public void setDataType(int dataType) throws DataFormatException, PSException {

        // convert the given type into a field data
        FieldData.Wrapper value = getFieldDataWrapper(dataType);
        // Null means the code matches none of the field types offered in the sandbox (FieldData.buildTypeComboModel).
        if (value == null)
            throw new DataFormatException(res
                    .getString("The_dataType_parameter_is"));
        // update the definition
        def.setTemplate(value);
    }

    /**
     * Returns the values in the cells of the table corresponding to
     * given row identifier.
     *
     * @param rowId
     *            value of row identifier
     * @return the list of values for in the order of column identifiers
     * @throws PSException if the operation failed
     * @throws DataFormatException if the value could not be converted.
     */
    public List getRowValues(Object rowId) throws DataFormatException, PSException {
        // The row id is converted with the row template's type so it can be compared with the
        // stored row identifiers.
        FieldData rowIdentifier = FieldAccessor.buildFieldData(sandbox, def
                .getRowTemplate().getTypeCode(), rowId);
        // find out the row index of this row identifier
        int i = def.getRowMapper().findIndex(rowIdentifier);
        // getMaxIndex is the last column index, so a max index of 2 yields three values, from
        // column 0 to column 2.
        ArrayList list = new ArrayList();
        // collect the values from the cells
        for (int j = 0; j < (def.getColumnMapper().getMaxIndex() + 1); j++)
            list.add(FieldAccessor.getValue((FieldData) def.getCellValue(i, j)));
        return list;
    }

    /**
     * Sets the values in cells of the table
     * corresponding to given row identifier.
     *
     * @param rowId
     *            value of row that needs to be modified.
     * @param values
     *            the list of values to be set in the order of column
     *            identifiers
     * @throws DataFormatException, if conversion fails from given java value to the service value.
     * @throws PSException if the operation failed

     */
    public void setRowValues(Object rowId, List values)
            throws DataFormatException, PSException {
        // Values are written from column 0 in list order. Cells beyond a shorter list are left
        // unchanged. If the list is longer than the row, setCellValue throws after the earlier
        // cells have already been written.
        FieldData rowIdentifier = FieldAccessor.buildFieldData(sandbox, def
                .getRowTemplate().getTypeCode(), rowId);

        // obtain the row index of the row identifier
        int index = def.getRowMapper().findIndex(rowIdentifier);
        // set the values in the cells
        int j = 0;
        for (Iterator i = values.iterator(); i.hasNext();) {
            Object next = i.next();
            // Each value is converted with the cell template type, not the column identifier type.
            setCellValue(FieldAccessor.buildFieldData(sandbox, def
                    .getTemplate().getTypeCode(), next), index, j++);
        }
    }

    /**
     * Returns the values in the cells of the table corresponding to
     * given column identifier.
     *
     * @param colId
     *            value of column identifier
     * @return the list of values for in the order of row identifiers
     */
    public List getColValues(Object colId) throws DataFormatException, PSException {
        // The column id is converted with the column template's type.
        FieldData colIdentifier = FieldAccessor.buildFieldData(sandbox, def
                .getColumnTemplate().getTypeCode(), colId);
        // find out the column index of this column identifier
        int i = def.getColumnMapper().findIndex(colIdentifier);
        // Cells are indexed [row][column], so the row index varies here. A row max index of 3
        // yields four values.
        ArrayList list = new ArrayList();
        // collect the values from the cells
        for (int j = 0; j < (def.getRowMapper().getMaxIndex() + 1); j++)
            list.add(FieldAccessor.getValue((FieldData) def.getCellValue(j, i)));
        return list;
    }

    /**
     * Sets the values in cells of the table
     * corresponding to given column identifier.
     *
     * @param colId
     *            value of col that needs to be modified.
     * @param values
     *            the list of values to be set in the order of row
     *            identifiers

     */
    public void setColValues(Object colId, List values)
            throws DataFormatException, PSException {
        FieldData colIdentifier = FieldAccessor.buildFieldData(sandbox, def
                .getColumnTemplate().getTypeCode(), colId);

        // obtain the column index of the column identifier
        int index = def.getColumnMapper().findIndex(colIdentifier);
        // set the values in the cells
        int j = 0;
        for (Iterator i = values.iterator(); i.hasNext();) {
            Object next = i.next();
            // Note the argument order: j is the row index and index is the column index. A list
            // longer than the column throws partway, after earlier cells are set.
            setCellValue(FieldAccessor.buildFieldData(sandbox, def
                    .getTemplate().getTypeCode(), next), j++, index);
        }
    }

    /**
     * Refer to the cell of the table corresponding to row and column
     * identifiers.
     *
     * @param rowId
     *            the value of the row identifier to search for
     * @param colId
     *            the value of the column identifier to search for
     * @return the value found in the corresponding cell.
     * @throws DataFormatException if impossible to get some field
     * @throws PSException if impossible to get some field value
     */
    public Object getValue(Object rowId, Object colId)
            throws DataFormatException, PSException {
        // Reading goes through def.lookup with both ids, while the setters resolve indexes through
        // the row and column mappers.
        FieldData rowIdentifier = FieldAccessor.buildFieldData(sandbox, def
                .getRowTemplate().getTypeCode(), rowId);
        FieldData colIdentifier = FieldAccessor.buildFieldData(sandbox, def
                .getColumnTemplate().getTypeCode(), colId);

        // return the corresponding cell
        return FieldAccessor.getValue(def.lookup(rowIdentifier,
                colIdentifier));

    }

    /**
     * Set the value of the corresponding cell of the table corresponding to
     * row and column identifiers.
     *
     * @param rowId
     *            the value of the row identifier to search for
     * @param colId
     *            the value of the column identifier to search for
     * @param value
     *            the value value to be set.
     * @throws DataFormatException if something goes wrong converting fields from a type to another
     * @throws PSException if something goes wrong for field getters
     */
    public void setValue(Object rowId, Object colId, Object value)
            throws DataFormatException, PSException {
        FieldData rowIdentifier = FieldAccessor.buildFieldData(sandbox, def
                .getRowTemplate().getTypeCode(), rowId);
        FieldData colIdentifier = FieldAccessor.buildFieldData(sandbox, def
                .getColumnTemplate().getTypeCode(), colId);

        // Both ids are resolved to indexes, and setCellValue then checks those indexes against the
        // cell array bounds.
        setCellValue(FieldAccessor.buildFieldData(sandbox, def
                .getTemplate().getTypeCode(), value), def.getRowMapper()
                .findIndex(rowIdentifier), def.getColumnMapper().findIndex(
                colIdentifier));
    }

    /**
     * Returns the row identifiers used in this table lookup definition.
     *
     * @return the row identifiers used in this table lookup definition.
     */
    public TableLookupIdentifiers getRowIdentifiers() throws PSException {
        // Built once from the current row mapper and then returned on every later call.
        if (rowIds == null) {
            try {
                rowIds = new TableLookupIdentifiers(def.getRowMapper());
            } catch (Throwable e) {
                throw PSException.wrap(this, e);
            }
        }
        return rowIds;
    }

    /**
     *
     * Sets the row identifiers to be used in this table lookup definition.
     *
     * @param rowIds
     *            the list of row identifiers to be set.
     * @throws DataFormatException if something goes wrong when converting a java object to a service object
     * @throws PSException if conversion failed
     */
    public void setRowIdentifiers(TableLookupIdentifiers rowIds) throws DataFormatException, PSException {

        // create the new row mapper
        FieldData data = FieldAccessor.buildFieldData(sandbox, rowIds
                .getDataType(), rowIds.get(0));
        // The mapper template is taken from the first identifier, so an empty list throws
        // IndexOutOfBoundsException at get(0).
        MatrixLookup.SlotValueMapper mapper = new MatrixLookup.SlotValueMapper(
                data);
        // Exact matching and sortable are inverses of each other.
        mapper.setSortable(!rowIds.getLookupIdentifiersMustMatchExactly());

        // add the identifiers in the order they are given.
        for (Iterator i = rowIds.iterator(); i.hasNext();) {
            Object next = (Object) i.next();
            FieldData matid = FieldAccessor.buildFieldData(sandbox, rowIds
            .getDataType(), next);
            // Slots are added in list order, and that order becomes the row index order.
            mapper.addSlot(sandbox, matid);
        }
        // set the row mapper
        def.setRowMapper(mapper);
        this.rowIds = null;
    }

    /**
     * Returns the column identifiers used in this table lookup definition.
     *
     * @return the column identifiers used in this table lookup definition.
     */
    public TableLookupIdentifiers getColIdentifiers() throws PSException {
        if (colIds == null) {
            try {
                colIds = new TableLookupIdentifiers(def.getColumnMapper());
            } catch (Throwable e) {
                throw PSException.wrap(this, e);
            }
        }
        return colIds;
    }

    /**
     *
     * Sets the column identifiers to be used in this table lookup definition.
     *
     * @param colIds
     *            the list of column identifiers to be set.
     * @throws DataFormatException if something goes wrong when converting a java object to a service object
     * @throws PSException if conversion failed
     */
    public void setColIdentifiers(TableLookupIdentifiers colIds)
    throws DataFormatException, PSException {
        // create the new column mapper
        FieldData data = FieldAccessor.buildFieldData(sandbox, colIds
                .getDataType(), colIds.get(0));
        MatrixLookup.SlotValueMapper mapper = new MatrixLookup.SlotValueMapper(
                data);
        mapper.setSortable(!colIds.getLookupIdentifiersMustMatchExactly());

        // add the identifiers in the order they are given.
        for (Iterator i = colIds.iterator(); i.hasNext();) {
            Object next = (Object) i.next();
            FieldData matid = FieldAccessor.buildFieldData(sandbox, colIds
            .getDataType(), next);
            // Slots are added in list order, and that order becomes the column index order.
            mapper.addSlot(sandbox, matid);
        }
        // set the column mapper
        def.setColumnMapper(mapper);
        this.colIds = null;
    }

    /**
     * Returns the field names that are dependent upon this Table Lookup.
     */
    public String getDependentFieldList()
    {
       // References are found by the current name, so renaming before this call changes the
       // result.
       return com.selsaza.psnext.setup.MatrixLookupListPanel.findReferences(sandbox, getName());
    }
    
    /**
     * Returns true if everything in this object matches what is in the given
     * object
     * @param otherDef the object that this object will be compared against
     * @return true if everything is equal, false otherwise
     */
    public boolean matches(TableLookupDefinition otherDef) 
    {
       // Compares the underlying MatrixLookup objects. otherDef must not be null.
       return def.isSameAs(otherDef.def);
    }
    
    /**
     * Converts the given field type code into an object of type FieldData
     *
     * @param typeCode
     *            the integer representing a valid Field type
     * @return the corresponding FieldData object, or null if none matches.
     */
    public static FieldData.Wrapper getFieldDataWrapper(int typeCode) {
        // found keeps the last scanned element from being returned when nothing matches. The combo
        // model is rebuilt on every call.
        boolean found = false;

        // find the matching field data based on the int of type
        FieldData.Wrapper value = null;
        DefaultComboBoxModel list = FieldData.buildTypeComboModel(Util
                .getSandbox());
        for (int i = 0, n = list.getSize(); i < n; i++) {
            value = (FieldData.Wrapper) list.getElementAt(i);
            if (value.getType() == typeCode) {
                found = true;
                break;
            }
        }
        if (!found)
            return null;
        else
            return value;
    }

    /**
     * Returns the underlying services object.
     */
    public MatrixLookup getLookupTableDef() {
        return def;
    }

    /**
     * Sets the value of a single cell.
     *
     * @param value new value
     * @param rowIndex row index
     * @param colIndex column index
     * @throws PSException if was not able to set the given field value at the given coordinates
     */
    public void setCellValue(FieldData value, int rowIndex, int colIndex)
    throws PSException {
        FieldData[][] cells = def.getCells();
        // Both row bounds are tested before cells[rowIndex] is read, so a bad row index never
        // indexes the array.
        if ((rowIndex >= cells.length) || (rowIndex < 0)
                || (colIndex >= cells[rowIndex].length) || (colIndex < 0))
            throw new PSException(res
                    .getString("There_was_a_problem_setting"));
        cells[rowIndex][colIndex] = value;
    }
}
