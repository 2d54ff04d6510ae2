/*
 * Holds one English sentence fragment without closing punctuation, and getString returns it
 * exactly as written.
 */
package com.selsaza.psnext_en.framework.customize;

import java.util.ListResourceBundle;

/**
 * English strings of framework.customize.APIEvent.
 */
public class APIEvent_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "It_appears_the_event_listener", "It appears the event listener" },
    };
}
