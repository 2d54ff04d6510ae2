/*
 * Runs as one transaction, like the other thread cleanup. It counts the threads whose task id is 0
 * and whose work package id is positive, and sends that total. It then loads each one, copies the
 * work package id into the task id field and saves it, sending a progress message per row. Updated
 * rows no longer have task id 0, so a later run skips them. It shares the other cleanup's bundle,
 * message key and error text.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Copies the work package id into the task id column of collaboration threads
 * whose task id is 0, and reports progress on the given stream.
 */
public class ForumThreadCleanupR3 extends PersistentObject
{
	public static ResourceBundle bundle = ExtResourceBundle.loadBundle("collaboration.ForumThreadCleanup");
	public static final long serialVersionUID = -1777777777777777772L;
	
	/**
	 * sourceProjectId is read from the work package id column and threadProjectId from the task id
	 * column; only the latter changes before update.
	 */
	private long threadId;
	private long sourceProjectId = 0;
	private long threadProjectId;
	
	public ForumThreadCleanupR3()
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
		sourceProjectId = processColumn(cols, ForumThreadTable.workPackageId, sourceProjectId, false);
		threadProjectId = processColumn(cols, ForumThreadTable.taskId, threadProjectId, false);
	}
	
	
	
	/**
	 * The stream receives the total as a String, then one message per row with the running count
	 * and the total, each flushed. Example: 2 matches send "2", then messages for 1 of 2 and 2 of
	 * 2.
	 */
	public static void repopulateProjectIds(ObjectOutputStream oos, Database db, SessionData sessionData)
		throws ExtException
	{
		boolean committed = false;
		ResultSet resultSet = null;
		boolean origAutoCommitValue = true;
		try{
			origAutoCommitValue = db.getConnection().getAutoCommit();
			// Auto-commit off makes the whole loop one unit; the saved setting is put back in the
			// finally block.
			db.getConnection().setAutoCommit(false);
			DBMetaData metaData = db.getMetaData();
			ForumThreadCleanupR3 cleanup = new ForumThreadCleanupR3();
			
			String selectClause = "WHERE (";
			
				selectClause += ForumThreadTable.taskId.getFullName(metaData) + " = 0 AND ";
				
				selectClause += ForumThreadTable.workPackageId.getFullName(metaData) + " > 0)";
						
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
				ForumThreadCleanupR3 nextCleanup = new ForumThreadCleanupR3();
				nextCleanup.loadFromResultSet(resultSet, metaData, null);
				// Copies the positive work package id into the task id column for this thread
				// before saving it.
				nextCleanup.threadProjectId = nextCleanup.sourceProjectId;
				nextCleanup.update(db, sessionData, null, null, false);
			}

			// Reached only when every row has been saved; otherwise the finally block rolls back
			// and the wrapped error propagates.
			committed = true;
		}
		catch(Throwable e){
			throw ExtException.wrap(e, "Failed during ForumThreadCleanup.repopulateProjectID.");
		}
		finally{
			PersistentObject.close(resultSet);
			// A failed rollback is ignored so the original wrapped error wins. A failed commit or
			// auto-commit reset after a full run is rethrown after one more attempt to restore the
			// setting.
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
