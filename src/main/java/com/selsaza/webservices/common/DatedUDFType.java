package com.selsaza.webservices.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;

/**
 * A user defined field with dated values.
 */
public class DatedUDFType {

    protected String fieldName;
    protected XSDDataType xSDType;
    protected List<DatedStringType> datedValueList;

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
    public List<DatedStringType> getDatedValueList() {
        if (datedValueList == null) {
            datedValueList = new ArrayList<DatedStringType>();
        }
        return datedValueList;
    }
}
