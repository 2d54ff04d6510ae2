/*
 * Gives English text for naming preference sets: a list title, a name prompt, and two validation
 * messages for duplicate and blank names.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.CorporatePreferenceSetList.
 */
public class CorporatePreferenceSetList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Only the CorpSetName value ends in a colon.
     */
    static final Object[][] contents = {
        { "AlreadyUsedMsg", "This name is already used." },
        { "BlankNotAllowedMsg", "The name cannot be blank." },
        { "CorpPrefSets", "Corporate Preference Sets" },
        { "PSNext", "The program" },
        { "Set", "Set" },
        { "CorpSetName", "Preference set name:" },
    };
}
