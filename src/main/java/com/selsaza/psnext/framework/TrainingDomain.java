/*
 * Persists one row of the training-domain table: a numbered slot (ordinal), the domain id
 * currently holding it, and its expiry date. allocateOrRenewDomain first tries to extend the slot
 * a domain id already holds, and otherwise claims the free slot that expired earliest. It then
 * either builds the schema of a never-used slot or resets the database of a reused one.
 * createRecordsIfNeeded adds rows after the highest existing ordinal up to the configured count.
 * extendExpiration moves a domain's expiry through the remote servlet session rather than through
 * a Database.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBConcurrencyException;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.DBSchema;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.ResetDatabaseProcessor;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Verify;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * This class is used in training mode to manage allocation and expiration dates
 * of training domains.
 * 
 */

public class TrainingDomain extends PersistentObject {
    public static final long serialVersionUID = 404144798816505707L;
    private static Log log = Log.getLoggerFor(TrainingDomain.class);

    /**
     * Set the domain ordinal
     * 
     * @param i the ordinal
     */
    public void setOrdinal(int i) {
        ordinal = i;
    }

    /**
     * Set the expiration date
     * 
     * @param date the date
     */
    public void setExpirationDate(Date date) {
        expireDate = date;
    }

    /**
     * Each field is passed to processColumn with its current value and replaced by the returned
     * value, so this one method handles every column.
     */
    public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
        ordinal = processColumn(pcc, TrainingDomainTable.ordinalColumn, ordinal, true);
        domainId = processColumn(pcc, TrainingDomainTable.idColumn, domainId, false);
        expireDate = processColumn(pcc, TrainingDomainTable.expireDateColumn, expireDate, false);
    }

    //Attempt to renew the training domain already allocated to the given domain
    //base, otherwise allocate a free training domain and create or reset its tables.
    //Returns the ordinal if successful and 0 if no training domain is free; the
    //outcome is appended to the reason buffer.
    public int allocateOrRenewDomain(String fullBasePath, Database db, SessionData session,
                                     String trainingDomainUser, String trainingDomainPassword,
                                     String trainingDomainCXString, String domainBase,
                                     int maxTrainingDomains, Date domainExpireDate, StringBuffer reason) throws ExtException {
        ResultSet rs = null;
        try {
            DBMetaData metaData = db.getMetaData();
            String fullColName = TrainingDomainTable.idColumn.getFullName(metaData);
            String where = "WHERE " + fullColName + " = " + jdbcQuote(domainBase);

            List fieldNames = null;

            rs = select(db, where, fieldNames);
            if (rs.next()) // Domain with this ID exists
            {
                // loadFromResultSet overwrites ordinal, domainId and expireDate from the first
                // matching row; any further match is only logged.
                loadFromResultSet(rs, db.getMetaData(), null);
                log.debug("Existing training domain found (ID, ordinal): " + domainBase + ordinal);
                // There may be more
                if (rs.next()) {
                    log.error("Multiple training domains found with ID: " + domainBase);
                }
                Date currDate = new Date();
                // A found slot is renewed if it has not expired yet or its ordinal still falls
                // within the allowed count. Example: with maxTrainingDomains 5, an expired slot 3
                // is renewed, but an expired slot 8 is not, and the code goes on to claim a free
                // slot.
                if (expireDate.after(currDate) || ordinal <= maxTrainingDomains) {
                    expireDate = domainExpireDate;
                    int numRows;
                    try {
                        numRows = update(db, session, fieldNames, true);
                    } catch (DBConcurrencyException ex) {
                        numRows = 0;
                    }
                    if (numRows > 1) {
                        log.error("Multiple training domains renewed with ID: " + domainBase);
                    }
                    if (numRows > 0) {
                        reason.append("loginSuccessDomainRenewed");
                        return ordinal;
                    }
                }
            }
            // The first result set is closed before rs is reused for the second query.
            close(rs);
            // At this point the original domain either does not exist anymore, or
            // has been taken while trying to renew
            PlainDate today = new PlainDate(TimeZone.getDefault());
            where = "WHERE " + TrainingDomainTable.ordinalColumn.getFullName(metaData) + " <= " + maxTrainingDomains
                    + " AND " + TrainingDomainTable.expireDateColumn.getFullName(metaData) + " <= " + today.toSqlString()
                    + " ORDER BY " + TrainingDomainTable.expireDateColumn.getFullName(metaData);
            // A slot is free when its ordinal is within the limit and its expiry is today or
            // earlier. Ordering by expiry tries the slot that expired earliest first.
            rs = select(db, where, fieldNames);

            String prevId;
            for (;;) {
                if (!rs.next()) { // No free training domain
                    close(rs);
                    reason.append("outOfTrainingDomains");
                    return 0;
                }
                loadFromResultSet(rs, db.getMetaData(), null);

                // The previous holder is kept to decide later between building tables for a
                // never-used slot and resetting a reused one.
                prevId = domainId;
                domainId = domainBase;
                expireDate = domainExpireDate;
                int numRows;
                try {
                    numRows = update(db, session, fieldNames, true);
                } catch (DBConcurrencyException ex) { // Someone else updated the record
                    numRows = 0;
                }
                if (numRows > 1) {
                    log.error("Multiple training domains allocated with ID: " + domainBase);
                }
                // Only an update that reports at least one row claims the slot. A conflict or zero
                // rows makes the loop try the next free row, until the rows run out and 0 is
                // returned.
                if (numRows > 0) {
                    break; // Success
                }
            }
            // At this point we got this ordinal - we need to reset its contents

            if (prevId == null || prevId.length() == 0) { // Domain was not allocated before
                // An empty or null previous id means the slot has no tables yet. The schema is
                // therefore created at fullBasePath joined to the ordinal by a semicolon, so
                // ordinal 3 gives fullBasePath followed by ;3.
                String schemaUpdateResults = "";
                try {
                    DBSchema.initialize(fullBasePath + ";"
                                                                                         + ordinal);
                    schemaUpdateResults = DBSchema.updateSchema(fullBasePath + ";" + ordinal,
                                                                trainingDomainUser, trainingDomainPassword,
                                                                trainingDomainCXString, domainBase);
                } catch (Throwable ex) {
                    log.error("Schema initialization or update failed for training domain with base domain path "
                              + fullBasePath + " and ordinal " + ordinal, ex);
                }
                // Success is judged only by the marker text in the update output. An exception
                // leaves the output empty and so counts as failure.
                if (schemaUpdateResults.indexOf("*SUCCESSFUL*") == -1) {
                    // Table creation was not successful - unallocate the domain and give up
                    domainId = "";
                    // Releasing the slot with an empty id and an expiry of now makes the free-slot
                    // query accept it again.
                    expireDate = new Date(); // Now
                    try {
                        update(db, session, fieldNames, true);
                    } catch (Throwable ex) { // Not sure we can recover here
                        log.error("Unable to unallocate training domain following table creation failure", ex);
                    }
                    throw new ExtException("Could not create tables for training domain with base domain path "
                                                       + fullBasePath + " and ordinal " + ordinal + "...\n\n"
                                                       + schemaUpdateResults);
                }
            } else { // Domain was allocated before
                // A reused slot keeps its tables and only has its database reset, using the
                // servlet configuration for that ordinal's path.
                ResetDatabaseProcessor.doResetDatabase(PSServlet.getConfigData(fullBasePath + ";" + ordinal)
                        .getDBReqHeader(), session, fullBasePath, trainingDomainPassword, trainingDomainCXString,
                                                       domainBase);
            }

            reason.append("loginSuccess");
            return ordinal;
        } catch (Throwable ex) {
            // Every failure, including the table-creation ExtException thrown above, passes
            // through ExtException.wrap with this method's name.
            throw ExtException.wrap(ex, "TrainingDomain.allocateOrRenewDomain()");
        } finally {
            close(rs);
        }
    }

    //Make sure there are as many records in the DB table as
    //the configured number of training domains.
    public void createRecordsIfNeeded(Database db, DomainConfig configuredLicenses) throws ExtException {
        ResultSet rs = null;
        try {
            DBMetaData metaData = db.getMetaData();
            List fieldNames = null;
            // The ORDER BY clause on ordinal, descending, is passed in the where position, so the
            // first row holds the highest ordinal; an empty table sets ordinal to 0.
            String orderBy = " ORDER BY " + TrainingDomainTable.ordinalColumn.getFullName(metaData) + " DESC";
            rs = select(db, orderBy, fieldNames);
            if (rs.next()) {
                loadFromResultSet(rs, db.getMetaData(), null);
            } else {
                ordinal = 0;
            }
            int requiredOrdinal = configuredLicenses.getNumberOfTrainingDomains();
            // New rows start after the highest ordinal with an empty id and an expiry of now, so
            // they count as free at once. Example: a highest ordinal of 3 with 5 configured
            // inserts ordinals 4 and 5, and an empty table with 2 configured inserts 1 and 2.
            if (ordinal < requiredOrdinal) {
                domainId = "";
                expireDate = new Date();
                ordinal++;
                while (ordinal <= requiredOrdinal) {
                    // Each insert uses a new SessionData built from 0.
                    insert(db, new SessionData(0L), fieldNames);
                    ordinal++;
                }
            }
        } catch (Throwable ex) {
            throw ExtException.wrap(ex, "TrainingDomain.createRecordsIfNeeded()");
        } finally {
            close(rs);
        }
    }

    /**
     * Returns false when no row has the id and true after a successful remote update. SELECT
     * warnings fail the assertion, and save errors raise an ExtException carrying every message.
     */
    public static boolean extendExpiration(String domainId, int extensionDays, TimeZone tz,
                                           SessionData clientSession, DBReqHeader siSession) throws Exception {
        DBMetaData metaData = siSession.getMetaData();
        String fullColName = TrainingDomainTable.idColumn.getFullName(metaData);
        String where = "WHERE " + fullColName + " = " + jdbcQuote(domainId);

        // Make a set of Session data that can be used to communicate with server
        // end.
        SessionData session = new SessionData(clientSession);
        // The copied session reaches the server through siSession and keeps the client's own
        // header as the alternate.
        session.setDBHeader(siSession); // Replace DB request header.
        session.setAltDBHeader(clientSession.getDBReqHeader());

        ServletConnection conn = PersistentObject.beginRemoteSelect(session, siSession,
                                                                    "com.selsaza.psnext.framework.TrainingDomain",
                                                                    where, null);
        TrainingDomain first = (TrainingDomain) getNextRemoteRecord(conn);
        if (first == null) { // Domain does not exist
            return false;
        }

        ArrayList errors = endRemoteSelect(conn);
        StringBuffer buf = new StringBuffer();
        for (int ii = 0; ii < errors.size(); ii++) {
            ServletError err = (ServletError) errors.get(ii);
            buf.append("\n");
            buf.append(err.formatMessage());
        }
        String errMsg = buf.toString();
        Verify.assertTrue(errors.isEmpty(), "SELECT warning(s) for TrainingDomain reported by server:" + errMsg);

        // The new expiry counts from the current moment in tz, not from the old expiry, so
        // extending by 7 days sets it one week from now.
        GregorianCalendar gc = new GregorianCalendar(tz);
        gc.add(Calendar.DATE, extensionDays);
        first.expireDate = gc.getTime();
        // The remote save runs with both lock and version checks turned off.
        boolean checkLocks = false;
        boolean checkVersions = false;

        List fieldNames = null;
        RemoteSaveSession save = first.beginRemoteSave(clientSession, siSession, checkLocks, checkVersions, fieldNames);
        first.remoteUpdate(save, fieldNames);
        ArrayList remoteErrors = first.endRemoteSave(save);

        StringBuffer errorsText = new StringBuffer();
        for (int ii = 0; ii < remoteErrors.size(); ii++) {
            ServletError err = (ServletError) remoteErrors.get(ii);
            errorsText.append("\n");
            errorsText.append(err.formatMessage());
        }
        if (errorsText.length() > 0) {
            throw new ExtException("Updating training domain expiration time failed:" + errorsText.toString());
        }
        return true;
    }

    public int ordinal; // Will be 1+ for actual domains, and less than 1 for
    // null one
    public String domainId;
    public Date expireDate; // The date this domain will expire

} // TrainingDomain
