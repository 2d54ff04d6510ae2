/*
 * Holds one hit of a forum file search. processColumns fills it from a row that joins the file
 * table, the file version table and PersonTable, and writeExternal and readExternal carry it
 * across streams. Subclasses call this processColumns first and then read more columns,
 * overwriting fields such as taskInternalId and taskId. They also append their own fields after
 * this class's stream data.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.util.PersonName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class ForumFileSearchResult extends PersistentObject implements Externalizable {
    public static final long serialVersionUID = -1744447777777777773L;

    // Own data
    private long internalId;
    /**
     * Read from ForumFileVersionTable.version, so the row must come from a query that joins the
     * version table.
     */
    private long version;
    public long projectId;

    // Task-related data
    public long taskId = 0L;
    /** The work package of the file's task, where a subclass reads it. */
    public long workPackageId = 0L;

    public long orgId;
    private long posterId;
    private String filename;
    private String description;
    /**
     * Takes the file table's TaskID column; subclasses overwrite it afterwards with a task table
     * column.
     */
    public long taskInternalId = 0L;

    private Date lastModDate;
    public PersonName poster = new PersonName();
    public String projectName;
    public String workPackageName;
    public String taskName = "";
    public String orgName;
    /**
     * Stays empty unless a content subclass reads FileSearchTable.fileContent, and is written to
     * the stream even when empty.
     */
    public String fileContent = "";
    /** The loaded file of this hit, set when the results are filtered (ForumGeneralSearchPanel). */
    public transient ForumFile file = null;

    /** The key the result list is sorted by: the file name, without regard to case. */
    public String getSortKey() {
        // A null filename gives the empty key. Lower-casing uses the default locale, so
        // "Report.DOC" and "report.doc" get the same key.
        return filename == null ? "" : filename.toLowerCase();
    }

    public ForumFileSearchResult() {
    }

    public String getFileContent() {
        return fileContent;
    }

    public long getInternalId() {
        return internalId;
    }

    public long getVersion() {
        return version;
    }

    public String getPosterName() {
        return poster.getDisplayName();
    }

    public long getTaskInternalId() {
        return taskInternalId;
    }

    public String getFilename() {
        return filename;
    }

    public Date getLastModDate() {
        return lastModDate;
    }

    public long getProjectId() {
        return projectId;
    }

    public long getTaskId() {
        return taskId;
    }

    public long getWorkPackageId() {
        return workPackageId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getWorkPackageName() {
        return workPackageName;
    }

    public String getOrgName() {
        return orgName;
    }

    @Override
    public String toString() {
        // Gives only the class name, never the file name or any id.
        return this.getClass().getName();
    }

    @Override
    public void processColumns(ProcessColControl c) throws DBInterfaceException {
        internalId = processColumn(c, ForumFileTable.internalId, internalId, true);
        version = processColumn(c, ForumFileVersionTable.version, version, false);
        projectId = processColumn(c, ForumFileTable.projectId, projectId, false);
        taskInternalId = processColumn(c, ForumFileTable.taskId, taskInternalId, false);
        orgId = processColumn(c, ForumFileTable.orgId, orgId, false);
        posterId = processColumn(c, ForumFileTable.posterId, posterId, false);
        filename = processColumn(c, ForumFileTable.filename, filename, false);
        description = processColumn(c, ForumFileTable.description, description, false);
        // Dates go through processColumnWithDST, as ForumFileVersion does for versionDate.
        lastModDate = processColumnWithDST(c, ForumFileTable.lastModDate, lastModDate, false);
        // Each poster part is written into the existing PersonName instead of creating a new one.
        poster.setFirst(processColumn(c, PersonTable.firstName, poster.getFirst(), true));
        poster.setMiddle(processColumn(c, PersonTable.middleName, poster.getMiddle(), true));
        poster.setLast(processColumn(c, PersonTable.lastName, poster.getLast(), true));
        poster.setID(processColumn(c, PersonTable.personId, poster.getID(), true));
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Stream layout is a 0, the PersistentObject data, seven longs, then filename,
        // description, lastModDate, poster, taskName and fileContent as objects, and readExternal
        // must read them in exactly this order. orgName, projectName, workPackageName,
        // workPackageId and the two ForumFile references are not written here.
        out.writeInt(0); // version
        super.writeExternal(out);
        out.writeLong(internalId);
        out.writeLong(version);
        out.writeLong(taskInternalId);
        out.writeLong(projectId);
        out.writeLong(taskId);
        out.writeLong(orgId);
        out.writeLong(posterId);
        out.writeObject(filename);
        out.writeObject(description);
        out.writeObject(lastModDate);
        out.writeObject(poster);
        out.writeObject(taskName);
        out.writeObject(fileContent);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The leading int is read and dropped, so any value is accepted, but it must still be
        // consumed before the superclass data.
        in.readInt(); // version
        super.readExternal(in);

        internalId = in.readLong();
        version = in.readLong();
        taskInternalId = in.readLong();
        projectId = in.readLong();
        taskId = in.readLong();
        orgId = in.readLong();
        posterId = in.readLong();
        filename = (String) in.readObject();
        description = (String) in.readObject();
        lastModDate = (Date) in.readObject();
        poster = (PersonName) in.readObject();
        taskName = (String) in.readObject();
        fileContent = (String) in.readObject();
    }

    /**
     * Not written by writeExternal, so it is null in an object rebuilt by readExternal, just like
     * file.
     */
    public transient ForumFile forumFile = null;
}
