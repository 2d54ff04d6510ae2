package com.selsaza.psnext.util;

import java.util.ArrayList;

/**
 * class to store the status of a database operation run on a worker thread
 */
public class DBWorkerStatus {
	public ArrayList errors = null;
	public Throwable failure = null;
	public Object data = null;
	/**
	 * Set only by runWorker after it checks errors and failure; the worker itself never sets it.
	 */
	public boolean succeeded = false;
}
