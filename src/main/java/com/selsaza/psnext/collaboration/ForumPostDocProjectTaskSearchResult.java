/*
 * Search result for a post found through a document attached to a project task. It adds the
 * project and task names and the task and project ids to ForumPostDocSearchResult's columns. Of
 * these, only the project name goes into the stream, after a 0 marker and the parent's data.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ForumPostDocProjectTaskSearchResult extends ForumPostDocSearchResult implements Externalizable {

	public ForumPostDocProjectTaskSearchResult() {
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
	 */
	@Override
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
		super.processColumns(pcc);
		projectName = processColumn(pcc, ProjectTableDef.nameCol, projectName, false);
		taskName = processColumn(pcc, TaskTableDef.nameCol, taskName, false);
		taskId = processColumn(pcc, TaskTableDef.idCol, taskId, true);
		// The project id comes from the task table's project column, not from the project table.
		projectId = processColumn(pcc, TaskTableDef.projectIdCol, projectId, true);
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
		// The marker is read and ignored; the read order must match writeExternal.
		in.readInt();
		super.readExternal(in);
		projectName = (String) in.readObject();
	}
}
