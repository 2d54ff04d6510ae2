/*
 * Provides English permission names and descriptions for document collaboration workflow access,
 * with an ampersand inside each short name.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessCollabDocWFBundle.
 */
public class AccessCollabDocWFBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        // Returns the static array itself. The ampersand in a value such as &Read Collaboration is
        // kept in the string, and the key Administer_Collaboration_ is separate from
        // Administer_Collaboration.
        return contents;
    }

    static final Object[][] contents = {
        { "Administer_Collaboration", "&Administer Collaboration" },
        { "Initiate_Collaboration", "&Initiate Collaboration" },
        { "Post_Collaboration", "&Post Collaboration" },
        { "Read_Collaboration", "&Read Collaboration" },
        { "Administer_Collaboration_", "Administer Collaboration" },
        { "Initiate_Collaboration_Allows", "Initiate Collaboration Allows" },
        { "Post_Collaboration_Allows", "Post Collaboration Allows" },
        { "Read_Collaboration_Allows", "Read Collaboration Allows" },
    };
}
