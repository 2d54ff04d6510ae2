package com.selsaza.psnext.importexport;

/**
 * Exit exception
 */
public class ExitException extends RuntimeException {

    /**
     * Constructor.
     *
     * @param message
     *        message of exception
     */
    public ExitException(String message) {
        // The exception is unchecked, so it passes through any frame that does not catch
        // RuntimeException.
        super(message);
    }
}
