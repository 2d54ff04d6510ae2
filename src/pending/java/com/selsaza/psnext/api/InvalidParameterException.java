package com.selsaza.psnext.api;

/**
 * Thrown when a parameter of an API call is not valid.
 */
public class InvalidParameterException extends PSException {

    public InvalidParameterException() {
        super();
    }

    public InvalidParameterException(String aMsg) {
        super(aMsg);
    }
}
