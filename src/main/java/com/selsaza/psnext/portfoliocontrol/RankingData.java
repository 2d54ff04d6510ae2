/*
 * Stores and loads ranking blobs in the RankingData table, one row per user and portfolio folder;
 * rows with user ID -99 are the ones read by the published-ranking loaders and skipped by the
 * per-user lists. Save methods copy a blob's keys and states into this object's fields, queue an
 * insert or update in a remote save session, and clear the blob's new and modified flags only
 * after the session ends without errors. Load methods build a WHERE clause from the key columns,
 * select through a remote connection, a sandbox or a database, and copy each row's IDs and states
 * back onto the blob it carries. Several instance methods reuse this object as a row buffer, so
 * its fields hold the last row read or written. The project refresh methods group projects by
 * folder and copy each project's published total, rank and details onto it.
 */
package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBConcurrencyException;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObjectLoader;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Ranking;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.SqlListBuilder;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

public class RankingData extends PersistentObject
{
   /**
    * Localized bundle that supplies the display names for both state arrays below; it is read
    * during static initialization, so a missing key fails class loading.
    */
   public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("portfoliocontrol.RankingData");

    /**
     * The array index is the ranking state number, so state 0 maps to the "None" entry and state 3
     * to the "Published" entry.
     */
    private static final String[] rankingStateNames = {resourceBundle.getString("None"), resourceBundle.getString("Ranking_Open"), resourceBundle.getString("Ranking_Closed"), resourceBundle.getString("Published")};
    private static final String[] workingStateNames = {resourceBundle.getString("None1"), resourceBundle.getString("Working"), resourceBundle.getString("Submitted")};

    public static String getRankingStateName(int state)
    {
        // Out-of-range states are reported rather than thrown, for example state 4 or -1 gives
        // "UNKNOWN - 4" or "UNKNOWN - -1".
        return (state >= 0 && state < rankingStateNames.length) ? rankingStateNames[state] : "UNKNOWN - " + Integer.toString(state);
    }

    public static String getWorkingStateName(int state)
    {
        // Same bounds rule as getRankingStateName, over the three working state names, so state 3
        // already gives "UNKNOWN - 3".
        return (state >= 0 && state < workingStateNames.length) ? workingStateNames[state] : "UNKNOWN - " + Integer.toString(state);
    }

    /**
     * Column layout of the RankingData table; the static ColDef fields stay null until a TableDef
     * is constructed, and every WHERE clause in this class reads them.
     */
    public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef
    {
        public static String getTableName32() {return "RankingData";}
        public static ColDef userIdColumn;
        public static ColDef portfolioFolderIdColumn;
        public static ColDef stateColumn;
        public static ColDef prevStateColumn;
        public static ColDef rankingBlobColumn;
        public static ColDef internalLockColumn;

        public TableDef()
        {
            super(getTableName32());
            // The user ID and folder ID are the two key columns, so a row is identified by the
            // pair and one user has at most one row per folder.
            userIdColumn = addKeyColumn("UserID", Types.DECIMAL, 19);
            portfolioFolderIdColumn = addKeyColumn("PortfolioFolderID", Types.DECIMAL, 19);
            stateColumn = addColumn("State", Types.INTEGER, 0);
            prevStateColumn = addColumn("PrevState", Types.INTEGER, 0);
            // The serialized RankingBlob is held in a BLOB column declared with a 650000 length.
            rankingBlobColumn = addColumnWithLength("RankingBlob", Types.BLOB, 650000, 8);
            internalLockColumn = addColumnWithLength("InternalLock", Types.DECIMAL, 19, 0);
        }

        /**
         * Defines no indexes of its own for this table.
         */
        @Override
        public void makeTableIndexes()
        {
        }
    }

    /**
     * Set to -99 for the row read by the published loaders; other values are user IDs.
     */
    public long userId; // key
    public long portfolioFolderId; // key
    public RankingBlob rankingBlob;
    public int state;
    public int prevState;

    /**
     * Written as the current user's ID by a save with writeLock true, and as 0 by every other save
     * in this class.
     */
    public long internalLock = 0l;

    public RankingData() {}

    /**
     * Copies only the two keys from the blob; state and prevState stay 0 until a save method
     * copies them.
     */
    public RankingData(RankingBlob blob)
    {
        rankingBlob = blob;

        userId = blob.getUserId();
        portfolioFolderId = blob.getPortfolioFolderId();
    }

