package com.selsaza.psnext.fieldengine;

/**
 * The existence of this interface allows field data providers to participate in
 * comparisons.
 */
public interface ComparingField {
	    // Compare the data associated with the specified field between two rows
		public int compare(FieldDataProvider row1,
                boolean nullsIsLow,
                FieldDataProvider row2);
	}
