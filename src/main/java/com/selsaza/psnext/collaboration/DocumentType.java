/*
 * A collaboration type for documents that takes its access control from the document
 * access-control manager and supports copying and versioned externalization. New streams carry
 * version 6 followed by the base-class state. readExternal also accepts the older layouts of
 * version 4 and below, reading their fields one by one and moving old ACLs into the permissions
 * and responsible fields.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.setup.WorkFlowSetupObject;
import com.selsaza.psnext.workflow.DocWorkFlowACL;
import com.selsaza.psnext.workflow.WorkFlowACL;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DocumentType
extends CollabType
implements Externalizable
{
	public static final long serialVersionUID = 1000000000000000777L;

	public DocumentType()
	{}

	public DocumentType(String name, long id)
	{
		super(name, 22, id);
	}
			
	@Override
	public AccessControlManager getAccessControlManager()
	{
		return  AccessControlManager.getDocumentManager();
	}

	@Override
	public SettableType copy() {
		return new DocumentType(this);
	}
	public DocumentType(DocumentType from) {
		super();
		this.copyFrom(from);
	}

    @Override
    public void writeExternal(ObjectOutput out)
	throws IOException
	{
		int version = 6;
		out.writeInt(version);
		super.writeExternal(out);	
	}

	@Override
	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException
	{
		int version = in.readInt();
		// Version 5 and up use the base-class layout; version 4 and below are parsed field by
		// field in the else branch.
		if(version > 4) {
			super.readExternal(in);
			this.fieldDataProviderId = 22;
		}
		else	{
			setName((String)in.readObject());
			setInternalId(in.readLong());
			workflowId = in.readLong();
			// Values written only by versions before 6 are read and dropped, so the reads after
			// them stay in step.
			if (version < 6)
			{
				long docsWorkFlowId = in.readLong();
			}

			FieldACL acl = null;

			// Before version 2 this slot held an object that is skipped, and permissions are left
			// null.
			if (version < 2)
			{
				Object obj = in.readObject();
				permissionsAcl = null;
			}
			else
			{
				//read the old acl in a temp
				acl = (FieldACL)in.readObject();
			}

			if (version >= 3)
			{
				workflowName = (String)in.readObject();
				if (version < 6)
				{
					Object docsWorkFlowName = in.readObject();
				}
			}

			if (version >= 4)
			{
				permissionsAcl = acl;
				responsibleAcl = (FieldACL)in.readObject();
			}
			//if acl is of type DocWorkFlowACL, migrate it to WorkFlowACL of Object Type.
			else if (acl instanceof DocWorkFlowACL)
			{
				// For versions 2 and 3, a DocWorkFlowACL is split into a separate permissions ACL
				// and responsible ACL that share its name.
				permissionsAcl = new WorkFlowACL(acl.getName(), 22);
				responsibleAcl = new WorkFlowACL(acl.getName(), 22, 1);
				WorkFlowSetupObject.splitAcl(acl, permissionsAcl, responsibleAcl, -1);
			}

			this.fieldDataProviderId = 22;
		}
	}
}