    /**
     * @see PersistentObject
     */
    @Override
    public long getInternalLock() {return internalLock;};

    /**
     * @see PersistentObject
     */
    @Override
    public void setInternalLock(long lock) {internalLock = lock;}

    /**
     * Binds each field to its column of the RankingData table.
     * @param control the column processing control
     */
    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException
    {
        // The true argument marks the two key columns; the same call sequence both fills and reads
        // the fields.
        userId = processColumn(control, TableDef.userIdColumn, userId, true);
        portfolioFolderId = processColumn(control, TableDef.portfolioFolderIdColumn, portfolioFolderId, true);
        state = processColumn(control, TableDef.stateColumn, state, false);
        prevState = processColumn(control, TableDef.prevStateColumn, prevState, false);
        // The blob overload works on an Object, so the result is cast back to RankingBlob.
        rankingBlob = (RankingBlob)processColumn(control, TableDef.rankingBlobColumn, rankingBlob, false);
        internalLock = processColumn(control, TableDef.internalLockColumn, internalLock, false);
    }

    /**
     * Multiple saves of ranking data. Every modified ranking of the map is saved.
     * @param rankings the rankings to be saved, keyed by portfolio folder ID
     * @throws Throwable
     */
    public void saveRankings(LinkedHashMap rankings)
    throws Throwable
    {
        // One save session collects every write of the loop; nothing reaches the server until
        // endRemoteSave below.
        RemoteSaveSession saveSession = beginRemoteSave(Client.getSessionData(), Client.getServer(), false, true, null);

        Set entrySet = rankings.entrySet();
        Iterator iterator = entrySet.iterator();
        ArrayList savedBlobs = new ArrayList();
        while( iterator.hasNext() ){
            Map.Entry entry  =(Map.Entry)iterator.next();
            Long key = (Long)entry.getKey();
            RankingBlob blob = (RankingBlob) entry.getValue();
            // Unmodified blobs are skipped, so an empty map or a map with no modified blob ends
            // the session with no writes.
            if(blob.isModified())
            {
                // This object's fields are overwritten for each blob just before its insert or
                // update is queued, so each write takes the values of the current blob.
                this.userId = blob.getUserId();
                this.portfolioFolderId = blob.getPortfolioFolderId();
                this.state = blob.getState();
                this.prevState = blob.getPrevState();

                // The map key must equal the blob's folder ID; a key of 42 holding a blob for
                // folder 43 fails this check before anything is queued.
                Verify.check( this.portfolioFolderId == key.longValue(), "Mismatch in RankingData: Portfolio Folder IDs are different."  );

                this.rankingBlob = blob;
                // Bulk saves never keep a write lock on the row, unlike doSaveRanking with
                // writeLock true.
                this.setInternalLock(0l);
                this.setSessionID(this.getSessionID());

                // Every save path in this class sets this internal version before queuing its
                // write.
                this.setInternalVersion(-99);

                // The new flag is cleared once the save session succeeds, so a later save of the
                // same blob issues an update instead.
                if (blob.isNew())
                {
                    this.remoteInsert(saveSession, null);
                }
                else
                {
                    this.remoteUpdate(saveSession, null);
                }
                // The modified flag is cleared only after endRemoteSave reports no errors. A save
                // that fails leaves the blob marked as modified.
                savedBlobs.add(blob);
            }//end if blob changed
        }

        // All queued writes are sent here; any error is rethrown as one ExtException and the flags
        // of the collected blobs are left set.
        ArrayList errors = endRemoteSave(saveSession);
        if (!errors.isEmpty())
            throw new ExtException(ServletError.errListToString(errors, true, true));

        // Reached only when the whole session succeeded, so each blob that was written is now
        // marked neither new nor modified.
        for (Iterator savedIt = savedBlobs.iterator(); savedIt.hasNext(); )
        {
            RankingBlob saved = (RankingBlob) savedIt.next();
            saved.setNew(false);
            saved.setModified(false);     // This Ranking is no longer modified
        }
    }

    /**
     * Concurrency errors are not filtered here; they are thrown with any other save error.
     */
    public void saveRanking(RankingBlob rankingBlob, boolean writeLock) throws Throwable {
        doSaveRanking(rankingBlob, writeLock, false);
    }

