/*
 * Post-processes key presses: F2 turns on help mode and Escape dismisses the shown tip.
 */
package com.selsaza.psnext.help;

import com.selsaza.psnext.util.JCustomToolTip;

import java.awt.KeyEventPostProcessor;
import java.awt.event.KeyEvent;

public class HelpKeyEventPostProcessor implements KeyEventPostProcessor{

	@Override
	public boolean postProcessKeyEvent(KeyEvent e) {
		if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_F2) {
			System.out.println("F2 from postProcessKeyEvent");
                	JCustomToolTip.activateHelpMode();
		}
		else if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			System.out.println("Esc from postProcessKeyEvent");
                	JCustomToolTip.dismissTip();
		}
		// Returning true ends the post-processor chain for every key event, not only for F2 and
		// Escape.
		return true;
	}
}
