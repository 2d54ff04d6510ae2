package com.selsaza.psnext.help;

import javax.swing.Popup;

public final class P4Util$6 implements Runnable {
	public Popup popup;

	/**
	 * Hides the assigned popup when run, typically on a delayed task.
	 */
	public void run() {
		popup.hide();
	}

}
