/*
 * Holds one row of the license table: a right name, an object id string, a token cost per use and
 * two rights BitSets, the object's rights and the rights that exclude it. The four-argument
 * constructor uses Rights.noObjectRightsSet as the excluded set. Both BitSets are stored by
 * reference, so later changes to them show through the getters.
 */
package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.framework.Rights;

import java.util.BitSet;

public class LicenseObjectItem {
    public String  rightName;
    public String  objectId;
    public int     tokensPerUse;
    public BitSet  objectRights;
    public BitSet  excludedRights;

    public LicenseObjectItem(String rName, String oId, BitSet rights, int perUse) {
        this(rName, oId, rights, perUse, Rights.noObjectRightsSet);
    }

    public LicenseObjectItem(String rName, String oId, BitSet rights, int perUse, BitSet negate) {
        rightName = rName;
        objectId = oId;
        tokensPerUse = perUse;
        objectRights = rights;
        excludedRights = negate;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getTokensPerUse() {
        return tokensPerUse;
    }

    public BitSet getObjectRights() {
        return objectRights;
    }

    public BitSet getExcludedRights() {
        return excludedRights;
    }
}
