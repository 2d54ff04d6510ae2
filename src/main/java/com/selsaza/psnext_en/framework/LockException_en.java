/*
 * Provides the English pieces for lock failure messages: a generic object noun and two patterns.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.LockException.
 */
public class LockException_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * MessageFormat fills {0} with the first argument and {1} with the second, e.g. "Project A"
     * and "user1" give "Project A is currently locked by user1."
     */
    static final Object[][] contents = {
        { "The_object", "The object" },
        { "_0_could_not_be_locked_", "{0} could not be locked." },
        { "_0_is_currently_locked_by", "{0} is currently locked by {1}." },
    };
}
