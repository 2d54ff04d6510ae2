/*
 * Holds a collaboration request's resource, task and group lists plus approved and notify flags,
 * and writes them through Externalizable after a leading version number. readExternal must read
 * the fields in exactly the order that writeExternal writes them.
 */
package com.selsaza.psnext.collaboration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.List;

public class CollaborationRequestDetails implements Serializable, Externalizable
{
	public static final long serialVersionUID = -3856530231870406557L;
	
	public List resources = null;
	public List tasks = null;
	public List groups = null;
	public boolean approved = false;
	public boolean notify = false;
	
	/**
	 * Externalizable needs this public no-argument constructor to create an instance before
	 * readExternal fills it.
	 */
	public CollaborationRequestDetails()
	{	
	}
	
	public CollaborationRequestDetails(boolean notify)
	{	
		this.notify = notify;
	}
	
	public void setResources(List resources)
	{	
		this.resources = resources;
	}
	
	public void setTasks(List tasks)
	{	
		this.tasks = tasks;
	}
	
	public void setGroups(List groups)
	{	
		this.groups = groups;
	}
	
	public List getResources()
	{	
		return resources;
	}
	
	public List getTasks()
	{	
		return tasks;
	}
	
	public List getGroups()
	{	
		return groups;
	}
	
	public void setApproved(boolean approved)
	{	
		this.approved = approved;
	}
	
	///////////////////////////////////////////////
	// Serialization
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		final int currentVersion = 1;
		out.writeInt(currentVersion);
		
		out.writeObject(resources);
		out.writeObject(tasks);
		out.writeObject(groups);
		out.writeBoolean(approved);
		out.writeBoolean(notify);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The version number is read and discarded, so the stream layout after it must keep this
		// field order.
		in.readInt();
		resources = (List)in.readObject();
		tasks = (List)in.readObject();
		groups = (List)in.readObject();
		approved = in.readBoolean();
		notify = in.readBoolean();
	}
}