    /**
     * Saves a ranking and returns a boolean indicating if concurrent access violation errors were ignored
     * or not
     */
    public boolean saveRankingIgnoringConflicts(RankingBlob rankingBlob, boolean writeLock) throws Throwable {
        return doSaveRanking(rankingBlob, writeLock, true);
    }

    /**
     * save a ranking blob, conditionally ignoring concurrent access violations
     * @param rankingBlob
     * @param writeLock
     * @param ignoreConcurrency whether or not to ignore concurrent access violations
     * @return true if concurrent access violations occurred and were ignored.
     * @throws Throwable if any other save error remains.
     */
    private boolean doSaveRanking(RankingBlob rankingBlob, boolean writeLock, boolean ignoreConcurrency) throws Throwable
    {
        // The session is opened even when the blob is unmodified; it then ends with no writes and
        // no flags change.
        RemoteSaveSession saveSession = beginRemoteSave(Client.getSessionData(), Client.getServer(), false, true, null);

        if(rankingBlob.isModified())
        {
            this.userId = rankingBlob.getUserId();
            this.portfolioFolderId = rankingBlob.getPortfolioFolderId();
            this.state = rankingBlob.getState();
            this.prevState = rankingBlob.getPrevState();

            this.rankingBlob = rankingBlob;
            // With writeLock the row records the current user's ID as its lock, otherwise 0.
            this.setInternalLock(writeLock ? Client.getCurrentUserId() : 0l);
            this.setSessionID(this.getSessionID());

            this.setInternalVersion(-99);

            if (rankingBlob.isNew())
            {
                this.remoteInsert(saveSession, null);
            }
            else
            {
                this.remoteUpdate(saveSession, null);
            }
        }

        // Writes are queued during the session and only sent here; the blob flags are cleared
        // only once no error is left.
        ArrayList errors = endRemoteSave(saveSession);
        boolean concurrentAccessViolationThrown = false;
        if(ignoreConcurrency) {
            // Walks backwards so that removing an entry does not shift the ones still to check;
            // errors [concurrency, other, concurrency] end as [other], which is then thrown.
            for( int i = errors.size()-1; i >=0; i-- ) {
                ServletError err = (ServletError)errors.get(i);
                // Concurrency errors are recognized by comparing the exception class name carried
                // in the ServletError.
                if(err.getExceptionName().equals(DBConcurrencyException.class.getName())) {
                    concurrentAccessViolationThrown = true;
                    errors.remove(i);
                }
            }
        }
        if (!errors.isEmpty())
            throw new ExtException(ServletError.errListToString(errors, true, true));
        // Flags are cleared only for a blob that was modified, that is, one whose write was queued
        // above.
        if (rankingBlob.isModified()) {
            rankingBlob.setNew(false);
            rankingBlob.setModified(false);     // This Ranking is no longer modified
        }

        // True means at least one concurrency error was dropped, which can only happen when
        // ignoreConcurrency is true.
        return concurrentAccessViolationThrown;
    }

    /**
     * Writes one user's part of an aggregate blob as that user's own row for the same folder.
     */
    public void saveRankingCopy(RankingBlob rankingBlob, long userId) throws Throwable
    {
        RemoteSaveSession saveSession = beginRemoteSave(Client.getSessionData(), Client.getServer(), false, true, null);

        // Make a copy of the given user's ranking from the given ranking blob
        RankingBlob outputBlob = new RankingBlob();
        outputBlob.setIds(userId, rankingBlob.getPortfolioFolderId());
        // The user's ranking, state and prevState are taken from the aggregate blob's per-user
        // entries.
        Ranking outputRanking = rankingBlob.getUserRanking(userId);
        outputBlob.setRanking(outputRanking);
        outputBlob.setState(rankingBlob.getUserState(userId));
        outputBlob.setPrevState(rankingBlob.getUserPrevState(userId));


        // The copy, not the given blob, supplies the row fields, so the row key is (userId, the
        // blob's folder ID).
        this.userId = outputBlob.getUserId();
        this.portfolioFolderId = outputBlob.getPortfolioFolderId();
        this.state = outputBlob.getState();
        this.prevState = outputBlob.getPrevState();

        this.rankingBlob = outputBlob;
        this.setInternalLock(0l);
        this.setSessionID(this.getSessionID());
        this.setInternalVersion(-99);

        // Always queued as an update, whether or not a row for this user and folder was inserted
        // before, unlike the isNew choice in the other saves.
        this.remoteUpdate(saveSession, null);

        // The flag is cleared on the copied Ranking object; neither blob's new or modified flags
        // are touched.
        outputRanking.setModified(false);     // This Ranking is no longer modified

        ArrayList errors = endRemoteSave(saveSession);
        if (!errors.isEmpty())
            throw new ExtException(ServletError.errListToString(errors, true, true));
    }

