package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.CombinedBasicProject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Ranking;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import unnamed.SandboxEvent;

/**
 * class(RankingDataMap) -- The RankingDataMap class contains the master storage for ranking data and the logic for
 * storing, modifying, and retrieving data.
 */
public class RankingDataMap {

    /**
     * The resource bundle containing localized language keys.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("portfoliocontrol.RankingDataMap");

    /**
     * The map of folder internal IDs to the RankingBlob containing data about the current user's ranking.
     */
    private LinkedHashMap userBlobs = new LinkedHashMap();

    /**
     * The map of folder internal IDs to the RankingBlob containing the manager ranking.
     */
    private LinkedHashMap managerBlobs = new LinkedHashMap();

    /**
     * The sandbox supplies users, folders, combined projects, the ranking notifier and the action
     * manager; every instance method that uses them expects it to be non-null.
     */
    private Sandbox sb;

    /**
     * The internal ID of the currently logged-in user.
     */
    private long userId;

    /**
     * The cumulative return code of the last operation.
     */
    private int updateStatus = -1;

    /**
     * The answer state that is restored whenever all rankings are rebuilt.
     */
    public int currentVersion = 0;

    /**
     * If we discover a project in which the user has changed ranking, we ask if they want to clear other changes. In
     * case more than one such project is discovered, we record the user's answer for repeated use in this session.
     */
    private int answerState = 0;

