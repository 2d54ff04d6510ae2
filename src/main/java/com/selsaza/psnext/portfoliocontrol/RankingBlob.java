package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.framework.CombinedBasicProject;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.Ranking;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The ranking of the projects of one portfolio folder by one user (or, with user ID -99, the
 * manager ranking with the rankings of each user), as stored in the RankingBlob column of the
 * RankingData table. Besides the {@link Ranking} it keeps the published results per project
 * (total, rank, metric details) and the state of the ranking (new, saved, submitted, approved).
 */
public class RankingBlob implements Externalizable {
    public static final long serialVersionUID = 1L;

    /** The user ID standing for the manager ranking. */
    public static final long MANAGER_USER_ID = -99L;

    /** The published result of one project. */
    public static class PublishedData implements Serializable {
        public static final long serialVersionUID = 1L;

        public double total = -1;
        public long rank = -1;
        public Object details;
        public Object extras;

        public PublishedData() {
        }

        public PublishedData(double total, long rank, Object details, Object extras) {
            this.total = total;
            this.rank = rank;
            this.details = details;
            this.extras = extras;
        }
    }

    private long userId;
    private long folderId;
    private int revision;
    private int state;
    private int prevState;
    private Ranking ranking;
    private LinkedHashMap userRankings = new LinkedHashMap();
    private HashMap publishedData = new HashMap();
    private boolean published;
    private boolean submitted;
    private boolean committed;

    private transient boolean rankingChanged;
    private transient boolean modified;
    private transient boolean isNew = true;
    private transient boolean managerMode;
    private transient Vector folderProjects;

    /** Set on all blobs before a rebuild; the blobs still stale after it are dropped. */
    public transient boolean stale;

    public RankingBlob() {
    }

    public RankingBlob(long userId, long folderId) {
        setIds(userId, folderId);
    }

    public void setIds(long userId, long folderId) {
        this.userId = userId;
        this.folderId = folderId;
    }

    public long getUserId() {
        return userId;
    }

    public long getFolderId() {
        return folderId;
    }