    /**
     * Fills the map with the current user's blobs, keyed by folder ID; with admin the rows with
     * user ID -99 are read instead.
     */
    public static void loadRankings(LinkedHashMap rankings, boolean admin)
    throws Throwable
    {
        SessionData sessionData = Util.getCurrentSession().getSessionData();
        // The session's internal person ID selects the user's own rows; admin switches to -99.
        long userId = admin ? -99L : sessionData.getInternalPersonID();

        // The map is cleared first, so on any exception below it is left empty.
        rankings.clear();

        DBMetaData dbmd = Client.getServer().getMetaData();
        String dbString = "WHERE " + TableDef.userIdColumn.getFullName(dbmd) + " = " + Long.toString(userId) ;

        // The writable flag is !admin, so a normal user's rows are requested for write while an
        // admin read is read-only.
        ServletConnection connection = beginRemoteSelect(sessionData, Client.getServer(), RankingData.class.getName(),
                                                         dbString, !admin, null);

        List rankingDatas = getRemoteSelectList(connection);

        // The list is read before the connection ends; errors reported at the end still discard
        // everything read.
        ArrayList errors = endRemoteSelect(connection);
        if (!errors.isEmpty())
            throw new ExtException(ServletError.errListToString(errors, true, true));

        for(Iterator rankingDataIt = rankingDatas.iterator(); rankingDataIt.hasNext(); )
        {
            RankingData rankingData = (RankingData) rankingDataIt.next();
            //If admin, we do not need to be the owner of the lock
            Verify.check(admin || rankingData.isLockedByCurrentUser(), "Error in RankingData.loadRankings: Another logon for this user ranker exists.");

            //To be sure nobody corrupted the data
            Verify.check(rankingData.userId == userId, "Mismatch in RankingData.loadRankings: User ID read is not correct.");

            // Copies the row's key and state columns onto the blob, so the blob's getters agree
            // with the row it came from.
            rankingData.rankingBlob.setIds(userId, rankingData.portfolioFolderId);
            rankingData.rankingBlob.setState(rankingData.state);
            rankingData.rankingBlob.setPrevState(rankingData.prevState);

            // Keyed by folder ID; since (user, folder) is the row key, one user's rows never share
            // a key here.
            rankings.put(new Long(rankingData.portfolioFolderId), rankingData.rankingBlob);
        }//end for
    }

    /**
     * Despite the name, the user ID is fixed at -99, so this reads the folder's published row; it
     * returns null when that row does not exist.
     */
    public static RankingBlob loadUserRanking(long pfId, boolean writable)
    throws Throwable
    {
        SessionData sessionData = Util.getCurrentSession().getSessionData();
        long userId = -99L;

        DBMetaData dbmd = Client.getServer().getMetaData();
        String dbStringId = "WHERE " + TableDef.portfolioFolderIdColumn.getFullName(dbmd) + " = " + Long.toString(pfId) ;
        String dbString = dbStringId;
        dbString += " AND " + TableDef.userIdColumn.getFullName(dbmd) + " = " + Long.toString(userId) ;

        ServletConnection connection = beginRemoteSelect(sessionData, Client.getServer(), RankingData.class.getName(),
                                                         dbString, writable, null);

        List rankingDatas = getRemoteSelectList(connection);

        ArrayList errors = endRemoteSelect(connection);
        if (!errors.isEmpty())
            throw new ExtException(ServletError.errListToString(errors, true, true));

        // The two-column key allows at most one row; more than one fails this check.
        Verify.check(rankingDatas.size() <= 1, "Too many records loaded in RankingData.loadUserRanking.");

        RankingBlob rankingBlob = null;
        if(rankingDatas.size() > 0)
        {
            RankingData rankingData = (RankingData) rankingDatas.get(0);

            // A writable load requires the row to be locked by the current user, otherwise a
            // LockException carrying the row is thrown.
            if (writable && !rankingData.isLockedByCurrentUser())
                throw new LockException(rankingData);

            rankingData.rankingBlob.setIds(userId, pfId);
            rankingData.rankingBlob.setState(rankingData.state);
            rankingData.rankingBlob.setPrevState(rankingData.prevState);

            rankingBlob = rankingData.rankingBlob;
        }//end if

        return rankingBlob;
    }

