/*
 * Carries the document search operations over a servlet connection: the client-side methods send a
 * request, and the do*Req methods on the server answer it. Each client method opens a
 * ServletConnection named for one operation, writes the session request header and then its
 * arguments, closes the request and reads back one object. The matching do*Req method reads the
 * same objects in the same order and closes the input. It then calls a run* method, which opens a
 * Database from the header, delegates to SolrServerMethods and closes the connection in a finally
 * block. Finally it writes the "basicSuccess" marker followed by the result.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SolrRequestProcessor {

    /**
     * Search documents in Solr
     *
     * @param t
     *            the Text to search for
     * @return List<SolrSearchResult>
     */
    public static List queryDocumentsInSolr(String t, boolean doAttachmentsOnly) throws ExtException {

        try {

            // The operation name selects the server handler; the header, text and flag must be
            // written in the order doQuerySolrDocumentsReq reads them: readObject, readObject,
            // readBoolean.
            ServletConnection sc = new ServletConnection(Client.getSession(), "querySolrDocuments");
            sc.getRequestStream().writeObject(Client.getRequestHeader());
            sc.getRequestStream().writeObject(t);
            // The flag goes out as a primitive through writeBoolean because the server reads it
            // with readBoolean, not readObject.
            sc.getRequestStream().writeBoolean(doAttachmentsOnly);

            // The request side is closed before any response is read.
            sc.closeRequest();

            sc.getResponseReader();
            List results = null;
            // An empty response ends in EOFException and leaves results null, so callers must
            // accept null as well as the list of SolrSearchResult the server sends.
            try {
                results = (List) sc.getResponseStream().readObject();
            } catch (EOFException ex) {
                // do nothing
            }
            sc.closeResponse();

            return results;

        } catch (Throwable t1) {
            // Any failure, including a ClassCastException from an unexpected reply, reaches the
            // caller only as a wrapped ExtException.
            throw ExtException.wrap(
                    t1,
                    "Failed while requesting document search data"
                    + " (SolrRequestProcessor.queryDocumentsInSolr()).");
        }

    }

    /**
     * Clear documents in Solr
     *
     * @param deleteID
     *            the fid or attachID to be deleted
     */
    public static void clearDocumentsInSolr(String deleteID) throws ExtException {
        try {

            // The server puts deleteID inside a Solr query, so "42" becomes "fid:(42) AND
            // domain:<domain path>", removing only that domain's matches.
            ServletConnection sc = new ServletConnection(Client.getSession(), "clearSolrDocuments");
            sc.getRequestStream().writeObject(Client.getRequestHeader());
            sc.getRequestStream().writeObject(deleteID);


            sc.closeRequest();

            sc.getResponseReader();
            Boolean done;

            try {
                // The Boolean reply is read to consume the response; an early end of stream is
                // tolerated, and the method returns nothing either way.
                done = (Boolean) sc.getResponseStream().readObject();
            } catch (EOFException ex) {
                // do nothing
            }
            sc.closeResponse();
        } catch (Throwable t) {
            throw ExtException.wrap(
                    t,
                    "Failed while clearing document search data"
                    + " (SolrRequestProcessor.clearSolrDocuments()).");
        }
    }

    /**
     * Count Solr documents
     *
     * @return long
     */
    public static long countDocumentsInSolr() throws ExtException {
        try {

            // Counting sends only the request header; the server takes the domain from it.
            ServletConnection sc = new ServletConnection(Client.getSession(), "countSolrDocuments");
            sc.getRequestStream().writeObject(Client.getRequestHeader());

            sc.closeRequest();

            sc.getResponseReader();
            Long rc = null;

            try {
                rc = (Long) sc.getResponseStream().readObject();
            } catch (EOFException ex) {
                // do nothing
            }

            sc.closeResponse();

            // Returning rc unboxes it, so a null count from an empty response ends in the catch
            // below as a wrapped exception.
            return rc;

        } catch (Throwable t) {
            throw ExtException.wrap(
                    t,
                    "Failed while requesting details on document search data"
                    + " (SolrRequestProcessor.countDocumentsInSolr()).");
        }
    }

    /**
     * Rebuild Solr document index
     *
     * @return bool
     */
    public static boolean rebuildDocumentsInSolr(long since) throws ExtException {
        try {

            ServletConnection sc = new ServletConnection(Client.getSession(), "rebuildSolrDocuments");
            sc.getRequestStream().writeObject(Client.getRequestHeader());
            // The lower id bound is boxed because the server reads it with readObject and casts it
            // to Long; since 0 asks for every file and post whose internal id is 0 or more.
            sc.getRequestStream().writeObject(new Long(since));


            sc.closeRequest();

            sc.getResponseReader();
            Boolean result = null;

            try {
                result = (Boolean) sc.getResponseStream().readObject();
            } catch (EOFException ex) {
                // do nothing
            }

            sc.closeResponse();

            // As with the count, a null result unboxes into an exception that the catch wraps.
            return result;

        } catch (Throwable t) {
            throw ExtException.wrap(
                    t,
                    "Failed while rebuilding document search data"
                    + " (SolrRequestProcessor.rebuildDocumentsInSolr()).");
        }
    }

    /**
     * Dispatch the "clearSolrDocuments" request.
     *
     * @param ois
     * @param oos
     * @param sd
     * @throws ExtException
     */
    public static void doClearSolrDocumentsReq(ObjectInputStream ois,
            ObjectOutputStream oos, SessionData sd) throws ExtException {

        boolean rc = false;
        try {
            // Reads the header, then the id, matching the write order in clearDocumentsInSolr.
            DBReqHeader rh = (DBReqHeader) ois.readObject();
            String deleteID = (String) ois.readObject();

            // The input is closed before the work starts, so every argument must already be read.
            ois.close();

            rc = runClearSolrDocuments(rh, sd, deleteID);

        } catch (Throwable t) {
            // A failure in reading or deleting is thrown, so no success marker is written for it.
            throw ExtException.wrap(
                    t,
                    "Failed while deleting document search data"
                    + " (SolrRequestProcessor.doClearSolrDocumentsReq()).");
        }

        // The reply is the marker, then the result; a write failure is only logged, because the
        // deletion has already happened.
        try {
            oos.writeObject("basicSuccess");
            oos.writeObject(new Boolean(rc));

            oos.flush();
        } catch (Throwable t) {
            ExtException ee = ExtException.wrap(
                    t,
                    "Failed while writing identifier response"
                    + " (SolrRequestProcessor.doClearSolrDocumentsReq()).");

            log.error(ee.buildReport());
        }

    }

    /**
     * Shared by the dispatch methods only to log failures while writing a response.
     */
    private static Log log = Log.getLoggerFor(SolrRequestProcessor.class);

    /**
     * Delete documents in Solr
     *
     * @param rh
     * @param sd
     * @param deleteID
     * @return boolean
     * @throws ExtException
     */
    public static boolean runClearSolrDocuments(DBReqHeader rh, SessionData sd, String deleteID) throws ExtException {

        Database db = null;

        try {
            // Each request builds its own Database from the header's connection parameters,
            // metadata and timeout.
            db = new Database(rh.getConnParam(), rh.getMetaData(), rh.getTimeout());

            // deleteDocuments deletes by query and commits, so true is reached only after both
            // returned.
            SolrServerMethods.deleteDocuments(rh, db, sd, deleteID);

            return true;
        } catch (Throwable t) {
            throw ExtException.wrap(
                    t,
                    "Failed while getting overview data"
                    + " (OverviewRequestProcessor.doGetOverviewData()).");
        } finally {
            // The connection is closed whether the work succeeded or not; an SQLException on close
            // is swallowed so it cannot replace the result or the first exception.
            try {
                if (db != null) {
                    db.getConnection().close();
                }
            } catch (SQLException ex) {
                // do nothing
            }
        }
    }

    /**
     * Query documents in Solr
     *
     * @param ois
     * @param oos
     * @param sd
     * @throws ExtException
     */
    public static void doQuerySolrDocumentsReq(ObjectInputStream ois,
            ObjectOutputStream oos, SessionData sd) throws ExtException {

        List rc = new ArrayList();
        try {
            DBReqHeader rh = (DBReqHeader) ois.readObject();
            String t = (String) ois.readObject();
            // Primitive read matching the client's writeBoolean.
            boolean checkAttachments = ois.readBoolean();

            ois.close();

            rc = runQuerySolrDocuments(rh, sd, t, checkAttachments);

        } catch (Throwable t) {
            throw ExtException.wrap(
                    t,
                    "Failed while getting document search data"
                    + " (SolrRequestProcessor.doQuerySolrDocumentsReq()).");
        }

        try {
            oos.writeObject("basicSuccess");
            // An empty list is sent when nothing matched, because searchDocuments returns its
            // empty list when the result set has no documents.
            oos.writeObject(rc);

            oos.flush();
        } catch (Throwable t) {
            ExtException ee = ExtException.wrap(
                    t,
                    "Failed while writing identifier response"
                    + " (SolrRequestProcessor.doQuerySolrDocumentsReq()).");

            log.error(ee.buildReport());
        }

    }

    /**
     * Search documents in Solr
     *
     * @param rh
     * @param sd
     * @param t
     * @return List<SolrSearchResult>
     * @throws ExtException
     */
    public static List runQuerySolrDocuments(DBReqHeader rh, SessionData sd, String t, boolean doAttachmentsOnly) throws ExtException {

        Database db = null;

        try {
            db = new Database(rh.getConnParam(), rh.getMetaData(), rh.getTimeout());

            // searchDocuments groups the text and adds domain and attachment filters: "budget"
            // with the flag false becomes "(budget) AND domain:<domain path> AND
            // attachment:false"; highlight snippets come back wrapped in <B> and </B>.
            List rc = SolrServerMethods.searchDocuments(rh, db, sd, t, doAttachmentsOnly);

            return rc;
        } catch (Throwable t1) {
            throw ExtException.wrap(
                    t1,
                    "Failed while getting overview data"
                    + " (OverviewRequestProcessor.doGetOverviewData()).");
        } finally {
            try {
                if (db != null) {
                    db.getConnection().close();
                }
            } catch (SQLException ex) {
                // do nothing
            }
        }
    }

    /**
     * Dispatch the "countSolrDocuments" request.
     *
     * @param ois
     * @param oos
     * @param sd
     * @throws ExtException
     */
    public static void doCountSolrDocumentsReq(ObjectInputStream ois,
            ObjectOutputStream oos, SessionData sd) throws ExtException {

        Long rc = null;
        try {
            DBReqHeader rh = (DBReqHeader) ois.readObject();

            ois.close();

            // The count is read before any reply is written, so a failed count produces no success
            // marker.
            rc = runCountSolrDocuments(rh, sd);

        } catch (Throwable t) {
            throw ExtException.wrap(
                    t,
                    "Failed while getting details on document search data"
                    + " (SolrRequestProcessor.doCountSolrDocumentsReq()).");
        }

        try {
            oos.writeObject("basicSuccess");
            oos.writeObject(rc);

            oos.flush();
        } catch (Throwable t) {
            ExtException ee = ExtException.wrap(
                    t,
                    "Failed while writing identifier response"
                    + " (SolrRequestProcessor.doCountSolrDocumentsReq()).");

            log.error(ee.buildReport());
        }

    }

    /**
     * Count Solr documents
     *
     * @param rh
     * @param sd
     * @return Long
     * @throws ExtException
     */
    public static Long runCountSolrDocuments(DBReqHeader rh, SessionData sd) throws ExtException {

        Database db = null;

        try {
            db = new Database(rh.getConnParam(), rh.getMetaData(), rh.getTimeout());

            // The value is Solr's total number of matches for "*:* AND domain:<domain path>", not
            // the size of one result page.
            Long count = SolrServerMethods.countDocuments(rh, db, sd);

            return count;
        } catch (Throwable t) {
            throw ExtException.wrap(
                    t,
                    "Failed while getting Solr document count data"
                    + " (SolrRequestProcessor.doCountSolrDocuments()).");
        } finally {
            try {
                if (db != null) {
                    db.getConnection().close();
                }
            } catch (SQLException ex) {
                // do nothing
            }
        }
    }

    /**
     * Dispatch the "rebuildSolrDocuments" request.
     *
     * @param ois
     * @param oos
     * @param sd
     * @throws ExtException
     */
    public static void doRebuildSolrDocumentsReq(ObjectInputStream ois,
            ObjectOutputStream oos, SessionData sd) throws ExtException {

        Boolean rc = null;
        try {
            DBReqHeader rh = (DBReqHeader) ois.readObject();
            // A null bound here makes the longValue call below throw, and that is wrapped like any
            // other read failure.
            Long since = (Long) ois.readObject();

            ois.close();

            rc = new Boolean(runRebuildSolrDocuments(rh, sd, since.longValue()));

        } catch (Throwable t) {
            throw ExtException.wrap(
                    t,
                    "Failed while rebuilding document search data"
                    + " (SolrRequestProcessor.doRebuildSolrDocumentsReq()).");
        }

        try {
            oos.writeObject("basicSuccess");
            oos.writeObject(rc);

            oos.flush();
        } catch (Throwable t) {
            ExtException ee = ExtException.wrap(
                    t,
                    "Failed while writing identifier response"
                    + " (SolrRequestProcessor.doRebuildSolrDocumentsReq()).");

            log.error(ee.buildReport());
        }

    }

    /**
     * Rebuild Solr document index
     *
     * @param rh
     * @param sd
     * @param since
     * @return boolean
     * @throws ExtException
     */
    public static boolean runRebuildSolrDocuments(DBReqHeader rh, SessionData sd, long since) throws ExtException {

        Database db = null;

        try {
            db = new Database(rh.getConnParam(), rh.getMetaData(), rh.getTimeout());

            // reindexSince returns true once every matching file version and post attachment has
            // been passed to plaintext extraction, or it throws; the primitive result is boxed
            // here.
            java.lang.Boolean rc = SolrServerMethods.reindexSince(rh, db, sd, since);

            return rc.booleanValue();
        } catch (Throwable t) {
            throw ExtException.wrap(
                    t,
                    "Failed while rebuilding Solr document index data"
                    + " (SolrRequestProcessor.doRebuildSolrDocuments()).");
        } finally {
            try {
                if (db != null) {
                    db.getConnection().close();
                }
            } catch (SQLException ex) {
                // do nothing
            }
        }
    }
}
