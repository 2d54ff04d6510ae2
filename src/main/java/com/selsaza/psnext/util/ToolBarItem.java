package com.selsaza.psnext.util;

import javax.swing.Icon;

/**
 * An item that can be placed on a tool bar, with its text, icon and key.
 */
public interface ToolBarItem {
    
    /** The text of the item, as the tool bar set-up lists it. */
    public String getLabel();

    public Icon getIcon();

    /** The command (key) of the item. */
    public String getCommand();

    public default String getText() {
        return getLabel();
    }

    /**
     * A null key keeps the edit panel's help actions disabled for this item.
     */
    public default String getKey() {
        return getCommand();
    }
}
