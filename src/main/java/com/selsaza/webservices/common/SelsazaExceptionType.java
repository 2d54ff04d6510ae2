package com.selsaza.webservices.common;

/**
 * The failure a web service response carries instead of throwing it.
 */
public class SelsazaExceptionType {

    protected ExceptionNameType name;
    protected String message;
    protected String stackTrace;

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
}
