/*
 * One-time conversion routines for collaboration data, run against a Database while progress goes
 * to an ObjectOutputStream. updateDocumentVersions walks every forum file version row and
 * refreshes its current version. convertTopicsToIssues first makes sure the sandbox type lists 17
 * and 22 hold the legacy types, finds or creates a simple-topic issue type and a document type,
 * raises the "generic" ID counter and saves the types. Then, inside one transaction, it retypes
 * threads whose thread type is 0 and files whose document type id is 0. Each phase writes its row
 * total as a string, then one message per row.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.NextAvailID;
import com.selsaza.psnext.framework.NextAvailIDTable;
import com.selsaza.psnext.framework.PersistentTypeLists;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.setup.IssueTypeObject;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.Verify;

import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;

public class ForumThreadCleanupR4 extends PersistentObject
{
    public static final long serialVersionUID = -1777777777777777772L;

    @Override
    public String toString()
    {
        // Returns only the class name, without any row values.
        return getClass().getName();

    }

    /**
     * Row values bound in processColumns; names and columns differ, since status holds the
     * threadType column and categoryId holds the personId column.
     */
    private long organizationId;
    private long issueTypeId;
    private int status;
    private long categoryId;

    @Override
    public void processColumns(ProcessColControl pcc) throws DBInterfaceException
    {
        // organizationId is bound to the internalId column with the flag set to true, while the
        // other three columns use false.
        organizationId = processColumn(pcc, ForumThreadTable.internalId, organizationId, true);
        issueTypeId = processColumn(pcc, ForumThreadTable.issueType, issueTypeId, false);
        status = processColumn(pcc, ForumThreadTable.threadType, status, false);
        categoryId = processColumn(pcc, ForumThreadTable.personId,
                categoryId, false);
    }

    /**
     * Loads each forum file version row, calls updateCurrentVersion on it and writes it back,
     * reporting a total and then per-row progress on status.
     */
    public static void updateDocumentVersions(ObjectOutputStream status, Database db, SessionData sd) throws ExtException
    {
        ResultSet rs = null;
        DBMetaData meta = db.getMetaData();
        try
        {
            ForumFileVersionCleanupR4 file = new ForumFileVersionCleanupR4();

            // An empty where clause puts no filter on the rows, so the count and the select cover
            // the whole table.
            String where = "";
            int total = getCount(db, file, where);
            // The total is sent before any row message, so the reader knows the range of the
            // progress that follows.
            status.writeObject(String.valueOf(total));
            status.flush();

            rs = file.select(db, where, null);
            int counter = 0;
            while (rs.next())
            {
                counter++;
                // With counter 3 and total 10 this sends "Converting Collaboration document 3 of
                // 10."; MessageFormat groups digits by locale, so 1234 shows as 1,234 in an
                // English locale.
                status.writeObject(MessageFormat.format("Converting Collaboration document {0} of {1}.",
                        new Integer(counter), new Integer(total)));
                status.flush();

                // A fresh object per row keeps values from the previous row from carrying into
                // this one.
                file = new ForumFileVersionCleanupR4();
                file.loadFromResultSet(rs, meta, null);
                file.updateCurrentVersion(db);

                // update runs after updateCurrentVersion, so whatever that call changed on the
                // object is written in the same row update.
                file.update(db, sd, null, null, false);
            }
        } catch (Throwable e)
        {
            // Any Throwable, Errors included, is wrapped; this method neither changes auto-commit
            // nor rolls back, so rows already written are not undone here.
            throw ExtException.wrap(e, "Failed during ForumThreadCleanupR4.updateDocumentVersionIDs (document version numbers.)");
        } finally
        {
            PersistentObject.close(rs);
        }
    }

    /**
     * Runs in two phases: type and ID setup outside any explicit transaction, then thread and file
     * conversion inside one; exactly two counts are written to status on every path that reaches
     * the counting.
     */
    public static void convertTopicsToIssues(ObjectOutputStream status, Sandbox sb, Database db, SessionData sd) throws ExtException
    {
        ResultSet rs = null;
        DBMetaData meta = db.getMetaData();

        // Set only when legacy reference types exist; it gates both creating the document type and
        // converting files.
        boolean useDocuments = false;

        // Declared outside the first try because the transactional phase below needs them.
        IssueType topic = null;
        DocumentType doc = null;

        try
        {
            IssueTypeObject issueTypes = IssueTypeObject.loadFromDatabase(db);

            // With no legacy issue types nothing is converted, but two zero counts are still
            // written so the reader sees one count for the thread phase and one for the file
            // phase.
            if (issueTypes.issueTypes == null)
            {
                status.writeObject(String.valueOf(0));
                status.flush();
                status.writeObject(String.valueOf(0));
                status.flush();
                return;
            }

            PersistentTypeLists ptl = sb.getPersistentTypeLists();

            // put a copy of old document types in the type list if it is empty
            if (issueTypes.referenceTypes != null)
            {
                useDocuments = true;

                NamedItem li = ptl.getItemList()
                        .getByName(Long.toString(22));

                // Legacy types are copied only when list 22 is missing or empty, so existing
                // entries are kept; issueTypes.referenceTypes then points at the sandbox list, so
                // both later saves see the same entries.
                if (li == null || ((PersistentTypeLists.TypeList) li).isEmpty())
                {
                    PersistentTypeLists.TypeList referenceTypes = ptl
                            .getTypeList(22);
                    referenceTypes.addAll(issueTypes.referenceTypes);
                    issueTypes.referenceTypes = referenceTypes;
                }

            }

            // assign older entries if the list is empty
            {
            	NamedItem li = ptl.getItemList().getByName(
            			Long.toString(17));
            	// Same rule for list 17: copy the legacy issue types only if it is missing or
            	// empty, then share the sandbox list with issueTypes.
            	if (li == null || ((PersistentTypeLists.TypeList) li).isEmpty())
            	{
            		PersistentTypeLists.TypeList issueTypeList = ptl
            				.getTypeList(17);
            		issueTypeList.addAll(issueTypes.issueTypes);
            		issueTypes.issueTypes = issueTypeList;
            	}
            }
            
            // find or create the topic type
            for (Iterator iter = sb.issueTypeIterator(); iter.hasNext();)
            {
                // The first type with the simple-topic flag is used and the loop stops there.
                IssueType type = (IssueType) iter.next();
                if (type.getSimpleTopic())
                {
                    topic = type;
                    break;
                }
            }

            if (topic == null)
            {
                // A new topic type takes its id from the "generic" counter and is marked as a
                // simple topic with details hidden.
                topic = new IssueType("Topic",
                        NewIDProcessor.getNewIdFromDb(db, sd, 1, "generic"));

                topic.setSimpleTopic(true);
                topic.setHideDetails(true);

                sb.getTypes(17).add(topic);
            }

            // create new document type
            if (useDocuments)
            {
                // Created whenever useDocuments is true, with an id from the same "generic"
                // counter.
                doc = new DocumentType("Plain Document", NewIDProcessor.getNewIdFromDb(db, sd, 1, "generic"));
                sb.getTypes(22).add(doc);
            }

            // raise the "generic" next available ID to at least the legacy value
            NextAvailID nextAvailIDTable = new NextAvailID();
            // Produces a clause of the form WHERE <type column> = 'generic'.
            String clause = "WHERE " + NextAvailIDTable.typeColumn.getFullName(db.getMetaData()) +
                    " = '" + "generic" + "'";
            rs = nextAvailIDTable.select(db, clause, null);
            // If no "generic" row exists, the counter is left as it is.
            if (rs.next())
            {
                nextAvailIDTable.loadFromResultSet(rs, db.getMetaData(), null);
                // Example: a next id of 500 with legacyVersion 800 becomes 800; a next id of 900
                // stays unchanged.
                if (nextAvailIDTable.getNextId() < issueTypes.legacyVersion)
                {
                    nextAvailIDTable.setNextId(issueTypes.legacyVersion);
                    int x = nextAvailIDTable.update(db, sd, null, null, true);
                    Verify.check(x != 1, "Errow during nextID update. Records updated = " + x);
                }
            }

            // update database
            issueTypes.update(sb.getDatabase(), sd, null);
            // The type lists are saved after the issue types, both still in the setup phase.
            sb.getPersistentTypeLists().update(db, sd, null);

        } catch (Throwable e)
        {
            // The setup phase ends here, before auto-commit is changed, so its writes are not part
            // of the transaction below.
            throw ExtException.wrap(e, "Failed during ForumThreadCleanupR4.convertTopicsToIssues.");
        } finally
        {
            PersistentObject.close(rs);
        }

        boolean failed = false;
        // Starts as true, so the finally block restores true if getAutoCommit itself throws.
        boolean defaultAutoCommit = true;

        try
        {

            // turn auto-commit off so the whole conversion succeeds or fails together
            defaultAutoCommit = db.getConnection().getAutoCommit();
            // From here until the commit or rollback in finally, all thread and file updates form
            // one transaction.
            db.getConnection().setAutoCommit(false);

            if (topic == null && doc == null)
            {
                status.writeObject(String.valueOf(0));
                status.flush();
                status.writeObject(String.valueOf(0));
                status.flush();
            } else
            {

                // First update the threads
                if (topic != null)
                {
                    ForumThreadCleanupR4 forumThread = new ForumThreadCleanupR4();
                    // Produces WHERE (<threadType column>=0), so only threads still at type 0 are
                    // converted.
                    String where = "WHERE (" +
                            ForumThreadTable.threadType.getFullName(meta) + "=" + 0 + ")";
                    int total = PersistentObject.getCount(db, forumThread,
                            where);
                    status.writeObject(String.valueOf(total));
                    status.flush();

                    rs = forumThread.select(db, where, null);
                    int counter = 0;
                    while (rs.next())
                    {
                        counter++;
                        status.writeObject(MessageFormat.format("Converting Collaboration topic {0} of {1}.",
                                new Integer(counter), new Integer(total)));
                        status.flush();

                        forumThread = new ForumThreadCleanupR4();
                        forumThread.loadFromResultSet(rs, meta, null);
                        // status is bound to the threadType column, so rows become 2 and a second
                        // run no longer selects them.
                        forumThread.status = 2;
                        forumThread.issueTypeId = topic.getInternalId();
                        // categoryId is bound to the personId column, so that column is written as
                        // 0.
                        forumThread.categoryId = 0;
                        forumThread.update(db, sd, null, null, false);
                    }
                } else
                {
                    // A zero count keeps the two-count sequence the reader expects.
                    status.writeObject(String.valueOf(0));
                    status.flush();
                }

                // Next, the files
                if (doc != null && useDocuments)
                {
                    ForumFileCleanupR4 file = new ForumFileCleanupR4();
                    String where = "WHERE (" +
                            ForumFileTable.documentTypeId.getFullName(meta) +
                            "=" + 0 + ")";
                    int total = PersistentObject.getCount(db, file, where);
                    status.writeObject(String.valueOf(total));
                    status.flush();

                    rs = file.select(db, where, null);
                    int counter = 0;
                    while (rs.next())
                    {
                        counter++;
                        status.writeObject(MessageFormat.format("Converting Collaboration document {0} of {1}.",
                                new Integer(counter), new Integer(total)));
                        status.flush();

                        file = new ForumFileCleanupR4();
                        file.loadFromResultSet(rs, meta, null);
                        // Each selected file gets linkedId set to the new document type's id
                        // before it is written back.
                        file.linkedId = doc.getInternalId();
                        file.update(db, sd, null, null, false);
                    }
                } else
                {
                    // A zero count takes the place of the file phase total.
                    status.writeObject(String.valueOf(0));
                    status.flush();
                }

            }

        } catch (Throwable e)
        {
            // failed is set before rethrowing so the finally block rolls back instead of
            // committing.
            failed = true;
            throw ExtException.wrap(e,
                    "Failed during ForumThreadCleanupR4.convertTopicsToIssues.");
        } finally
        {
            PersistentObject.close(rs);
            try
            {
                if (failed)
                {
                    // An SQLException from rollback, commit or restoring auto-commit is caught
                    // below and ignored, so the caller sees only the wrapped error from the try
                    // block, or none.
                    db.getConnection().rollback();
                } else
                {
                    db.getConnection().commit();
                }

                // restore auto-commit to what it was
                db.getConnection().setAutoCommit(defaultAutoCommit);

            } catch (SQLException e)
            {
                // do nothing
            }
        }

    }
}
