package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.domainconfig.DomainObject;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumFileTable;
import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.poolmansql.PoolMan;
import com.selsaza.psnext.poolmanutil.JDBCPool;
import com.selsaza.psnext.poolmanutil.SQLManager;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connection parameters, metadata and query timeout sent together with a database request.
 */
public class DBReqHeader implements Externalizable, Cloneable
{
    public static final long serialVersionUID = 7300195570529904873L;
	private DBConnParam connParam;
	private DBMetaData metaData;
	private int timeout = 60;

	//needed for Externalizable interface
	public DBReqHeader(){}

   /***** Externalizable methods for persistence ****/

	@Override
	public void writeExternal(ObjectOutput out) throws IOException{
                // Version number. Modify method "readExternal" if new fields are added, or other modifications happen.
                out.writeInt(0);
		// The field order must match readExternal. The version int written first is read and
		// discarded.
		out.writeObject(connParam);
		out.writeObject(metaData);
		out.writeInt(timeout);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
                
                // Version number, not used;
                in.readInt();

		connParam = (DBConnParam)in.readObject();
		metaData = (DBMetaData)in.readObject();
		timeout = in.readInt();
	}

	/***** End of Externalizable methods ****/

	public DBReqHeader(DBConnParam connParam, DBMetaData metaData, int timeout)
	{
		this.connParam = connParam;
		this.metaData = metaData;
		this.timeout = timeout;
	}

	public DBReqHeader(DomainObject obj, DBConnParam connParam, DBMetaData metaData)
	{
		this.connParam = connParam;
		this.metaData = metaData;
		// QueryTimeout is optional and keeps the default of 60 when absent. A non-numeric value
		// throws NumberFormatException.
		String timeoutstr = (String)obj.get("QueryTimeout");
		if (timeoutstr != null) timeout = Integer.parseInt(timeoutstr);
	}

	public DBReqHeader copyWithoutCredentials()
	{
		DBReqHeader other = null;
		try
		{	
			// A shallow clone, so metaData is shared with this header. Only connParam is replaced,
			// by its clone, before user and password are blanked. connParam must be non-null.
			other = (DBReqHeader) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// in this case this should be impossible ...
			Verify.verifyNoErrorFatal(e, "Can't clone DBReqHeader.");
		}
		other.connParam = (DBConnParam) connParam.clone();
		other.connParam.setDbUser("");
		other.connParam.setDbPassword("");

		return other;
	}

