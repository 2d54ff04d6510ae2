/*
 * Holds a thread's workflow state and its user data block, with deep copying, lazy creation and
 * versioned Externalizable storage. The user data may be a WithWriteOnPutData tied to a
 * PersistentObject, which getOrCreateUserData creates when no block exists. cloneUserData swaps
 * any block for a plain copy, after which attachObject has no effect.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ForumThreadBinaryDetails implements Externalizable
{
	public static final long serialVersionUID = 2000000000000000007L;
	private WorkFlowState workflowState = null;
	private UserDataBlock userData;
	
	public ForumThreadBinaryDetails() {}
	
	public ForumThreadBinaryDetails(ForumThreadBinaryDetails other)
	{
		copyFrom(other);
	}
	
	/**
	 * Copies each part through its copy constructor, so the two objects share neither block. A
	 * null part in the source becomes null here, replacing what was held.
	 */
	public void copyFrom(ForumThreadBinaryDetails forumThreadBinaryDetails) {
		if (forumThreadBinaryDetails.workflowState != null) {
			workflowState = new WorkFlowState(forumThreadBinaryDetails.workflowState);
		}
		else{
			workflowState = null;
		}
		if(forumThreadBinaryDetails.userData != null) {
			userData = new UserDataBlock(forumThreadBinaryDetails.userData);
		}
		else {
			userData = null;
		}
	}

	public WorkFlowState getWorkflowState()
	{
		return workflowState;
	}

	public void setWorkflowState(WorkFlowState state)
	{
		this.workflowState = state;
	}
	/**
	 * Returns the userData block.  Lazy instantiates it if necessary
	 */
	public UserDataBlock getOrCreateUserData(PersistentObject obj)
	{
		// The block is bound to obj only when created here; an existing block is returned as is,
		// without rebinding it to obj.
		if (userData == null)
		{
			userData = new UserDataBlock.WithWriteOnPutData(obj);
		}
		return userData;
	}

	/**
	 * Replaces the block with a plain copy, or with an empty block when none exists, so edits here
	 * no longer touch the block held before.
	 */
	public void cloneUserData()
	{
		if (this.userData != null)
		{
			this.userData = new UserDataBlock(userData);
		}
		else
		{
			this.userData = new UserDataBlock();
		}
	}
	
	public void attachObject(PersistentObject obj)
	{
		if (userData instanceof UserDataBlock.WithWriteOnPutData)
		{
			((UserDataBlock.WithWriteOnPutData)userData).setPersistentObject(obj);
		}
	}

	
	public void writeExternal(ObjectOutput out) throws IOException 
	{
		// Version 1 adds the user data after the workflow state; readExternal must read the fields
		// in this same order.
		out.writeInt(1);
		out.writeObject(workflowState);
		out.writeObject(userData);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		// Version 0 streams hold only the workflow state, so for them userData keeps whatever
		// value it had.
		int version = in.readInt();
		workflowState = (WorkFlowState)in.readObject();
		if (version > 0)
		{
			// The stored block may be a plain block or a WithWriteOnPutData.
			userData = (UserDataBlock)in.readObject();
		}
	}

	public void applySandbox(Sandbox sandbox) 
	{
		// Refreshes the user data against the sandbox with no data provider; nothing happens when
		// there is no block.
		if (userData != null)
		{
			userData.refresh((FieldSandbox)sandbox, (FieldDataProvider)null);
		}
	}
}
