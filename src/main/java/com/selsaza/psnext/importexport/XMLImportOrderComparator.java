package com.selsaza.psnext.importexport;

import java.util.Comparator;

/**
 * Orders DelayedDataItems by the alignment of their field.
 */
public class XMLImportOrderComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		XML.DelayedDataItem i1 = (XML.DelayedDataItem)o1;
		XML.DelayedDataItem i2 = (XML.DelayedDataItem)o2;
		
		// Ascending by field alignment; subtraction is only safe while alignments stay far from
		// the int range limits.
		return (i1.field.getAlignment() - i2.field.getAlignment());
	}

}
