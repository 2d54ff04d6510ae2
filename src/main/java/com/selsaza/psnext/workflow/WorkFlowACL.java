/*
 * Holds one workflow access control entry that extends the field ACL with an object type and a
 * mode, where the mode picks which of three setup lists the entry belongs to. Instances are
 * copied, written to and read from streams, and can stand in as a light reference.
 * getSerializableReference builds a copy carrying only the id, localized name, type and mode.
 * resolve later swaps that copy for the matching entry of the setup list in a given sandbox, found
 * by internal id or by name.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class WorkFlowACL extends FieldACL
{
	public static final long serialVersionUID = 1L;

    /**
     * Passed to the setup lookups in resolve to pick the list for this type;
     * WorkFlowACLList.prepareAfterLoad overwrites it with the owning list's type.
     */
    private int objectType;
    /**
     * One of WorkFlowACLList.DOCUMENT_MODE, RESPONSIBLE_MODE or FIELD_MODE; for any other value
     * resolve finds nothing and returns this object.
     */
    private int mode;

	/**
	 * Leaves objectType and mode at 0, and 0 equals DOCUMENT_MODE; readExternal fills both in
	 * afterwards.
	 */
	public WorkFlowACL()
	{
        super();
	}

    public WorkFlowACL(String name, int objectType)
    {
        super(name);
        this.objectType = objectType;
        // Without an explicit mode the entry is a document-mode entry.
        this.mode = WorkFlowACLList.DOCUMENT_MODE;
    }

    public WorkFlowACL(String name, int objectType, int mode)
    {
        super(name);
        this.objectType = objectType;
        this.mode = mode;
    }

	public WorkFlowACL(WorkFlowACL original)
	{
        super(original);
        this.objectType = original.objectType;
        this.mode = original.mode;
	}

    public int getObjectType()
    {
        return objectType;
    }

    public void setObjectType(int objectType)
    {
        this.objectType = objectType;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

	//-------------------------------------------------------------------------
	//	Item member functions
	//-------------------------------------------------------------------------

	@Override
	public Object clone()
	{
		// Going through the copy constructor carries the object type and mode into the clone along
		// with the parent's data.
		return new WorkFlowACL(this);
	}

	//-------------------------------------------------------------------------
	//	Externalizable member functions
	//-------------------------------------------------------------------------

	// Version 0

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		int version = 0;

		// The version leads, and the two subclass ints follow the parent's data, so readExternal
		// must read in exactly this order.
		out.writeInt(version);
		super.writeExternal(out);
        out.writeInt(objectType);
        out.writeInt(mode);
    }

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Only version 0 exists, so the value is read to keep the stream in step but is not
		// checked.
		@SuppressWarnings("unused")
		int version = in.readInt();
		super.readExternal(in);
        this.objectType = in.readInt();
        this.mode = in.readInt();
	}

	//-------------------------------------------------------------------------
	//	SerializableReferenceProvider member functions
	//-------------------------------------------------------------------------

	/**\brief The serializable reference for a WorkFlowACL is a WorkFlowACL that copies the internal id,
	 * localized name, object type and mode.
	 */
	@Override
	public SerializableReferenceProvider getSerializableReference()
	{
	    // Only the four values set below are copied, which is all resolve needs to pick a setup
	    // list and find the live entry in it.
	    WorkFlowACL serialRef = new WorkFlowACL();
        serialRef.setInternalId(getInternalId());
        serialRef.localizedName = super.localizedName;
        serialRef.objectType = this.objectType;
        serialRef.mode = this.mode;
	    return serialRef;
	}

	/**\brief Resolve a serializable reference.
	 * @param resolver Reference resolver
	 * @return Valid reference object
	 */
	@Override
	public WorkFlowACL resolve(Sandbox resolver)
	{
	    WorkFlowACL acl = null;
	    ResolveMode rm = resolver.getResolveMode();
	    // An internal id of -1 means no id is known, so such an entry falls through to the name
	    // lookup below, as it does in BY_NAME mode.
	    if ((rm != ResolveMode.BY_NAME) && (getInternalId() != -1))
        {
    	    // Under any resolve mode other than BY_ID and BY_NAME, with a known id, no lookup
    	    // happens and acl stays null.
    	    if (rm == ResolveMode.BY_ID)
    	    {
	    	    // Document mode searches the permission list, responsible mode the type-one list
	    	    // and field mode the type-two list, each for this entry's object type.
	    	    switch (mode)
	    	    {
	    	    case WorkFlowACLList.DOCUMENT_MODE:
	    	        acl = (WorkFlowACL) resolver.getWorkFlowSetup().getPermissionList(objectType).findByInternalId(getInternalId());
	                break;
	    	    case WorkFlowACLList.RESPONSIBLE_MODE:
	    	        acl = (WorkFlowACL) resolver.getWorkFlowSetup().getTypeOneAclList(objectType).findByInternalId(getInternalId());
	                break;
                case WorkFlowACLList.FIELD_MODE:
                    acl = (WorkFlowACL) resolver.getWorkFlowSetup().getTypeTwoAclList(objectType).findByInternalId(getInternalId());
                    break;
	    	    default:
	    	        break;
	    	    }

    	    }
        }
        else
        {
    	   switch (mode)
    	    {
    	    case WorkFlowACLList.DOCUMENT_MODE:
    	        acl = (WorkFlowACL) resolver.getWorkFlowSetup().getPermissionList(objectType).getByName(getName());
                break;
    	    case WorkFlowACLList.RESPONSIBLE_MODE:
    	        acl = (WorkFlowACL) resolver.getWorkFlowSetup().getTypeOneAclList(objectType).getByName(getName());
                break;
            case WorkFlowACLList.FIELD_MODE:
                acl = (WorkFlowACL) resolver.getWorkFlowSetup().getTypeTwoAclList(objectType).getByName(getName());
                break;
    	    default:
    	        break;
    	    }
        }
       // When no match is found, or the mode is unknown, the reference itself is returned, so the
       // result is never null.
       return (acl == null)?this:acl;
    }
}
