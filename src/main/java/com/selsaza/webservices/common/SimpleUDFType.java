package com.selsaza.webservices.common;

/**
 * A user defined field with one value, as text of its XML schema type.
 */
public class SimpleUDFType {

    protected String fieldName;
    protected XSDDataType xSDType;
    protected String value;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
