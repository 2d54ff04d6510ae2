package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.FieldSortObjectList;

import java.util.Comparator;

/**
 * This class makes it possible to use a table of fields to sort a collection
 * of objects that have a FieldDataProvider mixin interface.
 */
public class ComparingFieldComparator 
implements Comparator {

    private FieldSortObjectList sortList;
    
	public ComparingFieldComparator(FieldSortObjectList theSortList) {
        sortList = theSortList;
	}

	/* treat the field comparisons as the major keys.  if they compare the
	 * same, use the normal comparison operator (which compares minor keys),
	 * and if that still yields a 0, use identity as the compound key
	 */
	@Override
	public int compare(Object o1, Object o2) {
        // Ordering is by sort fields first, then the objects' own ordering, then internal id, so
        // distinct providers with different ids never compare equal.
        if ((o1 instanceof FieldDataProvider) && (o2 instanceof FieldDataProvider)) {
            int result = sortList.compareRows((FieldDataProvider)o1,(FieldDataProvider)o2);
            if (result != 0) {
            	return result;
            }
            
            if (o1 instanceof Comparable) {
            	result = ((Comparable)o1).compareTo(o2); 
            	if (result != 0) {
            		return result;
            	}
            }
            
            // The ids are subtracted as longs and the difference is reduced to its sign, so large
            // differences are never truncated into an int.
            long diff = ((FieldDataProvider)o1).getInternalId() -
            			((FieldDataProvider)o2).getInternalId();
            if (diff < 0) {
            	return -1;
            }
            
            if (diff > 0) {
            	return 1;
            }
            
            return 0;
            
        }
        
        // Any non-provider operand is rejected rather than ordered.
        throw new UnsupportedOperationException("ComparingFieldComparator can only be used with FieldDataProviders");
	}

	@Override
	public boolean equals(Object obj) {
		throw new UnsupportedOperationException("Method equals() not yet implemented.");
	}
}
