/*
 * Persists, for one thread and one user, the date that user last read the thread. The same three
 * fields are carried two ways: writeExternal and readExternal for object streams, and
 * processColumns for rows of the NotesReadTable columns keyed by thread and user.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class NotesReadStatus extends PersistentObject 
implements Externalizable {
    
    public static final long serialVersionUID = -1777727727747757779L;
    private long threadId;
    private long userId;
    private Date lastReadDate;

    @Override
    public void writeExternal (ObjectOutput out) 
        throws IOException
    {
        // A leading int 0 is written and read back without use; both methods must keep the field
        // order int, thread, user, date.
        out.writeInt(0);
        out.writeLong(threadId);
        out.writeLong(userId);
        out.writeObject(lastReadDate);
    }

    @Override
    public void readExternal(ObjectInput in) 
        throws IOException, ClassNotFoundException 
    {
        in.readInt();
        threadId = in.readLong();
        userId = in.readLong();
        lastReadDate = (Date) in.readObject();
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public void setLastReadDate(Date lastReadDate) {
        this.lastReadDate = lastReadDate;
    }

    @Override
    public String toString() {
        return getClass().getName();
    }

    @Override
    public void processColumns(ProcessColControl control)
        throws DBInterfaceException
    {
        // The two key columns pass true, the date column passes false and goes through
        // processColumnWithDST.
        threadId = processColumn(control, 
                                           NotesReadTable.threadIdCol, 
                                           threadId, true);
        userId = processColumn(control, 
                                         NotesReadTable.userIdCol, 
                                         userId, true);
        lastReadDate = processColumnWithDST (control,
                                       NotesReadTable.lastReadDateCol,
                                       lastReadDate,
                                       false);
    }

   
}
