/*
 * Holds English captions for the location parts of a thread search result; only the work package
 * caption begins with a space.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumThreadSearchResult.
 */
public class ForumThreadSearchResult_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Organization_", "Organization:" },
        { "Project_", "Project:" },
        { "_Task_", "Task:" },
        { "_Work_Package_", " Work Package:" },
    };
}
