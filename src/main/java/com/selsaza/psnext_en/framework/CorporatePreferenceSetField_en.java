/*
 * Provides the English caption for a corporate preference set field, and the error shown when that
 * set is not found.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.CorporatePreferenceSetField.
 */
public class CorporatePreferenceSetField_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "CorpPrefSetFld", "Corporate Preference Set" },
        { "CorpPrefSetNoFoundErr", "The corporate preference set was not found." },
    };
}
