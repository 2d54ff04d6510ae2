package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.FieldSortObjectList;

import java.util.Comparator;

/*
 * Comparator used for sorting object in the forum.
 **/
public abstract class ForumFieldSortComparator implements Comparator {

    /**
     * contains all of the information relating to the fields used to sort the
     * data.
     */
    public FieldSortObjectList sortList = null;
    /**
     * The sorting order given to the constructor.
     */
    public int sortOrder = 0;

    /*
     * Constructor. @param sortList The FieldSortObjectList used to compare
     * rows @param sortOrder The sorting order to be use.
     **/
    public ForumFieldSortComparator(FieldSortObjectList sortList, int sortOrder) {
        // sortList is dereferenced in compare only when both objects have a provider, so it may be
        // null only if getProvider always returns null.
        this.sortList = sortList;
        this.sortOrder = sortOrder;
    }

    /**
     * Return field data provider. Abstract method.
     *
     * @param obj The object for which the information is requested.
     * @return a FieldDataProvider.
     */
    public abstract FieldDataProvider getProvider(Object obj);

    /**
     * Return the value used for the sort. Abstract method.
     *
     * @param obj The object for which the information is requested.
     * @return the value.
     */
    public abstract long getSortValue(Object obj);

    /**
     * Compare two object based on field sort criteria field data providor.
     * compare object, if comparison is not equal --> return. if comparison was
     * equal --> use the sortValue
     *
     * @param obj1 First object to be comparaed.
     * @param obj2 Second object to be compared.
     * @return the comparison value
     */
    @Override
    public int compare(Object obj1, Object obj2) {

        int r1 = 0;
        FieldDataProvider p1 = getProvider(obj1);
        FieldDataProvider p2 = getProvider(obj2);
        // Objects without a provider sort before objects with one; when neither has a provider
        // only the sort values decide the order.
        if (p1 != null && p2 != null) {
            r1 = sortList.compareRows(p1, p2);
        } else if (p1 != null || p2 != null) {
            r1 = p1 == null ? -1 : 1;
        } else {
            r1 = 0;
        }
        // The field order wins; sortValue only breaks ties.
        if (r1 != 0) {
            return r1;
        }
        long s1 = getSortValue(obj1);
        long s2 = getSortValue(obj2);
        // Explicit comparisons avoid the int overflow that casting s1 - s2 would cause, for
        // example with Long.MIN_VALUE against 1.
        if (s1 < s2) {
            return -1;
        }
        if (s1 > s2) {
            return 1;
        }
        return 0;
    }

    /**
     * Determines if the specified object is equal to this comparator.
     *
     * @param obj The specified object.
     * @return boolean returns true only for this same comparator.
     */
    @Override
    public boolean equals(Object obj) {
        // Only this same instance compares equal, consistent with the inherited hashCode.
        return this == obj;
    }
}
