package com.selsaza.psnext.collaboration;

import java.util.Date;

/**
 * This class wraps a forum post to pass messages and replies through the
 * Forums package.
 */
public class ForumMessage {
    /** the wrapped forum post */
    public ForumPost post;

    /**
     * Every constructor initializes this to true.
     */
    public boolean visible;

    /** Create a message object with an empty post. */
    public ForumMessage() {
        this.post = new ForumPost();
        this.visible = true;
    } // constructor ForumMessage()

    /**
     * Create a message object for an existing post.
     * 
     * @param post
     *            the source forum post.
     */
    public ForumMessage(ForumPost post) {
        this.post = post;
        this.visible = true;
    } // constructor ForumMessage()

    /**
     * Get the associated post object.
     * 
     * @return the associated post object.
     */
    public ForumPost getPost() {
        return this.post;
    } // getPost()

    /**
     * Get the text for the message.
     * 
     * @return the text of the message.
     */
    public String getText() {
        // The message text is stored as the post's subject.
        return this.post.getSubject();
    } // getText()

    /**
     * Set the text for the message.
     * 
     * @param text
     *            text of the message.
     */
    public void setText(String text) {
        this.post.setSubject(text);
    } // setText()

    /**
     * Get the ID of the post.
     * 
     * @return the identifier for the post.
     */
    public long getId() {
        return this.post.getPostId();
    } // getId()

    /**
     * Set the ID of the post.
     * 
     * @param postId
     *            identifier for the post.
     */
    public void setId(long postId) {
        this.post.setInternalId(postId);
    } // setId()

    /**
     * Set the threadId of the post.
     * 
     * @param threadId
     *            identifier for the post's thread.
     */
    public void setThreadId(long threadId) {
        // Writes the post's forum ID (its issue or file); getThreadId() reads the poster ID.
        this.post.setForumId(threadId);
    } // setThreadId()

    /**
     * Get the person id of the post's writer (its poster id, set through setParentId).
     * 
     * @return the person id of the post's writer.
     */
    public long getThreadId() {
        return this.post.getAuthorId();
    } // getThreadId()

    /**
     * Set the ID of the post's parent.
     * 
     * @param parentId
     *            identifier for the parent post.
     */
    public void setParentId(long parentId) {
        // Callers pass the writer's person id, which the post stores as its poster id.
        this.post.setAuthorId(parentId);
    } // setParentId()

    /**
     * Get the date that the post was created.
     * 
     * @return the date of the post.
     */
    public Date getDate() {
        return this.post.getPostDate();
    } // getDate()

    /**
     * Set the date of the post.
     * 
     * @param date
     *            of the post.
     */
    public void setDate(Date date) {
        this.post.setPostDate(date);
    } // setDate()

    /**
     * Attach a data cache object to the post.
     * 
     * @param dataCache
     *            object that holds any data associated with the post.
     */
    public void attachCache(CollaborationDataCache dataCache) {
        this.post.addAttachments(dataCache);
    } // attachCache()
} // class ForumMessage
