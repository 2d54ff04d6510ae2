package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.util.PersonName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 * A collaboration forum thread that also carries a person's name.
 */
public class ForumThread extends BasicForumThread implements Externalizable
{
	public static final long serialVersionUID = -1777777777777777772L;

	private PersonName personName = new PersonName();



	
	public ForumThread()
	{
		super();
	}

	/** The thread id (ForumThreadTable.internalId). */
	public long getId()
	{
		return getThreadKey();
	}

	public void setId(long id)
	{
		setThreadKey(id);
	}

	/** The project is kept as the parent id (ForumThreadTable.projectId). */
	public void setProjectId(long projectId)
	{
		setParentId(projectId);
	}

	/** The creator is kept as the author id (ForumThreadTable.creatorId). */
	public void setCreatorId(long id)
	{
		setAuthorId(id);
	}

	/**
	 * The last poster is kept as the person id (ForumThreadTable.personId); the last reply id holds
	 * the resource of an assignment's notes thread.
	 */
	public void setLastPosterId(long id)
	{
		setUserId(id);
	}

	/** The date of the last post, kept in the created date (column LastPostDate), as in IssueObject. */
	public Date getLastPostDate()
	{
		return getCreatedDate();
	}

	public void setLastPostDate(Date date)
	{
		setCreatedDate(date);
	}

	/** The thread type is kept in the status (column ThreadType). */
	public int getType()
	{
		return getStatus();
	}

	public void setType(int type)
	{
		setStatus(type);
	}

	/**
	 * Does nothing while the status is 2. Otherwise it copies the name field by field into the
	 * instance it already holds.
	 */
	public void setPersonName(PersonName personName) 
	{
		if (getStatus() == 2)
			return;
		
		this.personName.setFirst(personName.getFirst());
		this.personName.setMiddle(personName.getMiddle());
		this.personName.setLast(personName.getLast());
		this.personName.setID(personName.getID());
	}
	
	/**
	 * Called when being loaded from db: allows all table columns and joins
	 * to be set explicitly. Sub-Implementations need to call up to this
	 * implementation.
	 */
	public void processColumns(ProcessColControl cols) throws DBInterfaceException
	{
		super.processColumns(cols);
		// Each name column is read through the person join after the base class has processed its
		// own columns.
		personName.setFirst(processColumn(cols, PersonTable.firstName, personName.getFirst(), true));
		personName.setMiddle(processColumn(cols, PersonTable.middleName, personName.getMiddle(), true));
		personName.setLast(processColumn(cols, PersonTable.lastName, personName.getLast(), true));
		personName.setID(processColumn(cols, PersonTable.personId, personName.getID(), true));
	}

	/**
	 * Copies attributes from another object.  Same class required.
	 */
	public void copyFrom(ForumThread other)
	{
		super.copyFrom(other);
		// Copies the other thread's name field by field into the instance this thread holds.
		this.personName.setFirst(other.personName.getFirst());
		this.personName.setMiddle(other.personName.getMiddle());
		this.personName.setLast(other.personName.getLast());
		this.personName.setID(other.personName.getID());
	}
	
	/**
	 * Writes out our data into a serializable stream
	 */
    public void writeExternal(ObjectOutput out) throws IOException 
    {
    	// The format version written first. readExternal depends on it and on the exact order of
    	// the fields that follow.
    	out.writeInt(2);
    	super.writeExternal(out);
    	
    	out.writeLong(getThreadKey());
    	out.writeLong(getTaskId());
    	out.writeLong(getParentId());
    	out.writeLong(getRootId());
    	out.writeLong(getLastReplyId());
    	out.writeLong(getAuthorId());
    	out.writeLong(getUserId());
    	out.writeObject(getTitle());
    	out.writeLong(getPostCount());
    	out.writeObject(getCreatedDate());
    	out.writeObject(getModifiedDate());
    	out.writeInt(getStatus());
    	out.writeObject(personName);
    	out.writeInt(getSortOrder());
    	out.writeInt(getVisibility());
    	out.writeLong(getIssueTypeId());
    	out.writeObject(getLastActivityDate());
    	out.writeObject(getDescription());
    	out.writeLong(getInternalLock());
    }

    /**
     * Reads in data from a serializable stream.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
    {
    	// Version 0 has no internal lock, and versions 0 and 1 have an extra long after parentId.
    	int version = in.readInt();
    	
    	super.readExternal(in);

    	setThreadKey(in.readLong());
    	setTaskId(in.readLong());
    	setParentId(in.readLong());
    	if(version < 2)
    	{
    		// Read and thrown away so the fields after it stay aligned.
    		in.readLong(); // older streams carry an extra value here
    	}
    	setRootId(in.readLong());
    	setLastReplyId(in.readLong());
    	setAuthorId(in.readLong());
    	setUserId(in.readLong());
    	setTitle((String)in.readObject());
    	setPostCount(in.readLong());
    	setCreatedDate((Date)in.readObject());
    	setModifiedDate((Date)in.readObject());
    	setStatus(in.readInt());
   		this.personName = (PersonName)in.readObject();
    	setSortOrder(in.readInt());
    	setVisibility(in.readInt());
    	setIssueTypeId(in.readLong());
		setLastActivityDate((Date)in.readObject());
    	setDescription((String)in.readObject());

    	// Streams written before version 1 end after the description.
    	if(version >= 1)
    	{
    		setInternalLock(in.readLong());
    	}
    }	

}
