package com.selsaza.psnext.framework;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

/**
 * Implements MouseListener to automate displaying a popup menu.
 */
public class PopupMenuTextArea extends JTextArea implements
        MouseListener
{

	/**
	 * Changing this value makes previously serialized instances unreadable by this class.
	 */
	public static final long serialVersionUID = -1525344942632745658L;

	public String menuName = null;

        /**
         * construct
         */
        public  PopupMenuTextArea()
        {
            super();
            addMouseListener(this);
        }

        /**
         * set the menu name to display
         */
        public void setMenuName(String aName)
        {
            // Takes effect on the next popup, because showPopupMenu builds a new menu each time.
            menuName = aName;
        }


    /** {@inheritDoc} */
    @Override
    public void mouseClicked(MouseEvent e)
    {
    } // mouseClicked

    /** {@inheritDoc} */
    @Override
    public void mouseEntered(MouseEvent e)
    {
    } // mouseEntered

    /** {@inheritDoc} */
    @Override
    public void mouseExited(MouseEvent e)
    {
    } // mouseExited

    /** {@inheritDoc} */
    @Override
    public void mousePressed(MouseEvent e)
    {
        // make sure it actually IS an available popup trigger
        if (e.isPopupTrigger())
        {
            // Popup triggers are checked on both press and release because platforms differ in
            // which event counts as the trigger.
            showPopupMenu(e);
        } // end if event is a popup trigger
    } // mousePressed

    /** {@inheritDoc} */
    @Override
    public void mouseReleased(MouseEvent e)
    {
        // make sure it actually IS an available popup trigger
        if (e.isPopupTrigger())
        {
            showPopupMenu(e);
        } // end if event is a popup trigger
    } // mouseReleased

    /** create the popup menu. may be overridden by derived classes */
    public ComponentPopupMenu createPopupMenu(JComponent comp, String menuName)
    {
        ComponentPopupMenu cpm = new ComponentPopupMenu(comp, menuName);
        return cpm;
    }

    
    /**
     * display the ComponentPopupMenu for this panel
     */
    public void showPopupMenu(MouseEvent e)
    {
        JComponent itemForPopup = this;
        // A fresh menu is created for every trigger, so overrides of createPopupMenu see the
        // current menuName.
        ComponentPopupMenu aMenu = createPopupMenu(itemForPopup, menuName);
        if (aMenu != null && aMenu.canShow())
        {
            aMenu.show(itemForPopup, e.getX(), e.getY());
            // Makes the shown popup the current menu selection so it takes keyboard input.
            MenuSelectionManager.defaultManager().setSelectedPath( new MenuElement[] { aMenu });
        }
    }
}
