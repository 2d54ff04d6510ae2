package com.selsaza.psnext.help;

import com.selsaza.psnext.util.JCustomToolTip;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

// Listens to all mouse and focus events, and hides tooltip if mouse pressed outside the tooltip
public class HelpKeyListener implements AWTEventListener{

	@Override
	public void eventDispatched(AWTEvent evt) {
		if(evt instanceof MouseEvent){
			MouseEvent e = (MouseEvent) evt;
			// Only presses are handled. The screen coordinates let the tip be hidden wherever the
			// press lands outside it.
			if(e.getID() == MouseEvent.MOUSE_PRESSED){
				System.out.println("Mouse pressed from HelpKeyListener");
				JCustomToolTip.hideIfMouseOutside(e.getXOnScreen(),e.getYOnScreen());
			}
		}
		else if(evt instanceof FocusEvent) {
			FocusEvent f = (FocusEvent) evt;
			// Focus loss is matched but has no effect.
			if (f.getID() == FocusEvent.FOCUS_LOST) {
			}
		}		
	}
}
