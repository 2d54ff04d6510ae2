package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;

import java.util.ArrayList;

/**
 * Gives the tasks (BasicTask) of a project or of a work package, working version, loaded from
 * the server, for the collaboration views that link documents and issues to tasks.
 */
public class TaskManager
{
	/** The tasks of the project with the given internal id. */
	public ArrayList getTaskList(long projectId)
	{
		return Client.getServer().getProjectTasks(projectId);
	}

	/**
	 * The tasks under an object: with byWorkPackage the id is a work package's and only its
	 * tasks are given, otherwise it is a project's (see {@link #getTaskList(long)}).
	 */
	public ArrayList getTasks(long objectId, boolean byWorkPackage)
	{
		if (byWorkPackage)
			return Client.getServer().getWorkPackageTasks(objectId, true);
		return getTaskList(objectId);
	}
}