    /**
     * Loads all published rankings, recomputes the ranked projects of each ranking of type 1 and saves it to the
     * database.
     *
     * @param connOut streams for communicating with the servlet (not used).
     * @param db      the data interface object.
     * @param sd      session data
     * @exception ExtException
     * @exception SQLException
     * @exception IOException
     */
    public static void saveRankingData(ObjectOutputStream connOut, Database db, SessionData sd)
        throws ExtException, SQLException, IOException {

        // Load all rankings.
        RankingData rd = new RankingData();
        LinkedHashMap blobs = rd.loadPublishedRankingsFromDatabase(db);

        // Load projects that have been ranked
        Vector rankedProjs = new ObjProjRankingData().getRankedProjects(db);

        // The same ranked-project Vector is set on every type-1 blob, so each of those blobs
        // refers to one shared instance.
        Iterator i = blobs.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            RankingBlob blob = (RankingBlob) me.getValue();

            if (blob.getRankingType() == 1) {
                blob.setRankedProjects(rankedProjs);
                rd.saveToDatabase(db, sd, blob);
            }
        }
    }

    /**
     * constructor(PRankingDataMap) -- Creates a new instance of RankingDataMap with the parent sandbox and user ID.
     *
     * @param sandbox the sandbox to link to this ranking data map for the current user.
     * @param userID  the ID of the current user.
     */
    public RankingDataMap(Sandbox sandbox, long userID) {
        sb = sandbox;
        userId = userID;
    }

    /**
     * function(PRankingDataMap) -- Creates a new instance of RankingDataMap with the parent sandbox specified and no
     * user ID. This constructs a special version that is not connected to a specific user; it loads all published
     * manager rankings. It should never be used to store data.
     */
    public RankingDataMap(Sandbox sandbox) {
        // This constructor leaves userBlobs null, so any call that touches user rankings on this
        // instance fails with a NullPointerException. Those calls include getBlob(..., false),
        // putBlob(..., false, ...), markAllModified(false), hasUnsavedChanges, loadRankingData and
        // confirmSave.
        sb = sandbox;
        userId = -1;

        // No user rankings are kept in this version of the map.
        userBlobs = null;

        // Loading happens inside the constructor, and its boolean result is discarded. A failed
        // load therefore leaves a partly filled managerBlobs map with no signal to the caller.
        loadAllRankings();
    }

    /**
     * function( RankingDataMap ) -- Returns the internal LinkedHashMap that contains all of the loaded manager rankings.
     * Useful when caching these rankings for later use.
     */
    public LinkedHashMap getManagerBlobs() {
        return managerBlobs;
    }

    /**
     * function( RankingDataMap ) -- Returns the internal RankingBlob for the folder ID specified and the type of ranking.
     *
     * @param   folderID      the internal ID of the Portfolio Folder object.
     * @param   managerRanks  true if returning manager ranks; false to return the user ranks.
     * @return  the internal RankingBlob for the folder ID specified and the type of ranking.
     */
    public RankingBlob getBlob(long folderID, boolean managerRanks) {
        if (managerRanks) {
            // Keys are boxed Long folder IDs, so a lookup must also box its key. An absent folder
            // yields null, which callers such as clearRanking and publishRanking then dereference.
            return (RankingBlob) managerBlobs.get(new Long(folderID));
        } else {
            return (RankingBlob) userBlobs.get(new Long(folderID));
        }
    }

    /**
     * function( RankingDataMap ) -- Saves a RankingBlob to the internal LinkedHashMap for the Folder ID specified. If a
     * RankingBlob already existed in the map for the folder, it is overwritten.
     *
     * @param   folderID      the internal ID of the Portfolio Folder object.
     * @param   managerRanks  true if this is a manager rank; false to for user rank.
     * @param   blob          the RankingBlob to save to the internal map.
     */
    public void putBlob(long folderID, boolean managerRanks, RankingBlob blob) {
        if (managerRanks) {
            managerBlobs.put(new Long(folderID), blob);
        } else {
            userBlobs.put(new Long(folderID), blob);
        }
    }

    /**
     * function( RankingDataMap ) -- Flags all of the internal RankingBlobs as stale.
     *
     * @param   managerRanks  true to flag all of the manager ranks; false to flag user ranks.
     */
    public void markAllModified(boolean managerRanks) {
        LinkedHashMap searchMap = managerRanks ? managerBlobs : userBlobs;
        Iterator it = searchMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            RankingBlob blob = (RankingBlob) me.getValue();
            // The stale flag works as a mark-and-sweep. rebuildRankings sets it on every blob,
            // updateFolderRanking clears it for each folder it still ranks, and removeModified
            // deletes whatever is still marked.
            blob.stale = true;
        }
    }

    /**
     * function( RankingDataMap ) -- Removes all of the RankingBlobs still flagged as stale from the internal maps.
     *
     * @param   managerRanks  true to remove the stale manager ranks; false to remove the stale user ranks.
     */
    public void removeModified(boolean managerRanks) {
        LinkedHashMap map = managerRanks ? managerBlobs : userBlobs;
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            RankingBlob blob = (RankingBlob) ((Map.Entry) it.next()).getValue();
            if (blob.stale) {
                // Removing through the iterator is the only way to drop entries while walking the
                // map without a ConcurrentModificationException.
                it.remove();
                // Any removal upgrades the status reported to listeners to 51, even when the
                // rebuild began at 50.
                updateStatus = 51;
            }
        }
    }

    /**
     * function( RankingDataMap ) -- Checks for manage ranking permission within a folder.
     *
     * @param   folder the Portfolio Folder to to search for permission.
     * @return  true if the user can access the manager ranking functionality; false otherwise.
     */
    public static boolean isManager(PortfolioFolder folder) {
        if (folder != null) {
            return AccessControlManager.portfolioFolderManager().isPermitted(folder.getAccessList(), "MgrRank");
        }
        return false;
    }

    /**
     * function( RankingDataMap ) -- Checks for user ranking permission in the folder specified.
     *
     * @param   folder the Portfolio Folder to to search for permission.
     * @return  true if the user has ranking permission on the given Portfolio Folder; false otherwise.
     */
    public static boolean canRankUsers(PortfolioFolder folder) {
        if (folder != null) {
            return AccessControlManager.portfolioFolderManager().isPermitted(folder.getAccessList(), "UserRank");
        }
        return false;
    }

    /**
     * static function( RankingDataMap ) -- Checks for any ranking permission within a folder (i.e., User ranking or
     * Manager ranking)
     *
     * @param   folder the Portfolio Folder to to search for permission.
     * @return  true if the user can access ranking data; false otherwise.
     */
    public static boolean canAccessRanking(PortfolioFolder folder) {
        return isManager(folder) || canRankUsers(folder);
    }

    /**
     * function( RankingDataMap ) -- Gets the vector of users with user ranking permission in the given folder.
     */
    public Vector getRankableUsers(PortfolioFolder folder) {
        Vector vec = new Vector();
        AccessControlManager acm = AccessControlManager.portfolioFolderManager();

        // A null folder is not handled here, unlike the permission checks;
        // folder.getAccessObject() would throw inside the loop.
        ExtIterator it = sb.getUsers().userIterator();
        // The iterator is rewound before walking, so the full user list is seen regardless of
        // where a previous use left it.
        it.rewind();
        while (it.hasNext()) {
            BasicUser user = (BasicUser) it.next();
            if (acm.hasPermission(user, folder.getAccessList(), "UserRank")) {
                vec.add(user);
            }
        }

        return vec;
    }

    /**
     * function( RankingDataMap ) -- A full rebuild of all user and manager rankings.
     *
     * @param managerRanks true to report the rebuild as a manager ranking update, false as a ranking update.
     */
    public void rebuildRankings(boolean managerRanks) {
        // Status starts at 50 for a user rebuild or 51 for a manager rebuild. Later steps may
        // raise it to 51, and the final value is what the notifier fires.
        updateStatus = 50;
        if (managerRanks) {
            updateStatus = 51;
        }

        // Flag everything as stale.
        markAllModified(false);
        markAllModified(true);

        ExtIterator it = sb.getPortfolioFolders().descendants();
        // The saved dialog answer is reset to currentVersion on each full rebuild. With the
        // default of 0, the first modified user ranking found during this rebuild prompts again.
        answerState = currentVersion;
        it.rewind();
        while (it.hasNext()) {
            PortfolioFolder folder = (PortfolioFolder) it.next();
            // User ranking is updated before manager ranking for each folder. The manager pass
            // ends in propagateRanking, which reads the rankable users of that folder.
            updateFolderRanking(folder, false);
            updateFolderRanking(folder, true);
        }

        // Drop the blobs that were not refreshed.
        removeModified(false);
        removeModified(true);

        // Refresh ranking in listeners.
        sb.getRankingNotifier().fire(null, updateStatus);
    }

    /**
     * function( RankingDataMap ) -- Rebuilds the rankings for the given folder and ranking type.
     *
     * @param folder       The folder to which this ranking applies.
     * @param managerRanks If true, updates manager rankings; if false, updates user rankings.
     */
    public void updateFolderRanking(PortfolioFolder folder, boolean managerRanks) {
        boolean allowRanking = canAccessRanking(folder);
        long folderId = folder.getInternalId();
        RankingBlob blob = getBlob(folderId, managerRanks);

        // Projects that are allowed to show up in rankings should be decided here.
        Vector projs = getFolderProjects(sb, folder);

        // -99 stands for the manager ranking owner in place of a real user ID.
        long userId = managerRanks ? -99L : this.userId;

        // Folders without ranking permission or without matching projects keep their stale flag
        // and are swept by removeModified during a full rebuild.
        if (allowRanking && projs.size() > 0) {
            if (blob == null) {
                blob = new RankingBlob(userId, folderId);
                putBlob(folderId, managerRanks, blob);
            }
            blob.stale = false;

            // A manager blob not in manager mode is reloaded from the database. On any load error
            // it keeps its current contents, because the exception is only reported.
            if (managerRanks && !blob.isManagerMode()) {
                try {
                    // Re-read whatever has been saved to the database for this folder.
                    RankingBlob fresh = RankingData.loadUserRanking(blob.getFolderId(), false);
                    if (fresh != null) {
                        blob.setRanking(fresh.getRanking());
                        blob.setPublished(false);
                    } else {
                        blob.clear();
                        // When nothing is stored, the blob is emptied and its revision reset to 0
                        // so it behaves like a new ranking.
                        blob.setRevision(0);
                    }
                } catch (Throwable e) {
                    ErrorProcessing.reportWithContext(e, "Exception when re-reading manager record during update.");
                }
            }

            Ranking sr = blob.getRanking();
            // Projects and metrics are added between beginUpdate and endUpdate, so the ranking is
            // rebuilt from the current folder contents in one batch.
            sr.beginUpdate();
            sr.setUserId(managerRanks ? -99L : this.userId);

            for (int i = 0; i < projs.size(); i++) {
                CombinedBasicProject bProj = (CombinedBasicProject) projs.get(i);
                sr.addProject(bProj.getInternalId());
            }

            Iterator it = folder.getCriteriaWeights().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                sr.addMetric((String) me.getKey(), (Double) me.getValue());
            }

            sr.endUpdate();
            blob.setFolderProjects(projs);

            // An unranked user ranking falls back to the stored ranking. If none exists, a fresh
            // one in state 0 is marked modified and published.
            if (!managerRanks && sr.isUnranked()) {
                RankingBlob approvedRanking = null;

                try {
                    approvedRanking = RankingData.loadRankingForUserAndFolder(folderId, this.userId, false);
                } catch (Throwable e) {
                    ErrorProcessing.reportWithContext(e, "Exception when loading manager ranking data for a single user.");
                }

                if (approvedRanking != null) {
                    // Only an unapproved stored ranking replaces the in-memory blob. The result of
                    // the second load, when present, is the blob put into the map.
                    if (!approvedRanking.isApproved()) {
                        // There is a ranking but it hasn't been approved yet; load it again with the second flag set.
                        try {
                            RankingBlob reloaded = RankingData.loadRankingForUserAndFolder(folderId, this.userId, true);
                            if (reloaded != null) {
                                approvedRanking = reloaded;
                            }
                        } catch (Throwable e) {
                            ErrorProcessing.reportWithContext(e, "Exception when loading manager ranking data for a single user.");
                        }

                        approvedRanking.getRanking().setBlob(approvedRanking);
                        // The replacement blob is not stale-cleared here; it keeps whatever stale
                        // flag RankingBlob gives it by default.
                        putBlob(folderId, managerRanks, approvedRanking);
                    }
                } else {
                    sr.setRankingState(0);
                    sr.setRankingModified(true); // Create a new ranking
                    blob.setPublished(true);
                }
            }

            // After any folder change, update the manager's ranking and its forwarding to each user.
            if (managerRanks) {
                propagateRanking(folder);
            }
        }
    }

    /**
     * static function( RankingDataMap ) -- Gets the vector of CombinedBasicProject objects for the allowed project
     * filtering in the given folder. This is a brute force method that checks each project against the filter.
     *
     * @param   sandBox the sandbox data.
     * @param   folder  the Portfolio Folder from which to filter projects.
     * @return  a Vector of CombinedBasicProject objects contained within the specified folder.
     */
    public static Vector getFolderProjects(Sandbox sandBox, PortfolioFolder folder) {
        Vector vec = new Vector();
        long folderId = folder.getInternalId();

        ExtIterator it = new CollectionExtIterator(sandBox.getCombinedProjects().values());
        it.rewind();
        while (it.hasNext()) {
            CombinedBasicProject bProj = (CombinedBasicProject) it.next();
            // A project must both belong to this folder by ID and pass the folder filter. Each
            // project is materialised through getProject(sandBox, true) for that test.
            if (bProj.portFolderID == folderId && folder.passesFilter(bProj.getProject(sandBox, true))) {
                vec.add(bProj);
            }
        }

        return vec;
    }

    /**
     * static function( RankingDataMap ) -- Gets the CombinedBasicProject object for the internal ID specified.
     *
     * @param projectId the internal ID of the project.
     */
    public static CombinedBasicProject getProject(Sandbox sandBox, Long projectId) {
        return (CombinedBasicProject) sandBox.getCombinedProjects().get(projectId);
    }

    /**
     * function( RankingDataMap ) -- For manager rankings, propagates the given blob to all of the users that are being
     * ranked.
     *
     * @param folder The folder to which this ranking applies.
     */
    public void propagateRanking(PortfolioFolder folder) {
        if (folder != null) {
            long folderId = folder.getInternalId();
            // This must only be called after the manager blob for the folder exists; otherwise
            // blob is null and the next line throws.
            RankingBlob blob = getBlob(folderId, true);
            LinkedHashMap oldMRanks = blob.getUserRankings();
            // The old map is copied before clearing, because the loop below reads previous user
            // rankings from the copy while refilling the original.
            LinkedHashMap oldMRanksClone = new LinkedHashMap(oldMRanks);
            oldMRanks.clear();

            Vector userBlobs = null;

            try {
                userBlobs = RankingData.loadRankingsForMgr(folderId);
            } catch (Throwable e) {
                ErrorProcessing.reportWithContext(e, "Exception when loading manager ranking data.");
            }

            Object[] ranks = getRankableUsers(folder).toArray();
            Arrays.sort(ranks, Util.userComparator);

            // The set of ranked users changed, or the user data load failed.
            if (userBlobs != null && ranks.length == oldMRanksClone.size()) {
                // If users have been added and removed simultaneously, the key map of the old ranks won't match the
                // users list.
                for (int i = 0; i < ranks.length; i++) {
                    BasicUser user = (BasicUser) ranks[i];
                    if (oldMRanksClone.containsKey(new Long(user.getInternalID()))) {
                    } else {
                        updateStatus = 51;
                        break;
                    }
                }
            } else {
                updateStatus = 51;
            }

            if (userBlobs != null) {
                if (!userBlobs.isEmpty()) {
                    blob.setRankingChanged(true);
                }

                for (int j = 0; j < ranks.length; j++) {
                    long userId = ((BasicUser) ranks[j]).getInternalID();
                    Ranking ranking = null;

                    Ranking modUserBlob = (Ranking) oldMRanksClone.get(new Long(userId));
                    if (blob.isManagerMode() && answerState == 0 && modUserBlob != null && modUserBlob.isUserModified()) {
                        // The question is asked at most once per rebuild, because answerState
                        // stays non-zero afterwards. A response of 1 stores 2, which keeps
                        // modified copies; any other response stores 1, which replaces them with
                        // loaded data.
                        if (MessageDialog.showAlertConfirm(resourceBundle, "You_have_made_modifications", "dlgModsToOtherUserRankings") == 1) {
                            answerState = 2;
                        } else {
                            answerState = 1;
                        }
                    }

                    // Unless a modified copy is kept, take the loaded ranking for that user.
                    if (!blob.isManagerMode() || modUserBlob == null || !modUserBlob.isUserModified() || answerState == 1) {
                        // If no loaded blob matches the user, ranking stays null. A null entry is
                        // still stored, so every rankable user has a key.
                        for (int i = 0; i < userBlobs.size(); i++) {
                            RankingBlob loadedBlob = (RankingBlob) userBlobs.get(i);
                            if (loadedBlob.getUserId() == userId) {
                                ranking = loadedBlob.getRanking();
                                ranking.setBlob(blob);
                                ranking.setModified(false);
                                break;
                            }
                        }
                    } else {
                        // Keep the modified copy as is.
                        ranking = modUserBlob;
                    }

                    // An entry is created for every rankable user.
                    oldMRanks.put(new Long(userId), ranking);
                }
            }
        }
    }

    /**
     * function( RankingDataMap ) -- Creates a map of each rankable user's internal ID to that user's ranking, in the
     * sorted order of the users.
     */
    private LinkedHashMap mapRankingsToUsers(PortfolioFolder folder, LinkedHashMap userRankings) {
        // A null input map yields null, not an empty map.
        LinkedHashMap rankingUsers = null;

        if (userRankings != null) {
            rankingUsers = new LinkedHashMap();
            Object[] ranks = getRankableUsers(folder).toArray();
            Arrays.sort(ranks, Util.userComparator);
            for (int i = 0; i < ranks.length; i++) {
                long userId = ((BasicUser) ranks[i]).getInternalID();
                Ranking ranking = (Ranking) userRankings.get(new Long(userId));
                rankingUsers.put(new Long(userId), ranking);
            }
        }

        return rankingUsers;
    }

    /**
     * function( RankingDataMap ) -- Clears the ranking for a single user within the master ranking blob or clears the
     * entire ranking for the master blob.
     *
     * @param  folder     the Portfolio Folder with which to identify the RankingBlob.
     * @param  user       the user for which to clear the ranking. A null value clears the whole ranking set.
     * @param  mgrMode    true to clear the master ranking mode; false to clear the user ranking mode.
     */
    public void clearRanking(PortfolioFolder folder, BasicUser user, boolean mgrMode) {
        RankingBlob master = getBlob(folder.getInternalId(), mgrMode);

        // Published and manager-mode flags are captured before clear() so they can be restored
        // afterwards.
        boolean isPublished = master.isPublished();
        boolean currentModeManager = master.isManagerMode();
        // Clearing in manager mode is ignored unless the blob is already in manager mode.
        if (mgrMode && !currentModeManager) {
            return;
        }

        sb.getActionManager().beginAction("Clear_ranking", 50);

        // The undo step is recorded before the change, so it captures the pre-clear state.
        recordUndoClear(master, user);

        // A manager clear with a user resets only that user's ranks. Every other case clears the
        // whole blob.
        if (mgrMode && user != null) {
            Ranking ranking = master.getUserRanking(user.getInternalID());
            if (ranking != null) {
                ranking.clearRanks();
                ranking.setRankingModified(true);
            }
        } else {
            master.clear();
            master.setManagerMode(currentModeManager);
            master.setPublished(isPublished);
            master.setModified(true);
        }

        sb.getActionManager().endAction();

        sb.getRankingNotifier().fire(null, 50);
    }

    /**
     * function( RankingDataMap ) -- Returns true if any of the user or manager rankings has been modified.
     */
    public boolean hasUnsavedChanges() {
        Iterator it = userBlobs.entrySet().iterator();
        while (it.hasNext()) {
            RankingBlob blob = (RankingBlob) ((Map.Entry) it.next()).getValue();
            if (blob.isModified()) {
                return true;
            }
        }

        it = managerBlobs.entrySet().iterator();
        while (it.hasNext()) {
            RankingBlob blob = (RankingBlob) ((Map.Entry) it.next()).getValue();
            if (blob.isModified()) {
                return true;
            }
        }

        return false;
    }

    /**
     * function( RankingDataMap ) -- Return true if the ranking for only the given folder has been modified.
     */
    public boolean isBlobModified(PortfolioFolder folder, boolean managerRank) {
        if (folder != null) {
            RankingBlob blob = getBlob(folder.getInternalId(), managerRank);
            if (blob != null) {
                return blob.isModified();
            }
        }

        return false;
    }

    /**
     * function( RankingDataMap ) -- Return true if any manager ranking has changes to other users' rankings.
     */
    public boolean hasManagerChanges() {
        Iterator it = managerBlobs.entrySet().iterator();
        while (it.hasNext()) {
            RankingBlob blob = (RankingBlob) ((Map.Entry) it.next()).getValue();
            if (blob.hasOtherUserChanges()) {
                return true;
            }
        }
        return false;
    }

    /**
     * function( RankingDataMap ) -- Opens ranking data already saved to the database in order to view in the
     * Ranking UI, if nothing is loaded yet.
     */
    public void loadRankingData() {
        // This only loads when both maps are empty, so repeated calls do not reload over edited
        // data. confirmSave empties them to force a reload next time.
        if (userBlobs.isEmpty() && managerBlobs.isEmpty()) {
            try {
                RankingData.loadRankings(userBlobs, false);
                RankingData.loadRankings(managerBlobs, true);
            } catch (Throwable e) {
                ErrorProcessing.reportWithContext(e, "Exception when opening ranking data.");
            }

            sb.refreshCombinedProjects();

            // The rebuild runs even if loading failed, so stale-marked blobs are swept from
            // whatever was loaded.
            rebuildRankings(false);
        }
    }

    /**
     * function( RankingDataMap ) -- Saves the user and manager ranking information for all Portfolio Folders. If
     * anything fails, it returns false.
     *
     * @return <code>true</code> if the save is successful, <code>false</code> otherwise.
     */
    public boolean saveAllRankingData() {
        try {
            RankingData rd = new RankingData();
            // A failure while saving the user rankings skips the manager save entirely and returns
            // false.
            rd.saveRankings(userBlobs);
            rd.saveRankings(managerBlobs);
            return true;
        } catch (Throwable e) {
            ErrorProcessing.reportWithContext(e, "Exception when saving all ranking data.");
        }

        return false;
    }

    /**
     * function( RankingDataMap ) -- Attempts to save ranking data for the given folder and ranking type. If anything
     * fails, it returns false.
     *
     * @param folder       The folder for which to save rank data.
     * @param managerRanks true to save manager rankings; false to save user rankings.
     * @return <code>true</code> if the save is successful, <code>false</code> otherwise.
     */
    public boolean saveFolderRanking(PortfolioFolder folder, boolean managerRanks) {
        if (folder != null) {
            RankingBlob blob = getBlob(folder.getInternalId(), managerRanks);
            return saveRankingBlob(blob);
        }

        // A null folder counts as a successful save.
        return true;
    }

    /**
     * function( RankingDataMap ) -- Quick save feature for the current user's ranking.
     *
     * @param  blob the RankingBlob to save to the database.
     * @return <code>true</code> if the save is successful, <code>false</code> otherwise.
     */
    public boolean saveRankingBlob(RankingBlob blob) {
        // The blob is marked modified before saving, presumably so the save path writes it.
        blob.setModified(true);

        // A ranking that cannot be published is saved with state 0 (manager ranking) or 1.
        if (!blob.isPublishable()) {
            // The state is forced only for unpublishable blobs: 0 for a manager ranking and 1
            // otherwise.
            blob.setState(blob.isManagerRanking() ? 0 : 1);
        }

        try {
            RankingData rd = new RankingData();
            rd.saveRanking(blob, true);
            return true;
        } catch (Throwable e) {
            ErrorProcessing.reportWithContext(e, "Exception when saving current ranking data.");
        }

        return false;
    }

    /**
     * function( RankingDataMap ) -- Publishes the given ranking, updating the ranking state internally. Nothing is done
     * if the ranking cannot be published.
     *
     * @param folder the Portfolio Folder into which to publish.
     * @param mgrMode true to publish a manager ranking; false to publish a user ranking.
     */
    public void publishRanking(PortfolioFolder folder, boolean mgrMode) {
        if (folder != null) {
            RankingBlob blob = getBlob(folder.getInternalId(), mgrMode);
            if (blob.isPublishable()) {
                // Publishing sets state 0 for a manager ranking or 3 for a user ranking.
                // computeRanks then saves the blob with that state.
                blob.setState(blob.isManagerRanking() ? 0 : 3);
                blob.setSubmitted(true);

                // Save & recompute global ranks
                computeRanks(blob);

                // Trigger the publish event for the folder.
                try {
                    sb.getTriggerManager().fire(SandboxEvent.create(30, sb, folder));
                } catch (Throwable e) {
                    ErrorProcessing.reportWithContext(e, "Exception when triggering events.");
                }
            }
        }
    }

    /**
     * function( RankingDataMap ) -- Checks with the user to see if they may continue, asking whether to save any
     * modifications.
     *
     * @return true if the view may close, false otherwise.
     */
    public boolean confirmSave() {
        // Nothing loaded, do nothing.
        if (userBlobs.isEmpty() && managerBlobs.isEmpty()) {
            return true;
        }

        boolean continueSaving = false;

        if (hasUnsavedChanges()) {
            MessageDialog.Prompt prompt = new MessageDialog.Prompt(0);

            // The prompt repeats until the user either saves successfully (0), discards (1) or
            // cancels (2). Any other response shows the dialog again.
            for (; ; ) {
                int response = MessageDialog.showPromptedConfirm(resourceBundle,
                    "Modifications_have_been_made", prompt, "dlgModsInMorePFs");

                // Try saving, otherwise show again.
                if (response == 0) {
                    if (saveAllRankingData()) {
                        continueSaving = true;
                        break;
                    }

                    // After a failed save the prompt is reset before it is shown again.
                    prompt.reset();
                } else if (response == 1) {
                    continueSaving = true;
                    break;
                } else if (response == 2) {
                    break;
                }
            }
        } else {
            continueSaving = true;
        }

        // If the user hasn't pressed cancel, confirm closing when there are changes to other users' rankings.
        if (continueSaving && hasManagerChanges()) {
            int response = MessageDialog.showQuestion(Util.getParentWindow(), RankingDataMap.resourceBundle,
                "You_have_made_changes_to_other", "dlgChangesInMorePFs");
            // Answering 2 here cancels closing even after a successful save, so the maps are kept.
            if (response == 2) {
                continueSaving = false;
            }
        }

        // If closing, clear the blobs and build them again next time.
        if (continueSaving) {
            userBlobs.clear();
            managerBlobs.clear();
        }

        return continueSaving;
    }

    /**
     * function( RankingDataMap ) -- Computes the scaled and ordinal ranks of the projects in the given blob, stores them
     * in the projects and saves the blob.
     */
    private void computeRanks(RankingBlob blob) {
        Ranking ranking = blob.getRanking();

        Vector projsRanked = ranking.getProjectIds();
        Vector projColumns = ranking.getMetricNames();

        Vector scalableProjs = new Vector();
        Vector projProps = new Vector();

        for (int i = 0; i < projsRanked.size(); i++) {
            // Projects missing from the sandbox are skipped. Index i still addresses the ranking's
            // own arrays, so rank lookups stay aligned with projsRanked.
            CombinedBasicProject bProj = getProject(sb, (Long) projsRanked.get(i));

            if (bProj != null) {
                projProps.add(bProj);
                bProj.mScaledRank = ranking.getScaledRank(i);

                // Copy updated metric ranks into the basic projects object.
                LinkedHashMap scaledMetIdx = bProj.getScaledMetricRank();

                for (int j = 0; j < projColumns.size(); j++) {
                    String columnName = (String) projColumns.get(j);
                    scaledMetIdx.put(columnName, new Double(ranking.getScaledMetricRank(0, i, j)));
                }

                scalableProjs.add(bProj);
            }
        }

        // Order the projects.
        Collections.sort(scalableProjs, new RankComparator(null));

        // Ordinalize.
        int lastValue = 0;
        // Equal scaled ranks share one ordinal (dense ranking). For scaled ranks 0.9, 0.9 and 0.5
        // the ordinals are 1, 1 and 2.
        double lastScaledRank = -1;

        for (int i = 0; i < scalableProjs.size(); i++) {
            CombinedBasicProject bProj = (CombinedBasicProject) scalableProjs.get(i);

            if (bProj.mScaledRank >= 0) {
                // Compare scaled ranks.
                if (bProj.mScaledRank != lastScaledRank) {
                    ++lastValue;
                    lastScaledRank = bProj.mScaledRank;
                }

                bProj.mOrdinalRank = lastValue;
            } else {
                // Not yet ranked.
                bProj.mOrdinalRank = -1;
            }
        }


        // Process each metric.
        for (int j = 0; j < projColumns.size(); j++) {
            String columnName = (String) projColumns.get(j);
            // The same Vector is re-sorted for each metric, so its final order is by the last
            // metric, not by overall rank.
            Collections.sort(scalableProjs, new RankComparator(columnName));

            lastValue = 0;
            lastScaledRank = -1;

            // Ordinalize the ranked value.
            for (int i = 0; i < scalableProjs.size(); i++) {
                CombinedBasicProject bProj = (CombinedBasicProject) scalableProjs.get(i);
                LinkedHashMap ordinal = bProj.getOrdinalMetricRank();
                double scaledValue = ((Double) bProj.getScaledMetricRank().get(columnName)).doubleValue();

                if (scaledValue >= 0) {
                    // Compare scaled ranks.
                    if (scaledValue != lastScaledRank) {
                        ++lastValue;
                        lastScaledRank = scaledValue;
                    }

                    ordinal.put(columnName, new Long(lastValue));
                } else {
                    // Not yet ranked.
                    ordinal.put(columnName, new Long(-1));
                }
            }
        }

        // Store the projects, in ranking order, in the blob saved to DB.
        blob.setRankedProjects(projProps);

        // Save global ranks.
        saveRankingBlob(blob);

        // Project fields were updated; notify the listeners.
        if (blob.updateProjectFields(sb.getItems(32768L))) {
            sb.getRankingNotifier().fire(null, 102);
        }
    }

    /**
     * A comparator that sorts projects in descending order of a given metric rank. If no column is specified, the
     * scaled ranks are compared.
     */
    private class RankComparator implements Comparator {
        public String columnName;

        public RankComparator(String attr) {
            columnName = attr;
        }

        @Override
        public int compare(Object o1, Object o2) {
            CombinedBasicProject p1 = (CombinedBasicProject) o1;
            CombinedBasicProject p2 = (CombinedBasicProject) o2;

            double a, b;

            // A null column compares the overall scaled rank. Otherwise the metric value must
            // exist in every project's map, or unboxing throws.
            if (columnName == null) {
                a = p1.mScaledRank;
                b = p2.mScaledRank;
            } else {
                a = ((Double) p1.getScaledMetricRank().get(columnName)).doubleValue();
                b = ((Double) p2.getScaledMetricRank().get(columnName)).doubleValue();
            }

            // Invert the comparison so high values appear at top.
            if (a < b) return 1;
            if (a > b) return -1;
            return 0;
        }
    }

    /**
     * Records an undo step for clearing the ranking of the given user, or of the whole blob if the user is null, when
     * an undo sequence is active.
     */
    public void recordUndoClear(RankingBlob blob, BasicUser user) {
        // An undo step is recorded only while an undo sequence is active. Outside a sequence,
        // clearing cannot be undone.
        if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
            Ranking ranking = null;

            // Start by saving undo state.
            if (user != null) {
                ranking = blob.getUserRanking(user.getInternalID());
            } else {
                ranking = blob.getRanking();
            }

            if (ranking != null) {
                ranking.recordUndo();
            }

            ExtUndoManager.getActiveManager().addUndo(new UndoClear(blob));
        }
    }

    class UndoClear extends ExtUndo {
        public RankingBlob blob;
        // The flags are swapped with the blob's current ones on both undo and redo.
        public boolean wasModified;
        public boolean wasCommitted;

        public UndoClear(RankingBlob b) {
            super("Ranking clear");
            blob = b;
            wasModified = blob.isRankingChanged();
            wasCommitted = blob.isCommitted();
        }

        /**
         * Swapping instead of assigning lets the same method serve both undo and redo; each call
         * toggles between the two saved states.
         */
        private void swapState() {
            boolean nw;
            nw = blob.isRankingChanged();
            blob.setRankingChanged(wasModified);
            wasModified = nw;

            nw = blob.isCommitted();
            blob.setCommitted(wasCommitted);
            wasCommitted = nw;
        }

        @Override
        public void undo() {
            super.undo();
            swapState();
        }

        @Override
        public void redo() {
            super.redo();
            swapState();
        }
    }

    /**
     * function( RankingDataMap ) -- Loads all published manager rankings for every folder.
     *
     * @return true if the operation succeeded, false if there was an error that makes this list unusable.
     */
    public boolean loadAllRankings() {
        // A failure returns early, so folders processed before the failure stay in the map partly
        // initialised.
        boolean success = RankingData.loadPublishedRankings(sb, managerBlobs);
        if (!success) {
            return false;
        }

        sb.refreshCombinedProjects();

        // Create a basic record for every folder.
        ExtIterator it = sb.getPortfolioFolders().descendants();
        it.rewind();
        while (it.hasNext()) {
            PortfolioFolder folder = (PortfolioFolder) it.next();
            long folderId = folder.getInternalId();
            // -99 marks the manager ranking, matching updateFolderRanking.
            long userId = -99L;

            RankingBlob blob = getBlob(folderId, true);
            if (blob == null) {
                blob = new RankingBlob(userId, folderId);
                putBlob(folderId, true, blob);
            }

            Ranking sr = blob.getRanking();
            sr.beginUpdate();
            sr.setUserId(userId);

            Vector projs = getFolderProjects(sb, folder);
            for (int i = 0; i < projs.size(); i++) {
                CombinedBasicProject bProj = (CombinedBasicProject) projs.get(i);
                sr.addProject(bProj.getInternalId());
            }

            Iterator it2 = folder.getCriteriaWeights().entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry me = (Map.Entry) it2.next();
                sr.addMetric((String) me.getKey(), (Double) me.getValue());
            }

            sr.endUpdate();

            // Load the blob with the published manager ranking data.
            success = RankingData.loadRankingsIntoBlob(sb, folderId, blob);
            if (!success) {
                return false;
            }

            // User rankings are reordered to the sorted rankable users, with null entries for
            // users lacking a ranking.
            blob.setUserRankings(mapRankingsToUsers(folder, blob.getUserRankings()));
        }

        return true;
    }
}
