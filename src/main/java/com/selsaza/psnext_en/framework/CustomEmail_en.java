/*
 * Holds three English strings for reporting failures of custom email sending: two window titles
 * and one error message, each looked up by key.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.CustomEmail.
 */
public class CustomEmail_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Custom_email_error_title", "Custom email error title" },
        { "Custom_email_exception_title", "Custom email exception title" },
        { "Errors_sending_custom_email", "Errors sending custom email" },
    };
}
