/*
 * Reports Swing calls made off the event dispatch thread by printing a stack trace when a
 * component is invalidated or marked dirty from another thread. With strict set to false,
 * components that are not showing are let through.
 */
package com.selsaza.psnext.util;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * RepaintManager used to help detecting SWING threading violations.
 * 
 * 
 */
public class CheckThreadViolationRepaintManager extends RepaintManager {
	// It may be useful to set to false
	private boolean strict = true;

	public synchronized void addInvalidComponent(JComponent component) {
		checkEventThread(component);
		super.addInvalidComponent(component);
	}

	public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
		checkEventThread(component);
		super.addDirtyRegion(component, x, y, w, h);
	}

	private void checkEventThread(JComponent component) {
		if (SwingUtilities.isEventDispatchThread())
			return;
		if (!strict && !component.isShowing())
			return;

		// The stack runs from here outward to the callers. A call is excused when some frame is
		// named repaint and none of its callers lies in javax.swing, as when user code calls
		// repaint directly.
		Exception e = new Exception();
		StackTraceElement[] stackTrace = e.getStackTrace();
		boolean insideRepaint = false;
		boolean insideSwingPackage = false;
		for (StackTraceElement element : stackTrace) {
			if (insideRepaint
					&& element.getClassName().startsWith("javax.swing."))
				insideSwingPackage = true;
			if ("repaint".equals(element.getMethodName())) {
				insideRepaint = true;
			}
		}
		if (insideRepaint && !insideSwingPackage) {
			// repaint() called directly from outside Swing is thread-safe
			return;
		}

		e.printStackTrace();
	}
}
