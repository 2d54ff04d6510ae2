/*
 * Supplies English messages for access control checks, including patterns with slots for a right
 * and its target.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessControlManager.
 */
public class AccessControlManager_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * At_least_one_memeber_must fills {0} and then {1}; with Write and Project it reads At least
     * one member must have the Write right for Project.
     */
    static final Object[][] contents = {
        { "At_least_one_memeber_must", "At least one member must have the {0} right for {1}." },
        { "Close", "Close" },
        { "Data_format_error", "Data format error" },
        { "EmptyListNotAllowed", "{0} cannot be empty." },
    };
}
