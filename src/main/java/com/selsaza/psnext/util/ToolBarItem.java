package com.selsaza.psnext.util;

import javax.swing.Icon;

/**
 * An item that can be placed on a tool bar, with its text, icon and key.
 */
public interface ToolBarItem {
    
    public String getText();

    public Icon getIcon();

    /**
     * A null key keeps the edit panel's help actions disabled for this item.
     */
    public String getKey();    
}