    /**
     * Returns every per-user blob of one folder for read-only use; rows with user ID -99 are left
     * out.
     */
    public static Vector loadRankingsForMgr(long pfId)
    throws Throwable
    {
        SessionData sessionData = Util.getCurrentSession().getSessionData();
        Vector rankings = new Vector();

        DBMetaData dbmd = Client.getServer().getMetaData();
        String dbString = "WHERE " + TableDef.portfolioFolderIdColumn.getFullName(dbmd) + " = " + Long.toString(pfId) ;

        //For the manager, we do not need write access
        ServletConnection connection = beginRemoteSelect(sessionData, Client.getServer(), RankingData.class.getName(),
                                                         dbString, false, null);

        List rankingDatas = getRemoteSelectList(connection);

        ArrayList errors = endRemoteSelect(connection);
        if (!errors.isEmpty())
            throw new ExtException(ServletError.errListToString(errors, true, true));

        for(Iterator rankingDataIt = rankingDatas.iterator(); rankingDataIt.hasNext(); )
        {
            RankingData rankingData = (RankingData) rankingDataIt.next();
            // The WHERE clause already limits rows to pfId, so this check guards the data that was
            // read.
            Verify.check(rankingData.portfolioFolderId == pfId, "Mismatch in RankingData.loadRankingsForMgr: Portfolio Folder ID read is not correct.");
            //Add into this list of the Working Folder only the user rankings, not the 'published' one.
            if( rankingData.userId != -99L )
            {
                rankingData.rankingBlob.setIds(rankingData.userId, pfId);
                rankingData.rankingBlob.setState(rankingData.state);
                rankingData.rankingBlob.setPrevState(rankingData.prevState);

                rankings.add(rankingData.rankingBlob);
            }//end if
        }//end for

        return rankings;
    }

    /**
     * Loads one user's blob for a folder; unlike loadUserRanking it performs no lock ownership
     * check even when writable is true, and it returns null when no row exists.
     */
    public static RankingBlob loadRankingForUserAndFolder(long pfId, long userId, boolean writable)
    throws Throwable
    {
        SessionData sessionData = Util.getCurrentSession().getSessionData();

        DBMetaData dbmd = Client.getServer().getMetaData();
        String dbStringId = "WHERE " + TableDef.portfolioFolderIdColumn.getFullName(dbmd) + " = " + Long.toString(pfId) ;
        String dbString = dbStringId;
        dbString += " AND " + TableDef.userIdColumn.getFullName(dbmd) + " = " + Long.toString(userId) ;

        ServletConnection connection = beginRemoteSelect(sessionData, Client.getServer(), RankingData.class.getName(),
                                                         dbString, writable, null);

        List rankingDatas = getRemoteSelectList(connection);

        ArrayList errors = endRemoteSelect(connection);
        if (!errors.isEmpty())
            throw new ExtException(ServletError.errListToString(errors, true, true));

        Verify.check(rankingDatas.size() <= 1, "Too many records loaded in RankingData.loadUserRanking.");

        RankingBlob rankingBlob = null;
        if(rankingDatas.size() > 0)
        {
            RankingData rankingData = (RankingData) rankingDatas.get(0);

            rankingData.rankingBlob.setIds(userId, pfId);
            rankingData.rankingBlob.setState(rankingData.state);
            rankingData.rankingBlob.setPrevState(rankingData.prevState);

            rankingBlob = rankingData.rankingBlob;
        }//end if

        return rankingBlob;
    }

    /**
     * Reads every folder's published row through the sandbox into the map, keyed by folder ID, and
     * returns whether the select succeeded.
     */
    public static boolean loadPublishedRankings(Sandbox sandbox, LinkedHashMap rankings)
    {
        rankings.clear();

        // Adds the userId criteria
        DBMetaData dbmd = sandbox.getMetaData();
        String dbString = "WHERE " + TableDef.userIdColumn.getFullName(dbmd) + " = " + Long.toString(-99L) ;

        List rankingDatas = new LinkedNodeList();
        boolean ok = selectFromDB(sandbox, rankingDatas, dbString, RankingData.class.getName());

        // The ok test stops the loop when the select failed, so the map stays empty in that case.
        for(Iterator rankingDataIt = rankingDatas.iterator(); ok &&rankingDataIt.hasNext(); )
        {
            RankingData rankingData = (RankingData) rankingDataIt.next();

            //The userId should always be -99 here...
            rankingData.rankingBlob.setIds(-99L, rankingData.portfolioFolderId);
            rankingData.rankingBlob.setState(rankingData.state);
            rankingData.rankingBlob.setPrevState(rankingData.prevState);

            rankings.put(new Long(rankingData.portfolioFolderId), rankingData.rankingBlob);
        }//end for

        return ok;
    }

