package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtJCheckBox;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

/**
 * A check box that shows a context menu on the platform's popup trigger; like PopupMenuLabel, the tool tip key
 * names the menu.
 */
public class PopupMenuCheckBox extends ExtJCheckBox implements MouseListener {

    public static final long serialVersionUID = 1L;

    public String menuName = null;

    public PopupMenuCheckBox() {
        super();
        addMouseListener(this);
    }

    public PopupMenuCheckBox(ResourceBundle bundle, String key) {
        super(bundle, key);
        addMouseListener(this);
    }

    /** Sets the text from a bundle key. */
    public void setBundle(ResourceBundle bundle, String key) {
        setTextFromBundle(bundle, key);
    }

    /** The help topic shown for this check box. */
    public void setHelpKey(String key) {
        helpKey = key;
    }

    public void setToolTipKey(String key) {
        menuName = key;
    }

    public String getToolTipKey() {
        return menuName;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger())
            showPopupMenu(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger())
            showPopupMenu(e);
    }

    /** Derived classes show their own menu here. */
    public void showPopupMenu(MouseEvent e) {
    }
}
