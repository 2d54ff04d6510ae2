package com.selsaza.psnext.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the answers of a sandbox's queries by query kind: the map a query filled, replaced by the
 * next query of that kind.
 */
public class QueryDepot {
    private final Map<Integer, Map> results = new HashMap<Integer, Map>();

    public QueryDepot(Sandbox sandbox) {
    }

    /** Keeps the map of results of a query of the given kind, replacing the one kept before. */
    public void query(Map answers, int kind) {
        results.put(Integer.valueOf(kind), answers);
    }
}
