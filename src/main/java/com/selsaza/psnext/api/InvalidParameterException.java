package com.selsaza.psnext.api;

import com.selsaza.psnext.util.ApiRuntimeException;

/**
 * Thrown when a parameter of an API call is not valid.
 * Unchecked: API list methods (java.util.List overrides) throw it.
 */
public class InvalidParameterException extends ApiRuntimeException {

    public InvalidParameterException() {
        super((String) null);
    }

    public InvalidParameterException(String aMsg) {
        super(aMsg);
    }
}
