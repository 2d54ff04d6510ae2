/*
 * Provides English labels and a validation message for the user name field.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.UserNameField.
 */
public class UserNameField_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The_value_0_is_not_a_valid takes the rejected text: with jdoe it reads "The value jdoe is
     * not a valid user."
     */
    static final Object[][] contents = {
        { "Select_User", "Select User" },
        { "The_value_0_is_not_a_valid", "The value {0} is not a valid user." },
        { "CheckedOutToFld", "Checked Out To" },
        { "PosterFld", "Poster" },
    };
}
