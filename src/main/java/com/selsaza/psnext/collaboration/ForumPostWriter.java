/*
 * Carries a full forum post between a ForumPost, a CollabPost row and an object stream.
 * setFromPost, or the constructor that takes a ForumPost, copies in the post's ids, subject, date,
 * times, attachments and document. processColumns maps these onto ForumPostTable columns, wrapping
 * the document in a ForumDocumentIOWrapper for storage and unwrapping or converting it on read.
 * writeExternal and readExternal use the same wrapper, and both read paths also accept the older
 * bare ForumPostDocument form.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Date;

public class ForumPostWriter extends PersistentObject implements Serializable
{
    private long threadId;
    private long forumId;
	public LinkedNodeList attachments;
	private long posterId;
    /**
     * The three times are copied from the post but are neither stored by processColumns nor
     * written to the stream.
     */
    private long sentTime;
    private long editTime;
    private long readTime;
   	private String subject;
	private Date postDate;
	public ExtForumPostDocument document;
	
	public ForumPostWriter()
	{
		super();
		// Starts with an empty attachment list; the ForumPost constructor does not run this and
		// takes the post's list instead.
		this.attachments = new LinkedNodeList();
		this.setDBstate(2);
	}
	
	public void setFromPost(ForumPost post)
	{
		this.threadId = post.getThreadId();
		this.forumId = post.getForumId();
		this.posterId = post.getAuthorId();
		this.subject = post.getSubject();
		this.postDate = post.getPostDate();
		this.sentTime = post.getSentTime();
		this.editTime = post.getEditTime();
		this.readTime = post.getReadTime();
		// Shares the post's attachment list object rather than copying it, so later changes
		// through either reference show in both.
		this.attachments = post.attachmentLinks;
		this.document = post.getDocument();
	}
	
	public long getThreadId()
	{
		return this.threadId;
	}
	

    public static final long serialVersionUID = -1777777777777777779L;


    @Override
	public String toString()
    {
        return this.getClass().getName();
    }
    
    
    public ForumPostWriter(ForumPost post)
    {
    	this.setFromPost(post);
    	this.setDBstate(2);
    }
    
    
    
    
	/***********************************************************************************
	 * 
	 *                               DBInterface code
	 *
	 ***********************************************************************************/

	
	@Override
	public void processColumns(ProcessColControl control) throws DBInterfaceException
	{
		// The threadId field is bound to the post's InternalID key column, and forumId to the
		// ThreadID column.
		threadId = processColumn(control, ForumPostTable.internalId, threadId, true);
		forumId = processColumn(control, ForumPostTable.threadId, forumId, false);
		posterId = processColumn(control, ForumPostTable.posterId, posterId, false);
		subject = processColumn(control, ForumPostTable.title, subject,false);
		postDate = processColumnWithDST(control, ForumPostTable.postDate, this.postDate, false);
		
        // The document column is handled by direction: reads unwrap or convert it, and writes wrap
        // it.
        if (control.isReadOperation())
        {
			// A legacy ForumPostDocument is converted, a wrapper is unwrapped, and any other
			// value, null included, leaves document as it was.
			Object docWrapper = processColumn(control, ForumPostTable.postObj, (Object) null, false);
			if ((docWrapper instanceof ForumPostDocument))
			{
				//deprecated document
				this.document =  ForumDocumentIOWrapper.convertDocument((ForumPostDocument)docWrapper);
			} 
			else if ((docWrapper instanceof ForumDocumentIOWrapper))
			{
				this.document = ((ForumDocumentIOWrapper)docWrapper).getDocument();
			}
        }
        else
        {
            // Builds a new wrapper on each write, even when document is null.
            processColumn(control, ForumPostTable.postObj, new ForumDocumentIOWrapper(this.document), false);
        }
        
        // Attachments go through the attachObj column in both directions, and the result is cast
        // back to LinkedNodeList.
        this.attachments = (LinkedNodeList)processColumn(control, ForumPostTable.attachObj, this.attachments, false);
	}
	

    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException 
    {
        // Order is version int, parent state, three longs, subject, date, wrapped document, then
        // attachments; readExternal follows the same order.
        out.writeInt(0);
                
        super.writeExternal(out);
        
        out.writeLong(this.threadId);
        out.writeLong(this.forumId);
        out.writeLong(this.posterId);
        out.writeObject(this.subject);    
        out.writeObject(this.postDate);    
        out.writeObject(new ForumDocumentIOWrapper(this.document));
        out.writeObject(attachments); 
		
    }

    @Override
    @SuppressWarnings("deprecation")
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
    {
      in.readInt(); //version
      super.readExternal(in);
      
      threadId = in.readLong();
      forumId = in.readLong();
      posterId = in.readLong();
      subject = (String)in.readObject();
      postDate = (Date) in.readObject();              
    
      Object docWrapper = in.readObject();
      // Streams from older writers may hold a bare ForumPostDocument, which is converted; any
      // other object is cast to ForumDocumentIOWrapper and unwrapped.
      if ((docWrapper instanceof ForumPostDocument))
      {
    	  //deprecated document
    	  this.document =  ForumDocumentIOWrapper.convertDocument((ForumPostDocument)docWrapper);
      } 
      else
      {
      	this.document =  ((ForumDocumentIOWrapper)docWrapper).getDocument();
      }
      
      attachments = (LinkedNodeList)in.readObject();


    }

}
