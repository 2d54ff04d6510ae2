/*
 * English messages about loading and running a custom command: exception labels, connection,
 * content and URL errors, and state markers.
 */
package com.selsaza.psnext_en.framework.customize;

import java.util.ListResourceBundle;

/**
 * English strings of framework.customize.CustomCommandEventInfo.
 */
public class CustomCommandEventInfo_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * ConnectionError, ContentError and MalError each put one {0} placeholder inside a full
     * sentence. The remaining entries are plain labels.
     */
    static final Object[][] contents = {
        { "ClassCastException_trying", "ClassCastException trying" },
        { "ClassNotFoundException_trying", "ClassNotFoundException trying" },
        { "ConnectionError", "Could not connect to {0}." },
        { "ContentError", "Could not read the content of {0}." },
        { "MalError", "The URL {0} is not valid." },
        { "N_A", "N A" },
        { "disabled", "(disabled)" },
        { "restricted", "(restricted)" },
    };
}
