package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.util.ArrayList;

/**
 * Loads plaintext fragments for one post, or for every post of an issue when post is null.
 */
public final class CollaborationUtilities$7 extends WorkerThreadManager
	{
		@Override
		public Object doWork(WorkerThreadManager manager_in)
		{
			DBWorkerStatus status = new DBWorkerStatus();
			try
			{
				// Extract the parameters.
				final ForumPost post = (ForumPost) manager_in.getFirstParam();
				final IssueObject issue = (IssueObject) manager_in.getSecondParam();

				manager_in.setStatusMessage(CollaborationUtilities.resourceBundle.getString("Analyzing_search_table_"));

				DBMetaData metaData = Client.getSession().getMetaData();
				String criteria = "";
				if (post != null)
				{
					criteria = "WHERE " + FileSearchTable.postId.getFullName(metaData) + " = "
							+ Long.toString(post.getPostId());
				}
				else
				{
					// The criteria starts with a comma, so the post table is appended to the FROM
					// list and joined on post id, letting the fragments be filtered by thread key.
					criteria = "," + ForumPostTable.getTableReference(metaData, ForumPostTable.getTable()) + " WHERE "
							+ FileSearchTable.postId.getFullName(metaData) + " = "
							+ ForumPostTable.internalId.getFullName(metaData) + " AND "
							+ ForumPostTable.threadId.getFullName(metaData) + " = " + Long.toString(issue.getThreadKey());
				}

				ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getServletUrl(), Client
						.getSession(), "com.selsaza.psnext.collaboration.FilePlaintextFragmentReader", criteria, null);
				status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);
				status.errors = PersistentObject.endRemoteSelect(conn);

			}
			catch (Throwable t)
			{
				status.failure = t;
			}

			return status;
		}
	}
