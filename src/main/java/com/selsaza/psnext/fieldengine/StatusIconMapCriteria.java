package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Criteria;

/**
 * StatusIconMapCriteria class provides mechanism to match the map to the field format.
 */
public class StatusIconMapCriteria implements Criteria {
    /**
     * constructor.
     * @param fieldData field data.
     */
    public StatusIconMapCriteria(FieldData fieldData) {
        this.fieldData = fieldData;
    }

    /**
     * accept.
     * @param value value.
     * @return if field data is accepted.
     */
    @Override
    public boolean accepts(Object value) {
        // A null field data or a value that is not a StatusIconMap never matches.
        if (fieldData != null && value instanceof StatusIconMap) {
            FieldData mapData = ((StatusIconMap) value).getValue();
            if (mapData != null) {
                // A map matches when its value has the same type code as the field data; ranges
                // and contents are not compared.
                return mapData.getTypeCode() == fieldData.getTypeCode();
            }
        }
        return false;
    }

    /**
     * clone.
     * @return clone.
     */
    @Override
    public Object clone() {
        return new StatusIconMapCriteria(fieldData);
    }

    /**
     * @return field data.
     */
    public FieldData getFieldData() {
        return fieldData;
    }

    /** field data. */
    private FieldData fieldData;
}