    /**
     * Fills the given blob's per-user map with the non-published rankings of one folder, keyed by
     * user ID, and returns whether the select succeeded.
     */
    public static boolean loadRankingsIntoBlob(Sandbox sandbox, long portfolioId, RankingBlob blob)
    {
        // Adds the portfolio folder ID criteria
        DBMetaData dbmd = sandbox.getMetaData();
        String dbString = "WHERE " + TableDef.portfolioFolderIdColumn.getFullName(dbmd) + " = " + Long.toString(portfolioId);

        List rankingDatas = new LinkedNodeList();
        boolean ok = selectFromDB(sandbox, rankingDatas, dbString, RankingData.class.getName());

        LinkedHashMap rankings = blob.getUserRankings();

        // The blob's map is cleared even when the select fails, so a failed load leaves it empty.
        rankings.clear();

        for(Iterator rankingDataIt = rankingDatas.iterator(); ok && rankingDataIt.hasNext(); )
        {
            RankingData rankingData = (RankingData) rankingDataIt.next();

            if( (rankingData.userId != -99L) )
            {
                rankingData.rankingBlob.setIds(rankingData.userId, portfolioId);
                rankingData.rankingBlob.setState(rankingData.state);
                rankingData.rankingBlob.setPrevState(rankingData.prevState);

                // Each loaded Ranking is pointed at the aggregate blob and made read-only before
                // it is stored under its user ID.
                Ranking ranking = rankingData.rankingBlob.getRanking();
                ranking.setBlob(blob);
                ranking.setEditable(false);

                rankings.put(new Long(rankingData.userId), ranking);
            }//end if
        }//end for

        return ok;
    }


    /**
     * Groups active projects with version 6 by folder ID and appends each new valid folder ID to
     * portfolioFolderIds once; for P1 and P3 in folder 10 and P2 with no folder the result is {10:
     * [P1, P3], -1: [P2]} with ids [10].
     */
    private static LinkedHashMap groupProjectsByFolder(ExtIterator expandedProjectsIt, Vector portfolioFolderIds )
    {
        LinkedHashMap pfId2projects = new LinkedHashMap();

        // Groups the projects by portfolio folder ID; valid folder IDs are collected into portfolioFolderIds.
        expandedProjectsIt.reset();

        // The iterator was reset above, so grouping starts from the first project wherever the
        // caller left it.
        while( expandedProjectsIt.hasNext() )
        {
            Project project = (Project) expandedProjectsIt.next();

            PortfolioFolder pfFolder = project.getPortfolioFolder();
            //Sanity check for inactive or non regular projects
            if( project.getVersion() == 6 && project.isActive() )
            {
                // Projects without a folder are grouped under -1.
                Long pfId = new Long( pfFolder != null ? pfFolder.getInternalId() : -1 );

                Vector sortedProjectsInFolder = (Vector) pfId2projects.get(pfId);
                if( sortedProjectsInFolder != null )
                {
                    sortedProjectsInFolder.add(project);
                }
                else
                {
                    sortedProjectsInFolder = new Vector();
                    sortedProjectsInFolder.add(project);

                    pfId2projects.put(pfId, sortedProjectsInFolder);

                    // The -1 group is kept in the map but never queried, because only IDs of zero
                    // or more are collected.
                    if( pfId.longValue() >= 0 )
                        portfolioFolderIds.add(pfId);
                }
            }//end if
        }

        return pfId2projects;
    }

