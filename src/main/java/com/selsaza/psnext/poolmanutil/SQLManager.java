package com.selsaza.psnext.poolmanutil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the JDBC pools of the server, one per domain, under the domain's name (case ignored).
 */
public class SQLManager {

    private static final SQLManager instance = new SQLManager();

    private final Map pools = new HashMap();

    private SQLManager() {
    }

    public static SQLManager getInstance() {
        return instance;
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase();
    }

    /**
     * @return the pool registered under the name, or null
     */
    public synchronized JDBCPool getPool(String name) {
        return (JDBCPool) pools.get(key(name));
    }

    public synchronized void addPool(String name, JDBCPool pool) {
        pools.put(key(name), pool);
    }

    /**
     * Removes the pool from the manager and closes its connections.
     */
    public synchronized void removePool(String name) {
        JDBCPool pool = (JDBCPool) pools.remove(key(name));
        if (pool != null) {
            pool.stop();
        }
    }

    /**
     * Closes every pool and forgets them all.
     */
    public void destroyPools() {
        List all;
        synchronized (this) {
            all = new ArrayList(pools.values());
            pools.clear();
        }
        for (int i = 0; i < all.size(); i++) {
            ((JDBCPool) all.get(i)).stop();
        }
    }
}
