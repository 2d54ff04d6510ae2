/*
 * Runs a compute() body on the Swing event dispatch thread and hands back its result or error.
 * execute clears both fields first. It then runs the body inline when already on that thread.
 * Otherwise it either waits for it with invokeAndWait or only queues it with invokeLater.
 */
package com.selsaza.psnext.util;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/** Runs a piece of code in the EDT.
 * Example: <p><code>

	public Object compute() {
	    return loadUsers();
	}	

	return EDTRunner.executeQuietly (this, true);
 * </code></p>
 **/
public abstract class EDTRunner implements Runnable {
	public Object result;
	public Throwable error;

	public abstract Object compute() throws Throwable;
	
	public static Object execute (EDTRunner runner, boolean storeInEDT) throws Throwable {
		runner.result  = null;
		runner.error = null;
    	if (SwingUtilities.isEventDispatchThread()) {
    		runner.run();
    	}
    	else {
	    	if (storeInEDT) {
	    		SwingUtilities.invokeAndWait(runner);
			}
    		else {
    			SwingUtilities.invokeLater(runner);
    		}
    	}
    	
    	// The error recorded by run() is rethrown here, so a failure inside compute() reaches the
    	// caller of execute.
    	if (runner.error != null) {
    		throw runner.error;
    	}
		return runner.result;		
	}
	
	/**
	 * Any throwable is swallowed, and whatever result holds at that moment is returned, which is
	 * null if compute failed.
	 */
	public static Object executeQuietly (EDTRunner runner, boolean storeInEDT) {
		try {
			execute (runner, storeInEDT);
		}
		catch (Throwable e) {
		}
		return runner.result;		
	}
	
	@Override
	public final void run() {
		try {
			result  = compute();
		}
		catch (Throwable e) {
			// The cause is unwrapped so that callers see the underlying throwable rather than the
			// reflective wrapper.
			if (e instanceof InvocationTargetException) {
				e = e.getCause();
			}
			error = e;
		}
	}

}
