package com.selsaza.webservices.common;

/**
 * The failure a web service response carries instead of throwing it.
 */
public class SelsazaExceptionType {

    protected ExceptionNameType name;
    protected String message;
    protected String stackTrace;
    protected String fieldCategory;
    protected String fieldName;
    protected String fieldValue;

    public ExceptionNameType getName() {
        return name;
    }

    public void setName(ExceptionNameType value) {
        this.name = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String value) {
        this.stackTrace = value;
    }

    /** The category of the field the failure is about (optional). */
    public String getFieldCategory() {
        return fieldCategory;
    }

    public void setFieldCategory(String value) {
        this.fieldCategory = value;
    }

    /** The name of the field the failure is about (optional). */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String value) {
        this.fieldName = value;
    }

    /** The value that was refused (optional). */
    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String value) {
        this.fieldValue = value;
    }
}
