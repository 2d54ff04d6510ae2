/*
 * Holds the one English progress text for loading a collaboration organization into a topic tree.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumTopicTree.
 */
public class ForumTopicTree_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Loading_Collaboration_Organization", "Loading Collaboration Organization" },
    };
}
