package com.selsaza.psnext.api;

import com.selsaza.psnext.util.ApiRuntimeException;

/**
 * Thrown when a value or object is not of the type an API call needs.
 * Unchecked: API list methods (java.util.List overrides) throw it.
 */
public class InvalidTypeException extends ApiRuntimeException {

    public InvalidTypeException(String aMsg) {
        super(aMsg);
    }
}
