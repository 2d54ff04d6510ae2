package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;
import java.util.List;

/**
 * class(RankingStatusData) -- A stripped down version of RankingData, just used for modifying the ranking status in the
 * database.
 */
public class RankingStatusData extends RankingData {

    /**
     * constructor(RankingStatusData) -- Creates a new instance of RankingStatusData. This just holds the user ID, folder
     * ID, and state.
     */
    public RankingStatusData() {
    }

    /**
     * constructor(RankingStatusData) -- Creates a new instance of RankingStatusData with the information specified by
     * the RankingBlob.
     */
    public RankingStatusData(RankingBlob blob) {
        super(blob);
    }

    /**
     * function(RankingStatusData) -- Initializes all database columns in this table.
     */
    @Override
    public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
        // The user and folder ID columns are processed with the flag set to true and the state
        // columns with it false; the user and folder IDs are the columns loadRankingStatus selects
        // on.
        userId = processColumn(pcc, RankingData.TableDef.userIdColumn, userId, true);
        portfolioFolderId = processColumn(pcc, RankingData.TableDef.portfolioFolderIdColumn, portfolioFolderId, true);
        state = processColumn(pcc, RankingData.TableDef.stateColumn, state, false);
        prevState = processColumn(pcc, RankingData.TableDef.prevStateColumn, prevState, false);
    }

    /**
     * function(RankingStatusData) -- Updates the matching ranking record in the database with the given state
     * information.
     */
    public void updateRankingStatus(RankingBlob blob, int state, int prevState) throws Throwable {
        // Create session
        PersistentObject.RemoteSaveSession rss = beginRemoteSave(Client.getSessionData(), Client.getDBReqHeader(), false, true, null);

        userId = blob.getUserId();
        portfolioFolderId = blob.getFolderId();
        this.state = state;
        this.prevState = prevState;

        // Fill in meta data.
        setSessionID(getSessionID());
        // The internal version is set to -99 rather than a real revision.
        setInternalVersion(-99);

        // Do actual update of server side data
        remoteUpdate(rss, null);

        // Close session, check for errors
        ArrayList errors = endRemoteSave(rss);
        // Any server error becomes one ExtException carrying all messages. The record fields have
        // already been changed on this object.
        if (!errors.isEmpty()) {
            throw new ExtException(ServletError.errListToString(errors, true, true));
        }
    }

    /**
     * function(RankingStatusData) -- Loads the ranking state information from the database into the given blob. There
     * should only be one record per user and folder. null is returned if there are no matching records.
     */
    public static Integer loadRankingStatus(RankingBlob rnkBlob) throws Throwable {
        long userID = rnkBlob.getUserId();
        long folderID = rnkBlob.getFolderId();

        SessionData sd = Util.getApplication().getSessionData();
        DBMetaData md = Client.getDatabase().getMetaData();
        boolean forUpdate = false;

        // IDs are numeric longs concatenated into the WHERE clause.
        String strWhere = "WHERE " + RankingData.TableDef.portfolioFolderIdColumn.getFullName(md) + " = " + Long.toString(folderID);
        strWhere += " AND " + RankingData.TableDef.userIdColumn.getFullName(md) + " = " + Long.toString(userID);

        // Begin remote select
        ServletConnection sServerConnection = beginRemoteSelect(sd, Client.getDatabase(),
            RankingStatusData.class.getName(), strWhere, forUpdate, null);

        // receive information from server
        List p = getRemoteSelectList(sServerConnection);

        // close connection, report errors
        ArrayList errors = endRemoteSelect(sServerConnection);
        if (!errors.isEmpty()) {
            throw new ExtException(ServletError.errListToString(errors, true, true));
        }

        // More than one record for a user and folder fails the check.
        Verify.check(p.size() <= 1, "Too many records loaded in RankingStatusData.loadRankingStatus.");

        Integer oldState = null;
        // When no record exists, the blob keeps its current state and null is returned.
        if (p.size() > 0) {
            RankingData rd = (RankingStatusData) p.get(0);
            oldState = new Integer(rd.state);

            rnkBlob.setState(rd.state);
            rnkBlob.setPrevState(rd.prevState);
        }

        return oldState;
    }

    /**
     * function(RankingStatusData) -- Saves the ranking state information of the given blob to the database.
     */
    public void saveRankingStatus(RankingBlob blob) throws Throwable {
        // The blob's own state and previous state are written unchanged.
        updateRankingStatus(blob, blob.getState(), blob.getPrevState());
    }
}
