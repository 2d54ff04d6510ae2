package com.selsaza.psnext.util;

/**
 * class to store success, cancel, result when performing longer operations on a worker thread
 */
public class DBResult {
	/**
	 * Both flags start false, so a result that is never filled in counts as neither succeeded nor
	 * cancelled.
	 */
	public boolean success = false;
	public boolean cancelled = false;
    public Object value = null;
}
