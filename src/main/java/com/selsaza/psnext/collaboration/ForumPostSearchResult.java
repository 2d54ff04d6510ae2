/*
 * Forms a forum post search hit. processColumns fills the post, thread, poster and author fields
 * from ForumPostTable, ForumThreadTable and PersonTable columns, and subclasses add project, work
 * package, task or organization columns on top. writeExternal and readExternal transfer a fixed
 * subset of fields after a version int and the PersistentObject state. Subclasses call these first
 * and append their own fields. Getters expose the fields to list and view code, and the
 * is...Result methods let a caller tell result kinds apart.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.util.PersonName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 * Content of a forum post ...
 **/
public class ForumPostSearchResult extends PersistentObject implements Externalizable
{

	public static final long serialVersionUID = -1777777774477777771L;


	public ForumPostSearchResult()
	{
		super();
	}
	
	
	public String getProjectName()      { return projectName; }
	public String getWorkPackageName()  { return workPackageName; }
	public String getOrgName()          { return orgName; }
	public String getPostTitle()        { return postTitle; }
	
	public long getInternalId()         { return internalId; }
	public long getThreadId()           { return threadId; }
	/**
	 * Returns the same threadId as getThreadId.
	 */
	public long getThreadKey()          { return threadId; }
	public long getProjectId()          { return projectId; }
	public long getWorkPackageId()      { return workPackageId; }
	public long getTaskId()             { return taskId; }
	public long getOrgId()              { return orgId; }
	public Date getPostDate()           { return postDate; }

	
	/**
	 * Uses author, which starts as an empty PersonName and is replaced by the instance that
	 * readExternal reads.
	 */
	public String getAuthorName()    { return author.getDisplayName(); }

	
	
	public String getThreadTitle() { return threadTitle; }

	/** The key the result list is sorted by: the post title, without regard to case. */
	public String getSortKey()
	{
		// A null title sorts as an empty string; "Budget Review" and "BUDGET review" both give
		// "budget review" and so sort together.
		return postTitle == null ? "" : postTitle.toLowerCase();
	}
	
	
	
	
	@Override
	public String toString()
	{
		return this.getClass().getName();
	}
	
	public boolean isTaskResult()
	{
		return false;
	}

	/**
	 * False here; results found through an attached document override it.
	 */
	public boolean isDocumentResult()
	{
		return false;
	}
	
	
	
	
	
	
    /***********************************************************************************
     * 
     *                      internal data -- to be accessed by subclasses
     *
     ***********************************************************************************/
    
	public long internalId;

	public long threadId;
	public long posterId;

	public long projectId;
	/**
	 * workPackageId and taskId stay 0 unless a task or work package subclass reads them from
	 * TaskTableDef; the base processColumns never sets them.
	 */
	public long workPackageId = 0;
	public long taskId = 0;
	
	public long orgId;
	
	/**
	 * projectName, workPackageName and orgName stay null at this level; only the matching subclass
	 * fills and externalizes each one.
	 */
	public String projectName;
	public String workPackageName;
	/**
	 * taskName starts empty rather than null and is always written by writeExternal, even for
	 * results that have no task.
	 */
	public String taskName = "";
	
	public String orgName;
	
	/**
	 * threadTitle is read from the database but is not part of the stream, so an instance rebuilt
	 * by readExternal has it null.
	 */
	public String threadTitle;
	public String postTitle;
	
	public Date postDate;
	
	/**
	 * Created up front so processColumns can pass the current first, middle and last names and id
	 * to processColumn before setting them.
	 */
	public PersonName author = new PersonName();

	public String details;

	// The text searched for when this hit was found (set by the search panel, used to highlight it
	// in the posts view); client side only, not externalized.
	public transient String searchText;
	
	  
	
	
    /***********************************************************************************
     * 
     *                               DBInterface code
     *
     ***********************************************************************************/
	
    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException
    {
        // Processes post columns first, then the thread's project and org ids, the post title and
        // date, the author's PersonTable columns, and last the thread title.
        internalId = processColumn(control, ForumPostTable.internalId, internalId, true);
		threadId = processColumn(control, ForumPostTable.threadId, threadId, false);
		posterId = processColumn(control, ForumPostTable.posterId, posterId, false);

    	projectId = processColumn(control, ForumThreadTable.projectId, projectId, false);
        orgId = processColumn(control, ForumThreadTable.orgId, orgId, false);
    	
        postTitle = processColumn(control, ForumPostTable.title, postTitle, false);
        postDate = processColumnWithDST(control, ForumPostTable.postDate, postDate, false);


		// Each name part goes through the same round trip: its getter supplies the current value
		// and its setter stores the result.
		author.setFirst( processColumn(control, PersonTable.firstName, author.getFirst(), true));
		author.setMiddle( processColumn(control, PersonTable.middleName, author.getMiddle(), true));
		author.setLast( processColumn(control, PersonTable.lastName, author.getLast(), true));
		
		author.setID( processColumn(control, PersonTable.personId, author.getID(), true)); 
        
				
		
		threadTitle = processColumn(control, ForumThreadTable.title, threadTitle, false);
    }   
    
    
    
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException 
    {
        // Writes seven longs, then title, date, author and taskName; readExternal must match this
        // order. projectName, workPackageName, orgName and threadTitle are not written here.
        out.writeInt(0);
                
        super.writeExternal(out);
        
        out.writeLong(internalId);
        out.writeLong(threadId);
        out.writeLong(posterId);
        out.writeLong(projectId);
        out.writeLong(workPackageId);
        out.writeLong(taskId);
				
		out.writeLong(orgId);
		
		out.writeObject(postTitle);			
		out.writeObject(postDate);			
		out.writeObject(author);
		out.writeObject(taskName);
		
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
    {
      // Discards the version int written first by writeExternal; every read below depends on the
      // same order.
      in.readInt(); //version
      super.readExternal(in);

      internalId = in.readLong();
      threadId = in.readLong();
      posterId = in.readLong();
      projectId = in.readLong();
      workPackageId = in.readLong();
      taskId = in.readLong();

      orgId = in.readLong();
      
      postTitle = (String)in.readObject();			

      postDate = (Date)in.readObject();			

      author = (PersonName) in.readObject();			
    
      taskName = (String)in.readObject(); 
    }

    
}
