package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtJLabel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

public class PopupMenuLabel extends ExtJLabel implements MouseListener {

	/**
	 * Changing this value makes previously serialized instances unreadable by this class.
	 */
	public static final long serialVersionUID = -6237354264005078682L;

	/**
	 * Creates an empty Label -- use setToolTipKey to tell which context menu
	 * is needed
	 * 
	 */
	public PopupMenuLabel() {
		super();
		addMouseListener(this);
	} // constructor

	public PopupMenuLabel(String aString) {
		super(aString);
		addMouseListener(this);
	} // constructor

	public PopupMenuLabel(ResourceBundle rb, String labelName) {
		super(rb, labelName);
		addMouseListener(this);
	} // constructor

	@Override
	public void setName(String aName) {
		super.setName(aName);
	}

	public String menuName = null;

	/** I'm reusing ToolTipKey to pass a popup menu name */
	@Override
	public void setToolTipKey(String key) {
		// The tooltip key is not passed on to the parent class, so it no longer drives a tooltip
		// here; it holds the menu name.
		menuName = key;
	} // setToolTipKey

	/** we return the name as supplied by the ToolTipKey */
	@Override
	public String getToolTipKey() {
		return menuName;
	} // getToolTipKey

	/** {@inheritDoc} */
	@Override
	public void mouseClicked(MouseEvent e) {
	} // mouseClicked

	/** {@inheritDoc} */
	@Override
	public void mouseEntered(MouseEvent e) {
	} // mouseEntered

	/** {@inheritDoc} */
	@Override
	public void mouseExited(MouseEvent e) {
	} // mouseExited

	/** {@inheritDoc} */
	@Override
	public void mousePressed(MouseEvent e) {
		// make sure it actually IS an available popup trigger
		if (e.isPopupTrigger()) {
			// Popup triggers are checked on both press and release because platforms differ in
			// which event counts as the trigger.
			showPopupMenu(e);
		} // end if event is a popup trigger
	} // mousePressed

	/** {@inheritDoc} */
	@Override
	public void mouseReleased(MouseEvent e) {
		// make sure it actually IS an available popup trigger
		if (e.isPopupTrigger()) {
			showPopupMenu(e);
		} // end if event is a popup trigger
	} // mouseReleased

	/** derived classes should override this method for their specific popup menu */
	public void showPopupMenu(MouseEvent e) {
	}

}
