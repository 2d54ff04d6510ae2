package com.selsaza.psnext.api;

/**
 * This exception is thrown when interacting with an external system raises an error.
 */
public class ExternalFailure extends PSException {
    /**
     * The cause carries the error raised by the external system.
     */
    public ExternalFailure(PSObject o, String msg, Throwable cause) {
        super(o, msg, cause);
    }
}
