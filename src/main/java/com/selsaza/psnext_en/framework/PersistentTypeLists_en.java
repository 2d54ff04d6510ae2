/*
 * Maps keys for ACL and topic type lists to English labels and one usage message.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.PersistentTypeLists.
 */
public class PersistentTypeLists_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "ACL_0_is_used_by_1_" takes two arguments in order, e.g. "Default" and "Project A" give "ACL
     * Default is used by Project A".
     */
    static final Object[][] contents = {
        { "ACL", "ACL" },
        { "ACL_0_is_used_by_1_", "ACL {0} is used by {1}" },
        { "Edit_ACL", "Edit ACL" },
        { "Standard", "Standard" },
        { "Topic", "Topic" },
    };
}