    /**
     * Copies the published total, rank, details and extras for each project of the folder from the
     * row's blob, looked up by project internal ID.
     */
    private static void applyPublishedData(Vector sortedProjectsInFolder, RankingData rankingData)
    {
        if( sortedProjectsInFolder != null )
        {
            RankingBlob blob = rankingData.rankingBlob;

            for( int prjIdx = 0; prjIdx < sortedProjectsInFolder.size(); prjIdx++)
            {
                Project project = (Project) sortedProjectsInFolder.get(prjIdx);

                RankingBlob.PublishedData pd = blob.getPublishedData(project.getInternalId());
                if( pd != null )
                {
                    project.cachedTotal = pd.total;
                    project.cachedRank = pd.rank;
                    project.cachedDetails = pd.details;
                    project.cachedExtras = pd.extras;
                }
                else
                {
                    // A project missing from the published data gets -1 totals and null details.
                    project.cachedTotal = -1;
                    project.cachedRank = -1;
                    project.cachedDetails = null;
                    project.cachedExtras = null;
                }
            }//end for
        }
        else
        {
            // A row whose folder has no project group fails this check.
            Verify.check(false, "RankingData: A Portfolio Folder ID was read that was NOT requested." );
        }
    }

    /**
     * This method 'augments' a set of projects by assigning them the published data of their
     * Portfolio Folder.
     */
    public void updateProjectsFromLoader(PersistentObjectLoader loader, ExtIterator expandedProjectsIt)
    throws Exception
    {
        // Unlike refreshProjectPublishedData, projects whose folder has no published row are left
        // unchanged here.
        Vector portfolioFolderIds = new Vector();
        LinkedHashMap pfId2projects = groupProjectsByFolder(expandedProjectsIt, portfolioFolderIds);

        // Query once for each bind set of folderIDs
        for (Iterator bindSetIt = portfolioFolderIds.iterator(); bindSetIt.hasNext();)
        {
            // joinSql receives the iterator itself, so the IDs it consumes are not seen again by
            // the outer loop; a null result skips the query.
            String bindSet = SqlListBuilder.joinSql(bindSetIt);
            if( bindSet != null )
            {
                DBMetaData dbmd = loader.getMetaData();

                // Adds the userId criteria
                String dbString = " WHERE (" + TableDef.portfolioFolderIdColumn.getFullName(dbmd)  + " IN (" + bindSet + ")) AND " + TableDef.userIdColumn.getFullName(dbmd)   + " = " + Long.toString(-99L) ;

                // With a client session the rows come through a remote select; otherwise they are
                // read straight from the loader's database.
                if(loader.getClientSession() != null)
                {
                    ClientSession clientSession = loader.getClientSession();

                    ServletConnection connection = beginRemoteSelect(clientSession.getSessionData(), clientSession.getServer(),
                                                                     RankingData.class.getName(), dbString, false, null);

                    List rankingDataBatchs = getRemoteSelectList(connection);

                    ArrayList errors = endRemoteSelect(connection);
                    if (!errors.isEmpty())
                        throw new ExtException(ServletError.errListToString(errors, true, true));

                    // Update projects with appropriate published ranking information
                    for(Iterator rankingDataIt = rankingDataBatchs.iterator(); rankingDataIt.hasNext(); )
                    {
                        RankingData rankingData = (RankingData) rankingDataIt.next();
                        Vector sortedProjectsInFolder = (Vector) pfId2projects.get(new Long(rankingData.portfolioFolderId));
                        applyPublishedData(sortedProjectsInFolder, rankingData);
                    }//end for
                }
                else
                {
                    // This object serves as the row buffer, so its fields are overwritten by each
                    // row and applied before the next is read.
                    Database database = loader.getDatabase();

                    // Perform the select
                    // Each loaded row is read into this object and applied at once
                    ResultSet rs = select(database, dbString, null);
                    while (rs.next())
                    {
                        loadFromResultSet(rs, database.getMetaData(), (List) null);
                        applyPublishedData((Vector) pfId2projects.get(new Long(this.portfolioFolderId)), this);
                    }

                    // Close the result set and statement
                    close(rs);
                }//end if
            }//end if not null
        }//end for
    }

