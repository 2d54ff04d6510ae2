/*
 * Holds the searchable part of a forum post: its key, post and thread ids, lower-cased text and
 * title. It moves these between a ForumSearchTable row and an object stream. processColumns binds
 * each of the five fields to its column. writeExternal and readExternal write and read the same
 * five fields in the same order, after a version int and the PersistentObject state. The sent,
 * edit and read times live only in memory, because neither path includes them.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ForumPostFragment extends PersistentObject implements Externalizable
{
    /**Does not send all the post*/
	
    
    private long internalId;
    private long postId;
    private long threadId;
    private String postContent;
    private long sentTime = 0;
    private long editTime = 0;
    private long readTime = 0;
    private String title;
    
    public void setInternalId(long internalId) {this.internalId = internalId;}
    public void setPostId(long postId) {this.postId = postId;}
    public void setThreadId(long threadId) {this.threadId = threadId;}
    /**
     * Stores the content lower-cased, so "Hello World" is kept as "hello world"; a null argument
     * throws NullPointerException from toLowerCase.
     */
    public void setPostContent(String postContent) {
    	this.postContent = postContent; 
    	this.postContent = this.postContent.toLowerCase();
    }
    public void setSentTime(long sentTime) {this.sentTime = sentTime;}
    public void setEditTime(long editTime) {this.editTime = editTime;}
    public void setReadTime(long readTime) {this.readTime = readTime;}
    public void setTitle(String title) {this.title = title;}
    
    public static final long serialVersionUID = -1777727727747757779L;


    @Override
	public String toString()
    {
        return this.getClass().getName();
    }

    
    
    /***********************************************************************************
     * 
     *                               DBInterface code
     *
     ***********************************************************************************/
	@Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException
    {
        // Each call passes in the current field value and stores back what processColumn returns,
        // so one assignment serves whatever operation the control carries; only the internal id is
        // passed with the flag set to true.
        internalId = processColumn(control, ForumSearchTable.internalIdCol, internalId, true);
        postId = processColumn(control, ForumSearchTable.postIdCol, postId, false);
        threadId = processColumn(control, ForumSearchTable.threadIdCol, threadId, false);
        postContent = processColumn(control, ForumSearchTable.postContentCol, postContent,false);
        title = processColumn(control, ForumSearchTable.titleCol, title,false);
        
    }
	
	
	
    
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException 
    {
        // Writes a leading int 0 as a format version; readExternal reads and discards it, so the
        // two methods must change together if the layout does.
        out.writeInt(0);
                
        super.writeExternal(out);

        // Order must match readExternal exactly: three longs, then content and title as objects.
        out.writeLong(internalId);
        out.writeLong(postId);
        out.writeLong(threadId);
        out.writeObject(postContent);    
        out.writeObject(title);
        
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
    {
      in.readInt(); //version
      super.readExternal(in);
      internalId = in.readLong();
      postId = in.readLong();
      threadId = in.readLong();
      postContent = (String)in.readObject(); 
      title = (String)in.readObject();
    }


}
