package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.WorkerThreadManager;

/**
 * Worker that reads one attachment binary by key. The first parameter is the key as a Long, the
 * second is the status text; data holds the record, which is null when none is found.
 */
public final class CollaborationUtilities$22 extends WorkerThreadManager
	{
		@Override
		public Object doWork(WorkerThreadManager manager_in)
		{
            DBWorkerStatus status = new DBWorkerStatus();
            
            try
            {
                // Extract the parameters.
                Long attachmentBinaryKey = (Long)manager_in.getFirstParam();
                String statusMessage  = (String)manager_in.getSecondParam();

                manager_in.setStatusMessage(statusMessage);
                
                DBMetaData metaData = Client.getSession().getMetaData();

                String criteria = "WHERE " + ForumAttachmentTable.internalIdColumn.getFullName(metaData) +
                    " = " + Long.toString(attachmentBinaryKey.longValue());
                // Rows are ordered by post date, and only the first blob record is read.
                criteria += " ORDER BY " + ForumAttachmentTable.postDateColumn.getFullName(metaData);

                ServletConnection conn = PersistentObject.beginRemoteBlobSelect(Client.getServletUrl(), Client.getSession(), 
                    ForumAttachmentTable.binaryObjColumn, criteria);
                ForumAttachment result = (ForumAttachment)PersistentObject.getNextRemoteBlobRecord(conn);
                status.errors = PersistentObject.endRemoteSelect(conn);
                status.data = result;
            }
            catch (Throwable t)
            {
                status.failure = t;
            }
            
            return status;
		}
	}
