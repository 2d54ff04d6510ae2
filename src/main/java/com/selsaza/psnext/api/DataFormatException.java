package com.selsaza.psnext.api;

/**
 * Thrown when field data has an invalid format.
 */
public class DataFormatException extends PSException {
    /**
     * Extends PSException, so code that catches PSException also catches this.
     */
    public DataFormatException() {
        super();
    }

    public DataFormatException(String aMsg) {
        super(aMsg);
    }

    public DataFormatException(PSObject anObj, String aMsg, Throwable aCause) {
        super(anObj, aMsg, aCause);
    }
}