	/**
	 * @return the URL of the servlet the client's requests go to, against which relative URLs
	 *         (e.g. of custom command jars) are resolved; null if it is not a valid URL
	 */
	public URL getProxyUrl() {
		try {
			return new URL(Util.getSessionData().getServletURL());
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * @return true if changes cannot be written through this connection: the client is not in
	 *         edit mode (see Client.isEditMode)
	 */
	public boolean isReadOnly() {
		return !Client.isEditMode();
	}

	public DBConnParam getConnParam(){ return connParam; }
	public DBMetaData getMetaData(){ return metaData; }
	public int getTimeout() { return timeout; }

	/**
	 * Closes the idle pooled connections of this header's database, when its pool runs in this
	 * process (an offline client's local server); the pool opens new ones as they are needed.
	 */
	public void flush() {
		String poolUrl = (connParam == null) ? null : connParam.getPoolUrl();
		if (poolUrl != null && poolUrl.startsWith(PoolMan.URL_PREFIX)) {
			JDBCPool pool = SQLManager.getInstance()
					.getPool(poolUrl.substring(PoolMan.URL_PREFIX.length()));
			if (pool != null)
				pool.flush();
		}
	}

	/** @return a copy to send to a client: the credentials are blanked (see {@link #copyWithoutCredentials()}). */
	public DBReqHeader copyForClient() { return copyWithoutCredentials(); }

	/** @return the database's metadata, which gives its type and SQL dialect (see {@link #getMetaData()}). */
	public DBMetaData getDBMetaData() { return metaData; }
	public DBMetaData getDatabaseType() { return metaData; }
	public DBMetaData getDbType() { return metaData; }
	public DBMetaData getSqlDialect() { return metaData; }
	public DBMetaData getSchema() { return metaData; }

	// Task requests of the collaboration hierarchy (documents and issues by task)

	/** The tasks of a project (working version). */
	public ArrayList<BasicTask> getProjectTasks(long projectId) {
		return selectTasks(TaskTableDef.projectIdCol, projectId, true, -1);
	}

	/** The tasks of a work package; with workingVersionOnly only those of the project's working version. */
	public ArrayList<BasicTask> getWorkPackageTasks(long workPackageId, boolean workingVersionOnly) {
		return selectTasks(TaskTableDef.workPackageIdCol, workPackageId, workingVersionOnly, -1);
	}

	/**
	 * The tasks of a project holding collaboration items of a kind: 0 documents, 1 issues on
	 * work package tasks, 2 issues on the tasks below them.
	 */
	public ArrayList<BasicTask> getProjectCollaborationTasks(long projectId, boolean workingVersionOnly, int kind) {
		return selectTasks(TaskTableDef.projectIdCol, projectId, workingVersionOnly, kind);
	}

	/** The tasks of a work package (working version) holding collaboration items of a kind (see above). */
	public ArrayList<BasicTask> getWorkPackageCollaborationTasks(long workPackageId, int kind) {
		return selectTasks(TaskTableDef.workPackageIdCol, workPackageId, true, kind);
	}

	/**
	 * The working version of a project, or null when there is none. With withAcl its access
	 * control list is loaded too, for views that filter by permission.
	 */
	public BasicProject getProject(boolean withAcl, long projectId) {
		String className = withAcl ? BasicProject.WithACL.class.getName()
				: BasicProject.class.getName();
		List projects = ProjectHierarchyManager.loadByIds(
				Collections.singleton(Long.valueOf(projectId)), className,
				ProjectTableDef.internalIdCol,
				ProjectTableDef.versionCol.getFullName(metaData) + " = 0");
		return projects.isEmpty() ? null : (BasicProject) projects.get(0);
	}

	private String collaborationCondition(int kind) throws ExtException {
		ColDef taskIdCol = TaskTableDef.internalIdCol;
		ColDef workPackageCol = TaskTableDef.workPackageIdCol;
		if (kind == 0)
			return taskIdCol.getFullName(metaData) + " IN (SELECT "
					+ ForumFileTable.taskId.getFullName(metaData) + " FROM "
					+ TableDef.getQualifiedTableName(metaData, ForumFileTable.tableName()) + ")";
		String withIssues = taskIdCol.getFullName(metaData) + " IN (SELECT "
				+ ForumThreadTable.taskId.getFullName(metaData) + " FROM "
				+ TableDef.getQualifiedTableName(metaData, ForumThreadTable.getTableName4()) + ")";
		String workPackage = workPackageCol.getFullName(metaData);
		String onWorkPackage = workPackage + " = " + taskIdCol.getFullName(metaData);
		// a task outside any work package has no WorkPackageID
		return (kind == 1 ? onWorkPackage : "(" + workPackage + " IS NULL OR NOT " + onWorkPackage + ")")
				+ " AND " + withIssues;
	}

	/** The tasks whose idCol is id, of collaboration kind (-1: all tasks); none when the condition cannot be built. */
	private ArrayList<BasicTask> selectTasks(ColDef idCol, long id, boolean workingVersionOnly, int kind) {
		String where = null;
		try {
			if (kind >= 0)
				where = collaborationCondition(kind);
		} catch (ExtException e) {
			ErrorProcessing.report(e);
			return new ArrayList<BasicTask>();
		}
		if (workingVersionOnly) {
			String version = TaskTableDef.projectVersionCol.getFullName(metaData) + " = 0";
			where = where == null ? version : where + " AND " + version;
		}
		return new ArrayList<BasicTask>(ProjectHierarchyManager.loadByIds(
				Collections.singleton(Long.valueOf(id)), BasicTask.class.getName(), idCol, where));
	}
}
