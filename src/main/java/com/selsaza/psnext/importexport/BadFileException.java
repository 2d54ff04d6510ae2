package com.selsaza.psnext.importexport;

/**
 * Bad file exception
 */
public class BadFileException extends RuntimeException {

    /**
     * Constructor.
     *
     * @param message
     *        error message
     */
    public BadFileException(String message) {
        // The exception is unchecked, so callers need no throws clause and it passes through code
        // that does not catch it.
        super(message);
    }

}
