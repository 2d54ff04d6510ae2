package com.selsaza.psnext.help;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Popup;

public final class P4Util$5 implements ActionListener {
	public Popup popup;

	/**
	 * Hides the assigned popup; popup must be set first.
	 */
	public void actionPerformed(ActionEvent e) {
		popup.hide();
	}

}
