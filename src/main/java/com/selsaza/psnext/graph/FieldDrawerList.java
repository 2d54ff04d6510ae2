package com.selsaza.psnext.graph;

import com.selsaza.psnext.util.ExtIterator;

import java.util.List;

/**
 * A FieldDrawerList is a java List of FieldDrawer elements.
 */
public interface FieldDrawerList extends List {
	
	/** 
	 * Returns an iterator over the elements of this list.
	 * @return iterator.
	 */
	ExtIterator extIterator();
	
}
