package com.selsaza.psnext.api;

/**
 * Thrown when data handed to an API object is not valid for it.
 */
public class InvalidDataException extends PSException {

    public InvalidDataException() {
        super();
    }

    public InvalidDataException(String aMsg) {
        super(aMsg);
    }

    public InvalidDataException(PSObject anObj, String aMsg) {
        super(anObj, aMsg);
    }

    public InvalidDataException(PSObject anObj, String aMsg, Throwable aCause) {
        super(anObj, aMsg, aCause);
    }
}
