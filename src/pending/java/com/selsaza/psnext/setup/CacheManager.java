package com.selsaza.psnext.setup;

import com.selsaza.psnext.framework.Sandbox;

import java.util.Map;

/**
 * The caches a sandbox keeps of data read from the server (cached file tables, resource commitments
 * and requests, and the cache maps registered in it). After the setup changes that data, the caches
 * are cleared so the next use reads it again.
 */
public class CacheManager {

    /** Clears the sandbox's caches of server data. */
    public void refresh(Sandbox sandbox) {
        for (Map cache : sandbox.findAll(Map.class))
            cache.clear();
        sandbox.getForumFileHash().clearAll();
        sandbox.getResourceCommitmentHash().clear();
        sandbox.getResourceRequestHash().clear();
    }

    /** Clears the caches before the caller loads its items again, and tells the sandbox's listeners. */
    public void reload(Sandbox sandbox) {
        refresh(sandbox);
        sandbox.getNotifier().notifyChange(this, Sandbox.SANDBOX_CHANGED);
    }
}
