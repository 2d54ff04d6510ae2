package com.selsaza.webservices.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;

/**
 * A user defined field with a list of values.
 */
public class ListUDFType {

    protected String fieldName;
    protected XSDDataType xSDType;
    protected List<String> valueList;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String value) {
        this.fieldName = value;
    }

    public XSDDataType getXSDType() {
        return xSDType;
    }

    public void setXSDType(XSDDataType value) {
        this.xSDType = value;
    }

    /** The live list: callers add to it and clear it. */
    @XmlElement
    public List<String> getValueList() {
        if (valueList == null) {
            valueList = new ArrayList<String>();
        }
        return valueList;
    }
}
