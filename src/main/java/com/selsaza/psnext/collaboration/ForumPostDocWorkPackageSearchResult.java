/*
 * Search result for a post found through a document in a work package. It adds project, work
 * package and task names and the task and project ids to ForumPostDocSearchResult's columns. Only
 * the project and work package names go into the stream, after a 0 marker and the parent's data.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ForumPostDocWorkPackageSearchResult extends ForumPostDocSearchResult implements Externalizable {

	public ForumPostDocWorkPackageSearchResult() {
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
	 */
	@Override
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
		// Runs after the parent's columns; both ids come from the task table, the project id from
		// its project column.
		super.processColumns(pcc);
		projectName = processColumn(pcc, ProjectTableDef.nameCol, projectName, false);
		workPackageName = processColumn(pcc, WorkPackageTableDef.nameColumn, workPackageName, false);
		taskName = processColumn(pcc, TaskTableDef.nameCol, taskName, false);
		taskId = processColumn(pcc, TaskTableDef.idCol, taskId, true);
		projectId = processColumn(pcc, TaskTableDef.projectIdCol, projectId, true);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		super.writeExternal(out);
		// The two names are written project first, and readExternal reads them back in that order.
		out.writeObject(projectName);
		out.writeObject(workPackageName);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();
		super.readExternal(in);
		projectName = (String) in.readObject();
		workPackageName = (String) in.readObject();
	}
}
