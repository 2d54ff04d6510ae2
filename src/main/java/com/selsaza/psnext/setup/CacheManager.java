package com.selsaza.psnext.setup;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.util.Util;

import java.util.Map;
import java.util.Date;
import java.util.HashMap;

/**
 * The caches a sandbox keeps of data read from the server (cached file tables, resource commitments
 * and requests, and the cache maps registered in it). After the setup changes that data, the caches
 * are cleared so the next use reads it again.
 */
public class CacheManager {

    private final DateCache dateCache = new DateCache();

    /** The start dates of the issues, by issue id. */
    public DateCache getDateCache() {
        return dateCache;
    }

    /**
     * Start dates of issues by internal id: an issue starts when it is posted (its creation date).
     * A date is read from the current sandbox's issue the first time it is asked for.
     */
    public static class DateCache {
        private final Map<Long, Date> startDates = new HashMap<Long, Date>();

        public synchronized Date getStartDate(long issueId) {
            Date date = startDates.get(issueId);
            if (date == null) {
                Sandbox sandbox = Util.getSandbox();
                IssueObject issue = sandbox == null ? null
                        : sandbox.getIssueHash().getIssue(issueId);
                if (issue != null && issue.getCreatedDate() != null) {
                    date = issue.getCreatedDate();
                    startDates.put(issueId, date);
                }
            }
            return date;
        }

        public synchronized void clear() {
            startDates.clear();
        }
    }

    /** Clears the sandbox's caches of server data. */
    public void refresh(Sandbox sandbox) {
        for (Map cache : sandbox.findAll(Map.class))
            cache.clear();
        sandbox.getForumFileHash().clearAll();
        sandbox.getResourceCommitmentHash().clear();
        sandbox.getResourceRequestHash().clear();
        dateCache.clear();
    }

    /** Clears the caches before the caller loads its items again, and tells the sandbox's listeners. */
    public void reload(Sandbox sandbox) {
        refresh(sandbox);
        sandbox.getNotifier().notifyChange(this, Sandbox.SANDBOX_CHANGED);
    }
}
