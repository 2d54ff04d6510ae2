/*
 * Runs as one transaction. It counts the matching threads and writes that total to the stream. It
 * then loads each match, sets its stored project id from the joined task's project id and saves
 * it, writing one progress message per row. The instance used for the count and select only
 * supplies the query shape; each row gets a fresh instance. The connection's auto-commit setting
 * is restored at the end whether the run commits or rolls back.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Fills in the project id of collaboration threads that have none, copying it
 * from the task the thread is linked to, and reports progress on the given stream.
 */
public class ForumThreadCleanup extends PersistentObject
{
	public static ResourceBundle bundle = ExtResourceBundle.loadBundle("collaboration.ForumThreadCleanup");
	public static final long serialVersionUID = -1777777777777777772L;
	
	/**
	 * Filled from the thread row and the joined task row; storedProjectId is the value written
	 * back, and taskProjectId is only its source.
	 */
	private long threadId;
	private long storedProjectId = 0;
	private long taskProjectId;
	
	public ForumThreadCleanup()
	{
		
	}

	
	public String toString() {
		return getClass().getName();
	}

	/**
	 * Called when being loaded from db: allows all table columns and joins
	 * to be set explicitly.
	 */
	public void processColumns(ProcessColControl cols) throws DBInterfaceException
	{
		threadId = processColumn(cols, ForumThreadTable.internalId, threadId, true);
		storedProjectId = processColumn(cols, ForumThreadTable.projectId, storedProjectId, false);
		taskProjectId = processColumn(cols, TaskTableDef.projectIdCol, taskProjectId, true);
	}
	
	
	
	/**
	 * The stream receives the total as a String first, then one formatted message per row with the
	 * running count and the total, each flushed at once. Example: with 3 matches it sends "3",
	 * then messages for 1 of 3, 2 of 3 and 3 of 3.
	 */
	public static void repopulateProjectIds(ObjectOutputStream oos, Database db, SessionData sessionData)
		throws ExtException
	{
		boolean committed = false;
		ResultSet resultSet = null;
		boolean origAutoCommitValue = true;
		try{
			origAutoCommitValue = db.getConnection().getAutoCommit();
			// Auto-commit is turned off so all row updates land or none do; the original setting
			// is saved for the finally block.
			db.getConnection().setAutoCommit(false);
			DBMetaData metaData = db.getMetaData();
			ForumThreadCleanup cleanup = new ForumThreadCleanup();
			
			// The clause joins each thread to its task. It keeps threads with a nonzero task id
			// and a project id of 0 whose task has a project version of 0.
			String selectClause = "WHERE ((";
			
				selectClause += ForumThreadTable.taskId.getFullName(metaData) + " = "
					+ TaskTableDef.internalIdCol.getFullName(metaData) + ") AND ";
				
				selectClause += "(" + ForumThreadTable.taskId.getFullName(metaData) + " != 0) AND ";
				
				selectClause += "(" + TaskTableDef.projectVersionCol.getFullName(metaData) + " = 0) AND ";
				
				selectClause += "(" + ForumThreadTable.projectId.getFullName(metaData) + " = 0))";
			
			int total = PersistentObject.getCount(db, cleanup, selectClause);
			
			oos.writeObject(String.valueOf(total));
			oos.flush();
			
			resultSet = cleanup.select(db, selectClause, null);
			
			int count = 0;
			while (resultSet.next()){
				count++;
				oos.writeObject(MessageFormat.format(bundle.getString("Updating_Collaboration_thread"),
					new Object[]{new Integer(count), new Integer(total)}));
				oos.flush();
				ForumThreadCleanup nextCleanup = new ForumThreadCleanup();
				nextCleanup.loadFromResultSet(resultSet, metaData, null);
				// This is the only change per row. If the task's own project id is 0, the thread
				// still matches the clause on a later run.
				nextCleanup.storedProjectId = nextCleanup.taskProjectId;
				nextCleanup.update(db, sessionData, null, null, false);
			}

			// Set only after every row is updated. Any Throwable before this point skips it, so
			// the finally block rolls back and the wrapped error is thrown.
			committed = true;
		}
		catch(Throwable e){
			throw ExtException.wrap(e, "Failed during ForumThreadCleanup.repopulateProjectID.");
		}
		finally{
			PersistentObject.close(resultSet);
			// If rollback fails, its SQLException is dropped and the earlier wrapped error
			// propagates. If commit or the auto-commit reset fails after a full run, the reset is
			// tried once more and that error is thrown.
			try{
				if(!committed){
					db.getConnection().rollback();
				}
				else{
					db.getConnection().commit();
				}
				db.getConnection().setAutoCommit(origAutoCommitValue);
			}
			catch(SQLException e){
				if(committed){
					try{
						db.getConnection().setAutoCommit(origAutoCommitValue);
					}
					catch(SQLException ignored){
						// the commit error is the one reported
					}
					throw ExtException.wrap(e, "Failed during ForumThreadCleanup.repopulateProjectID.");
				}
			}
		}
	}
}
