/*
 * Checked exception that carries an int category code alongside its message, plus an optional
 * stack string. The named constants give the codes used by callers; the id field itself accepts
 * any int.
 */
package com.selsaza.psnext.light.shared;

import java.io.Serializable;

public class LightException extends Exception implements Serializable {
    public static final int CONCURRENCY = 1;
    public static final int EXTERNAL_FAILURE = 2;
    public static final int INTERNAL_FAILURE = 3;
    public static final int INVALID_DATA = 4;
    public static final int LOCK = 5;
    public static final int PERMISSION = 6;
    public static final int RIGHT = 7;
    public static final int SESSION_NOT_FOUND = 8;
    /**
     * This code lies apart from the sequential 1 to 8 block, so it cannot be checked with a range
     * test over those codes.
     */
    public static final int TS_LOCK_EXCEPTION = 100;
    private static final long serialVersionUID = 1L;
    private int id;
    private String stackString;

    /**
     * Leaves id at 0, which matches none of the named codes, and leaves the message and stack
     * string null.
     */
    public LightException() {
    }

    public LightException(int id, String message) {
        // The stack string stays null when this constructor is used.
        this(id, message, null);
    }

    public LightException(int aId, String message, String stackString) {
        super(message);
        id = aId;
        this.stackString = stackString;
    }

    public int getId() {
        return id;
    }

    public void setId(int i) {
        id = i;
    }

    public String getStackString() {
        return stackString;
    }

    public void setStackString(String stackString) {
        this.stackString = stackString;
    }

}
