/*
 * Joins the standard list iterator with ExtIterator and adds methods to replace and insert items
 * and to flush.
 */
package com.selsaza.psnext.util;

import java.util.ListIterator;

public interface ExtListIterator<E> extends ListIterator<E>, ExtIterator<E>
{

	public boolean hasPrevious();

	public E previous();

	public E next();
	
	public void replaceItem(E item);
	
	public void insertItem(E item);
	
	public void flush();
}
