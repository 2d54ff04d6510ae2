package com.selsaza.webservices.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;

/**
 * A user defined field with distributed values.
 */
public class DistrUDFType {

    protected String fieldName;
    protected XSDDataType xSDType;
    protected List<DistrStringType> distrValueList;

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
    public List<DistrStringType> getDistrValueList() {
        if (distrValueList == null) {
            distrValueList = new ArrayList<DistrStringType>();
        }
        return distrValueList;
    }
}
