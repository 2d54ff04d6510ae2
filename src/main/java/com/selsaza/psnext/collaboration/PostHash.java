package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The posts of the forum files or of the issues a sandbox has read, by the thread they belong to
 * (a file's id, an issue's thread key). The posts of a thread are read from the server the first
 * time they are asked for.
 */
public class PostHash {

    private final Map<Long, List> postsByThread = new HashMap<Long, List>();

    /** The posts of a forum file or an issue; none for anything else. */
    public ExtIterator postsFor(Object owner) {
        long thread;
        if (owner instanceof ForumFile)
            thread = ((ForumFile) owner).getFileId();
        else if (owner instanceof IssueObject)
            thread = ((IssueObject) owner).getThreadKey();
        else
            return new CollectionExtIterator(new ArrayList());
        Long key = Long.valueOf(thread);
        List posts = postsByThread.get(key);
        if (posts == null) {
            Object data = CollaborationUtilities.loadPostsByIssue(thread).data;
            posts = data instanceof List ? (List) data : new ArrayList();
            postsByThread.put(key, posts);
        }
        return new CollectionExtIterator(posts);
    }

    /** Drops the posts read so far; they are read again when next asked for. */
    public void clear() {
        postsByThread.clear();
    }
}
