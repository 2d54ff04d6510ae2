/*
 * Gives English texts for a post that cannot be found; {0} takes the title, so Minutes yields The
 * post titled Minutes could not be found.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.CollaborationPostsView.
 */
public class CollaborationPostsView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Post_not_found", "Post not found" },
        { "The_post_titled_0_could_not_be_found", "The post titled {0} could not be found" },
    };
}
