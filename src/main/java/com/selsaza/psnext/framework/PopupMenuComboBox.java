package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtJComboBox;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

public class PopupMenuComboBox extends ExtJComboBox implements MouseListener {

	/**
	 * Changing this value makes previously serialized instances unreadable by this class.
	 */
	public static final long serialVersionUID = 3333965601244452307L;

	public String menuName;

	/**
	 * construct
	 */
	public PopupMenuComboBox() {
		super();
		menuName = null;
		addMouseListener(this);
	}

	/**
	 * construct
	 */
	public PopupMenuComboBox(ComboBoxModel aModel) {
		super(aModel);
		menuName = null;
		addMouseListener(this);
	}

	/**
	 * construct
	 */
	public PopupMenuComboBox(Object[] items) {
		super(items);
		menuName = null;
		addMouseListener(this);

	}

	/** Raised while the items or the selection are changed by code; listeners then ignore events. */
	private boolean updating = false;

	public void setUpdating(boolean updating) {
		this.updating = updating;
	}

	public boolean isUpdating() {
		return updating;
	}

	/**
	 * Selects the index without notifying the action listeners (the combo is marked updating
	 * meanwhile).
	 */
	public void setSelectedIndexQuietly(int index) {
		ActionListener[] listeners = getActionListeners();
		boolean wasUpdating = updating;
		updating = true;
		for (int i = 0; i < listeners.length; i++)
			removeActionListener(listeners[i]);
		try {
			setSelectedIndex(index);
		} finally {
			for (int i = 0; i < listeners.length; i++)
				addActionListener(listeners[i]);
			updating = wasUpdating;
		}
	}

	/**
	 * set the HelpId to the menu name
	 */
	@Override
	public void setHelpId(String helpId) {
		// The help id is not passed on to the parent class; it only selects which popup menu to
		// show.
		menuName = helpId;
	}

	/**
	 * get the menu name (same a the HelpId)
	 */
	public String getMenuName() {
		return menuName;
	}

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

	/** create the popup menu. may be overridden by derived classes */
	public ComponentPopupMenu createPopupMenu(JComponent comp, String menuName) {
		ComponentPopupMenu cpm = new ComponentPopupMenu(comp, menuName);
		return cpm;
	}


	/**
	 * display the ComponentPopupMenu for this panel
	 */
	public void showPopupMenu(MouseEvent e) {
		JComponent itemForPopup = this;
		// createPopupMenu may be overridden and may return null, in which case nothing is shown.
		ComponentPopupMenu aMenu = createPopupMenu(itemForPopup, menuName);
		if (aMenu != null && aMenu.canShow()) {
			aMenu.show(itemForPopup, e.getX(), e.getY());
			// Selecting the menu path right after showing it gives the popup keyboard focus.
			MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] { aMenu });
		}
	}
}
