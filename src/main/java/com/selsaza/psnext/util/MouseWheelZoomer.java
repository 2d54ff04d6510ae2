package com.selsaza.psnext.util;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Use this class to manage mouse wheel zoom operations. Add an instance of this
 * class to your component as a <code>MouseWheelListener</code>.
 */
public class MouseWheelZoomer implements MouseWheelListener {

	/**
	 * The interface to implement for objects that want to use this class.
	 * Your zoomIn and zoomOut methods will be called by this <code>MouseWheelListener</code>.
	 */
	public static interface Zoomable {
		/**
		 * Method called <code>MouseWheelZoomer</code> to zoom in.
		 */
		public void zoomIn();

		/**
		 * Method called <code>MouseWheelZoomer</code> to zoom out.
		 */
		public void zoomOut();
	}

	/**
	 * The object to zoom on. 
	 */
	public Zoomable zoomable;

	/**
	 * Constructor.
	 * @param zoomable The <code>Zoomable</code> instance whose methods will
	 * be called by this <code>MouseWheelListener</code>.
	 */
	public MouseWheelZoomer(Zoomable zoomable) {
		this.zoomable = zoomable;
	}

	/**
	 * The implemented <code>MouseWheelListener</code> method. This method
	 * checks whether the ctrl key is held and then calls the corresponding 
	 * zoom method from the designated <code>Zoomable</code> instance.
	 */
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		// Only Ctrl+wheel zooms; a wheel turn away from the user (a positive value) zooms out, and
		// any other turn zooms in.
		if (mwe.isControlDown())
			if (mwe.getWheelRotation() > 0)
				zoomable.zoomOut();
			else
				zoomable.zoomIn();
	}
}
