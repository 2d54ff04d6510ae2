package com.selsaza.psnext.framework;

import java.util.Map;

/**
 * Keeps the answers of a sandbox's queries by query kind: the map a query filled is kept in the
 * sandbox (Sandbox.keep) so that lookup("query", kind) gives it back.
 */
public class QueryDepot {
    private final Sandbox sandbox;

    public QueryDepot(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /** Keeps the map of results of a query of the given kind, replacing the one kept before. */
    public void query(Map results, int kind) {
        sandbox.keep(results, "query", Integer.valueOf(kind));
    }
}
