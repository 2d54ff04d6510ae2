/*
 * Supplies the English error text used when saving user options fails.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.UserOptionsObject.
 */
public class UserOptionsObject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Saving_user_options_failed_ has no argument slot, so no detail is inserted.
     */
    static final Object[][] contents = {
        { "Saving_user_options_failed_", "Saving user options failed" },
    };
}
