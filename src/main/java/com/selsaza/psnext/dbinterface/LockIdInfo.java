/*
 * Plain holder for a primary and a secondary long id, both zero by default.
 */
package com.selsaza.psnext.dbinterface;

public class LockIdInfo {
    public long primaryId;
    public long secondaryId;

    public LockIdInfo() {
    }

    public LockIdInfo(long i, long j) {
        primaryId = i;
        secondaryId = j;
    }
}
