/*
 * Search result for a post found through an attached document in a project, adding the project
 * name column to ForumPostDocSearchResult's columns. The stream carries a 0 marker, the parent's
 * data and then the name. readExternal reads the marker and discards it, then follows the same
 * order.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjectTableDef;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ForumPostDocProjectSearchResult extends ForumPostDocSearchResult implements Externalizable {

	public ForumPostDocProjectSearchResult() {
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
	 */
	@Override
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
		super.processColumns(pcc);
		// projectName is inherited and read after all of the parent's columns.
		projectName = processColumn(pcc, ProjectTableDef.nameCol, projectName, false);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		super.writeExternal(out);
		out.writeObject(projectName);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();
		super.readExternal(in);
		projectName = (String) in.readObject();
	}
}