    public long getPortfolioFolderId() {
        return folderId;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public boolean isManagerRanking() {
        return userId == MANAGER_USER_ID;
    }

    /** 1 for the manager ranking, 0 for a user's ranking. */
    public int getRankingType() {
        return isManagerRanking() ? 1 : 0;
    }

    public boolean isManagerMode() {
        return managerMode;
    }

    public void setManagerMode(boolean managerMode) {
        this.managerMode = managerMode;
    }

    // ---- rankings

    public Ranking getRanking() {
        if (ranking == null) {
            setRanking(new Ranking());
        }
        return ranking;
    }

    public void setRanking(Ranking ranking) {
        this.ranking = ranking;
        if (ranking != null) {
            ranking.setBlob(this);
        }
    }

    public Ranking getManagerRanking() {
        return getRanking();
    }

    /** The users' rankings, by user ID (Long to Ranking). */
    public LinkedHashMap getUserRankings() {
        return userRankings;
    }

    public void setUserRankings(LinkedHashMap userRankings) {
        this.userRankings = userRankings != null ? userRankings : new LinkedHashMap();
    }

    public Ranking getUserRanking(long uid) {
        return (Ranking) userRankings.get(new Long(uid));
    }

    public int getUserState(long uid) {
        Ranking r = getUserRanking(uid);
        return r != null ? r.getUserState() : 0;
    }

    public int getUserPrevState(long uid) {
        Ranking r = getUserRanking(uid);
        return r != null ? r.getUserPrevState() : 0;
    }

    /** True when a user's ranking held here was changed. */
    public boolean hasOtherUserChanges() {
        for (Iterator it = userRankings.values().iterator(); it.hasNext(); ) {
            Ranking r = (Ranking) it.next();
            if (r != null && r.isModified()) {
                return true;
            }
        }
        return false;
    }

    /** The number of projects ranked. */
    public int getRankCount() {
        return ranking != null ? ranking.getItemCount() : 0;
    }

    /** The number of criteria (metrics) the projects are ranked by. */
    public int getCriteriaCount() {
        return ranking != null ? ranking.getCriterionCount() : 0;
    }

    /** Empties the ranking, the users' rankings and the published results. */
    public void clear() {
        if (ranking != null) {
            ranking.clear();
        }
        userRankings.clear();
        publishedData.clear();
        markChanged(false);
    }

    // ---- projects and published results

    public Vector getFolderProjects() {
        return folderProjects;
    }

    public void setFolderProjects(Vector projects) {
        folderProjects = projects;
    }

    /**
     * Stores the results of the ranked projects (CombinedBasicProject, in ranking order): their
     * scaled rank as total, their ordinal rank, and their scaled and ordinal metric ranks.
     */
    public void setRankedProjects(Vector projects) {
        publishedData.clear();
        if (projects != null) {
            for (int i = 0; i < projects.size(); i++) {
                CombinedBasicProject p = (CombinedBasicProject) projects.get(i);
                publishedData.put(new Long(p.getInternalId()), new PublishedData(p.mScaledRank, p.mOrdinalRank,
                        new LinkedHashMap(p.getScaledMetricRank()), new LinkedHashMap(p.getOrdinalMetricRank())));
            }
        }
        markChanged(false);
    }

    public PublishedData getPublishedData(long projectId) {
        return (PublishedData) publishedData.get(new Long(projectId));
    }

    /**
     * Copies the published results into the cached rank fields of the given projects.
     * @return true when a project's values changed
     */
    public boolean updateProjectFields(Collection projects) {
        boolean changed = false;
        if (projects == null) {
            return false;
        }
        for (Iterator it = projects.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (!(o instanceof Project)) {
                continue;
            }
            Project project = (Project) o;
            PublishedData pd = getPublishedData(project.getInternalId());
            if (pd == null) {
                continue;
            }
            if (project.cachedTotal != pd.total || project.cachedRank != pd.rank
                    || project.cachedDetails != pd.details || project.cachedExtras != pd.extras) {
                project.cachedTotal = pd.total;
                project.cachedRank = pd.rank;
                project.cachedDetails = pd.details;
                project.cachedExtras = pd.extras;
                changed = true;
            }
        }
        return changed;
    }

    // ---- state

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPrevState() {
        return prevState;
    }

    public void setPrevState(int prevState) {
        this.prevState = prevState;
    }

    /** State 2: the ranking was approved. */
    public boolean isApproved() {
        return state == 2;
    }

    /** A ranking can be published once its values are complete. */
    public boolean isPublishable() {
        return ranking != null && ranking.isComputed();
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public boolean isCommitted() {
        return committed;
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public boolean isRankingChanged() {
        return rankingChanged;
    }

    public void setRankingChanged(boolean rankingChanged) {
        this.rankingChanged = rankingChanged;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Called by the ranking when one of its values changes: the blob is to be saved again, and
     * with notify its ranking counts as changed (no longer committed).
     */
    public void markChanged(boolean notify) {
        modified = true;
        if (notify) {
            rankingChanged = true;
            committed = false;
        }
    }

    // ---- serialization

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(1);
        out.writeLong(userId);
        out.writeLong(folderId);
        out.writeInt(revision);
        out.writeInt(state);
        out.writeInt(prevState);
        out.writeBoolean(published);
        out.writeBoolean(submitted);
        out.writeBoolean(committed);
        out.writeObject(ranking);
        out.writeInt(userRankings.size());
        for (Iterator it = userRankings.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            out.writeLong(((Long) e.getKey()).longValue());
            out.writeObject(e.getValue());
        }
        out.writeObject(publishedData);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        userId = in.readLong();
        folderId = in.readLong();
        revision = in.readInt();
        state = in.readInt();
        prevState = in.readInt();
        published = in.readBoolean();
        submitted = in.readBoolean();
        committed = in.readBoolean();
        setRanking((Ranking) in.readObject());
        userRankings = new LinkedHashMap();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            long uid = in.readLong();
            Ranking r = (Ranking) in.readObject();
            if (r != null) {
                r.setBlob(this);
            }
            userRankings.put(new Long(uid), r);
        }
        publishedData = (HashMap) in.readObject();
        isNew = false;
        modified = false;
    }
}