    /**
     * Reloads published data for the sandbox's projects and resets projects whose folder has no
     * published row; an empty iterator returns at once.
     */
    public void refreshProjectPublishedData(Sandbox sandbox)
    throws Exception
    {
        // Column names are taken from the client server's metadata, not from the sandbox.
        DBMetaData dbmd =  Client.getServer().getMetaData();

        // The argument selects which of the sandbox's objects are iterated; each is read as a
        // Project when grouped.
        ExtIterator expandedProjectsIt = sandbox.getObjectIterator(32768L);
        if( !expandedProjectsIt.hasNext() )
        {
            return;
        }//end if

        //Or else, we start re-loading the published ranking data

        Vector portfolioFolderIds = new Vector();
        LinkedHashMap pfId2projects = groupProjectsByFolder(expandedProjectsIt, portfolioFolderIds);

        // Query once for each bind set of folderIDs
        for (Iterator bindSetIt = portfolioFolderIds.iterator(); bindSetIt.hasNext();)
        {
            String bindSet = SqlListBuilder.joinSql(bindSetIt);
            if( bindSet != null )
            {
                // Adds the userId criteria
                String dbString = " WHERE (" + TableDef.portfolioFolderIdColumn.getFullName(dbmd)  + " IN (" + bindSet + ")) AND " + TableDef.userIdColumn.getFullName(dbmd)   + " = " + Long.toString(-99L) ;

                ServletConnection connection = beginRemoteSelect(Client.getSessionData(), Client.getServer(),
                                                                 RankingData.class.getName(), dbString, false, null);

                List rankingDatas = getRemoteSelectList(connection);

                ArrayList errors = endRemoteSelect(connection);
                if (!errors.isEmpty())
                    throw new ExtException(ServletError.errListToString(errors, true, true));

                // Update projects with appropriate published ranking information
                for(Iterator rankingDataIt = rankingDatas.iterator(); rankingDataIt.hasNext(); )
                {
                    RankingData rankingData = (RankingData) rankingDataIt.next();
                    // Each folder that gets a row is removed from the map after it is applied, so
                    // only folders without a published row remain.
                    Vector sortedProjectsInFolder = (Vector) pfId2projects.get(new Long(rankingData.portfolioFolderId));
                    applyPublishedData(sortedProjectsInFolder, rankingData);
                    //Folders left in the map have no published ranking; their projects are reset below
                    pfId2projects.remove(new Long(rankingData.portfolioFolderId));

                }//end for
            }//end if
        }//end for

        // The remaining groups, including the -1 group of projects with no folder, get -1 totals
        // and null details.
        for( Iterator iter = pfId2projects.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) iter.next();
            Vector theProjects = (Vector) entry.getValue();
            if( theProjects != null )
            {
                for(int i = 0; i < theProjects.size(); ++i)
                {
                    Project theProject = (Project) theProjects.get(i);
                    theProject.cachedTotal = -1;
                    theProject.cachedRank = -1;
                    theProject.cachedDetails = null;
                    theProject.cachedExtras = null;
                }
            }//end if
        }//end for
    }

    /**
     * Returns every published blob in the database keyed by folder ID, loading each row into this
     * object before storing its blob.
     */
    public LinkedHashMap loadPublishedRankingsFromDatabase(Database database)
    throws DBInterfaceException, SQLException
    {
        LinkedHashMap publishedRankings = new LinkedHashMap();

        DBMetaData dbmd = database.getMetaData();

        // Adds the userId criteria
        String dbString = "WHERE " + TableDef.userIdColumn.getFullName(dbmd) + " = " + Long.toString(-99L) ;

        // Perform the select
        // We iterate on the loaded results in order to create the necessary object
        ResultSet rs = select(database, dbString, null);
        while (rs.next())
        {
            // Fields are overwritten per row; the stored value is the blob loaded for that row,
            // and the state copies below use that same row's columns.
            loadFromResultSet(rs, database.getMetaData(), (List)null);

            this.rankingBlob.setState(this.state);
            this.rankingBlob.setPrevState(this.prevState);

            //The userId should always be -99 here...
            this.rankingBlob.setIds(-99L, this.portfolioFolderId);

            // After the loop this object still holds the last row read.
            publishedRankings.put(new Long(this.portfolioFolderId), this.rankingBlob);
        }

        // Close the result set and statement
        close(rs);

        return publishedRankings;
    }

    /**
     * Writes the blob through a direct database update rather than a remote save session;
     * internalLock keeps whatever this object already holds and the blob's flags are not changed.
     */
    public void saveToDatabase(Database database, SessionData s, RankingBlob blob)
    throws DBInterfaceException
    {
        this.userId = blob.getUserId();
        this.portfolioFolderId = blob.getPortfolioFolderId();
        this.state = blob.getState();
        this.prevState = blob.getPrevState();

        this.rankingBlob = blob;

        update(database, s, null, null, false);
    }
}
