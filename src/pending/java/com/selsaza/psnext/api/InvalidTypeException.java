package com.selsaza.psnext.api;

/**
 * Thrown when a value or object is not of the type an API call needs.
 */
public class InvalidTypeException extends PSException {

    public InvalidTypeException(String aMsg) {
        super(aMsg);
    }
}
