package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumSearchHitPanel.
 */
public class ForumSearchHitPanel_en extends ListResourceBundle
{
    /**
     * Hands the fragment rows to ResourceBundle, which builds its lookup map from them.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Thread_STRONG_ shows the word Issue, so its key name and its visible text differ, and the
     * three _BR_Task_STRONG_ keys share one text. Changing a fragment's tags without changing its
     * closing partner leaves the joined markup unbalanced.
     */
    static final Object[][] contents = {
        { "Closed", "Closed" },
        { "Doc_STRONG_", "Document: <STRONG>" },
        { "Open", "Open" },
        { "Organization_STRONG_", "Organization: <STRONG>" },
        { "Project_STRONG_", "Project: <STRONG>" },
        { "Thread_STRONG_", "Issue: <STRONG>" },
        { "_BR_Issue_Type_", "<BR>Issue type: " },
        { "_BR_Responsible", "<BR>Responsible: " },
        { "_BR_Status_", "<BR>Status: " },
        { "_BR_Task_STRONG_", "<BR>Task: <STRONG>" },
        { "_BR_Task_STRONG_1", "<BR>Task: <STRONG>" },
        { "_BR_Task_STRONG_2", "<BR>Task: <STRONG>" },
        { "_FONT_FONT_HTML_", "</FONT></HTML>" },
        { "_HTML_FONT_FACE_sans", "<HTML><FONT FACE=\"SansSerif\"><STRONG>" },
        { "_STRONG_", "</STRONG>" },
        { "_STRONG_1", "</STRONG>" },
        { "_STRONG_2", "</STRONG>" },
        { "_STRONG_3", "</STRONG>" },
        { "_STRONG_BR_", "</STRONG><BR>" },
        { "_STRONG_BR_Current", "</STRONG><BR>Current version: <STRONG>" },
        { "_STRONG_BR_FONT_COLOR", "</STRONG><BR>Owner: <STRONG>" },
        { "_STRONG_BR_FONT_COLOR1", "</STRONG><BR>Posted by: <STRONG>" },
        { "_STRONG_BR_FONT_COLOR2", "</STRONG><BR>Posted by: <STRONG>" },
        { "_STRONG_BR_on_i_", "</STRONG> on <I>" },
        { "_STRONG_as_of_i_", "</STRONG> as of <I>" },
        { "_gt_STRONG_Work", "</STRONG> &gt; Work package: <STRONG>" },
        { "_i_BR_", "</I><BR>" },
        { "issuePostDateOnly", "</STRONG><BR>Posted on <I>" },
    };
}
