/*
 * Mouse listener that opens the help edit flow when a component is pressed with the right button
 * while Ctrl is held.
 */
package com.selsaza.psnext.help;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class HelpEditListener implements MouseListener {
	
	
	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mousePressed(MouseEvent me) {

		if (me.getButton() == MouseEvent.BUTTON3) 
		{

			if(me.isControlDown())
			{
				// Marks the press consumed, so listeners that check isConsumed skip it.
				me.consume();

				Container container = me.getComponent().getParent();
				// A menu item's popup is hidden first, so the menu is closed while the edit dialog
				// is open.
				if (container instanceof JPopupMenu) {
					((JPopupMenu) container).setVisible(false);
				}
				
				if( me.getComponent() instanceof JComponent)
				{
					// Revalidates only when editHelpBundle reports that new text was written, so
					// the component lays out its changed text.
					if( Help.editHelpBundle((JComponent)me.getComponent()))
					{
						//content changed
						((JComponent)me.getComponent()).revalidate();
					}
				}
				
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseReleased(MouseEvent me) {
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseEntered(MouseEvent me) {
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseExited(MouseEvent me) {
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent me) {
		switch (me.getModifiers()) {
		default:
			break;
		}
	}
}
