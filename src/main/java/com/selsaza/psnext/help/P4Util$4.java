package com.selsaza.psnext.help;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

/**
 * Hides the assigned frame when the action fires; frame must be set before any event arrives.
 */
public final class P4Util$4 implements ActionListener {
	public JFrame frame;

	@Override
	public void actionPerformed(ActionEvent e) {
		frame.setVisible(false);
	}

}
