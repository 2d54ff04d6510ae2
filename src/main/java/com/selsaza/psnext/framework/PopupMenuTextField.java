package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtJTextField;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.DefaultEditorKit;

/**
 * Implements MouseListener to automate displaying a popup menu.
 */
public class PopupMenuTextField extends ExtJTextField implements
        MouseListener
{
	/**
	 * Changing this value makes previously serialized instances unreadable by this class.
	 */
	public static final long serialVersionUID = 1922349270069986198L;

	public String menuName = null;

        /**
         * construct
         */
        public  PopupMenuTextField()
        {
            super();
            addMouseListener(this);
        }

    /**
     * construct
     */
        public  PopupMenuTextField(String str)
        {
            super(str);
            addMouseListener(this);
        }

        /**
         * Uses the resource key as the popup menu name.
         * @param str
         */
        @Override
        public void setResourceKey(String str)
        {
            // The resource key is not passed on to the parent class, so it does not load any text
            // from resources here; it only names the popup menu.
            menuName = str;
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

    /** true when the standard cut/copy/paste menu is shown on a popup trigger */
    private boolean popupMenuEnabled = false;

    /**
     * Turns the standard text popup menu (cut, copy, paste, select all) on or off.
     */
    public void setPopupMenuEnabled(boolean enabled)
    {
        popupMenuEnabled = enabled;
    }

    public boolean isPopupMenuEnabled()
    {
        return popupMenuEnabled;
    }

    /** derived classes should override this method for their specific popup menu */
    public void showPopupMenu(MouseEvent e)
    {
        if (!popupMenuEnabled)
        {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        if (menuName != null)
        {
            menu.setName(menuName);
        }
        boolean hasSelection = getSelectionStart() != getSelectionEnd();
        JMenuItem item = new JMenuItem(new DefaultEditorKit.CutAction());
        item.setText("Cut");
        item.setEnabled(isEditable() && isEnabled() && hasSelection);
        menu.add(item);
        item = new JMenuItem(new DefaultEditorKit.CopyAction());
        item.setText("Copy");
        item.setEnabled(hasSelection);
        menu.add(item);
        item = new JMenuItem(new DefaultEditorKit.PasteAction());
        item.setText("Paste");
        item.setEnabled(isEditable() && isEnabled());
        menu.add(item);
        menu.addSeparator();
        item = new JMenuItem("Select All");
        item.addActionListener(ev -> { requestFocusInWindow(); selectAll(); });
        item.setEnabled(getDocument().getLength() > 0);
        menu.add(item);
        requestFocusInWindow();
        menu.show(this, e.getX(), e.getY());
    }
}
