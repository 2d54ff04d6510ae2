/*
 * Holds English texts for a wizard-style dialog that moves collaboration data or documents to a
 * new owner, with Back, Next and Finish buttons and progress messages.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.CollaborationMigrationDialog.
 */
public class CollaborationMigrationDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Finish_ and Next_ map to texts ending in a colon, while _Back maps to plain Back.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Finish_", "Finish:" },
        { "Help", "Help" },
        { "Move_Collaboration", "Move Collaboration" },
        { "Move_Documents", "Move Documents" },
        { "Moving_collaboration_data_", "Moving collaboration data..." },
        { "Moving_documents_", "Moving documents..." },
        { "Next_", "Next:" },
        { "Select_collaboration", "Select collaboration" },
        { "Select_documents", "Select documents" },
        { "Select_new_collab_owner", "Select new collab owner" },
        { "Select_new_doc_owner", "Select new doc owner" },
        { "_Back", "Back" },
    };
}
