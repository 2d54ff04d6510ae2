package com.selsaza.psnext.importexport;

/**
 * User cancel exception
 */
public class UserCancelException extends RuntimeException {

    /**
     * Constructor.
     *
     * @param message
     *        exception message
     */
    public UserCancelException(String message) {
        // The exception is unchecked, so a cancel can unwind through callers that do not declare
        // it.
        super(message);
    }
}
