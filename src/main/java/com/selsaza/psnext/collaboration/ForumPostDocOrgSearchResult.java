/*
 * Search result for a post found through an attached document in an organization. It adds the
 * organization's name and id to the columns of ForumPostDocSearchResult. The stream holds a 0
 * marker, the parent's data, then the name, and reading follows that order.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.OrganizationTable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ForumPostDocOrgSearchResult extends ForumPostDocSearchResult implements Externalizable {
	/**
	 * Filled from the organization id column only; the stream does not carry it.
	 */
	private long organizationId;

	public ForumPostDocOrgSearchResult() {
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
	 */
	@Override
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
		super.processColumns(pcc);
		orgName = processColumn(pcc, OrganizationTable.NAME, orgName, false);
		organizationId = processColumn(pcc, OrganizationTable.ID, organizationId, true);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		super.writeExternal(out);
		out.writeObject(this.orgName);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();
		super.readExternal(in);
		// The name is read last because writeExternal appends it after the parent's data.
		this.orgName = (String )in.readObject();
	}
}
